/*
 * Forwards every broadcast it gets, whatever its action, to one callback, which must be set before
 * the receiver is registered since onReceive calls it without a check.
 */
package br.com.veldavia.tv_mbox.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.veldavia.tv_mbox.Interfaces.GenericCallback;

/** Calls its callback on each connectivity change. */
public class NetworkChangedReceiver extends BroadcastReceiver {

    private GenericCallback callback;

    public void setCallback(GenericCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.call();
    }
}
