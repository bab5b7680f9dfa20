/*
 * A guide row: EPG reads id, numero, titulo and eventos, which may be null or empty and is
 * searched in list order by time.
 */
package se.kmdev.epg.model;

import java.io.Serializable;
import java.util.List;

public class EPGChannel implements Serializable {

    public int id;
    public int numero;
    public String titulo;
    public String icone;
    public String stream;
    public String nomeStream;
    public String timeshift;
    public String liberado;
    public String tipoConteudo;
    public String descricao;
    public EPGEvent epgAtual;
    public EPGEvent evento;
    public List<EPGEvent> eventos;
}
