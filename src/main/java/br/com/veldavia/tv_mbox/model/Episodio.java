/*
 * Serializable holder of an episode's five public string fields, all of which start as null.
 */
package br.com.veldavia.tv_mbox.model;

import java.io.Serializable;

public class Episodio implements Serializable {

    public String capa;
    public String titulo;
    public String descricao;
    public String dataEnvio;
    public String url;
}
