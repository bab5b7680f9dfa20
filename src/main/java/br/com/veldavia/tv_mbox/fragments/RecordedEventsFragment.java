/*
 * Lists the recorded events of the current content as focusable cards and shows the details of
 * whichever card has focus. onViewCreated requests the events from the API. Its callback builds
 * one card per event in reverse array order. Focus fills the detail panel and scrolls the list,
 * and a click starts timeshift on that event and hides the fragment. The card for the last array
 * entry is added first and gets focus shortly after the list is built. The views looked up in
 * onCreateView are used by the callback, so the response has to arrive after the view exists.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.JupiterTV;
import br.com.veldavia.tv_mbox.PlayerActivity;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.controllers.FragmentsControl;
import br.com.veldavia.tv_mbox.controllers.PlayerViewsController;
import br.com.veldavia.tv_mbox.service.ApiService;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Objects;

import se.kmdev.epg.model.EPGEvent;

public class RecordedEventsFragment extends Fragment {


    public static final String TAG = "RecordedEventsFragment";
    private PlayerActivity activity;
    private View main_view;
    private TextView program_title;
    private TextView program_sub;
    private ImageView epg_classificacao;
    private TextView program_time;
    private TextView epg_description;
    private TextView epg_categorias;
    private ScrollView itemsScrollView;
    private LinearLayout items_list;
    /**
     * Holds the events from the last successful response.
     */
    private EPGEvent[] eventos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (PlayerActivity) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main_view = inflater.inflate(R.layout.recorded_events, container, false);
        program_title = main_view.findViewById(R.id.program_title);
        epg_classificacao = main_view.findViewById(R.id.epg_classificacao);
        program_sub = main_view.findViewById(R.id.program_sub);
        program_time = main_view.findViewById(R.id.program_time);
        epg_description = main_view.findViewById(R.id.epg_description);
        epg_categorias = main_view.findViewById(R.id.epg_categorias);
        itemsScrollView = main_view.findViewById(R.id.scrollView);
        items_list = main_view.findViewById(R.id.items_list);
        return main_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Map<String, String> params = Utils.getAuthParams(activity);
        params.put("conteudo", String.valueOf(activity.conteudo.id));
        ApiService.load(activity, "/pegarEventosGravadosDoConteudo", params, eventosGravadosCallback);
    }

    VolleyCallback eventosGravadosCallback = new VolleyCallback() {
        @Override
        public void onSuccess(final String result) {
            try {
                JsonObject obj = new JsonParser().parse(result).getAsJsonObject();
                if (obj.get("success").getAsString().equals("1")) {
                    eventos = new Gson().fromJson(obj.get("eventos"), EPGEvent[].class);
                    View initialView = null;
                    // The array is walked backwards, so events [A, B, C] become cards C, B, A,
                    // with C on top.
                    for (int i = eventos.length - 1; i >= 0; i--) {
                        final EPGEvent evento = eventos[i];
                        // Inflated with no parent. It is attached to the list below, after its
                        // listeners are set.
                        View v = View.inflate(getActivity(), R.layout.recorded_event_item, null);
                        // Cards must be focusable in both modes so that focus, not only touch,
                        // fires the listener that fills the details.
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);

                        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (view != null) {
                                    if (hasFocus) {
                                        // The detail panel is shown when a card first gains focus.
                                        main_view.setVisibility(View.VISIBLE);
                                        // Scrolls the list so the focused card's top edge lines up
                                        // with the top of the list.
                                        itemsScrollView.smoothScrollTo(0, (int) view.getY());
                                        program_title.setText(evento.titulo);
                                        program_sub.setText(evento.subtitulo);
                                        program_time.setText(evento.stringTempo());
                                        epg_description.setText(evento.descricao);
                                        epg_categorias.setText(evento.categorias);
                                        Glide.with(activity).load(evento.classificacao).into(epg_classificacao);
                                    }
                                }
                                // Runs on both focus gain and loss, so only the focused card keeps
                                // the highlight.
                                updateCardBackgroundColor(view, hasFocus);
                            }
                        });

                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Pending runnables on the activity are cleared, and the chosen
                                // event becomes the current program, before playback switches to it.
                                activity.removerTodosRunnables();
                                activity.conteudo.epgAtual = evento;
                                activity.iniciarTimeshift(evento, false, null);
                                activity.esconderFragmento(RecordedEventsFragment.this);
                            }
                        });
                        ImageView event_image = v.findViewById(R.id.event_image);
                        items_list.addView(v);
                        // Loads the event's image into the card's image view, passing the
                        // content's icon as well.
                        Utils.loadImage(getActivity(), evento.imagem, activity.conteudo.icone, event_image);
                        // i equals length - 1 only on the first pass, so the card added first gets
                        // the initial focus.
                        if (i == (eventos.length - 1)) {
                            initialView = v;
                        }
                    }

                    final View finalInitialView = initialView;
                    // Focus is requested 50 ms later, through the main thread's message queue, not
                    // at once on the newly added views.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Null when the response held no events, so nothing takes focus.
                            if (finalInitialView != null) {
                                finalInitialView.requestFocus();
                            }
                        }
                    }, 50L);
                } else {
                    if (obj.get("success").getAsString().equals("1")) {
                        Log.e(TAG, "Erro ao pegar eventos gravados");
                    } else {
                        // When success is not "1", code "1" brings up the app's logout dialog. Any
                        // other code throws its message, which is logged and shown as a toast.
                        if (obj.get("code").getAsString().equals("1")) {
                            ((JupiterTV) activity.getApplication()).mostrarDialogoLogout(activity);
                        } else {
                            throw new Exception(obj.get("message").getAsString());
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including malformed JSON, is logged and reported with a short
                // toast.
                Log.e(TAG, "Não pôde obter a lista de eventos. Erro: " + e.getMessage());
                PlayerViewsController.showShortToast(activity, "Não pôde obter a lista de eventos");
            }
        }

        @Override
        public void onError(VolleyError error) {
            Log.e(TAG, "Não pôde obter a lista de eventos. Erro: " + error.getMessage());
            PlayerViewsController.showShortToast(activity, "Não pôde obter a lista de eventos");
        }

    };

    /**
     * Shows the shared error fragment in the main_home_fragment container, but only when it is not
     * already visible. Its button removes the fragment again by tag.
     */
    public void showErrorFragment(Drawable image, String message, String buttonText) {
        if (!FragmentsControl.getErrorFragment().isVisible()) {
            FragmentsControl.getErrorFragment().setErrorContent(image, message, buttonText);
            FragmentsControl.getErrorFragment().setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().beginTransaction().remove(Objects.requireNonNull(getFragmentManager().findFragmentByTag(ErrorFragment.TAG))).commit();
                }
            });
            getFragmentManager().beginTransaction().replace(R.id.main_home_fragment, FragmentsControl.getErrorFragment(), ErrorFragment.TAG).commit();
        }
    }

    /**
     * A focused card gets the selected-item drawable, and one that loses focus goes back to a
     * transparent background.
     */
    private static void updateCardBackgroundColor(View view, boolean hasFocus) {
        if (hasFocus) {
            view.setBackgroundResource(R.drawable.events_item_selected);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
