/*
 * Shows a loading screen by inflating a fixed layout; it holds no state and does nothing besides
 * inflation.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.com.veldavia.tv_mbox.R;

public class LoadingFragment extends Fragment {

    public static final String TAG = "LoadingFragment";

    private static int TIMER_DELAY = 3000;
    private static int SPINNER_WIDTH = 100;
    private static int SPINNER_HEIGHT= 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // attachToRoot is false because the fragment manager adds the returned view to the
         // container itself.
         return inflater.inflate(R.layout.loading_layout, container, false);
    }

}
