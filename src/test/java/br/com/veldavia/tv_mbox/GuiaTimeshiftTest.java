/*
 * Robolectric tests that open PlayerActivity on a channel, drive it with remote keys, and compare
 * what the guide, channel info, previews and recordings screens show with guide entries fetched
 * straight from the server. The server-backed tests share the token and id set by abrir, which
 * post appends to every request, so abrir must run before post or evento. Expected stream urls
 * come from url: an empty window means live, "-start-1800" a window of 1800 s from a start in
 * seconds, and "-start-now" one running up to the present. antes leaves touch mode so key
 * navigation moves focus; depois closes any dialog and every activity between tests.
 */
package br.com.veldavia.tv_mbox;

import static br.com.veldavia.tv_mbox.controllers.FragmentsControl.*;
import static br.com.veldavia.tv_mbox.Servidor.*;
import static br.com.veldavia.tv_mbox.start.App.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import br.com.veldavia.tv_mbox.adapters.PreviewsAdapter;
import br.com.veldavia.tv_mbox.controllers.PlayerControl;
import br.com.veldavia.tv_mbox.model.Preview;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import se.kmdev.epg.model.EPGChannel;
import se.kmdev.epg.model.EPGEvent;

/** The programme guide, timeshift, recordings and previews; the event rules, the timeshift url and the carried parental unlock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class GuiaTimeshiftTest {
    /**
     * Half an hour in ms. abrir keeps clear of its boundaries, and the event tests use it as a
     * programme's length.
     */
    private static final long SLOT = 1800000L;
    /**
     * Session of the signed-in user, set by abrir and appended to every post.
     */
    private String token, id;

    @Before
    public void antes() throws Exception {
        ensureServer();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @After
    public void depois() throws Exception {
        if (dialog() != null) dialog().dismiss();
        finishAll();
        waitFor(0.5);
    }

    private JsonObject post(String caminho, String form) throws Exception {
        // Callers pass only their own fields; an empty form still works, since it yields a leading
        // "&token=...".
        return Servidor.post(caminho, form + "&token=" + token + "&id=" + id);
    }

    /** Signs in as familia and opens PlayerActivity on channel number n as Home does; away from a programme change. */
    private PlayerActivity abrir(int numero) throws Exception {
        // Time left until the next half-hour boundary. For example, 29.5 minutes into a slot gives
        // resto = 30000, which is under 40 s, so the test sleeps 31 s and starts just past the
        // boundary, and the current programme cannot change mid-test.
        long resto = SLOT - System.currentTimeMillis() % SLOT;
        if (resto < 40000) Thread.sleep(resto + 1000);
        String[] s = entrar("familia");
        token = s[0];
        id = s[1];
        // Every content whose numero matches is started. The activity is then taken from the front
        // after follow.
        for (JsonElement e : post("/retornarConteudos", "").getAsJsonArray("conteudos")) {
            if (e.getAsJsonObject().get("numero").getAsInt() == numero) {
                // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the Application
                // context rather than from an activity.
                RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                        .putExtra("conteudo", new Gson().fromJson(e, EPGChannel.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        follow();
        PlayerActivity p = (PlayerActivity) front();
        // Waits until the current guide entry has loaded, so callers can read p.conteudo.epgAtual
        // at once.
        assertTrue(waitUntil(() -> p.conteudo.epgAtual != null, 10));
        return p;
    }

    /** The guide entry of content c at t (ms). */
    private EPGEvent evento(int c, long t) throws Exception {
        // The server expects the time in seconds, hence t / 1000.
        return new Gson().fromJson(post("/pegarEPGPorConteudo", "conteudo=" + c + "&tempo=" + t / 1000).get("epg"), EPGEvent.class);
    }

    private static String uri() {
        PlayerControl c = PlayerControl.getInstance();
        // Yields null at any missing step, so tocando can poll before a player exists.
        return c == null || c.getPlayer() == null || c.getPlayer().getCurrentUri() == null ? null : c.getPlayer().getCurrentUri().toString();
    }

    private String url(String stream, String janela) {
        return "http://127.0.0.1/" + stream + "/index" + janela + ".m3u8?token=" + token + "/" + id;
    }

    private static void tocando(String esperado) throws Exception {
        // The result of waitUntil is ignored on purpose: on a timeout, assertEquals reports the
        // expected and the actual url.
        waitUntil(() -> esperado.equals(uri()), 10);
        assertEquals(esperado, uri());
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /** The guide's details: title, time, description, categories. */
    private static String detalhes() {
        View v = getEPGFragment().requireView();
        // Joining the four fields with "|" lets one assertEquals compare them all.
        // detalhes(EPGEvent) builds the same shape, including the "Categorias: " prefix the view
        // shows.
        return texto(v, R.id.program_title) + "|" + texto(v, R.id.program_time) + "|" + texto(v, R.id.epg_description) + "|" + texto(v, R.id.epg_categorias);
    }

    private static String detalhes(EPGEvent e) {
        return e.titulo + "|" + e.stringTempo() + "|" + e.descricao + "|Categorias: " + e.categorias;
    }

    private static void guia() throws Exception {
        key("menu");
        // Waits for the title as well, because the fragment can be visible before its details are
        // filled.
        assertTrue(waitUntil(() -> getEPGFragment().isVisible() && !texto(getEPGFragment().requireView(), R.id.program_title).isEmpty(), 10));
    }

    @Test
    public void guiaDeProgramacao() throws Exception {
        // Number 9 is looked up by numero. Its guide entries are then fetched by content id: 4 for
        // this channel and 5 for the one below it.
        PlayerActivity p = abrir(9);
        long agora = System.currentTimeMillis();
        EPGEvent atual = evento(4, agora);
        guia();
        assertEquals(detalhes(atual), detalhes());
        key("back");
        assertFalse(getEPGFragment().isVisible());

        guia();
        // Right moves to the next programme, which starts where the current one ends. Center on
        // that future programme only shows a toast and keeps the guide open.
        key("right");
        assertEquals(detalhes(evento(4, atual.fim)), detalhes());
        key("center");
        assertEquals("O programa selecionado não está sendo reproduzido", ShadowToast.getTextOfLatestToast());
        assertTrue(getEPGFragment().isVisible());

        // Left returns to the current programme and down to channel 5's. Center there switches to
        // that channel live and closes the guide.
        key("left");
        key("down");
        assertEquals(detalhes(evento(5, agora)), detalhes());
        key("center");
        assertFalse(getEPGFragment().isVisible());
        tocando(url("cineclube", ""));
        assertEquals(5, p.conteudo.id);

        guia();
        key("left");
        // This relies on channel 5's current programme starting at atual.inicio: one ms earlier
        // falls in the programme that left selects.
        EPGEvent passado = evento(5, atual.inicio - 1);
        assertEquals(detalhes(passado), detalhes());
        key("center");
        // A past programme plays as timeshift, with its start in seconds and a 1800 s window, and
        // the activity leaves live mode.
        tocando(url("cineclube", "-" + passado.inicio / 1000 + "-1800"));
        assertFalse(p.estaAoVivo);
        assertFalse(getEPGFragment().isVisible());
    }

    private static SimpleExoPlayer pronto() throws Exception {
        // Returns the player only once it reports STATE_READY, failing after 10 s.
        assertTrue(waitUntil(() -> PlayerControl.getInstance().getPlayer().getPlaybackState() == Player.STATE_READY, 10));
        return PlayerControl.getInstance().getPlayer();
    }

    @Test
    public void timeshiftGravadosEPreviews() throws Exception {
        // Number 2 streams "aurora"; its recordings are fetched as content 1.
        PlayerActivity p = abrir(2);
        tocando(url("aurora", ""));
        JsonArray gravados = post("/pegarEventosGravadosDoConteudo", "conteudo=1").getAsJsonArray("eventos");
        // The server's last recorded event is expected as the list's first child.
        EPGEvent novo = new Gson().fromJson(gravados.get(gravados.size() - 1), EPGEvent.class);
        assertTrue(waitUntil(() -> getChannelInfoFragment().isVisible(), 5));
        ViewGroup lista = getChannelInfoFragment().requireView().findViewById(R.id.items_list);
        // The list must hold one child for each recording before focus and click are tried.
        assertTrue(waitUntil(() -> lista.getChildCount() == gravados.size(), 10));
        lista.getChildAt(0).requestFocus();
        assertEquals(novo.titulo, texto(getChannelInfoFragment().requireView(), R.id.program_title));
        lista.getChildAt(0).performClick();
        tocando(url("aurora", "-" + novo.inicio / 1000 + "-1800"));
        assertTrue(waitUntil(() -> p.playerView.controller.isVisible(), 5));

        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // a device clock outside America/Belem
        pronto();
        // Right opens the previews strip and pauses playback.
        key("right");
        assertFalse(PlayerControl.getInstance().isPlaying());
        RecyclerView tira = getPreviewsFragment().requireView().findViewById(R.id.items_list);
        assertTrue(waitUntil(() -> tira.getAdapter() != null, 10));
        // 92 items: position p maps to the window start plus (p - 1) * 20 s, so positions 1 to 91
        // cover 0 to 1800 s. Position 0 lies outside that mapping.
        assertEquals(1 + 1800 / 20 + 1, tira.getAdapter().getItemCount());
        key("right");
        int pos = tira.getChildAdapterPosition(focused());
        // For example, focus on position 2 expects the label of inicio + 20 s.
        assertEquals(DateFormat.format("HH:mm:ss", novo.inicio + (pos - 1) * 20000L), texto(focused(), R.id.item_title));
        // Reflection reads the adapter's private list to get the focused preview's image url. The
        // url is the failure message if the request does not return 200.
        Field previews = PreviewsAdapter.class.getDeclaredField("previews");
        previews.setAccessible(true);
        String imagem = ((List<Preview>) previews.get(tira.getAdapter())).get(pos).url;
        assertEquals(imagem, 200, ((HttpURLConnection) new URL(imagem).openConnection()).getResponseCode());
        key("center");
        assertFalse(getPreviewsFragment().isVisible());
        // After center, playback must resume within 3 s past the chosen preview's offset in the
        // window.
        long t = PlayerControl.getInstance().getCurrentPosition() - (pos - 1) * 20000L;
        assertTrue(t >= 0 && t < 3000 && PlayerControl.getInstance().isPlaying());

        SimpleExoPlayer player = pronto();
        // Seeking 300 ms before the end lets playback run off the recorded window. It must then
        // move on to the stretch from the event's end up to now.
        player.seekTo(player.getDuration() - 300);
        tocando(url("aurora", "-" + novo.fim / 1000 + "-now"));

        // Up to three Back presses, stopping as soon as a dialog appears.
        for (int i = 0; i < 3 && dialog() == null; i++) key("back");
        assertTrue(screen().contains("Voltar à programação ao vivo?"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button returns to the live url and live mode.
        tocando(url("aurora", ""));
        assertTrue(p.estaAoVivo);

        assertTrue(waitUntil(() -> getChannelInfoFragment().isVisible(), 5));
        // Pause on a live channel switches to a timeshift from the recorded event's end up to now,
        // left paused.
        getChannelInfoFragment().requireView().findViewById(R.id.pause_container).performClick();
        tocando(url("aurora", "-" + novo.fim / 1000 + "-now"));
        assertFalse(PlayerControl.getInstance().isPlaying());
        // How far behind the present the paused position is. For example, now - fim = 600 s with a
        // position of 590 s gives 10 s, which must be under 45 s.
        long atras = System.currentTimeMillis() - novo.fim - pronto().getCurrentPosition();
        assertTrue(atras >= 0 && atras < 45000);
        assertTrue(waitUntil(() -> p.playerView.controller.isVisible() && getChannelInfoFragment().isVisible()
                && getChannelInfoFragment().requireView().findViewById(R.id.rec_container).isShown(), 5));
        // The rec button opens the recordings list. Its second child is expected to be the
        // server's second-to-last recording, which then becomes the current entry and closes the
        // list.
        getChannelInfoFragment().requireView().findViewById(R.id.rec_container).performClick();
        EPGEvent outro = new Gson().fromJson(gravados.get(gravados.size() - 2), EPGEvent.class);
        assertTrue(waitUntil(() -> getRecordedEventsFragment().isVisible()
                && ((ViewGroup) getRecordedEventsFragment().requireView().findViewById(R.id.items_list)).getChildCount() == gravados.size(), 10));
        ((ViewGroup) getRecordedEventsFragment().requireView().findViewById(R.id.items_list)).getChildAt(1).performClick();
        tocando(url("aurora", "-" + outro.inicio / 1000 + "-1800"));
        assertEquals(outro.titulo, p.conteudo.epgAtual.titulo);
        assertFalse(getRecordedEventsFragment().isVisible());
    }

    @Test
    public void regrasDoEvento() {
        // Boundary rules: a start equal to now is current; a start in the future is neither
        // current nor past; an end equal to now is past; an end 1 s ahead is current again.
        long agora = System.currentTimeMillis();
        EPGEvent e = new EPGEvent();
        e.inicio = agora;
        e.fim = agora + SLOT;
        assertTrue(e.isCurrent() && !e.isPast());
        e.inicio = agora + 1000;
        assertFalse(e.isCurrent() || e.isPast());
        e.inicio = agora - SLOT;
        e.fim = agora;
        assertTrue(!e.isCurrent() && e.isPast());
        e.fim = agora + 1000;
        assertTrue(e.isCurrent() && !e.isPast());

        // The default zone is restored in finally, so other tests keep it even when the assertion
        // fails.
        TimeZone zona = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Belem"));
            e.inicio = 0;
            e.fim = 5400000;
            // At UTC-3, 0 ms is 21:00 on the previous evening, and 5400000 ms (90 minutes) later
            // is 22:30.
            assertEquals("21:00 - 22:30", e.stringTempo());
        } finally {
            TimeZone.setDefault(zona);
        }

        // With the rating preference off the event stays locked. controleParentalLiberado unlocks
        // it regardless, and the preference on unlocks it without the flag. The last line turns
        // the preference off again for the tests that follow.
        e.stb_preference = "pref_classificacao_18";
        pref().edit().putBoolean("pref_classificacao_18", false).commit();
        assertFalse(e.parentalControlLiberado(RuntimeEnvironment.getApplication()));
        e.controleParentalLiberado = true;
        assertTrue(e.parentalControlLiberado(RuntimeEnvironment.getApplication()));
        e.controleParentalLiberado = false;
        pref().edit().putBoolean("pref_classificacao_18", true).commit();
        assertTrue(e.parentalControlLiberado(RuntimeEnvironment.getApplication()));
        pref().edit().putBoolean("pref_classificacao_18", false).commit();
    }

    @Test
    public void desbloqueioMantidoEUrlDoTimeshift() throws Exception {
        // With rating 18 off, channel 14 opens on the blocked screen.
        pref().edit().putBoolean("pref_classificacao_18", false).commit();
        PlayerActivity p = abrir(14);
        assertTrue(waitUntil(() -> getBlockedContentFragment().isVisible(), 10));
        long agora = System.currentTimeMillis();
        // Three separate copies of the same current event, so a flag set on one cannot show up in
        // another through a shared object.
        EPGEvent desbloqueado = evento(6, agora), mesmo = evento(6, agora), outro = evento(6, agora);
        desbloqueado.controleParentalLiberado = true;
        p.conteudo.epgAtual = desbloqueado;
        // Switching to the same event as the unlocked epgAtual carries the unlock over and plays
        // live.
        p.mudarCanal(mesmo, null);
        assertTrue(mesmo.controleParentalLiberado);
        assertEquals(url("cinenoite", ""), uri());
        waitFor(0.3);
        // A different program_id makes it another event: the unlock is not carried, the player is
        // released and the blocked screen returns.
        outro.program_id++;
        p.mudarCanal(outro, null);
        waitFor(0.3);
        assertFalse(outro.controleParentalLiberado);
        assertNull(PlayerControl.getInstance().getPlayer());
        assertTrue(getBlockedContentFragment().isVisible());

        EPGEvent passado = evento(6, agora - SLOT);
        // A past event gets a closed 1800 s window; the current one gets a window from its start
        // up to now.
        p.iniciarTimeshift(passado, false, null);
        assertEquals(url("cinenoite", "-" + passado.inicio / 1000 + "-1800"), p.conteudo.timeshift);
        p.iniciarTimeshift(mesmo, false, null);
        assertEquals(url("cinenoite", "-" + mesmo.inicio / 1000 + "-now"), p.conteudo.timeshift);
    }
}
