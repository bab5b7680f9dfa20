/*
 * Result of an ApiService request: the response body or the Volley error.
 */
package br.com.veldavia.tv_mbox.Interfaces;

import com.android.volley.VolleyError;

public interface VolleyCallback {
    void onSuccess(String result);

    void onError(VolleyError error);
}
