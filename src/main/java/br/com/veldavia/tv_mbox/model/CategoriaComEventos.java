/*
 * A category name paired with its list of EPGEvent objects, both filled through setters; the list
 * is stored by reference and starts as null.
 */
package br.com.veldavia.tv_mbox.model;

import java.util.List;

import se.kmdev.epg.model.EPGEvent;

public class CategoriaComEventos {

    private String categoria;
    private List<EPGEvent> eventos;

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public List<EPGEvent> getEventos() {
        return eventos;
    }

    public void setEventos(List<EPGEvent> eventos) {
        this.eventos = eventos;
    }
}
