/*
 * Shows a content's episodes. onCreate reads the serialized EPGChannel extra, sets its title and
 * requests its episodes using the auth params plus the content id. A successful reply fills
 * listaEpisodios with one inflated row per episode and focuses the first; clicking a row hands
 * that episode to DetalheEpisodioFragment. A reply with code "1" opens the application's logout
 * dialog instead, and other failures show a short toast.
 */
package br.com.veldavia.tv_mbox;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import br.com.veldavia.tv_mbox.Interfaces.IApplication;
import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.controllers.PlayerViewsController;
import br.com.veldavia.tv_mbox.fragments.DetalheEpisodioFragment;
import br.com.veldavia.tv_mbox.model.Episodio;
import br.com.veldavia.tv_mbox.service.ApiService;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import se.kmdev.epg.model.EPGChannel;

/** A content's title and episodes; picking one shows it in detalhe_conteudo_container. */
public class DetalheConteudoActivity extends FragmentActivity {

    private static final String TAG = "DetalheConteudo";

    private LinearLayout listaEpisodios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhe_conteudo);
        // Precondition: the starting intent carries an EPGChannel under "conteudo", because its
        // titulo and id are read straight away.
        EPGChannel conteudo = (EPGChannel) getIntent().getSerializableExtra("conteudo");
        ((TextView) findViewById(R.id.titulo_conteudo)).setText(conteudo.titulo);
        listaEpisodios = findViewById(R.id.lista_episodios);
        carregarEpisodios(conteudo);
    }

    private void carregarEpisodios(EPGChannel conteudo) {
        Map<String, String> params = Utils.getAuthParams(this);
        // The content id is added to the map returned by getAuthParams, so the request carries
        // both the session and the content.
        params.put("conteudo", String.valueOf(conteudo.id));
        ApiService.load(this, "/retornarEpisodiosPorConteudo", params, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JsonObject resposta = JsonParser.parseString(result).getAsJsonObject();
                    // Failure replies are split by code. "1" ends the session through the logout
                    // dialog and stops here; any other code becomes an exception, so its message
                    // is logged and toasted the same way as a parse error.
                    if (!resposta.get("success").getAsString().equals("1")) {
                        if (resposta.get("code").getAsString().equals("1")) {
                            ((IApplication) getApplication()).mostrarDialogoLogout(DetalheConteudoActivity.this);
                            return;
                        }
                        throw new Exception(resposta.get("message").getAsString());
                    }
                    // Gson maps the "episodios" array straight into Episodio objects; any parse
                    // error falls to the catch below.
                    mostrarEpisodios(new Gson().fromJson(resposta.get("episodios"), Episodio[].class));
                } catch (Exception e) {
                    Log.e(TAG, "Não pôde obter os episódios. Erro: " + e.getMessage());
                    PlayerViewsController.showShortToast(DetalheConteudoActivity.this, "Não pôde obter os episódios");
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Network and HTTP errors show the same toast as a bad reply, but they are not
                // logged.
                PlayerViewsController.showShortToast(DetalheConteudoActivity.this, "Não pôde obter os episódios");
            }
        });
    }

    private void mostrarEpisodios(Episodio[] episodios) {
        // The list is emptied first, so a repeated load replaces the rows instead of appending to
        // them.
        listaEpisodios.removeAllViews();
        // With no episodes the list stays empty and nothing is focused. Returning here keeps
        // getChildAt(0) below from running on an empty list.
        if (episodios.length == 0) {
            PlayerViewsController.showShortToast(this, "Nenhum episódio disponível");
            return;
        }
        for (final Episodio episodio : episodios) {
            // Inflated against the list so its layout params apply, but not attached; addView
            // below places it. The item_episodio root must be a TextView for the cast.
            TextView item = (TextView) LayoutInflater.from(this).inflate(R.layout.item_episodio, listaEpisodios, false);
            item.setText(episodio.titulo);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mostrarEpisodio(episodio);
                }
            });
            listaEpisodios.addView(item);
        }
        // The first row takes D-pad focus, so the remote can move through the episodes at once.
        listaEpisodios.getChildAt(0).requestFocus();
    }

    private void mostrarEpisodio(Episodio episodio) {
        DetalheEpisodioFragment fragment = DetalheEpisodioFragment.getInstance();
        // The episode is set before the transaction, so the view built on add shows the new
        // episode.
        fragment.setEpisodio(episodio);
        FragmentManager fm = getSupportFragmentManager();
        // The instance is shared: taken out first so its view is built again for the new episode.
        if (fragment.isAdded()) {
            fm.beginTransaction().remove(fragment).commitNow();
        }
        // Plain commit runs later, unlike the commitNow above. The remove has to finish first so
        // that this add never meets an already added fragment.
        fm.beginTransaction().add(R.id.detalhe_conteudo_container, fragment, DetalheEpisodioFragment.TAG).commit();
    }
}
