/*
 * Receives the url of an update that is available.
 */
package br.com.veldavia.tv_mbox.Interfaces;

public interface UpdateListener {
    void onUpdateReceived(String url);
}
