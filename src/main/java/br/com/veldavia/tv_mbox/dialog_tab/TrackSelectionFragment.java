/*
 * Builds one tab of radio buttons listing either the player's audio languages or its subtitle
 * languages, depending on the renderer type passed to createInstance. onCreateView reads the
 * current mapped track info from the PlayerControl singleton's track selector, adds one button per
 * track that has a language, and checks the button that matches the selector's preferred language.
 * Each button's tag holds the language code, or "off" for the subtitles-off button with id 100.
 * The group's listener copies the tag of the checked button into the field for the tab's type. If
 * the track info is missing or anything throws, an error line is added to the tracks layout.
 */
package br.com.veldavia.tv_mbox.dialog_tab;

import static com.google.android.exoplayer2.C.TRACK_TYPE_AUDIO;
import static com.google.android.exoplayer2.C.TRACK_TYPE_TEXT;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.controllers.PlayerControl;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.Objects;

public class TrackSelectionFragment extends Fragment {
    private int type;
    public static final String TAG = "TrackSelectionFragment";
    /**
     * Tag of the last checked audio button, a language code, set by the group's listener.
     */
    String selected_audio_track;
    /**
     * Tag of the last checked subtitle button, either a language code or "off".
     */
    String selected_sub_track;
    /**
     * Display names returned by getLanguage, indexed in the order of its three branches.
     */
    String[] languages = {"Português","Inglês", "Espanhol"};
    RadioGroup rg;

    /**
     * Sets the renderer type, C.TRACK_TYPE_AUDIO or C.TRACK_TYPE_TEXT, before the fragment is
     * attached; onCreateView reads it to choose which renderers to list and which selection field
     * to fill.
     */
    public static TrackSelectionFragment createInstance(int type) {
        TrackSelectionFragment trackSelectionFragment = new TrackSelectionFragment();
        trackSelectionFragment.type = type;
        return trackSelectionFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.tab_fragment, viewGroup, false);
        LinearLayout tracks = view.findViewById(R.id.tracks);
        rg = view.findViewById(R.id.radio_group);
        rg.setTag(type);
        // The listener is set before any buttons are added, so the rg.check calls below also fill
        // the selection fields with the preselected track.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // -1 means the group was cleared, so there is no button to read a tag from.
                if(checkedId == -1) return;
                if(type == TRACK_TYPE_AUDIO){
                    selected_audio_track = (String) group.findViewById(checkedId).getTag();
                }else{
                    selected_sub_track = (String) group.findViewById(checkedId).getTag();
                }

            }
        });

        try {
            PlayerControl control = PlayerControl.getInstance();
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = control.getTrackSelector().getCurrentMappedTrackInfo();
            // With no mapped tracks yet, throwing sends control straight to the error message
            // below.
            if(mappedTrackInfo == null) throw new Exception();
            for(int i = 0; i < mappedTrackInfo.getRendererCount(); i++){
                // Only renderers of the tab's type contribute buttons, and a player may have more
                // than one such renderer.
                if(mappedTrackInfo.getRendererType(i) == type){
                    TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
                    for(int j = 0; j < trackGroupArray.length; j++){
                        TrackGroup trackGroup = trackGroupArray.get(j);

                        for(int k = 0; k < trackGroup.length; k++){
                            Format trackFormat = trackGroup.getFormat(k);
                            if(trackFormat.language != null) {
                                // The id joins the decimal digits of the group index and then the
                                // track index. For example, group 1, track 0 gives "10", so id 10,
                                // and group 0, track 2 gives id 2.
                                int id = Integer.valueOf(""+j+k);
                                RadioButton radioButton = createRadioButton(id, trackFormat);
                                // For subtitles, the "off" option goes once, ahead of the first
                                // group's first track that has a language.
                                if(type == TRACK_TYPE_TEXT && k == 0 && rg.findViewById(100) == null){
                                    rg.addView(createRadioButton(100, null));
                                }
                                rg.addView(radioButton);
                                String track = (String) radioButton.getTag();
                                DefaultTrackSelector trackSelector = control.getTrackSelector();
                                if(type == TRACK_TYPE_TEXT) {
                                    // With no preferred text language the off button is checked;
                                    // this runs again for each later subtitle track and re-checks
                                    // the same button.
                                    if(trackSelector.getParameters().preferredTextLanguage == null){
                                        rg.check(100);
                                    }else if(Objects.equals(trackSelector.getParameters().preferredTextLanguage, track)){
                                        rg.check(id);
                                    }
                                }else if(type == TRACK_TYPE_AUDIO) {
                                    // Audio has no off button, so when no track matches the
                                    // preferred language nothing is checked.
                                    if(Objects.equals(trackSelector.getParameters().preferredAudioLanguage, track)){
                                        rg.check(id);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Buttons added before the failure stay in the group; the message is added to the
            // tracks layout and names the list type.
            Log.d(TAG, "Erro ao listar idiomas e legendas. Erro: " + e.getMessage());
            TextView textView = new TextView(getActivity());
            textView.setText(getString(R.string.track_list_error, type == TRACK_TYPE_AUDIO ? "idiomas" : "legendas"));
            tracks.addView(textView);
        }
        return view;
    }

    /**
     * Id 100 builds the subtitles-off button and ignores trackFormat, which may then be null; any
     * other id needs a format whose language is set.
     */
    private RadioButton createRadioButton(int id, Format trackFormat) {
        RadioButton rb = new RadioButton(getActivity());
        rb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rb.setId(id);

        if(id == 100){
            rb.setTag("off");
            rb.setText(R.string.legendas_desligadas);
        }else{
            rb.setTag(trackFormat.language);
            rb.setText(getLanguage(trackFormat.language));
        }
        return rb;
    }

    /**
     * Maps both two- and three-letter codes to a name, so "en" and "eng" both give "Inglês", and
     * any other code gives "default". iso must not be null, which the caller ensures by skipping
     * tracks that have no language.
     */
    public String getLanguage(String iso){
        if(iso.equals("por") || iso.equals("pt")){
            return languages[0];
        }else if(iso.equals("eng") || iso.equals("en")){
            return languages[1];
        }else if(iso.equals("spa") || iso.equals("esp") || iso.equals("es")){
            return languages[2];
        }
        return "default";
    }

}
