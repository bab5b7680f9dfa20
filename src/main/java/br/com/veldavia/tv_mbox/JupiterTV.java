/*
 * Application object that holds process-wide state: a static reference to itself, the DRM string
 * used by players, and the current message listener. setMessageListener registers the socket
 * "mensagem" handler once per process, then on every call emits "identificar" with the token and
 * id from the auth params. mostrarDialogoLogout shows a dialog that cannot be cancelled; its OK
 * clears the logged-in flag and reopens login on a fresh task.
 */
package br.com.veldavia.tv_mbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import br.com.veldavia.tv_mbox.Interfaces.IApplication;
import br.com.veldavia.tv_mbox.Interfaces.MessageListener;
import br.com.veldavia.tv_mbox.controllers.SocketControl;
import br.com.veldavia.tv_mbox.model.Mensagem;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.google.gson.Gson;

import io.socket.emitter.Emitter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JupiterTV extends Application implements IApplication {

    /**
     * Null until onCreate runs, and set for the rest of the process after that.
     */
    private static JupiterTV instancia;

    private String drm;
    private MessageListener messageListener;
    /**
     * Guards the socket registration, so repeated calls never add a second handler that would
     * deliver each message twice.
     */
    private boolean ouvindoMensagens = false;

    public static JupiterTV getInstancia() {
        return instancia;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instancia = this;
        // Writes the parental switches' defaults only on the first start.
        PreferenceManager.setDefaultValues(this, R.xml.prefs_parental_control, false);
    }

    @Override
    public SharedPreferences getPref() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void setMessageListener(MessageListener listener) {
        // Only the latest listener receives messages. Passing null stops delivery, but the socket
        // handler stays registered.
        messageListener = listener;

        SocketControl socket = SocketControl.getInstance();
        if (!ouvindoMensagens) {
            ouvindoMensagens = true;
            socket.addEvent("mensagem", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The first event argument is read as the message JSON and mapped by Gson to a
                    // Mensagem.
                    Mensagem mensagem = new Gson().fromJson(args[0].toString(), Mensagem.class);
                    if (messageListener != null) {
                        messageListener.onMessageReceived(mensagem);
                    }
                }
            });
        }

        // Sent on every call, so a sign-in made since the last one identifies the new user.
        try {
            // If building the JSON throws, the emit is skipped without any notice.
            Map<String, String> params = Utils.getAuthParams(this);
            JSONObject usuario = new JSONObject();
            usuario.put("token", params.get("token"));
            usuario.put("id", params.get("id"));
            socket.emit("identificar", usuario);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void setDrm(String drm) {
        this.drm = drm;
    }

    @Override
    public String getDrm() {
        return drm;
    }

    @Override
    public void mostrarDialogoLogout(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Sessão encerrada")
                .setMessage("Sua sessão foi encerrada. Entre novamente.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "logado" is cleared before navigating. The task flags drop the current
                        // task, so Back cannot return to the screen whose session ended.
                        getPref().edit().putBoolean("logado", false).apply();
                        activity.startActivity(new Intent(activity, LoginActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                })
                .setCancelable(false)
                .show();
    }
}
