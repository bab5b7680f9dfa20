// Stand-in for androidx.leanback.preference.LeanbackPreferenceFragment (one settings screen).
package androidx.leanback.preference;

import android.app.Fragment;

import androidx.preference.PreferenceFragment;

/** A preference screen whose navigation callbacks go to the hosting settings fragment. */
public abstract class LeanbackPreferenceFragment extends PreferenceFragment {
    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
