/*
 * Builds the player on every resume and frees it on every pause, so a paused activity holds no
 * player. The episode's url is passed through an EPGChannel because recarregarPlayer takes a
 * channel. A keys-expired callback shows a toast and closes the activity; playback errors only
 * show a toast.
 */
package br.com.veldavia.tv_mbox;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import br.com.veldavia.tv_mbox.Interfaces.GenericCallback;
import br.com.veldavia.tv_mbox.Interfaces.IApplication;
import br.com.veldavia.tv_mbox.builder.PlayerBuilder;
import br.com.veldavia.tv_mbox.controllers.PlayerControl;
import br.com.veldavia.tv_mbox.controllers.PlayerViewsController;
import br.com.veldavia.tv_mbox.model.Episodio;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import se.kmdev.epg.model.EPGChannel;

/** Plays the "episodio" extra's video with its controller; Back leaves. */
public class VODPlayerActivity extends FragmentActivity {

    private PlayerView playerView;
    private PlayerControl playerControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_player);
        playerView = findViewById(R.id.player_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extra is read on every resume, so returning to the activity loads the same episode
        // into a new player.
        Episodio episodio = (Episodio) getIntent().getSerializableExtra("episodio");

        playerControl = new PlayerBuilder(this)
                .setRenderersFactory()
                .setTrackSelector()
                .setKeysExpiredCallBack(keysExpiredCallBack)
                .setDrmSessionManager(((IApplication) getApplication()).getDrm())
                .setDataSourceFactory()
                .setPreferredAudioLanguage("por")
                .setEventListener(new Player.DefaultEventListener() {
                    @Override
                    public void onPlayerError(ExoPlaybackException e) {
                        PlayerViewsController.showShortToast(VODPlayerActivity.this, "Erro ao reproduzir o episódio");
                    }
                })
                .build();
        playerView.setPlayer(playerControl.getPlayer());
        playerView.setUseController(true);
        // The controller is shown at once, so the on-screen controls are visible when playback
        // starts.
        playerView.showController();

        // Not live: PlayerControl plays the timeshift url as it is.
        EPGChannel conteudo = new EPGChannel();
        conteudo.titulo = episodio.titulo;
        conteudo.timeshift = episodio.url;
        playerControl.recarregarPlayer(this, conteudo, false);
    }

    @Override
    protected void onPause() {
        // Released before super.onPause; the next onResume builds a fresh player.
        playerControl.liberarPlayer();
        super.onPause();
    }

    /**
     * Initialised when the instance is constructed, before onCreate, so it is already non-null
     * when onResume hands it to the builder.
     */
    private final GenericCallback keysExpiredCallBack = new GenericCallback() {
        @Override
        public void call() {
            PlayerViewsController.showShortToast(VODPlayerActivity.this, "Sessão de reprodução expirada");
            finish();
        }
    };
}
