/*
 * Dialog with two tabs, audio and subtitles, each a TrackSelectionFragment added once to the same
 * container and shown or hidden by the tab headers. Dimming the inactive header to alpha 0.5 marks
 * which tab is shown. Nothing is applied while the user chooses. onDismiss reads what each
 * fragment recorded and writes it into the current PlayerControl's track selector in a single
 * parameter update.
 */
package br.com.veldavia.tv_mbox.dialog_tab;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.controllers.PlayerControl;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * The "Idiomas" and "Legendas" tabs, one TrackSelectionFragment each. Closing the dialog makes the
 * languages chosen the track selector's preferred audio and text languages ("off": no subtitles).
 */
public class TabbedDialog extends DialogFragment {

    /**
     * Created along with the dialog, so every new dialog instance starts with fresh fragments and
     * no earlier choice.
     */
    private final TrackSelectionFragment idiomas = TrackSelectionFragment.createInstance(C.TRACK_TYPE_AUDIO);
    private final TrackSelectionFragment legendas = TrackSelectionFragment.createInstance(C.TRACK_TYPE_TEXT);
    private TextView abaIdiomas;
    private TextView abaLegendas;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabbed_dialog, container, false);
        abaIdiomas = view.findViewById(R.id.tab_idiomas);
        abaLegendas = view.findViewById(R.id.tab_legendas);
        abaIdiomas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarAba(true);
            }
        });
        abaLegendas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarAba(false);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both tabs stay added (one hidden), so a choice survives switching tabs.
        getChildFragmentManager().beginTransaction()
                .add(R.id.tab_container, idiomas)
                .add(R.id.tab_container, legendas)
                .commitNow();
        // The dialog opens on the audio tab.
        mostrarAba(true);
    }

    private void mostrarAba(boolean idiomasVisivel) {
        // commitNow applies the show/hide swap at once, before the header alphas are updated.
        getChildFragmentManager().beginTransaction()
                .show(idiomasVisivel ? idiomas : legendas)
                .hide(idiomasVisivel ? legendas : idiomas)
                .commitNow();
        abaIdiomas.setAlpha(idiomasVisivel ? 1f : 0.5f);
        abaLegendas.setAlpha(idiomasVisivel ? 0.5f : 1f);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Needs a PlayerControl to exist when the dialog closes.
        DefaultTrackSelector trackSelector = PlayerControl.getInstance().getTrackSelector();
        // Starts from the current parameters, so only the two languages change.
        DefaultTrackSelector.ParametersBuilder parametros = trackSelector.getParameters().buildUpon();
        // A null choice leaves the audio preference as it was.
        if (idiomas.selected_audio_track != null) {
            parametros.setPreferredAudioLanguage(idiomas.selected_audio_track);
        }
        if (legendas.selected_sub_track != null) {
            // "off" clears the preferred text language; any other value, such as "pt", becomes the
            // preferred one.
            parametros.setPreferredTextLanguage(legendas.selected_sub_track.equals("off") ? null : legendas.selected_sub_track);
        }
        // A single setParameters call, so tracks are reselected only once.
        trackSelector.setParameters(parametros.build());
    }
}
