/*
 * Receives each message pushed to the app as a Mensagem.
 */
package br.com.veldavia.tv_mbox.Interfaces;

import br.com.veldavia.tv_mbox.model.Mensagem;

public interface MessageListener {
    void onMessageReceived(Mensagem mensagem);
}
