/*
 * A started service that runs checagem on the main looper. Each run first checks that the named
 * package still has a launch intent, stopping the service if not; otherwise it sends the version
 * request with the auth params and re-posts itself after INTERVALO. A reply with a higher
 * versionCode becomes an UPDATE_FOUND broadcast holding the url, addressed only to this app's
 * package. Any failure is only logged.
 */
package br.com.veldavia.tv_mbox;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.service.ApiService;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** While the updater app is installed, asks the server for a newer version now and then hourly. */
public class AutoUpdateService extends Service {

    private static final String TAG = "AutoUpdateService";
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private static final long INTERVALO = 60 * 60 * 1000L;

    /**
     * Bound to the main looper, so each check and its re-posting run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable checagem = new Runnable() {
        @Override
        public void run() {
            // No launch intent means the package is absent. Returning before postDelayed ends the
            // cycle together with the service.
            if (getPackageManager().getLaunchIntentForPackage("jupiter.jupitertv_update") == null) {
                stopSelf();
                return;
            }
            checarVersao();
            handler.postDelayed(this, INTERVALO);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any pending check is dropped first, so repeated start commands keep a single cycle and
        // run one check at once.
        handler.removeCallbacks(checagem);
        handler.post(checagem);
        // Sticky: if the process is killed, the system recreates the service and onStartCommand
        // starts the cycle again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checagem);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checarVersao() {
        ApiService.load(this, "/checkTVVersion", Utils.getAuthParams(this), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JsonObject resposta = JsonParser.parseString(result).getAsJsonObject();
                    // The broadcast is sent only for success "1" with a versionCode above the
                    // installed one. For example, a server 42 against an installed 41 sends it,
                    // while 41 against 41 does not. A missing field throws and ends in the catch.
                    if (resposta.get("success").getAsString().equals("1")
                            && resposta.get("versionCode").getAsInt() > Utils.getVersionCode(AutoUpdateService.this)) {
                        sendBroadcast(new Intent("UPDATE_FOUND")
                                .putExtra("url", resposta.get("url").getAsString())
                                .setPackage(getPackageName()));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao checar atualização. Erro: " + e.getMessage());
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "Erro ao checar atualização");
            }
        });
    }
}
