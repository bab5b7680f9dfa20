/*
 * Shows the program guide over the player: a clock line, the EPG grid and a detail pane for the
 * highlighted program. It loads the guide from /pegarEPG with the user's auth params and gives the
 * channels to the EPG view along with the player's current content id. Only after that does it
 * register with PlayerActivity as the receiver of directional keys, which onEPGClick turns into
 * grid moves. Moving over a program fills the detail pane. Pressing enter switches to a live
 * channel or starts timeshift for a past program. A Clock rewrites the time line every minute
 * until onDestroy stops it.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.veldavia.tv_mbox.Interfaces.GenericCallback;
import br.com.veldavia.tv_mbox.Interfaces.KeyDownListener;
import br.com.veldavia.tv_mbox.Interfaces.OnClockTickListener;
import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.JupiterTV;
import br.com.veldavia.tv_mbox.PlayerActivity;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.controllers.PlayerViewsController;
import br.com.veldavia.tv_mbox.service.ApiService;
import br.com.veldavia.tv_mbox.service.Clock;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

import se.kmdev.epg.EPG;
import se.kmdev.epg.EPGClickListener;
import se.kmdev.epg.model.EPGChannel;
import se.kmdev.epg.model.EPGData;
import se.kmdev.epg.model.EPGEvent;
import se.kmdev.epg.model.EPGUtil;

public class EPGFragment extends Fragment implements OnClockTickListener, EPGClickListener, KeyDownListener.MoveEPG {

    private static final String TAG = "EPGFragment";
    private TextView time, title, sub, programTime, description, epg_categorias;
    private ImageView classificacao, epg_event_image;
    private EPG epg;
    private Clock clock;
    private EPGData epgData;
    /**
     * Cast in onCreate, so this fragment can only be hosted by PlayerActivity.
     */
    private PlayerActivity activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (PlayerActivity) getActivity();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.epg, container, false);

        time = v.findViewById(R.id.time);
        title = v.findViewById(R.id.program_title);
        sub = v.findViewById(R.id.program_sub);
        programTime = v.findViewById(R.id.program_time);
        description = v.findViewById(R.id.epg_description);
        epg_categorias = v.findViewById(R.id.epg_categorias);
        classificacao = v.findViewById(R.id.epg_classificacao);
        epg_event_image = v.findViewById(R.id.epg_event_image);
        epg = v.findViewById(R.id.epg);
        epg.setEPGClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the weekday name, a comma, then the 24-hour HH:mm time. onMinuteTick rewrites the
        // line in the same format.
        time.setText(String.format("%s, %s", EPGUtil.getWeekdayName(System.currentTimeMillis()), DateFormat.format("HH:mm", System.currentTimeMillis())));

        clock = new Clock(getActivity());
        // The clock keeps this fragment as a listener until onDestroy calls stopTick.
        clock.addClockTickListener(this);

        ApiService.load(activity, "/pegarEPG", Utils.getAuthParams(activity), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JsonObject jsonObject = JsonParser.parseString(result).getAsJsonObject();

                    // Here success is the string "true". Code "1" shows the logout dialog on the
                    // UI thread. Any other failure reaches the catch and shows a short toast.
                    if (jsonObject.get("success").getAsString().equals("true")) {
                        epgData = new EPGData();
                        epgData.setCanais(Arrays.asList(new Gson().fromJson(jsonObject.get("epg").getAsJsonArray(), EPGChannel[].class)));
                        epg.setEPGData(epgData, activity.conteudo.id);
                        epg.recalculateAndRedraw(false);

                        // Key routing from the activity is registered only after the guide data is
                        // in place.
                        activity.setKeyDownListenerEPG(EPGFragment.this);
                    } else {
                        if (jsonObject.get("code").getAsString().equals("1")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((JupiterTV) activity.getApplication()).mostrarDialogoLogout(activity);
                                }
                            });
                        } else {
                            throw new Exception(jsonObject.get("message").getAsString());
                        }
                    }
                }catch (Exception e) {
                    PlayerViewsController.showShortToast(activity, "Erro ao mostrar EPG");
                    Log.e(TAG, "Erro ao pegar dados da EPG. Erro: "+e.getMessage());
                }
            }

            @Override
            public void onError(VolleyError error) {
                PlayerViewsController.showShortToast(activity, "Erro ao mostrar EPG");
                Log.e(TAG, "Erro ao pegar dados da EPG. Erro: "+error.getMessage());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the click listener leaves the EPG view holding no callback to this fragment.
        epg.setEPGClickListener(null);
        epg = null;
        epgData = null;
        clock.stopTick();
    }

    @Override
    public void onMinuteTick(Time time) {
        try {
            // The null check covers a tick that arrives before the view is bound. Any exception is
            // only logged.
            if(this.time != null)
                this.time.setText(String.format("%s, %s", EPGUtil.getWeekdayName(time.toMillis(true)), DateFormat.format("HH:mm", time.toMillis(true))));
        } catch (Exception x) {
            Log.e(TAG, "OnMinuteTickError");
        }
    }

    @Override
    public void onSecondTick(Time time) {

    }

    @Override
    public void onChannelClicked(int channelIndex, EPGChannel channel) {

    }

    @Override
    public void onEventClicked(int channelIndex, int eventIndex, EPGEvent event) {
    }

    @Override
    public void onEventKeyEnter(EPGEvent epgAtual, int canalIndex) {
        // canalIndex indexes the channel list built from the reply. A channel whose liberado is
        // not "1" only shows the out-of-package toast.
        EPGChannel canal = epgData.getCanal(canalIndex);

        if(!canal.liberado.equals("1")) {
            PlayerViewsController.showShortToast(activity, getString(R.string.conteudo_fora_do_pacote));
            return;
        }

        // A current program switches to its channel only if that channel is not already playing.
        // It then hides the guide and starts the channel change, whose callback marks playback as
        // live.
        if(epgAtual.isCurrent()) {
            if(activity.conteudo.id != canal.id)
                activity.mudarConteudo(canal);

            activity.esconderFragmento(EPGFragment.this);
            activity.iniciarMudancaDeCanal(new GenericCallback() {
                @Override
                public void call() {
                    activity.estaAoVivo = true;
                }
            });
        }else if(epgAtual.isPast()) {
            // A past program is stored on the channel as epgAtual before mudarConteudo runs, and
            // timeshift then starts for that program.
            canal.epgAtual = epgAtual;
            activity.mudarConteudo(canal);
            activity.esconderFragmento(EPGFragment.this);

            activity.iniciarTimeshift(epgAtual, false, null);
        }else {
            // A program that is neither current nor past only shows a toast.
            PlayerViewsController.showShortToast(activity, "O programa selecionado não está sendo reproduzido");
        }
    }

    @Override
    public void onEventMove(EPGEvent event, int canalIndex) {
        title.setText(event.titulo);

        // An empty subtitle hides its line rather than leaving a blank gap in the detail pane.
        if(event.subtitulo.equals("")) {
            sub.setVisibility(View.GONE);
        }else {
            sub.setVisibility(View.VISIBLE);
            sub.setText(event.subtitulo);
        }

        programTime.setText(event.stringTempo());
        description.setText(event.descricao);
        epg_categorias.setText(String.format("Categorias: %s", event.categorias));

        // Glide loads the rating image straight from event.classificacao.
        Glide.with(this)
                .load(event.classificacao)
                .into(classificacao);

        EPGChannel canal = epgData.getCanal(canalIndex);
        // Utils.loadImage receives both the program image and the icon of the channel the cursor
        // is on.
        Utils.loadImage(activity, event.imagem, canal.icone, epg_event_image);
    }

    @Override
    public void onResetButtonClicked() {

    }

    @Override
    public void onEPGClick(int keyCode) {
        // The four directional keys move the guide and the centre key calls currentEventKeyEnter.
        // Every other key is ignored.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                epg.moveUp();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                epg.moveDown();

                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                epg.moveLeft();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                epg.moveRight();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                epg.currentEventKeyEnter();
                break;
        }
    }
}
