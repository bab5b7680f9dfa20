/*
 * Public string fields for one message: subject, body and date.
 */
package br.com.veldavia.tv_mbox.model;

public class Mensagem {

    public String assunto;
    public String corpo;
    public String dataMensagem;
}
