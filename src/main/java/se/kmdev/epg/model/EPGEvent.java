/*
 * One programme of a channel, with inicio and fim as epoch milliseconds compared against
 * System.currentTimeMillis.
 */
package se.kmdev.epg.model;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EPGEvent implements Serializable {

    public String titulo;
    public String subtitulo;
    public String descricao;
    public String categorias;
    public String imagem;
    public String imagem_canal;
    public String classificacao;
    public String canal;
    public int conteudo;
    public long inicio;
    public long fim;
    public long program_id;
    public String epg_uuid;
    public String stb_preference;
    public boolean controleParentalLiberado;

    public boolean isCurrent() {
        long agora = System.currentTimeMillis();
        // Half-open: an event ending exactly now is no longer current, and isPast is already true
        // for it.
        return inicio <= agora && agora < fim;
    }

    public boolean isPast() {
        return fim <= System.currentTimeMillis();
    }

    public String stringTempo() {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Local-time range such as "20:00 - 21:30", with a new formatter on each call.
        return f.format(new Date(inicio)) + " - " + f.format(new Date(fim));
    }

    public boolean parentalControlLiberado(Context context) {
        // Cleared when its own flag is set or when the boolean preference named by stb_preference
        // is true; a missing preference counts as false.
        return controleParentalLiberado
                || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(stb_preference, false);
    }
}
