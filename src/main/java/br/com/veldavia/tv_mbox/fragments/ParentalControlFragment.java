/*
 * Hosts the parental control settings as leanback preference screens built from
 * prefs_parental_control. buildPreferenceFragment creates the initial screen and each nested
 * screen as a new PrefFragment. Its arguments carry the resource id and, for nested screens, the
 * key of the screen to root at. PrefFragment loads that part of the resource and listens to shared
 * preference changes only while resumed. It opens the password change activity when that item is
 * clicked.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.preference.LeanbackPreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceScreen;

import br.com.veldavia.tv_mbox.Interfaces.IApplication;
import br.com.veldavia.tv_mbox.R;

public class ParentalControlFragment extends LeanbackSettingsFragment implements DialogPreference.TargetFragment {

    public static final String TAG = "ParentalControlFragment";
    private static final String PREFERENCE_RESOURCE_ID = "preferenceResource";
    private static final String PREFERENCE_ROOT = "root";
    private PreferenceFragment mPreferenceFragment;

    @Override
    public void onPreferenceStartInitialScreen() {
        // A null root makes PrefFragment load the whole resource.
        mPreferenceFragment = buildPreferenceFragment(R.xml.prefs_parental_control, null);
        startPreferenceFragment(mPreferenceFragment);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment preferenceFragment, Preference pref) {
        // Returning false leaves fragment-type preferences unhandled here.
        return false;
    }


    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment preferenceFragment,
                                           PreferenceScreen preferenceScreen) {
        // A nested screen opens as a new fragment rooted at that screen's key in the same
        // resource, and returning true reports the event as handled.
        PreferenceFragment fragment = buildPreferenceFragment(R.xml.prefs_parental_control,
                preferenceScreen.getKey());
        startPreferenceFragment(fragment);
        return true;
    }

    @Override
    public Preference findPreference(CharSequence prefKey) {
        // Returns null for every key, so dialog preferences find no preference through this
        // target.
        return null;
    }

    private PreferenceFragment buildPreferenceFragment(int preferenceResId, String root) {
        PreferenceFragment fragment = new PrefFragment();
        Bundle args = new Bundle();
        args.putInt(PREFERENCE_RESOURCE_ID, preferenceResId);
        args.putString(PREFERENCE_ROOT, root);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Preference fragment for the parental control settings.
     */
    @SuppressWarnings("WeakerAccess")
    public static class PrefFragment extends LeanbackPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onResume() {
            super.onResume();
            IApplication application = (IApplication) getActivity().getApplication();
            application.getPref();
            final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            // Registering here is paired with the removal in onPause, so changes are delivered
            // only while the screen is in front.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The root key comes from the arguments set in buildPreferenceFragment, not from the
            // rootKey parameter.
            final String root = getArguments().getString(PREFERENCE_ROOT, null);
            final int prefResId = getArguments().getInt(PREFERENCE_RESOURCE_ID);
            if (root == null) {
                // Without a root, the whole resource is added; with one,
                // setPreferencesFromResource shows only the subtree under that key.
                addPreferencesFromResource(prefResId);
            } else {
                setPreferencesFromResource(prefResId, root);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {

            final String key = preference.getKey();
            switch (key) {
                case "pref_parental_password": {
                    Intent intent = new Intent(getActivity(),
                            ChangePassActivity.class);
                    // The scene transition bundle animates the move into the password activity.
                    startActivity(intent,
                            ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity())
                                    .toBundle());
                }
                break;
            }

            // Every click, including one on the password item, still goes through the superclass
            // handler.
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        }
    }

}
