// Stand-in for com.mikepenz.crossfader.Crossfader (the two drawer panes beside the content view).
package com.mikepenz.crossfader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class Crossfader {
    private View content, first, second;
    private int firstWidth, secondWidth;
    private FrameLayout pane;

    public Crossfader withContent(View content) {
        this.content = content;
        return this;
    }

    public Crossfader withFirst(View first, int width) {
        this.first = first;
        this.firstWidth = width;
        return this;
    }

    public Crossfader withSecond(View second, int width) {
        this.second = second;
        this.secondWidth = width;
        return this;
    }

    /** Puts [pane (first hidden, second shown) | content] where the content view was. */
    public Crossfader build() {
        ViewGroup parent = (ViewGroup) content.getParent();
        int index = parent.indexOfChild(content);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        parent.removeView(content);

        LinearLayout container = new LinearLayout(content.getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        pane = new FrameLayout(content.getContext());
        pane.addView(first, new FrameLayout.LayoutParams(firstWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        pane.addView(second, new FrameLayout.LayoutParams(secondWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        first.setVisibility(View.GONE);
        container.addView(pane, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        parent.addView(container, index, params);
        return this;
    }

    /** Shows the other pane: the wide one when the mini one shows, and back. */
    public void crossFade() {
        // Swaps visibility at once, unlike the library, which slides the pane open or shut.
        boolean abrir = !isCrossFaded();
        first.setVisibility(abrir ? View.VISIBLE : View.GONE);
        second.setVisibility(abrir ? View.GONE : View.VISIBLE);
    }

    /** True while the wide pane shows. */
    public boolean isCrossFaded() {
        return first.getVisibility() == View.VISIBLE;
    }

    public FrameLayout getCrossFadeSlidingPaneLayout() {
        // A plain FrameLayout here, unlike the library, which returns its
        // CrossFadeSlidingPaneLayout.
        return pane;
    }
}
