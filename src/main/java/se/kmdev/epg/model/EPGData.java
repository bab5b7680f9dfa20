/*
 * Holds the channel list EPG indexes into; setCanais keeps the given list itself, so later changes
 * to it show in the guide.
 */
package se.kmdev.epg.model;

import java.util.ArrayList;
import java.util.List;

public class EPGData {

    private List<EPGChannel> canais = new ArrayList<>();

    public void setCanais(List<EPGChannel> canais) {
        this.canais = canais;
    }

    public List<EPGChannel> getCanais() {
        return canais;
    }

    public EPGChannel getCanal(int posicao) {
        return canais.get(posicao);
    }
}
