/*
 * Only onInterceptFocusSearch is changed; the layout itself comes from the androidx grid.
 */
package br.com.veldavia.tv_mbox.adapters;

import android.content.Context;
import android.view.View;

/**
 * Grid that keeps D-pad focus on the last line of items instead of letting it leave the list
 * along its scroll direction.
 */
public class GridLayoutManager extends androidx.recyclerview.widget.GridLayoutManager {

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        View item = findContainingItemView(focused);
        if (item != null) {
            int avanco = getOrientation() == HORIZONTAL ? View.FOCUS_RIGHT : View.FOCUS_DOWN;
            int linha = getPosition(item) / getSpanCount();
            if (direction == avanco && linha == (getItemCount() - 1) / getSpanCount()) {
                // Returning the focused view keeps focus where it is. Other directions and other
                // lines use the default search.
                return focused;
            }
        }
        return super.onInterceptFocusSearch(focused, direction);
    }
}
