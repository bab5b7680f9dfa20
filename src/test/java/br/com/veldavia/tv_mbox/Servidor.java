/*
 * Lets the tests call the local HTTP server: post sends a form body and parses the JSON reply, and
 * entrar logs in, stores token, id and the logged-in flag in the default shared preferences, and
 * returns them.
 */
package br.com.veldavia.tv_mbox;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/** The tests' calls to the stand-in server, and the session saved as LoginActivity saves it. */
final class Servidor {
    private Servidor() {
    }

    static JsonObject post(String path, String corpo) throws Exception {
        // The path is appended to a fixed host, so callers pass it with its leading slash; the
        // body is written as given, with no encoding.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(corpo.getBytes(StandardCharsets.UTF_8));
        }
        // A reply that is not a JSON object makes getAsJsonObject throw.
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Signs in over HTTP and saves the session as LoginActivity does; returns {token, id}. */
    static String[] entrar(String usuario) throws Exception {
        JsonObject r = post("/fazerLogin", "usuario=" + usuario + "&senha=1234");
        String[] s = {r.get("token").getAsString(), r.get("id").getAsString()};
        // commit writes synchronously, so the app under test sees the session at once.
        pref().edit().putString("token", s[0]).putString("id", s[1]).putBoolean("logado", true).commit();
        return s;
    }
}
