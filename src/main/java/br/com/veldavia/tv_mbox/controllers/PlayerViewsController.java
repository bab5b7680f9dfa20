/*
 * Static UI helpers for the player screens: a toast that moves itself onto the main thread when
 * needed, a visibility toggle for several views at once, and a yes/no dialog that runs a callback
 * on confirmation.
 */
package br.com.veldavia.tv_mbox.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import br.com.veldavia.tv_mbox.Interfaces.GenericCallback;

public class PlayerViewsController {

    /** A short toast, shown on the main thread whatever thread calls it. */
    public static void showShortToast(final Context context, final String mensagem) {
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, mensagem, Toast.LENGTH_SHORT).show();
            }
        };
        // On the main thread the toast shows at once; from any other thread it is queued on the
        // main looper and shown later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }

    /** Switches each view between VISIBLE and GONE. */
    public static void toogleViews(View... views) {
        for (View view : views) {
            // Anything not VISIBLE, including INVISIBLE, becomes VISIBLE.
            view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /** A yes/no question; "Sim" calls back, "Não" only closes it. */
    public static void showDialog(Activity activity, String mensagem, final GenericCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(mensagem)
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the main thread when "Sim" is pressed, and the dialog then
                        // closes.
                        callback.call();
                    }
                })
                .setNegativeButton("Não", null)
                .show();
    }
}
