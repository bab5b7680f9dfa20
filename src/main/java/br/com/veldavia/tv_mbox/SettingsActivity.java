/*
 * Puts the parental control fragment in the content area on a fresh start.
 */
package br.com.veldavia.tv_mbox;

import android.app.Activity;
import android.os.Bundle;

import br.com.veldavia.tv_mbox.fragments.ParentalControlFragment;

/** Hosts the parental control settings (a framework fragment). */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the framework restores the fragment itself, so adding it again would stack
        // a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ParentalControlFragment(), ParentalControlFragment.TAG)
                    .commit();
        }
    }
}
