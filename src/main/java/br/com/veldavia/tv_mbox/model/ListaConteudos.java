/*
 * A titled list of channels, with lookups by id and by number and an insert that keeps the most
 * recent channel first.
 */
package br.com.veldavia.tv_mbox.model;

import java.util.ArrayList;
import java.util.List;

import se.kmdev.epg.model.EPGChannel;

public class ListaConteudos {

    private String titulo;
    private List<EPGChannel> conteudos = new ArrayList<>();

    public String titulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public List<EPGChannel> conteudos() {
        return conteudos;
    }

    public int posicaoDoCanalPorId(int id) {
        for (int i = 0; i < conteudos.size(); i++) {
            // Returns the first match by id, or -1 when no channel has it.
            if (conteudos.get(i).id == id) return i;
        }
        return -1;
    }

    public EPGChannel canalPorNumero(int numero) {
        for (EPGChannel c : conteudos) {
            if (c.numero == numero) return c;
        }
        // Returns null when no channel has that number.
        return null;
    }

    public void adicionarRecentes(EPGChannel canal) {
        int posicao = posicaoDoCanalPorId(canal.id);
        // For example, ids [3, 5, 9] plus channel 5 give [5, 3, 9]: the old entry is removed, so
        // each id appears once and the newest is first.
        if (posicao >= 0) conteudos.remove(posicao);
        conteudos.add(0, canal);
    }
}
