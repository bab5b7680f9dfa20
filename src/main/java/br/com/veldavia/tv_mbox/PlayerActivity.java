/*
 * Runs the full-screen TV player: it plays the channel passed in the launch intent, asks the
 * socket server whether this account may watch, then loads the channel list and fetches the
 * current guide event before every channel change. Remote-control keys drive the overlays (guide,
 * channel list, channel info, previews), up/down zapping, typed channel numbers and the
 * live/timeshift switch held in estaAoVivo. One Handler runs every delayed step, and each runnable
 * is kept in a field so a new request can cancel the pending one. The shared state is conteudo,
 * with its current event epgAtual, plus canais and playerControl. The order is: onResume records
 * the channel, builds the player and posts the screen check; a successful canwatch reply loads
 * canais and starts the first channel change.
 */
package br.com.veldavia.tv_mbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import br.com.veldavia.tv_mbox.Interfaces.GenericCallback;
import br.com.veldavia.tv_mbox.Interfaces.IApplication;
import br.com.veldavia.tv_mbox.Interfaces.KeyDownListener;
import br.com.veldavia.tv_mbox.Interfaces.MessageListener;
import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.builder.PlayerBuilder;
import br.com.veldavia.tv_mbox.controllers.FragmentsControl;
import br.com.veldavia.tv_mbox.controllers.PlayerControl;
import br.com.veldavia.tv_mbox.controllers.PlayerViewsController;
import br.com.veldavia.tv_mbox.controllers.SocketControl;
import br.com.veldavia.tv_mbox.model.ListaConteudos;
import br.com.veldavia.tv_mbox.model.Mensagem;
import br.com.veldavia.tv_mbox.service.ApiService;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.android.volley.VolleyError;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.kmdev.epg.model.EPGChannel;
import se.kmdev.epg.model.EPGEvent;

import static br.com.veldavia.tv_mbox.controllers.FragmentsControl.fragmentoEstaVisivel;
import static br.com.veldavia.tv_mbox.controllers.FragmentsControl.getBlockedContentFragment;
import static br.com.veldavia.tv_mbox.controllers.FragmentsControl.getChannelInfoFragment;
import static br.com.veldavia.tv_mbox.controllers.FragmentsControl.getChannelListFragment;
import static br.com.veldavia.tv_mbox.controllers.FragmentsControl.getEPGFragment;
import static br.com.veldavia.tv_mbox.controllers.FragmentsControl.getLimiteTelaFragment;
import static br.com.veldavia.tv_mbox.controllers.FragmentsControl.getNotificationFragment;
import static br.com.veldavia.tv_mbox.controllers.FragmentsControl.getPreviewsFragment;
import static br.com.veldavia.tv_mbox.controllers.FragmentsControl.getRecordedEventsFragment;
import static br.com.veldavia.tv_mbox.controllers.PlayerViewsController.showShortToast;
import static br.com.veldavia.tv_mbox.controllers.PlayerViewsController.toogleViews;

/**
 * Implements the controller visibility listener so the channel info panel appears and disappears
 * together with the ExoPlayer controller. It is registered only by mostrarPlayerController and
 * cleared again in live mode.
 */
public class PlayerActivity extends FragmentActivity implements PlayerControlView.VisibilityListener {

    private static final String TAG = "PlayerActivity";

    /**
     * All delays are in milliseconds and are posted on handler: 5 s for channel info auto-hide, 4
     * s for notifications, 500 ms before the screen check, 2 s after the last typed digit, and 250
     * ms to debounce a channel change.
     */
    private static final int TEMPO_CHANNEL_INFO_HIDE = 5000;
    private static final int TEMPO_PROXIMO_PROGRAMA = 5000;
    private static final int TEMPO_NOTIFICACAO = 4000;
    private static final int TEMPO_TELAS_RUNNABLE = 500;
    private static final int TEMPO_MUDAR_CANAL_POR_NUMERO = 2000;
    private static final int TEMPO_MUDAR_CANAL = 250;

    /**
     * Each runnable is stored so removerRunnable can cancel its pending post before a new one is
     * scheduled.
     */
    public Runnable channelInfoRunnable;
    private Handler handler;
    private Runnable notificacaoRunnable;
    private Runnable checarTelasRunnable;
    private Runnable mudarCanalRunnable;
    private Runnable mudarCanalPorNumeroRunnable;

    private Intent serviceIntent;

    private SharedPreferences sharedPref;

    /**
     * True means live playback. False means timeshift playback of a guide event, which changes how
     * almost every key is handled.
     */
    public boolean estaAoVivo = true;
    /**
     * Digits typed so far, at most four. The value is cleared by mudarCanalPorNumero whether or
     * not a channel matched.
     */
    private String numeroCanal = "";
    /**
     * canWatch acts only when this is false and flips it on every call, so successive canwatch
     * replies alternate between handled and skipped.
     */
    private boolean canWatchExecuted = false;

    public PlayerView playerView;
    private TextView textNumber;
    private Button proximoPrograma;
    private View loading;

    /**
     * Stays null until a successful canwatch reply loads it. Key handlers that read it before then
     * throw, and that exception is caught.
     */
    public ListaConteudos canais;
    public ListaConteudos recentes;

    /**
     * The channel now playing. Its epgAtual field caches the guide event used for the parental
     * check, timeshift URLs and the choice of whether to refetch.
     */
    public EPGChannel conteudo;
    public PlayerControl playerControl;

    //Listeners
    private KeyDownListener.MoveEPG keyDownListenerEPG;
    /**
     * Set by the channel info fragment. Called when that fragment is already showing, so it can
     * refresh for the new channel instead of being added again.
     */
    private KeyDownListener.ChannelChange channelChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.player_activity);

        IApplication app = (IApplication) getApplication();
        sharedPref = app.getPref();

        playerView = findViewById(R.id.player_view);
        textNumber = findViewById(R.id.number);
        proximoPrograma = findViewById(R.id.proximo_programa);
        loading = findViewById(R.id.loading);

        // An explicit package keeps the intent inside this app.
        serviceIntent = new Intent(MainActivity.SERVICE_TAG);
        serviceIntent.setPackage(getPackageName());

        handler = new Handler();

        recentes = new ListaConteudos();
        recentes.setTitulo("Recentes");

        // toogleViews is called on the loading view here and again once the channel list arrives
        // in canWatch.
        toogleViews(loading);
        // Server messages are shown through the notification fragment from then on (see
        // listenerDeMensagens).
        app.setMessageListener(listenerDeMensagens);
    }

    @Override
    public void onResume() {

        // mudarConteudo also stores the channel id in preferences, and the screen check reads it
        // from there.
        mudarConteudo((EPGChannel) getIntent().getSerializableExtra("conteudo"));

        // The extra is optional. Without it the activity stays in live mode.
        if (getIntent().hasExtra("aovivo")) {
            estaAoVivo = (boolean) getIntent().getSerializableExtra("aovivo");
        }

        inicializarPlayer();

        // The check runs 500 ms later and reads the channel id saved above, so it must come after
        // mudarConteudo.
        iniciarChecagemTelas();

        if (!numeroCanal.isEmpty()) {
            // Re-arms the number change that onPause cancelled, so digits typed before leaving
            // still apply.
            iniciarMudancaPorNumero();
        }

        super.onResume();
    }

    @Override
    public void onPause() {

        // playerControl stays null when the first inicializarPlayer failed.
        if (playerControl != null) {
            playerControl.liberarPlayer();
        }

        // Cancels the channel info auto-hide, the screen check and the pending channel change. The
        // number runnable and the notification runnable are not in that set.
        removerTodosRunnables();
        // A channel number typed before leaving is dropped with its pending change; onResume
        // starts it again.
        removerRunnable(mudarCanalPorNumeroRunnable);

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops listening for canwatch replies and tells the server this view ended. finish() then
        // closes the screen, so leaving it never keeps a paused player.
        SocketControl.getInstance()
                .removeEvent("canwatch", canWatch)
                .emit("removeView");

        finish();
    }

    @Override
    public void onDestroy() {

        // Runs the same unregister and emit as onStop, for the case where the activity is
        // destroyed.
        SocketControl.getInstance()
                .removeEvent("canwatch", canWatch)
                .emit("removeView");

        super.onDestroy();
    }

    //region Channel change
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A true return consumes the key. The super calls let focused fragment views handle
        // navigation.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_GUIDE:

                // Guide and menu keys do nothing while the screen-limit notice is shown.
                if (!getLimiteTelaFragment().isVisible()) {
                    if (estaAoVivo) {
                        if (getEPGFragment().isVisible()) {
                            // In live mode the key toggles the guide. Before the guide is added to
                            // main_fragment, the overlays that could be showing are removed.
                            esconderFragmento(getEPGFragment());
                        } else {

                            if (getChannelInfoFragment().isVisible()) {
                                esconderChannelInfoFragment();
                            }

                            if (getBlockedContentFragment().isVisible()) {
                                esconderFragmento(getBlockedContentFragment());
                            }

                            if (getChannelListFragment().isVisible()) {
                                esconderFragmento(getChannelListFragment());
                            }

                            mostrarFragmento(getEPGFragment(), R.id.main_fragment);
                        }
                    } else {
                        // In timeshift there is no guide, so the key shows channel info instead.
                        mostrarChannelInfoFragment();
                    }
                }

                return true;
            case KeyEvent.KEYCODE_BACK:

                // In timeshift, Back closes one layer at a time: previews (playback resumes), then
                // the controller, then channel info. Only when nothing is open does it ask whether
                // to return to live.
                if (!estaAoVivo) {
                    if (getPreviewsFragment().isVisible()) {
                        esconderFragmento(getPreviewsFragment());
                        playerControl.changeState(true);
                    } else if (playerView.controller.isVisible()) {
                        playerView.hideController();
                    } else if (getChannelInfoFragment().isVisible()) {
                        esconderChannelInfoFragment();
                    } else {
                        PlayerViewsController.showDialog(this, "Voltar à programação ao vivo?", voltarAoVivoCallback);
                    }

                    return false;
                } else {
                    if (getChannelInfoFragment().isVisible()) {
                        esconderChannelInfoFragment();
                    } else if (getEPGFragment().isVisible()) {
                        esconderFragmento(getEPGFragment());

                        // Closing the guide shows the block screen again if the current event
                        // still needs a parental unlock.
                        if (conteudo.epgAtual != null && !conteudo.epgAtual.parentalControlLiberado(this)) {
                            mostrarFragmento(getBlockedContentFragment(), R.id.main_fragment);
                        }
                    } else if (getChannelListFragment().isVisible()) {
                        esconderFragmento(getChannelListFragment());
                    } else if (getRecordedEventsFragment().isVisible()) {
                        esconderFragmento(getRecordedEventsFragment());
                    } else {
                        // In live mode with no overlay open, Back leaves through onBackPressed.
                        super.onBackPressed();
                    }
                }

                return false;
            case KeyEvent.KEYCODE_DPAD_CENTER:

                // In timeshift, Center toggles play/pause and shows the controller, unless
                // previews is open and needs the key for its own focus.
                if (!estaAoVivo) {

                    if (getPreviewsFragment().isVisible()) {
                        return super.onKeyDown(keyCode, event);
                    }

                    playerControl.changeState(!playerControl.isPlaying());
                    mostrarPlayerController();
                } else {
                    if (getEPGFragment().isVisible()) {
                        if (keyDownListenerEPG != null) {
                            keyDownListenerEPG.onEPGClick(keyCode);
                        }
                    } else if (getChannelInfoFragment().isVisible()) {
                        return super.onKeyDown(keyCode, event);
                    } else {
                        mostrarChannelInfoFragment();
                        // In live mode with nothing open, Center opens channel info and loads that
                        // channel's recordings.
                        getChannelInfoFragment().loadRecordedEvents();
                    }
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:

                if (!estaAoVivo) {
                    mostrarPlayerController();
                } else {
                    if (getEPGFragment().isVisible()) {
                        if (keyDownListenerEPG != null) {
                            keyDownListenerEPG.onEPGClick(keyCode);
                        }
                        return true;
                    }

                    // Zapping is ignored while the player is not playing, for example when the
                    // block screen replaced it.
                    if (!playerControl.isPlaying()) {
                        return true;
                    }

                    try {
                        // While the channel list or the recordings panel is shown, up/down moves
                        // focus inside it instead of changing channel.
                        if (getChannelListFragment().isVisible() || getChannelInfoFragment().recordedEventsIsShown) {
                            return super.onKeyDown(keyCode, event);
                        }

                        // The list wraps around. With 10 channels, Down from position 9 gives 10,
                        // which wraps to 0, and Up from position 0 gives -1, which wraps to 9.
                        int posicao;
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            posicao = canais.posicaoDoCanalPorId(conteudo.id) + 1;
                            if (posicao >= canais.conteudos().size()) {
                                posicao = 0;
                            }
                        } else {
                            posicao = canais.posicaoDoCanalPorId(conteudo.id) - 1;
                            if (posicao < 0) {
                                posicao = canais.conteudos().size() - 1;
                            }
                        }

                        // conteudo changes right away, but the playback change is debounced by 250
                        // ms, and each press cancels the last. Several fast presses therefore load
                        // only the final channel.
                        mudarConteudo(canais.conteudos().get(posicao));

                        iniciarMudancaDeCanal(null);
                    } catch (Exception e) {
                        // Reached when canais is still null because the canwatch reply has not
                        // arrived yet.
                        Log.e(TAG, "Lista de canais ainda não está pronta");
                    }
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                if (!estaAoVivo) {

                    if (getPreviewsFragment().isVisible()) {
                        return super.onKeyDown(keyCode, event);
                    }

                    // In timeshift, left/right pauses playback, opens previews, and cancels the
                    // pending timers so channel info no longer auto-hides.
                    playerControl.changeState(false);

                    mostrarFragmento(getPreviewsFragment(), R.id.main_fragment);
                    removerTodosRunnables();
                    mostrarPlayerController();

                    return true;

                } else {

                    if (getEPGFragment().isVisible()) {
                        if (keyDownListenerEPG != null) {
                            keyDownListenerEPG.onEPGClick(keyCode);
                        }

                        return true;
                    }

                    if (getChannelInfoFragment().isVisible()) {

                        // While channel info is open, any left/right resets its 5 s auto-hide. The
                        // reset is skipped when the recordings panel is open, which keeps the
                        // panel on screen.
                        removerRunnable(channelInfoRunnable);

                        if (!getChannelInfoFragment().recordedEventsIsShown) {
                            iniciarChannelInfoRunnable();
                        }

                        return super.onKeyDown(keyCode, event);
                    }

                    if (getChannelListFragment().isVisible() || getRecordedEventsFragment().isVisible()) {
                        return super.onKeyDown(keyCode, event);
                    }

                    if (!playerControl.isPlaying()) {
                        return true;
                    }

                    // Only Left opens the channel list. Right is consumed with no effect.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        mostrarFragmento(getChannelListFragment(), R.id.main_fragment);
                    }

                    return true;
                }
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:

                // Digits are ignored in timeshift.
                if (!estaAoVivo) {
                    return false;
                }

                if (!fragmentoEstaVisivel(getChannelListFragment(), getEPGFragment(), getBlockedContentFragment())) {
                    // A fifth digit is dropped. Each accepted digit restarts the 2 s timer, so
                    // typing 1 then 2 within 2 s tunes channel 12 two seconds after the 2.
                    if (numeroCanal.length() < 4) {
                        removerRunnable(mudarCanalPorNumeroRunnable);

                        // KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives
                        // the digit. For example, KEYCODE_5 minus KEYCODE_0 appends "5".
                        numeroCanal += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
                        textNumber.setText(numeroCanal);

                        if (textNumber.getVisibility() == View.GONE) {
                            textNumber.setVisibility(View.VISIBLE);
                        }

                        iniciarMudancaPorNumero();
                    }
                }

                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void mudarConteudo(EPGChannel conteudo) {

        // Each call also appends the channel to recentes and saves its id as a string, which the
        // screen check later parses back into an Integer.
        this.conteudo = conteudo;

        recentes.adicionarRecentes(conteudo);

        sharedPref.edit().putString("conteudo", String.valueOf(conteudo.id)).apply();
    }

    public void inicializarPlayer() {
        try {

            // Builds a new PlayerControl every call, using the DRM key currently held by the
            // application. If the build fails, playerControl keeps its previous value and only a
            // toast reports the error.
            playerControl = new PlayerBuilder(this)
                    .setRenderersFactory()
                    .setTrackSelector()
                    .setKeysExpiredCallBack(keysExpiredCallBack)
                    .setDrmSessionManager(((IApplication) getApplication()).getDrm())
                    .setDataSourceFactory()
                    .setPreferredAudioLanguage("por")
                    .setEventListener(new PlayerEventListener())
                    .build();

            // mudarCanal hides the view when content is blocked, so a rebuilt player makes it
            // visible again.
            if (playerView.getVisibility() == View.GONE) {
                playerView.setVisibility(View.VISIBLE);
            }

            if (estaAoVivo) {
                // Live mode has no seek controller. Timeshift enables it only through
                // mostrarPlayerController.
                playerView.setUseController(false);
                playerView.setControllerVisibilityListener(null);
            }

            playerView.setPlayer(playerControl.getPlayer());
        } catch (Exception e) {
            showShortToast(this, "Erro ao inicializar player. Erro: " + e.getMessage());
        }
    }

    public void mostrarFragmento(Fragment fragment, int container) {
        try {
            // A fragment is added only if the container exists and the fragment is neither visible
            // nor already added. commitAllowingStateLoss lets this run from network callbacks
            // after state was saved, and any failure is swallowed.
            if (findViewById(container) != null) {
                if (!fragment.isVisible()) {
                    if (!fragment.isAdded()) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(container, fragment)
                                .commitAllowingStateLoss();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void esconderFragmento(Fragment fragment) {
        // Removing instead of hiding means the next mostrarFragmento adds the fragment again, so
        // its views are rebuilt.
        getSupportFragmentManager()
                .beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss();
    }
    //endregion

    //region GenericCallbacks

    private void iniciarChecagemTelas() {

        // Asks the server, through the socket, whether this account may start another view. The
        // payload is the auth token and id plus the channel id saved by mudarConteudo.
        checarTelasRunnable = new Runnable() {
            @Override
            public void run() {

                try {

                    Map<String, String> params = Utils.getAuthParams(PlayerActivity.this);
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("token", params.get("token"));
                    jsonObject.put("id", params.get("id"));
                    jsonObject.put("conteudo", Integer.valueOf(sharedPref.getString("conteudo", "")));

                    // The listener is registered before the emit so the canwatch reply reaches
                    // canWatch.
                    SocketControl.getInstance()
                            .addEvent("canwatch", canWatch)
                            .emit("canwatch", jsonObject);

                } catch (JSONException e) {
                    showShortToast(PlayerActivity.this, "Erro ao checar telas. Erro: " + e);
                }
            }
        };

        handler.postDelayed(checarTelasRunnable, TEMPO_TELAS_RUNNABLE);
    }

    /**
     * Handles the canwatch reply, where args[0] carries success, an optional code and, on refusal,
     * the list of active views.
     */
    Emitter.Listener canWatch = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            try {
                if (!canWatchExecuted) {

                    canWatchExecuted = true;

                    JSONObject jsonObject = (JSONObject) args[0];
                    boolean pode = jsonObject.getBoolean("success");

                    if (!pode) {
                        //Se não puder assistir é necessário mostrar aviso
                        playerControl.liberarPlayer();

                        if (jsonObject.has("code")) {
                            if (jsonObject.getInt("code") == 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((IApplication) getApplication()).mostrarDialogoLogout(PlayerActivity.this);
                                    }
                                });
                            }
                        }

                        // The limit screen lists the views that block playback. Any click re-runs
                        // the check, and the retry button also removes the screen first.
                        getLimiteTelaFragment().setViews(jsonObject.getJSONArray("views"));
                        getLimiteTelaFragment().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (view.getId() == R.id.tentar_novamente) {
                                    esconderFragmento(getLimiteTelaFragment());
                                }

                                iniciarChecagemTelas();
                            }
                        });

                        mostrarFragmento(getLimiteTelaFragment(), R.id.main_fragment);

                    } else {

                        // Allowed: the channel list is fetched next. A success other than "1" with
                        // code "1" opens the logout dialog and stops. Any other failure is only
                        // logged.
                        canais = new ListaConteudos();

                        ApiService.load(PlayerActivity.this, "/retornarConteudos", Utils.getAuthParams(PlayerActivity.this), new VolleyCallback() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JsonObject resultJson = new JsonParser().parse(result).getAsJsonObject();

                                    if (!resultJson.get("success").getAsString().equals("1")) {
                                        if (resultJson.get("code").getAsString().equals("1")) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((IApplication) getApplication()).mostrarDialogoLogout(PlayerActivity.this);
                                                }
                                            });
                                            return;
                                        }

                                        throw new Exception(resultJson.get("message").getAsString());
                                    }

                                    canais = new Gson().fromJson(resultJson, ListaConteudos.class);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Second toggle of the loading view, after the one in
                                            // onCreate.
                                            toogleViews(loading);
                                        }
                                    });


                                    // The first playback starts here: a live channel change, or,
                                    // in timeshift, replaying the cached current event.
                                    if (estaAoVivo) {
                                        iniciarMudancaDeCanal(null);
                                    } else {
                                        iniciarTimeshift(conteudo.epgAtual, false, null);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Erro ao pegar os canais. Erro: " + e.getMessage());
                                }
                            }

                            @Override
                            public void onError(VolleyError volleyError) {
                                Log.e(TAG, "Erro ao pegar os canais. Erro: " + volleyError.getMessage());
                            }
                        });
                    }
                } else {
                    canWatchExecuted = false;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Erro ao converter json");
            }
        }
    };
    //endregion

    //region Exoplayer Event Listeners
    private class PlayerEventListener extends Player.DefaultEventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady,
                                         int playbackState) {
            // When a timeshift event finishes, the controller is switched off and the next guide
            // event is requested with a time one second past the end of this one. For example, fim
            // 3,600,000 ms gives tempo 3601.
            if (playbackState == Player.STATE_ENDED && !estaAoVivo) {

                playerView.hideController();
                playerView.setUseController(false);
                playerView.setControllerVisibilityListener(null);

                Map<String, String> params = Utils.getAuthParams(PlayerActivity.this);
                params.put("conteudo", String.valueOf(conteudo.id));
                params.put("tempo", String.valueOf((conteudo.epgAtual.fim / 1000) + 1));

                ApiService.load(PlayerActivity.this, "/pegarEPGPorConteudo", params, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JsonObject resultJson = new JsonParser().parse(result).getAsJsonObject();

                            if (!resultJson.get("success").getAsString().equals("1"))
                                throw new Exception(resultJson.get("message").getAsString());

                            EPGEvent epg = new Gson().fromJson(resultJson.get("epg").getAsJsonObject(), EPGEvent.class);

                            // The next event becomes current and starts unpaused, so timeshift
                            // playback continues into the following programme.
                            conteudo.epgAtual = epg;

                            iniciarTimeshift(epg, false, null);
                        } catch (Exception e) {
                            Log.e(TAG, "Erro ao pegar o próximo evento da guia. Erro: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        Log.e(TAG, "Erro ao pegar o próximo evento da guia. Erro: " + volleyError.getMessage());
                    }
                });
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Any playback error reloads the same channel in the current live or timeshift mode.
            playerControl.recarregarPlayer(PlayerActivity.this, conteudo, estaAoVivo);
        }
    }
    //endregion

    //region Channel Info Fragment

    public void mostrarChannelInfoFragment() {

        // Cancels the pending auto-hide before deciding. An open panel is refreshed through
        // channelChange, and a closed one is added into the channel_info container.
        removerRunnable(channelInfoRunnable);

        if (getChannelInfoFragment().isVisible() && getChannelInfoFragment().isAdded()) {
            channelChange.onChangeChannel(conteudo);
        } else {
            mostrarFragmento(getChannelInfoFragment(), R.id.channel_info);
        }

        // A new 5 s auto-hide is armed unless the recordings panel is open, which keeps the panel
        // up until closed by hand.
        if (!getChannelInfoFragment().recordedEventsIsShown) {
            iniciarChannelInfoRunnable();
        }
    }

    public void esconderChannelInfoFragment() {

        if (getChannelInfoFragment().isVisible()) {
            // The flag is reset so the next time the panel opens it auto-hides again.
            getChannelInfoFragment().recordedEventsIsShown = false;

            removerRunnable(channelInfoRunnable);
            esconderFragmento(getChannelInfoFragment());
        }
    }

    public void iniciarChannelInfoRunnable() {

        // Replaces the field without cancelling. Callers remove the previous runnable first,
        // otherwise the old one would still fire.
        channelInfoRunnable = new Runnable() {
            @Override
            public void run() {

                getChannelInfoFragment().recordedEventsIsShown = false;

                esconderFragmento(getChannelInfoFragment());
            }
        };

        handler.postDelayed(channelInfoRunnable, TEMPO_CHANNEL_INFO_HIDE);
    }

    //endregion

    //region PlayerControl

    // Mostra o playerController do ExoPlayer
    public void mostrarPlayerController() {
        // The controller hides after 5 s. Registering this activity makes channel info follow its
        // visibility through onVisibilityChange.
        playerView.setUseController(true);
        playerView.setControllerShowTimeoutMs(5000);
        playerView.setControllerVisibilityListener(this);
        playerView.showController();
    }

    //Player Controller Visibility Listener
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            mostrarChannelInfoFragment();
        } else {
            esconderChannelInfoFragment();
        }
    }
    //endregion

    //region Notificações

    public void iniciarRunnableNotificacao() {

        // Removes the notification after 4 s. listenerDeMensagens cancels the previous runnable
        // first, so each new message gets the full 4 s.
        notificacaoRunnable = new Runnable() {
            @Override
            public void run() {
                esconderFragmento(getNotificationFragment());
            }
        };

        handler.postDelayed(notificacaoRunnable, TEMPO_NOTIFICACAO);
    }

    //endregion

    //region Utilidades

    //metodo usado para remover um runnable do handler
    public void removerRunnable(Runnable runnable) {
        // Null checks allow calls before a runnable or the handler exists.
        if (runnable != null) {
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
        }
    }

    public void removerTodosRunnables() {
        removerRunnable(channelInfoRunnable);
        removerRunnable(checarTelasRunnable);
        removerRunnable(mudarCanalRunnable);
    }

    private void iniciarMudancaPorNumero() {

        // The runnable reads numeroCanal when it runs, not when it is posted, so digits typed
        // during the wait are included.
        mudarCanalPorNumeroRunnable = new Runnable() {
            @Override
            public void run() {
                mudarCanalPorNumero(numeroCanal);
            }
        };

        handler.postDelayed(mudarCanalPorNumeroRunnable, TEMPO_MUDAR_CANAL_POR_NUMERO);
    }

    private void mudarCanalPorNumero(String numero) {

        try {

            // Channels are looked up by their display number. The change happens only if a match
            // exists and differs from the current channel, so typing the current number just
            // clears the display.
            EPGChannel conteudoAtual = canais.canalPorNumero(Integer.parseInt(numero));

            if (conteudoAtual != null && conteudo.id != conteudoAtual.id) {

                mudarConteudo(conteudoAtual);
                iniciarMudancaDeCanal(null);
            }

        } catch (Exception e) {
            return;
        } finally {
            // Also after a failed lookup (the channel list not loaded yet).
            textNumber.setVisibility(View.GONE);
            numeroCanal = "";
            textNumber.setText(numeroCanal);
        }
    }

    public void iniciarTimeshift(EPGEvent epg, boolean paused, GenericCallback callback) {

        // Guide times are in milliseconds and the stream URL uses seconds. For example, inicio
        // 7,200,000 and fim 10,800,000 give inicio 7200 and duration 3600.
        final long inicio = epg.inicio / 1000;
        final long fim = epg.fim / 1000;

        playerView.controller.epgInfo = new HashMap<>();
        playerView.controller.epgInfo.put("inicio", inicio);

        Uri uri = Uri.parse(conteudo.stream);
        // Timeshift uses only the scheme and host of the live stream, plus the channel's stream
        // name as the path.
        String stream = uri.getScheme() + "://" + uri.getHost();

        // A finished event gets a fixed window, such as index-7200-3600.m3u8. An event still
        // running is open-ended: index-7200-now.m3u8.
        if (epg.isPast()) {
            long duracao = (epg.fim - epg.inicio) / 1000;

            conteudo.timeshift = String.format("%s/%s/index-%s-%s.m3u8", stream, conteudo.nomeStream, inicio, duracao);
        } else {
            conteudo.timeshift = String.format("%s/%s/index-%s-now.m3u8", stream, conteudo.nomeStream, inicio);
        }

        Map<String, String> params = Utils.getAuthParams(this);

        // The auth token and id are added to the playlist URL as a query string.
        conteudo.timeshift = String.format("%s?token=%s/%s", conteudo.timeshift, params.get("token"), params.get("id"));

        // Switching mode before the change makes the runnable fetch the event by its start time
        // and reload the player in timeshift mode.
        estaAoVivo = false;

        iniciarMudancaDeCanal(new GenericCallback() {
            @Override
            public void call() {
                try {

                    // After the reload, the player is either paused or sought to the start of the
                    // window. 700 ms later the caller's callback runs and the controller is shown.
                    // Exceptions in this step are ignored.
                    if (paused) {
                        playerControl.changeState(false);
                    } else {
                        playerControl.seekTo(0);
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (callback != null) {
                                callback.call();
                            }

                            mostrarPlayerController();
                        }
                    }, 700);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * When DRM keys expire, the player is released and a new key is fetched. The channel change
     * that follows rebuilds the player through mudarCanal, because getPlayer() is null, and
     * inicializarPlayer reads the key that pegarChaveDRM stored.
     */
    private GenericCallback keysExpiredCallBack = new GenericCallback() {
        @Override
        public void call() {
            playerControl.liberarPlayer();
            pegarChaveDRM(new GenericCallback() {
                @Override
                public void call() {
                    iniciarMudancaDeCanal(null);
                }
            });
        }
    };

    public void iniciarMudancaDeCanal(final GenericCallback callback) {

        // In live mode, channel info appears at once, before the debounced load.
        if (estaAoVivo) {
            mostrarChannelInfoFragment();
        }

        removerRunnable(mudarCanalRunnable);

        mudarCanalRunnable = new Runnable() {
            @Override
            public void run() {

                final long agora = System.currentTimeMillis() / 1000;

                // The guide is refetched when there is no cached event, when the event ended (fim
                // 3,600,000 ms ends at agora 3600 s), when it belongs to another channel, or when
                // in timeshift. Otherwise the cached event is reused without a request.
                if (conteudo.epgAtual == null || agora >= (conteudo.epgAtual.fim / 1000) || conteudo.epgAtual.conteudo != (conteudo.id) || !estaAoVivo) {

                    Map<String, String> params = Utils.getAuthParams(PlayerActivity.this);
                    params.put("conteudo", String.valueOf(conteudo.id));

                    if (!estaAoVivo) {
                        // In timeshift the event is requested by its start time, so epgAtual must
                        // already hold the event being replayed.
                        params.put("tempo", String.valueOf(conteudo.epgAtual.inicio / 1000));
                    }

                    ApiService.load(PlayerActivity.this, "/pegarEPGPorConteudo", params, new VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JsonObject resultJson = JsonParser.parseString(result).getAsJsonObject();

                                if (!resultJson.get("success").getAsString().equals("1"))
                                    throw new Exception(resultJson.get("message").getAsString());

                                EPGEvent epg = new Gson().fromJson(resultJson.get("epg").getAsJsonObject(), EPGEvent.class);

                                mudarCanal(epg, callback);
                            } catch (Exception e) {
                                Log.e(TAG, "Erro ao pegar epg atual. Erro: " + e.getMessage());
                                // A failed or unparsable guide reply goes to mudarCanal with null,
                                // which shows the block screen.
                                mudarCanal(null, callback);
                            }
                        }

                        @Override
                        public void onError(VolleyError volleyError) {
                            Log.e(TAG, "Erro ao pegar epg atual. Erro: " + volleyError.getMessage());
                            mudarCanal(null, callback);
                        }
                    });
                } else {
                    mudarCanal(conteudo.epgAtual, callback);
                }
            }
        };

        handler.postDelayed(mudarCanalRunnable, TEMPO_MUDAR_CANAL);
    }

    public void mudarCanal(EPGEvent epg, GenericCallback callback) {

        // Without a guide event nothing plays: the player is released, the view hidden, and the
        // block screen shown.
        if (epg == null) {
            playerControl.liberarPlayer();
            playerView.setVisibility(View.GONE);
            esconderChannelInfoFragment();
            mostrarFragmento(getBlockedContentFragment(), R.id.main_fragment);

            return;
        }

        if (conteudo.epgAtual != null) {
            // Refetching the same programme keeps a parental unlock already granted, so the viewer
            // is not asked again.
            if (conteudo.epgAtual.program_id == epg.program_id) {

                epg.controleParentalLiberado = conteudo.epgAtual.controleParentalLiberado;
            }
        }

        conteudo.epgAtual = epg;
        mostrarChannelInfoFragment();

        // Rebuilds the player after liberarPlayer. Nothing is built when playerControl itself is
        // null.
        if(playerControl != null) {
            if(playerControl.getPlayer() == null) {
                inicializarPlayer();
            }
        }

        // Content must be marked "1" and pass the event's parental check to play. Parental blocks
        // show the block screen; content not marked "1" only hides the player.
        if (conteudo.liberado.equals("1")) {
            if (conteudo.epgAtual.parentalControlLiberado(this)) {
                if (getBlockedContentFragment().isVisible()) {
                    esconderFragmento(getBlockedContentFragment());
                }

                playerControl.recarregarPlayer(PlayerActivity.this, conteudo, estaAoVivo);

            } else {
                playerControl.liberarPlayer();
                playerView.setVisibility(View.GONE);
                mostrarFragmento(getBlockedContentFragment(), R.id.main_fragment);
            }
        } else {
            playerView.setVisibility(View.GONE);
            playerControl.liberarPlayer();
        }

        // The callback runs whether or not playback started.
        if (callback != null) {
            callback.call();
        }

        if (estaAoVivo) {
            // Recordings are reloaded only in live mode.
            getChannelInfoFragment().loadRecordedEvents();
        }
    }
    //endregion

    //region Listeners

    public void setKeyDownListenerEPG(KeyDownListener.MoveEPG listener) {
        keyDownListenerEPG = listener;
    }

    public void setChannelChange(KeyDownListener.ChannelChange listener) {
        channelChange = listener;
    }

    /**
     * Messages can arrive off the UI thread, so all fragment work is posted to it. The message is
     * set before the fragment is added.
     */
    MessageListener listenerDeMensagens = new MessageListener() {
        @Override
        public void onMessageReceived(final Mensagem msg) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getNotificationFragment().mensagem = msg;
                    mostrarFragmento(getNotificationFragment(), R.id.notification_fragment);
                    removerRunnable(notificacaoRunnable);
                    iniciarRunnableNotificacao();
                }
            });
        }
    };

    /**
     * Used by the Back dialog in timeshift. Returning to live turns the controller off, and the
     * channel change refetches the guide unless the cached event is still running on this channel.
     */
    private GenericCallback voltarAoVivoCallback = new GenericCallback() {
        @Override
        public void call() {

            estaAoVivo = true;

            playerView.hideController();
            playerView.setUseController(false);
            playerView.setControllerVisibilityListener(null);

            iniciarMudancaDeCanal(null);
        }
    };

    public void pegarChaveDRM(final GenericCallback callback) {

        // Asks the API for a DRM key and keeps it on the application for the next player build.
        ApiService.load(PlayerActivity.this, "/pegarChaveDRM", Utils.getAuthParams(PlayerActivity.this), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {

                    JsonObject resultJson = new JsonParser().parse(result).getAsJsonObject();

                    if (!resultJson.get("success").getAsString().equals("1")) {

                        // Code "1" opens the logout dialog without running the callback. Any other
                        // failure is only logged, and the callback is not run.
                        if (resultJson.get("code").getAsString().equals("1")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((IApplication) getApplication()).mostrarDialogoLogout(PlayerActivity.this);
                                }
                            });

                            return;
                        }

                        throw new Exception(resultJson.get("message").getAsString());
                    }

                    String drm = resultJson.get("drm").getAsString();

                    ((IApplication) getApplication()).setDrm(drm);

                    if (callback != null)
                        callback.call();
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao pegar chave de DRM. Erro: " + e.getMessage());
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                Log.e(TAG, "Erro ao pegar chave de DRM " + volleyError);
            }
        });
    }

    //endregion
}
