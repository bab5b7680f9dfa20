/*
 * Sends HTTP requests through one Volley queue shared by the whole process and forwards each
 * response or error to a VolleyCallback. load posts form fields to the server base url from
 * resources plus a path, and request fetches any full url with GET. The two named calls add
 * authentication parameters from Utils.getAuthParams before posting.
 */
package br.com.veldavia.tv_mbox.service;

import android.content.Context;

import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

public class ApiService {

    private static RequestQueue fila;

    private static synchronized RequestQueue getFila(Context context) {
        if (fila == null) {
            // Built on the application context, so the queue never holds on to an Activity.
            fila = Volley.newRequestQueue(context.getApplicationContext());
        }
        return fila;
    }

    /** Posts the params as form fields to the server setting + path. */
    public static void load(Context context, String path, final Map<String, String> params, VolleyCallback callback) {
        getFila(context).add(new StringRequest(Request.Method.POST, context.getString(R.string.servidor) + path,
                sucesso(callback), erro(callback)) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as a url-encoded form body.
                return params;
            }
        });
    }

    /** GET of a whole url. */
    public static void request(Context context, String url, VolleyCallback callback) {
        getFila(context).add(new StringRequest(Request.Method.GET, url, sucesso(callback), erro(callback)));
    }

    public static void retornarConteudoPorUUID(Context context, String uuid, VolleyCallback callback) {
        Map<String, String> params = Utils.getAuthParams(context);
        // Writes into the map that getAuthParams returned, so that map must be mutable.
        params.put("uuid", uuid);
        load(context, "/retornarConteudoPorUUID", params, callback);
    }

    public static void retornarFilmesPorCategoria(Context context, VolleyCallback callback) {
        load(context, "/retornarFilmesPorCategoria", Utils.getAuthParams(context), callback);
    }

    private static Response.Listener<String> sucesso(final VolleyCallback callback) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley delivers responses on the main thread, so callbacks may update views
                // directly.
                callback.onSuccess(response);
            }
        };
    }

    private static Response.ErrorListener erro(final VolleyCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        };
    }
}
