/*
 * Passes the "url" extra of an "UPDATE_FOUND" broadcast to the listener and ignores other actions;
 * the listener must be set before registration, and the url is null when the extra is missing.
 */
package br.com.veldavia.tv_mbox.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.veldavia.tv_mbox.Interfaces.UpdateListener;

/** Hands the url of AutoUpdateService's "UPDATE_FOUND" broadcast to its listener. */
public class UpdateReceiver extends BroadcastReceiver {

    private UpdateListener listener;

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("UPDATE_FOUND".equals(intent.getAction())) {
            listener.onUpdateReceived(intent.getStringExtra("url"));
        }
    }
}
