/*
 * Drives PlayerActivity end to end under Robolectric on a TV-sized landscape screen against the
 * HTTP and socket server at 127.0.0.1. Each test logs in as a server user and opens a channel,
 * either from the main screen or by starting the activity with an EPGChannel extra. It then steers
 * the activity with remote keys and checks the stream URI the player gets, the fragments on screen
 * and the track-selector settings. The helpers find views by exact text, click the nearest
 * clickable ancestor and collect the visible texts in tree order. Loading and channel switches
 * finish asynchronously, so the tests poll with waitUntil. The token and id from entrar go into
 * every post and into the expected stream URL, so entrar must run before post, abrir or tocando.
 */
package br.com.veldavia.tv_mbox;

import static br.com.veldavia.tv_mbox.controllers.FragmentsControl.*;
import static br.com.veldavia.tv_mbox.start.App.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import br.com.veldavia.tv_mbox.controllers.PlayerControl;
import br.com.veldavia.tv_mbox.dialog_tab.TabbedDialog;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import se.kmdev.epg.model.EPGChannel;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class PlayerActivityTest {
    /**
     * Session from entrar; while token is null, post sends the form unchanged.
     */
    private String token, id;
    /**
     * Second socket connection, acting as another viewer in assistirCanal; depois disconnects it
     * so it does not stay connected into the next test.
     */
    private Socket outra;

    @Before
    public void antes() throws Exception {
        ensureServer();
        // With touch mode off, views take focus as they do under a D-pad, which focused() and the
        // key presses rely on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @After
    public void depois() throws Exception {
        if (outra != null) outra.disconnect();
        finishAll();
        waitFor(0.5);
    }

    private void entrar(String usuario) throws Exception {
        String[] s = Servidor.entrar(usuario);
        token = s[0];
        id = s[1];
    }

    private JsonObject post(String caminho, String form) throws Exception {
        // Appends the session to any form, e.g. "conteudo=1" becomes "conteudo=1&token=T&id=I"; an
        // empty form yields a body that starts with '&'.
        return Servidor.post(caminho, token == null ? form : form + "&token=" + token + "&id=" + id);
    }

    /** PlayerActivity opened on the channel numbered n, as Home hands it over. */
    private PlayerActivity abrir(int numero) throws Exception {
        // Turns the matching entry of the server's content list into an EPGChannel, the type the
        // intent extra carries.
        for (JsonElement e : post("/retornarConteudos", "").getAsJsonArray("conteudos")) {
            if (e.getAsJsonObject().get("numero").getAsInt() == numero) {
                EPGChannel canal = new Gson().fromJson(e, EPGChannel.class);
                // NEW_TASK is required because the intent is started from the application context,
                // not from an activity.
                RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                        .putExtra("conteudo", canal).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        follow();
        PlayerActivity p = (PlayerActivity) front();
        // Returns only once the channel list has loaded, since the key and digit tests move
        // through it.
        assertTrue(waitUntil(() -> p.canais != null && !p.canais.conteudos().isEmpty(), 10));
        return p;
    }

    private String uri() {
        PlayerControl c = PlayerControl.getInstance();
        // Null while there is no player or nothing is loaded, so a test can assert that nothing is
        // playing.
        return c == null || c.getPlayer() == null || c.getPlayer().getCurrentUri() == null ? null : c.getPlayer().getCurrentUri().toString();
    }

    private void tocando(String nomeStream) throws Exception {
        String esperado = "http://127.0.0.1/" + nomeStream + "/index.m3u8?token=" + token + "/" + id;
        // The result of the wait is ignored so that, on a timeout, assertEquals reports the URI
        // that is actually playing.
        waitUntil(() -> esperado.equals(uri()), 10);
        assertEquals(esperado, uri());
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private static View comTexto(View v, String s) {
        // Depth-first, first match wins, exact text only; hidden views match too, unlike in
        // textos.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = comTexto(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void clicar(View raiz, String s) throws Exception {
        View v = comTexto(raiz, s);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        waitFor(0.3);
    }

    private static List<String> textos(View v, List<String> l) {
        // Only TextViews that are shown count, in tree order, so hidden tabs and rows stay out of
        // the lists compared below.
        if (v instanceof TextView && v.isShown()) l.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), l);
        return l;
    }

    @Test
    public void assistirCanal() throws Exception {
        entrar("assinante");
        IO.Options o = new IO.Options();
        // Gives a new websocket-only connection with no reconnection, so it stays apart from the
        // app's own socket and ends for good on disconnect.
        o.forceNew = true;
        o.transports = new String[]{"websocket"};
        o.reconnection = false;
        outra = IO.socket(RuntimeEnvironment.getApplication().getString(R.string.servidor_socket), o);
        final JSONObject[] resposta = new JSONObject[1];
        outra.on("canwatch", a -> resposta[0] = (JSONObject) a[0]);
        outra.connect();
        // Takes a view of content 2 as a second viewer on the same account, so a channel opened in
        // the app hits the screen limit.
        outra.emit("canwatch", new JSONObject().put("token", token).put("id", id).put("conteudo", 2));
        assertTrue(waitUntil(() -> resposta[0] != null, 10));
        assertTrue(resposta[0].getBoolean("success"));

        Activity main = launch();
        assertTrue(waitUntil(() -> comTexto(main.getWindow().getDecorView(), "TV Aurora") != null, 15));
        clicar(main.getWindow().getDecorView(), "TV Aurora");
        assertTrue(waitUntil(() -> front() instanceof PlayerActivity && getLimiteTelaFragment().isVisible(), 10));
        PlayerActivity p = (PlayerActivity) front();
        View limite = getLimiteTelaFragment().requireView();
        // The limit screen lists the other open view, and no stream is requested while it is
        // shown.
        assertEquals("[TV,  - Esporte Mais]", textos(limite.findViewById(R.id.views_container), new ArrayList<>()).toString());
        assertNull(uri());

        // Frees the other view; the limit screen then focuses its retry button, and pressing it
        // starts the stream.
        outra.emit("removeView");
        waitFor(0.5);
        assertEquals(R.id.tentar_novamente, focused().getId());
        key("center");
        tocando("aurora");
        assertFalse(getLimiteTelaFragment().isVisible());
        assertEquals(6, p.canais.conteudos().size());
        // Content id 1 is TV Aurora, channel 2; the banner's program line starts with the title of
        // that content's current EPG entry.
        String programa = post("/pegarEPGPorConteudo", "conteudo=1").getAsJsonObject("epg").get("titulo").getAsString();
        View banner = getChannelInfoFragment().requireView();
        assertEquals("2.", texto(banner, R.id.channel_number));
        assertEquals("TV Aurora", texto(banner, R.id.channel_title));
        assertTrue(texto(banner, R.id.program_start).startsWith(programa + " "));
    }

    @Test
    public void mudarCanal() throws Exception {
        entrar("basico");
        PlayerActivity p = abrir(2);
        tocando("aurora");
        key("0");
        key("9");
        // The two digits show as typed, "09"; the switch is not immediate, so conteudo is still TV
        // Aurora (id 1) until infotransito plays.
        assertEquals("09", texto(p.getWindow().getDecorView(), R.id.number));
        assertEquals(1, p.conteudo.id);
        tocando("infotransito");

        key("back");
        View lista = lista();
        assertEquals("[Recentes, Todos os canais, Variedades, Esportes, Filmes e Séries]",
                textos(lista.findViewById(R.id.category_recycler), new ArrayList<>()).toString());
        key("down");
        clicar(lista.findViewById(R.id.channels_recycler), "Esporte Mais");
        // Esporte Mais is outside basico's package: a toast shows and the current channel,
        // infotransito (id 4), is kept.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.conteudo_fora_do_pacote), ShadowToast.getTextOfLatestToast());
        assertEquals(4, p.conteudo.id);
        clicar(lista.findViewById(R.id.channels_recycler), "Rádio Cidade");
        tocando("radiocidade");
        assertFalse(getChannelListFragment().isVisible());

        // A number typed just before leaving changes nothing once the screen is gone.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        p.finish();
        // Waits longer than the 2.5 s after which listaDeCanaisEDigitos finds typed digits gone;
        // the player must end up released, not restarted.
        waitFor(4);
        assertNull(PlayerControl.getInstance().getPlayer());
    }

    @Test
    public void idiomasELegendas() throws Exception {
        entrar("basico");
        PlayerActivity p = abrir(2);
        tocando("aurora");
        // The track dialog is built from the mapped track info, so it is opened only once the
        // stream's tracks are known.
        waitUntil(() -> PlayerControl.getInstance().getTrackSelector().getCurrentMappedTrackInfo() != null, 10);
        TabbedDialog d = dialogo();
        // The dialog tags each RadioGroup with its track type; the int tag is boxed, and
        // findViewWithTag matches it with equals.
        RadioGroup audio = d.requireView().findViewWithTag(C.TRACK_TYPE_AUDIO), texto = d.requireView().findViewWithTag(C.TRACK_TYPE_TEXT);
        assertEquals("[Português, Inglês]", textos(audio, new ArrayList<>()).toString());
        assertEquals("Português", ((RadioButton) audio.findViewById(audio.getCheckedRadioButtonId())).getText());
        clicar(d.requireView(), "Legendas");
        assertEquals("[Desligadas, Português, Espanhol]", textos(texto, new ArrayList<>()).toString());
        assertEquals("Desligadas", ((RadioButton) texto.findViewById(texto.getCheckedRadioButtonId())).getText());
        // Child 1 is Português among the subtitles (after Desligadas) and, below, Inglês among the
        // audio tracks; the choices reach the selector as ISO 639-2 codes.
        texto.getChildAt(1).performClick();
        clicar(d.requireView(), "Idiomas");
        audio.getChildAt(1).performClick();
        d.dismiss();
        waitFor(0.3);
        DefaultTrackSelector.Parameters par = PlayerControl.getInstance().getTrackSelector().getParameters();
        assertEquals("eng", par.preferredAudioLanguage);
        assertEquals("por", par.preferredTextLanguage);

        key("down");
        // Down goes to a channel that gets no player yet is not blocked; the player is released
        // and hidden, and the dialog can only show its error line.
        assertTrue(waitUntil(() -> PlayerControl.getInstance().getPlayer() == null, 10));
        assertEquals(View.GONE, p.playerView.getVisibility());
        assertFalse(getBlockedContentFragment().isVisible());
        d = dialogo();
        assertEquals("[Idiomas, Legendas, Erro ao listar idiomas]", textos(d.requireView(), new ArrayList<>()).toString());
        d.dismiss();
    }

    @Test
    public void listaDeCanaisEDigitos() throws Exception {
        entrar("assinante");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_classificacao_18", true).commit();
        PlayerActivity p = abrir(14);
        tocando("cinenoite");
        // Down from 14 lands on 2, and up returns to 14, as the stream URIs show.
        key("down");
        tocando("aurora");
        key("up");
        tocando("cinenoite");
        key("down");
        tocando("aurora");

        // KEYCODE_0 + digit maps each char to its key, e.g. '9' gives KEYCODE_9; the display keeps
        // four digits, so the fifth is dropped.
        for (char d : "91234".toCharArray()) p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + d - '0'));
        View numero = p.findViewById(R.id.number);
        assertEquals("9123", ((TextView) numero).getText().toString());
        // After 2.5 s the entry is cleared, and with no channel 9123, TV Aurora (id 1) is still
        // current.
        waitFor(2.5);
        assertEquals(View.GONE, numero.getVisibility());
        assertEquals(1, p.conteudo.id);
        // A new entry after the timeout: 12 switches to Cine Clube.
        key("1");
        key("2");
        tocando("cineclube");

        key("back");
        // The first category lists the channels watched in this session, newest first and each
        // once, as number then name.
        assertEquals("[12, Cine Clube, 2, TV Aurora, 14, Cine Noite]", textos(lista().findViewById(R.id.channels_recycler), new ArrayList<>()).toString());
        key("back");

        // With no channel given, the activity shows the blocked screen and releases and hides the
        // player.
        p.mudarCanal(null, null);
        waitFor(0.3);
        assertTrue(getBlockedContentFragment().isVisible());
        assertNull(PlayerControl.getInstance().getPlayer());
        assertEquals(View.GONE, p.playerView.getVisibility());
    }

    /** Left opens the channel list; its view once the categories are in. */
    private static View lista() throws Exception {
        key("left");
        // The category adapter is set once the categories load; the extra pause lets the rows bind
        // before any texts are read.
        assertTrue(waitUntil(() -> getChannelListFragment().isVisible()
                && ((RecyclerView) getChannelListFragment().requireView().findViewById(R.id.category_recycler)).getAdapter() != null, 10));
        waitFor(0.3);
        return getChannelListFragment().requireView();
    }

    private TabbedDialog dialogo() throws Exception {
        // The subtitles entry sits in the channel banner, so center first brings up the banner if
        // it is hidden.
        if (!getChannelInfoFragment().isVisible()) key("center");
        getChannelInfoFragment().requireView().findViewById(R.id.subtitles_container).performClick();
        waitFor(0.3);
        return (TabbedDialog) ((FragmentActivity) front()).getSupportFragmentManager().findFragmentByTag("TabbedDialog");
    }
}
