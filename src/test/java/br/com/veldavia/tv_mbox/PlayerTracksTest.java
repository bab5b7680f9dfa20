package br.com.veldavia.tv_mbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import br.com.veldavia.tv_mbox.builder.PlayerBuilder;
import br.com.veldavia.tv_mbox.controllers.PlayerControl;
import br.com.veldavia.tv_mbox.dialog_tab.TabbedDialog;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.kmdev.epg.model.EPGChannel;
import stub.server.StubServer;

/** J9 and the stand-in player: the playlist's languages in TabbedDialog, timeshift length and end, a refused load. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTracksTest {
    private FragmentActivity activity;
    private final List<ExoPlaybackException> erros = new ArrayList<>();
    private String token, id;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/fazerLogin").openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write("usuario=assinante&senha=1234".getBytes(StandardCharsets.UTF_8));
        }
        JsonObject login = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        token = login.get("token").getAsString();
        id = login.get("id").getAsString();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("token", token).putString("id", id).commit();
    }

    private PlayerControl tocar(String stream, boolean aoVivo) throws InterruptedException {
        PlayerControl control = new PlayerBuilder(activity).setRenderersFactory().setTrackSelector()
                .setKeysExpiredCallBack(null).setDrmSessionManager("drm").setDataSourceFactory()
                .setPreferredAudioLanguage("por").setEventListener(new Player.DefaultEventListener() {
                    @Override
                    public void onPlayerError(ExoPlaybackException e) {
                        erros.add(e);
                    }
                }).build();
        EPGChannel canal = new EPGChannel();
        canal.stream = stream;
        canal.timeshift = stream;
        control.recarregarPlayer(activity, canal, aoVivo);
        final SimpleExoPlayer p = control.getPlayer();
        idleUntil(() -> p.getPlaybackState() == Player.STATE_READY || !erros.isEmpty());
        return control;
    }

    @Test
    public void idiomasELegendasDoCanal() throws Exception {
        PlayerControl control = tocar("http://127.0.0.1/aurora/index.m3u8", true);
        assertEquals("http://127.0.0.1/aurora/index.m3u8?token=" + token + "/" + id, control.getPlayer().getCurrentUri().toString());
        assertEquals(C.TIME_UNSET, control.getPlayer().getDuration());

        TabbedDialog dialog = new TabbedDialog();
        dialog.show(activity.getSupportFragmentManager(), "TabbedDialog");
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup audio = radios(dialog, C.TRACK_TYPE_AUDIO), texto = radios(dialog, C.TRACK_TYPE_TEXT);
        assertEquals("Português,Inglês", textos(audio));
        assertEquals("Português", checado(audio));
        assertEquals("Desligadas,Português", textos(texto));
        assertEquals("Desligadas", checado(texto));

        audio.getChildAt(1).performClick();
        dialog.requireView().findViewById(R.id.tab_legendas).performClick();
        assertTrue(texto.isShown());
        texto.getChildAt(1).performClick();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        DefaultTrackSelector.Parameters p = PlayerControl.getInstance().getTrackSelector().getParameters();
        assertEquals("eng", p.preferredAudioLanguage);
        assertEquals("por", p.preferredTextLanguage);
    }

    @Test
    public void semFaixasConhecidas() throws Exception {
        PlayerControl control = tocar("http://127.0.0.1/aurora/index.m3u8", true);
        control.liberarPlayer();
        TabbedDialog dialog = new TabbedDialog();
        dialog.show(activity.getSupportFragmentManager(), "TabbedDialog");
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup idiomas = (ViewGroup) radios(dialog, C.TRACK_TYPE_AUDIO).getParent();
        ViewGroup legendas = (ViewGroup) radios(dialog, C.TRACK_TYPE_TEXT).getParent();
        assertEquals("Erro ao listar idiomas", ((TextView) idiomas.getChildAt(1)).getText().toString());
        assertEquals("Erro ao listar legendas", ((TextView) legendas.getChildAt(1)).getText().toString());
    }

    @Test
    public void timeshiftTerminaEErroDeCarga() throws Exception {
        long inicio = System.currentTimeMillis() / 1000 - 3600;
        PlayerControl control = tocar(String.format("http://127.0.0.1/aurora/index-%d-60.m3u8?token=%s/%s", inicio, token, id), false);
        SimpleExoPlayer p = control.getPlayer();
        assertEquals(60000, p.getDuration());
        p.seekTo(50000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Player.STATE_ENDED, p.getPlaybackState());
        assertEquals(60000, p.getCurrentPosition());

        tocar("http://127.0.0.1/aurora/index.m3u8?token=invalido/0", false);
        assertEquals(ExoPlaybackException.TYPE_SOURCE, erros.get(0).type);
    }

    private static RadioGroup radios(TabbedDialog dialog, int tipo) {
        RadioGroup g = dialog.requireView().findViewWithTag(tipo);
        assertNotNull(g);
        return g;
    }

    private static String textos(RadioGroup g) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) b.append(i > 0 ? "," : "").append(((RadioButton) g.getChildAt(i)).getText());
        return b.toString();
    }

    private static String checado(RadioGroup g) {
        return ((RadioButton) g.findViewById(g.getCheckedRadioButtonId())).getText().toString();
    }

    private static void idleUntil(BooleanSupplier feito) throws InterruptedException {
        long fim = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!feito.getAsBoolean()) {
            if (System.nanoTime() > fim) throw new AssertionError("tempo esgotado");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
