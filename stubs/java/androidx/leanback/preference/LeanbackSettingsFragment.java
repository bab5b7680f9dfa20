// Stand-in for androidx.leanback.preference.LeanbackSettingsFragment (framework settings host).
package androidx.leanback.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragment;

/**
 * Shows preference screens one at a time in its own container; the screens' callbacks (through
 * LeanbackPreferenceFragment) reach the subclass.
 */
public abstract class LeanbackSettingsFragment extends Fragment
        implements PreferenceFragment.OnPreferenceStartFragmentCallback,
        PreferenceFragment.OnPreferenceStartScreenCallback {
    private static final int CONTAINER_ID = View.generateViewId();

    public abstract void onPreferenceStartInitialScreen();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(CONTAINER_ID);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    /**
     * Unlike the real class, never adds the previous screen to the back stack, so Back does not
     * return to it.
     */
    public void startPreferenceFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction().replace(CONTAINER_ID, fragment).commit();
    }
}
