/*
 * Adapts a Crossfader to the ICrossfader interface by delegating both calls to it, so the drawer
 * can toggle the crossfade and ask its state.
 */
package br.com.veldavia.tv_mbox.utils;

import com.mikepenz.crossfader.Crossfader;
import com.mikepenz.materialdrawer.interfaces.ICrossfader;

/** Lets the mini drawer open and close the crossfader. */
public class CrossfadeWrapper implements ICrossfader {
    private final Crossfader crossfader;

    public CrossfadeWrapper(Crossfader crossfader) {
        this.crossfader = crossfader;
    }

    @Override
    public void crossfade() {
        crossfader.crossFade();
    }

    @Override
    public boolean isCrossfaded() {
        return crossfader.isCrossFaded();
    }
}
