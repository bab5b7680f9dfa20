/*
 * Robolectric tests that walk MainActivity and the screens it opens with remote keys: parental
 * control in Configurações and the player's PIN, the PIN editor's rules, Filmes and its detail,
 * pushed messages, and a VOD item's episodes. home keeps the session string that direct post calls
 * need and waits until the VOD item's title is shown. achar and item find views by their visible
 * text, so they only see what is on screen. Expected values are fetched from the server with the
 * same session and compared with the views.
 */
package br.com.veldavia.tv_mbox;

import static br.com.veldavia.tv_mbox.Servidor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.veldavia.tv_mbox.controllers.FragmentsControl;
import br.com.veldavia.tv_mbox.controllers.PlayerControl;
import br.com.veldavia.tv_mbox.fragments.ChangePassActivity;
import br.com.veldavia.tv_mbox.fragments.DetalheEpisodioFragment;
import br.com.veldavia.tv_mbox.fragments.DiscoverFragment;
import br.com.veldavia.tv_mbox.fragments.EventDetailFragment;
import br.com.veldavia.tv_mbox.fragments.HomeFragment;
import br.com.veldavia.tv_mbox.model.CategoriaComEventos;
import br.com.veldavia.tv_mbox.model.Episodio;
import br.com.veldavia.tv_mbox.start.App;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Parental control, movies, messages, VOD detail; the PIN rules of ChangePassActivity and BlockedContentFragment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class NavegacaoTest {
    /**
     * Form fields of the current session, set by home and prefixed to direct queries.
     */
    private String sessao;

    /** Signs in over HTTP as LoginActivity does and starts the app until Home shows its rows. */
    private MainActivity home(String usuario) throws Exception {
        App.ensureServer();
        String[] s = entrar(usuario);
        sessao = "token=" + s[0] + "&id=" + s[1];
        App.launch();
        assertTrue(App.waitUntil(() -> achar("Série Horizonte") != null, 15));
        return (MainActivity) App.front();
    }

    private static void esperar(java.util.function.BooleanSupplier b) throws Exception {
        // Every wait here fails after 10 s.
        assertTrue(App.waitUntil(b, 10));
    }

    /** The drawer's n-th entry (0 Início, 1 Filmes, 2 Mensagens, 3 Configurações) by the remote. */
    private static void menu(int n) throws Exception {
        App.key("menu");
        // Down moves one entry at a time from the first, so n counts from Início.
        for (int i = 0; i < n; i++) App.key("down");
        App.key("center");
    }

    private static TextView achar(String texto) {
        return App.front() == null ? null : achar(App.front().getWindow().getDecorView(), texto);
    }

    /**
     * Depth-first search in child order that skips hidden subtrees and returns the first TextView
     * whose text matches exactly, or null.
     */
    private static TextView achar(View v, String texto) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = achar(((ViewGroup) v).getChildAt(i), texto);
            if (t != null) return t;
        }
        return null;
    }

    /** The Home item (or row) showing this text. */
    private static View item(String texto) {
        // Climbs from the text's view up to the first focusable ancestor, which is the one that
        // takes focus and clicks.
        View v = achar(texto);
        while (!v.isFocusable()) v = (View) v.getParent();
        return v;
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private static String texto(Activity a, int id) {
        return texto(a.getWindow().getDecorView(), id);
    }

    /**
     * Reflective failures become AssertionError, so the call works inside a BooleanSupplier, which
     * cannot throw checked exceptions.
     */
    private static Object player(MainActivity m) {
        try {
            Field f = HomeFragment.class.getDeclaredField("player");
            f.setAccessible(true);
            return f.get(m.getHomeFragment());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Yields "" rather than null, so callers can use contains and startsWith directly.
     */
    private static String tocando() {
        return PlayerControl.getInstance().getPlayer() == null || PlayerControl.getInstance().getPlayer().getCurrentUri() == null
                ? "" : PlayerControl.getInstance().getPlayer().getCurrentUri().toString();
    }

    @After
    public void fim() throws Exception {
        App.finishAll();
    }

    /** A rating switched off in Configurações blocks its programme on Home, on again shows it; in the player a wrong PIN is refused, the right one plays. */
    @Test
    public void controleParental() throws Exception {
        MainActivity m = home("familia");
        String bloqueado = m.getString(R.string.conteudo_bloqueado);
        item("Rádio Cidade").requestFocus();
        esperar(() -> !texto(m, R.id.nome_programa).isEmpty());
        // First pass: center toggles the first setting off, and the reading with default !liberado
        // proves a value was stored. The wait then expects the blocked text and no player. Second
        // pass: back on, with the description and player shown.
        for (boolean liberado : new boolean[]{false, true}) {
            menu(3);
            assertTrue(App.front() instanceof SettingsActivity);
            App.key("center");
            assertEquals(liberado, pref().getBoolean("pref_classificacao_livre", !liberado));
            App.key("back");
            // Closing the drawer hands focus to the first row's first item; Rádio Cidade is chosen again.
            item("Rádio Cidade").requestFocus();
            esperar(() -> App.front() == m && texto(m, R.id.descricao).equals(bloqueado) != liberado && (player(m) != null) == liberado);
        }

        // With the PIN set, Cine Noite opens the player on the blocked screen and plays nothing. A
        // wrong PIN only shows a toast; the right one starts the stream with the info buttons.
        pref().edit().putString("pref_parental_senha", "1234").commit();
        item("Cine Noite").performClick();
        esperar(() -> App.front() instanceof PlayerActivity && FragmentsControl.getBlockedContentFragment().isVisible());
        assertFalse(tocando().contains("cinenoite"));
        App.text("0000");
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast());
        assertTrue(FragmentsControl.getBlockedContentFragment().isVisible());
        App.text("1234");
        esperar(() -> !FragmentsControl.getBlockedContentFragment().isVisible() && FragmentsControl.getChannelInfoFragment().isVisible());
        assertTrue(tocando().startsWith("http://127.0.0.1/cinenoite/index.m3u8?token="));
        assertTrue(FragmentsControl.getChannelInfoFragment().requireView().findViewById(R.id.info_buttons_container).isShown());
    }

    /** ChangePassActivity: empty, short, long and non-digit PINs refused; four digits saved and the screen closes. */
    @Test
    public void regrasDaSenha() {
        ActivityController<ChangePassActivity> c = Robolectric.buildActivity(ChangePassActivity.class).setup();
        GuidedStepSupportFragment f = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(c.get().getSupportFragmentManager());
        GuidedAction a = f.getActions().get(0);
        // Each entry pairs an input with its expected toast. A non-digit PIN gets no toast at all,
        // yet is still not saved.
        String[][] recusas = {{"", "O campo de senha deve ser preenchido"}, {"12", "A senha deve conter no mínimo 4 caracteres"},
                {"12345", "A senha deve conter no máximo 4 caracteres"}, {"12a4", null}};
        for (String[] r : recusas) {
            // Clears earlier toasts, so a null expectation really means none was shown.
            ShadowToast.reset();
            a.setEditDescription(r[0]);
            f.onGuidedActionEditedAndProceed(a);
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
            assertNull(pref().getString("pref_parental_senha", null));
            assertFalse(c.get().isFinishing());
        }
        a.setEditDescription("4321");
        f.onGuidedActionEditedAndProceed(a);
        assertEquals("4321", pref().getString("pref_parental_senha", null));
        assertTrue(c.get().isFinishing());
        // Drives the rest of the lifecycle so the activity is not left running.
        c.pause().stop().destroy();
    }

    /** Filmes lists "Todos os filmes" and the server's categories over a grid; a category click widens it; a movie opens its detail and plays live or in timeshift. */
    @Test
    public void filmes() throws Exception {
        MainActivity m = home("familia");
        // Back while the lists still load (no category selected yet), then their reply after the
        // screen was left (a refused session, code 1); Home left again before its rows load.
        DiscoverFragment descobrir = m.getDiscoverFragment();
        String token = pref().getString("token", "");
        // A refused token while Filmes opens makes its requests carry it. The real token is
        // restored before the 250 ms given for the reply.
        pref().edit().putString("token", "recusado").commit();
        m.setFragment(descobrir);
        m.getSupportFragmentManager().executePendingTransactions();
        pref().edit().putString("token", token).commit();
        Thread.sleep(250);
        // Back must be consumed while the lists still load.
        assertTrue(m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        m.setFragment(m.getHomeFragment());
        m.getSupportFragmentManager().executePendingTransactions();
        m.mostrarSplashScreen();
        m.getSupportFragmentManager().executePendingTransactions();
        App.waitFor(1);
        // After Home, the splash and a second, late replies must not have closed the activity or
        // moved it from the front.
        assertTrue(App.front() == m && !m.isFinishing());
        m.setFragment(m.getHomeFragment());
        App.waitFor(1);

        JsonObject resposta = post("/retornarFilmesPorCategoria", sessao);
        JsonArray cats = resposta.getAsJsonArray("categorias"), filmes = resposta.getAsJsonArray("filmes");
        menu(1);
        RecyclerView categorias = m.findViewById(R.id.categorias_recycler), grade = m.findViewById(R.id.eventos_recycler);
        esperar(() -> categorias.getAdapter() != null && categorias.getChildCount() == cats.size() + 1);
        assertEquals("Todos os filmes", texto(categorias.getChildAt(0), R.id.item_title));
        for (int i = 0; i < cats.size(); i++) {
            assertEquals(cats.get(i).getAsJsonObject().get("categoria").getAsString(), texto(categorias.getChildAt(i + 1), R.id.item_title));
        }
        GridLayoutManager glm = (GridLayoutManager) grade.getLayoutManager();
        // Two columns while the category list is shown. Choosing a category hides the list and
        // widens the grid to three; Back restores both.
        assertEquals(2, glm.getSpanCount());
        assertEquals(filmes.size(), grade.getAdapter().getItemCount());

        // Down focuses the first category, and the grid then shows only its events.
        App.key("down");
        JsonArray drama = cats.get(0).getAsJsonObject().getAsJsonArray("eventos");
        assertEquals(drama.size(), grade.getAdapter().getItemCount());
        App.key("center");
        assertEquals(View.GONE, m.findViewById(R.id.categories_container).getVisibility());
        assertEquals(cats.get(0).getAsJsonObject().get("categoria").getAsString(), texto(m, R.id.categoria_escolhida));
        assertEquals(3, glm.getSpanCount());
        App.key("back");
        assertTrue(categorias.isShown());
        assertEquals(2, glm.getSpanCount());
        // A category without films keeps the category column.
        CategoriaComEventos vazia = new CategoriaComEventos();
        vazia.setEventos(new ArrayList<>());
        descobrir.onCategorySelected(categorias.getChildAt(1), vazia);
        App.waitFor(0.3);
        descobrir.onCategoryClicked(categorias.getChildAt(1), vazia);
        assertTrue(categorias.isShown());
        App.key("up");

        long agora = System.currentTimeMillis();
        // First pass picks a film on cineclube005 still running, second one that has ended. i ends
        // one past the match, hence i - 1.
        for (boolean aoVivo : new boolean[]{true, false}) {
            int i = 0;
            JsonObject f;
            do f = filmes.get(i++).getAsJsonObject();
            while (!f.get("canal").getAsString().endsWith("cineclube005") || (f.get("fim").getAsLong() > agora) != aoVivo);
            grade.scrollToPosition(i - 1);
            App.waitFor(0.3);
            View it = grade.findViewHolderForAdapterPosition(i - 1).itemView;
            it.requestFocus();
            it.performClick();
            EventDetailFragment d = EventDetailFragment.getInstance();
            esperar(() -> d.isVisible() && d.conteudo != null && ((ImageView) d.requireView().findViewById(R.id.imagem)).getDrawable() != null);
            View v = d.requireView();
            assertEquals(f.get("titulo").getAsString(), texto(v, R.id.titulo));
            assertEquals(f.get("descricao").getAsString(), texto(v, R.id.descricao));
            assertEquals(f.get("categorias").getAsString(), texto(v, R.id.categorias));
            assertEquals(d.evento.stringTempo(), texto(v, R.id.tempo));
            v.findViewById(R.id.assistir).performClick();
            esperar(() -> App.front() instanceof PlayerActivity && !tocando().isEmpty());
            assertEquals(5, ((PlayerActivity) App.front()).conteudo.id);
            // A running film plays live. An ended one plays index-start-length, both in seconds;
            // for example a 1800000 ms film becomes "-start-1800".
            assertTrue(tocando(), tocando().startsWith(aoVivo ? "http://127.0.0.1/cineclube/index.m3u8?token="
                    : String.format("http://127.0.0.1/cineclube/index-%d-%d.m3u8?token=", f.get("inicio").getAsLong() / 1000,
                    (f.get("fim").getAsLong() - f.get("inicio").getAsLong()) / 1000)));
            // Closes the player and Back closes the detail before the next pass.
            App.front().finish();
            App.follow();
            App.key("back");
            assertFalse(d.isVisible());
        }

        // The detail's channel reply after Back left it (a refused session, code 1).
        pref().edit().putString("token", "recusado").commit();
        grade.getChildAt(0).requestFocus();
        grade.getChildAt(0).performClick();
        m.getSupportFragmentManager().executePendingTransactions();
        pref().edit().putString("token", token).commit();
        Thread.sleep(250);
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m.getSupportFragmentManager().executePendingTransactions();
        assertFalse(EventDetailFragment.getInstance().isAdded());
        App.waitFor(1);
        assertTrue(App.front() == m && !m.isFinishing());
    }

    private void enviar(String assunto) throws Exception {
        // The subject is URL-encoded; "+" is a space in the form, so the body reads "Corpo " plus
        // the subject's first letter.
        post("/stub/enviarMensagem", "usuario=familia&assunto=" + URLEncoder.encode(assunto, "UTF-8") + "&corpo=Corpo+" + assunto.charAt(0));
    }

    /** A message pushed while a channel plays shows for 4 s; one pushed on Home puts "novo" on Mensagens, which lists them. */
    @Test
    public void mensagens() throws Exception {
        MainActivity m = home("familia");
        // A unique suffix, so messages from earlier runs cannot match.
        String n = " " + System.nanoTime();
        item("TV Aurora").performClick();
        esperar(() -> App.front() instanceof PlayerActivity && FragmentsControl.getChannelInfoFragment().isVisible());
        enviar("A" + n);
        esperar(() -> FragmentsControl.getNotificationFragment().isVisible());
        View v = FragmentsControl.getNotificationFragment().requireView();
        assertEquals("A" + n, texto(v, R.id.message_assunto));
        assertEquals("Corpo A", texto(v, R.id.message_corpo));
        long t = System.nanoTime();
        esperar(() -> !FragmentsControl.getNotificationFragment().isVisible());
        // The notification must stay visible for over 3 s.
        assertTrue(System.nanoTime() - t > 3_000_000_000L);
        App.front().finish();
        App.follow();

        // No "novo" before the push; the push on Home adds it.
        assertNull(achar("novo"));
        enviar("B" + n);
        esperar(() -> achar("novo") != null);
        menu(2);
        // Mensagens lists the newest first: B, then A, with Down moving to the next.
        for (String s : new String[]{"B", "A"}) {
            assertEquals(s + n, texto(m, R.id.assunto));
            assertEquals("Corpo " + s, texto(m, R.id.corpo));
            assertFalse(texto(m, R.id.data).isEmpty());
            App.key("down");
        }
    }

    /** A user without messages gets a toast and no message screen. */
    @Test
    public void semMensagens() throws Exception {
        MainActivity m = home("basico");
        menu(2);
        // Waits for the toast, since the empty reply comes back asynchronously.
        assertTrue(App.waitUntil(() -> "Sem novas mensagens...".equals(ShadowToast.getTextOfLatestToast()), 5));
        assertFalse(m.getMessageFragment().isVisible());
    }

    /** The VOD item opens its episodes; one shows cover, title, description, dd/MM/yyyy date (another format as given) and plays its url. */
    @Test
    public void episodios() throws Exception {
        home("familia");
        JsonArray eps = post("/retornarEpisodiosPorConteudo", sessao + "&conteudo=7").getAsJsonArray("episodios");
        item("Série Horizonte").performClick();
        esperar(() -> App.front() instanceof DetalheConteudoActivity && ((ViewGroup) App.front().findViewById(R.id.lista_episodios)).getChildCount() == eps.size());
        Activity a = App.front();
        ViewGroup lista = a.findViewById(R.id.lista_episodios);
        JsonObject e = eps.get(1).getAsJsonObject();
        assertEquals(e.get("titulo").getAsString(), ((TextView) lista.getChildAt(1)).getText().toString());
        lista.getChildAt(1).performClick();
        DetalheEpisodioFragment d = DetalheEpisodioFragment.getInstance();
        esperar(() -> d.isVisible() && ((ImageView) a.findViewById(R.id.imagem_episodio)).getDrawable() != null);
        assertEquals(e.get("titulo").getAsString(), texto(a, R.id.titulo_episodio));
        assertEquals(e.get("descricao").getAsString(), texto(a, R.id.descricao_episodio));
        // The date is split on "-" and reversed, so Y-M-D must show as D/M/Y.
        String[] data = e.get("dataEnvio").getAsString().split("-");
        assertEquals(data[2] + "/" + data[1] + "/" + data[0], texto(a, R.id.data_envio));

        App.key("center");
        // Center plays the episode's own url; Back returns to the same detail activity.
        esperar(() -> App.front() instanceof VODPlayerActivity && !tocando().isEmpty());
        assertEquals(e.get("url").getAsString(), tocando());
        App.key("back");
        assertSame(a, App.front());

        Episodio outro = new Episodio();
        outro.dataEnvio = "março de 2024";
        ((DetalheConteudoActivity) a).getSupportFragmentManager().beginTransaction().remove(d).commitNow();
        d.setEpisodio(outro);
        ((DetalheConteudoActivity) a).getSupportFragmentManager().beginTransaction().add(R.id.detalhe_conteudo_container, d).commitNow();
        assertEquals("março de 2024", texto(a, R.id.data_envio));
        // Recreated by the system (a configuration change), the screen keeps its episode.
        a.recreate();
        App.waitFor(0.3);
        assertEquals("março de 2024", texto(App.front(), R.id.data_envio));
    }
}
