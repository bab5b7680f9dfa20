/*
 * Robolectric tests of start-up, from a stored session or none, through App.launch or a direct
 * Intent. home() is the shared gate: it waits until the front activity is MainActivity and the
 * first row's recycler holds items, then checks sign-in, Home's rows and player, the retry
 * counter, a start-up cut short, and the version check. fim finishes every activity after each
 * test. It is also called mid-test to start over with another user or another server state.
 */
package br.com.veldavia.tv_mbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static br.com.veldavia.tv_mbox.Servidor.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import br.com.veldavia.tv_mbox.fragments.HomeFragment;
import br.com.veldavia.tv_mbox.start.App;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Start-up, sign-in, Home rows, updates, and the start-up chain's retry count. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class InicioTest {

    private static ViewGroup linhas() {
        // Null while no activity is in front, so the wait in home can poll from the start.
        return App.front() == null ? null : App.front().findViewById(R.id.rowsContainer);
    }

    /**
     * Fails after 15 s unless Home shows at least one item in its first row.
     */
    private static MainActivity home() throws Exception {
        assertTrue(App.waitUntil(() -> App.front() instanceof MainActivity && linhas() != null && linhas().getChildCount() > 0
                && ((ViewGroup) linhas().getChildAt(0).findViewById(R.id.itensRecyclerView)).getChildCount() > 0, 15));
        return (MainActivity) App.front();
    }

    private static String texto(int id) {
        return ((TextView) App.front().findViewById(id)).getText().toString();
    }

    private static Uri tocando(MainActivity m) throws Exception {
        // Reads HomeFragment's private player by reflection. Null means nothing plays on Home.
        Field f = HomeFragment.class.getDeclaredField("player");
        f.setAccessible(true);
        SimpleExoPlayer p = (SimpleExoPlayer) f.get(m.getHomeFragment());
        return p == null ? null : p.getCurrentUri();
    }

    @After
    public void fim() throws Exception {
        App.finishAll();
    }

    /** Sign-in (and the DRM refusal code "1"): a fresh start goes to LoginActivity; a wrong password is refused, the right one brings Home. */
    @Test
    public void entradaSemSessaoELogin() throws Exception {
        App.launch();
        assertTrue(App.waitUntil(() -> App.front() instanceof LoginActivity, 10));
        // The default is true, so this passes only if a false value is actually stored.
        assertFalse(pref().getBoolean("logado", true));
        // Types the user, moves down to the password, types it, then moves down to the button and
        // presses it.
        App.text("assinante");
        App.key("down");
        App.text("0000");
        App.key("down");
        App.key("center");
        assertTrue(App.waitUntil(() -> texto(R.id.erro_login).equals("Usuário ou senha incorretos"), 5));
        assertTrue(App.front() instanceof LoginActivity);
        ((EditText) App.front().findViewById(R.id.senha)).setText("1234");
        App.key("center");
        home();
        assertTrue(pref().getBoolean("logado", false));
        assertFalse(pref().getString("token", "").isEmpty());
        // The session stores this user's id as "1".
        assertEquals("1", pref().getString("id", ""));
    }

    /** With a session, start-up reaches Home with its rows and the drawer's four items. */
    @Test
    public void inicioComSessao() throws Exception {
        entrar("assinante");
        App.launch();
        MainActivity m = home();
        assertFalse(m.splashFragment.isAdded());
        assertNotNull(((JupiterTV) m.getApplication()).getDrm());
        App.key("menu");
        assertTrue(App.screen(), App.screen().contains("*\"Início\" \"Filmes\" \"Mensagens\" \"Configurações\""));
    }

    /** Focus along the rows fills the programme info and plays stream?token=T/ID; blocked rating; VOD cover; item outside the package. */
    @Test
    public void linhasDaHome() throws Exception {
        String[] s = entrar("assinante");
        App.launch();
        MainActivity m = home();
        // Three rows. Right then focuses the first item, content 1, whose current guide entry was
        // fetched directly for comparison.
        assertEquals(3, linhas().getChildCount());
        JsonObject epg = post("/pegarEPGPorConteudo", "token=" + s[0] + "&id=" + s[1] + "&conteudo=1").getAsJsonObject("epg");
        App.key("right");
        assertTrue(App.waitUntil(() -> texto(R.id.nome_programa).equals(epg.get("titulo").getAsString()), 5));
        assertEquals(epg.get("descricao").getAsString(), texto(R.id.descricao));
        assertEquals("Categorias: " + epg.get("categorias").getAsString(), texto(R.id.categorias));
        assertTrue(texto(R.id.tempo_programa).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertTrue(m.findViewById(R.id.classificacao).isShown());
        // Focus alone starts Home's player on the channel's live stream.
        assertEquals("http://127.0.0.1/aurora/index.m3u8?token=" + s[0] + "/" + s[1], tocando(m).toString());

        // Two rows down, the item with a blocked rating shows the blocked text instead of its
        // programme.
        App.key("down");
        App.key("down");
        App.key("right");
        assertTrue(App.waitUntil(() -> texto(R.id.descricao).equals(m.getString(R.string.conteudo_bloqueado)), 5));
        // The next item is the VOD one: a cover replaces the player, which is released, and the
        // cover image loads later.
        App.key("right");
        ImageView capa = m.findViewById(R.id.capa_vod);
        assertEquals("Série Horizonte", texto(R.id.nome_programa));
        assertTrue(capa.isShown());
        assertNull(tocando(m));
        assertTrue(App.waitUntil(() -> capa.getDrawable() != null, 5));

        // Starts over as "basico": the item one row down is outside that package, and center only
        // shows a toast.
        fim();
        entrar("basico");
        App.launch();
        home();
        App.key("right");
        App.key("down");
        assertTrue(App.waitUntil(() -> texto(R.id.descricao).equals(App.front().getString(R.string.erro_nao_liberado)), 5));
        App.key("center");
        assertEquals("Este item não faz parte do seu pacote", ShadowToast.getTextOfLatestToast());
        assertTrue(App.front() instanceof MainActivity);
    }

    /** The retry count: a start after five failures still asks the server; after the sixth the error screen, whose button starts over. */
    @Test
    public void tentativasDeConexao() throws Exception {
        // A first launch and finish come before the session is stored.
        App.launch();
        fim();
        entrar("assinante");
        for (int t = 5; t <= 6; t++) {
            Application app = RuntimeEnvironment.getApplication();
            app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            App.follow();
            // The counter is set right after the activity starts, before start-up uses it.
            MainActivity m = (MainActivity) App.front();
            m.tentativas = t;
            // With 5 previous failures, start-up still reaches Home in the same activity. With 6,
            // the error screen appears.
            if (t == 5) {
                assertSame(m, home());
                assertFalse(m.getErrorFragment().isVisible());
                fim();
            } else {
                assertTrue(App.waitUntil(() -> m.getErrorFragment().isVisible(), 10));
                assertTrue(App.screen().contains("\"Não foi possível conectar ao servidor\""));
                App.key("down");
                assertTrue(App.screen().contains("*\"Tentar novamente\""));
                App.key("center");
                // Retrying brings a new MainActivity with the counter back at 0.
                assertNotSame(m, home());
                assertEquals(0, ((MainActivity) App.front()).tentativas);
            }
        }
    }

    /** Start-up interrupted: a message during the splash, before the drawer exists, and leaving while start-up runs. */
    @Test
    public void inicioInterrompido() throws Exception {
        App.ensureServer();
        entrar("assinante");
        // Built directly through Robolectric, so nothing is handed over until App.follow below.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        // Not App.waitUntil: its follow() would hand over the connectivity broadcast, which starts init.
        for (int i = 0; i < 10 && m.getMessageFragment().mensagens == null; i++) {
            post("/stub/enviarMensagem", "usuario=assinante&assunto=Aviso&corpo=Durante a abertura");
            for (int t = 0; t < 10 && m.getMessageFragment().mensagens == null; t++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
        }
        assertEquals("Durante a abertura", m.getMessageFragment().mensagens[0].corpo);
        // The message arrived while the splash is still shown.
        assertTrue(m.splashFragment.isVisible());
        App.follow(); // the connectivity broadcast starts init
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and stopping while start-up runs; start-up still fills messages afterwards.
        c.pause().stop();
        assertTrue(App.waitUntil(() -> m.messages != null, 10));
        c.destroy();
    }

    /** A newer server version hands the url to the updater app at start-up; an equal one goes on (time zone set); a later one brings the dialog. */
    @Test
    public void atualizacao() throws Exception {
        App.updater();
        entrar("assinante");
        String url = "http://127.0.0.1/atualizacoes/tv_mbox.apk";
        try {
            // A higher server version makes start-up leave the app and hand the url to the updater
            // app.
            post("/stub/publicarVersao", "versionCode=2");
            App.launch();
            assertTrue(App.waitUntil(() -> App.front() == null, 10));
            assertEquals(App.UPDATER, App.otherApp.getComponent().getPackageName());
            assertEquals(url, App.otherApp.getStringExtra("url"));

            // The zone starts at UTC, so the check below shows start-up setting it.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            post("/stub/publicarVersao", "versionCode=1");
            App.launch();
            home();
            assertEquals("America/Belem", TimeZone.getDefault().getID());
            assertNull(App.otherApp);

            // With Home open, each hour of looper time brings a new check. The negative button
            // dismisses the dialog until the next hour; the positive one leaves the app and hands
            // over the url.
            post("/stub/publicarVersao", "versionCode=2");
            for (int botao : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
                assertTrue(App.waitUntil(() -> App.dialog() != null, 10));
                assertTrue(App.screen().contains("O Júpiter TV tem uma nova versão!"));
                ((AlertDialog) App.dialog()).getButton(botao).performClick();
                App.waitFor(0.5);
                assertNull(App.dialog());
            }
            assertTrue(App.waitUntil(() -> App.front() == null, 5));
            assertEquals(url, App.otherApp.getStringExtra("url"));

            // A refused version check is retried as a failed one: after the sixth, the error screen.
            post("/stub/publicarVersao", "versionCode=1&success=0");
            App.launch();
            assertTrue(App.waitUntil(() -> App.front() instanceof MainActivity && ((MainActivity) App.front()).getErrorFragment().isVisible(), 15));
        } finally {
            // Restores the equal version even on failure, so the other tests start normally.
            post("/stub/publicarVersao", "versionCode=1");
        }
    }
}
