/*
 * Shows the details of one programme-guide event and lets the user start playback of its channel.
 * The caller sets evento on the shared instance from getInstance before it is shown. onViewCreated
 * fills the labels from evento and, through init, fetches the channel by the event's canal id. The
 * watch button starts PlayerActivity only after that fetch has stored conteudo, and a failed fetch
 * shows the shared error fragment, whose button runs init again.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.veldavia.tv_mbox.Interfaces.IApplication;
import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.PlayerActivity;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.controllers.FragmentsControl;
import br.com.veldavia.tv_mbox.service.ApiService;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import se.kmdev.epg.model.EPGChannel;
import se.kmdev.epg.model.EPGEvent;

public class EventDetailFragment extends Fragment {

    final public static String TAG = "EventDetailFrament";
    public EPGEvent evento;
    public EPGChannel conteudo;
    private static EventDetailFragment eventDetailFragment;
    private ImageView imagem_evento;
    private ImageView classificacao;
    private TextView titulo;
    private TextView descricao;
    private TextView subtitulo;
    private TextView tempo;
    private TextView categorias;
    private Button assistir;

    /**
     * Returns one static instance, created on the first call and reused afterwards, so the event
     * set on it persists between uses.
     */
    public static EventDetailFragment getInstance() {

        if (eventDetailFragment == null) {
            eventDetailFragment = new EventDetailFragment();
        }
        return eventDetailFragment;
    }

    public void setEvento(EPGEvent evento) {
        this.evento = evento;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_event_detail, container, false);


        imagem_evento = root.findViewById(R.id.imagem);
        classificacao = root.findViewById(R.id.classificacao);
        titulo = root.findViewById(R.id.titulo);
        descricao = root.findViewById(R.id.descricao);
        subtitulo = root.findViewById(R.id.subtitulo);
        tempo = root.findViewById(R.id.tempo);
        categorias = root.findViewById(R.id.categorias);
        assistir = root.findViewById(R.id.assistir);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The channel request starts before the labels are filled, and its reply arrives later on
        // a callback, so conteudo stays null until then.
        init();
        Utils.loadImage(getActivity(), evento.imagem, evento.imagem_canal, imagem_evento);
        Utils.loadImage(getActivity(), evento.classificacao, "", classificacao);
        titulo.setText(evento.titulo);
        descricao.setText(evento.descricao);
        subtitulo.setText(evento.subtitulo);
        // An empty subtitle is set to GONE so it takes no space in the layout instead of leaving a
        // blank line.
        if (subtitulo.getText().equals("")) {
            subtitulo.setVisibility(View.GONE);
        }
        tempo.setText(evento.stringTempo());
        categorias.setText(evento.categorias);
        assistir.requestFocus();

       assistir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the channel reply has been stored, clicks do nothing.
                if (conteudo != null) {
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    // The selected event is attached to the channel before the channel goes into
                    // the intent, so the player receives both in one extra; aovivo is true when
                    // the event is the current one.
                    conteudo.epgAtual = evento;
                    intent.putExtra("conteudo", conteudo);
                    intent.putExtra("aovivo", evento.isCurrent());
                    startActivity(intent);

                }
            }
        });


    }

    private void init() {
        ApiService.retornarConteudoPorUUID(getActivity(), evento.canal, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // A reply that comes after the user left the screen is dropped.
                if (!isAdded()) {
                    return;
                }
                try {
                    final JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                    // A reply with success "1" stores the channel. Otherwise, code "1" ends the
                    // activity and shows the logout dialog, and any other reply throws with its
                    // message. For example, {"success":"0","code":"2","message":"x"} throws, is
                    // caught below and shows the error screen. A missing field makes get return
                    // null, so getAsString throws and the reply lands in the same catch.
                    if (object.get("success").getAsString().equals("1")) {
                        conteudo = new Gson().fromJson(object.get("conteudo"), EPGChannel.class);
                    } else if (object.get("code").getAsString().equals("1")) {
                        requireActivity().finish();
                        ((IApplication) getActivity().getApplication()).mostrarDialogoLogout(getActivity());
                    } else {
                        throw new Exception(object.get("message").getAsString());
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Não pôde obter os canais. Erro: " + e.getMessage());
                    showErrorFragment(requireActivity().getResources().getDrawable(R.drawable.lb_ic_sad_cloud), getActivity().getResources().getString(R.string.unreachable_server), getActivity().getResources().getString(R.string.try_again));
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "Não pôde obter os canais. VolleyError: " + error.getMessage());
                // The failure is logged even when the fragment is detached; only the error screen
                // is skipped.
                if (!isAdded()) {
                    return;
                }
                showErrorFragment(requireActivity().getResources().getDrawable(R.drawable.lb_ic_sad_cloud), getActivity().getResources().getString(R.string.unreachable_server), getActivity().getResources().getString(R.string.try_again));
            }
        });
    }

    /**
     * Uses the error fragment shared through FragmentsControl and does nothing while it is already
     * visible, so repeated failures do not add it twice.
     */
    public void showErrorFragment(Drawable image, String message, String buttonText) {

        if (!FragmentsControl.getErrorFragment().isVisible()) {
            // A null or empty label is passed on as an empty string, which ErrorFragment then
            // ignores.
            FragmentsControl.getErrorFragment().setErrorContent(image, message, TextUtils.isEmpty(buttonText) ? "" : buttonText);
            FragmentsControl.getErrorFragment().setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry starts a new request first and then removes the error screen.
                    init();
                    getFragmentManager().beginTransaction().remove(FragmentsControl.getErrorFragment()).commit();
                }
            });
            // The error screen is added on top of discover_container rather than replacing it, so
            // the detail views stay underneath.
            getFragmentManager()
                    .beginTransaction().add(R.id.discover_container, FragmentsControl.getErrorFragment(), ErrorFragment.TAG).commit();
        }
    }
}
