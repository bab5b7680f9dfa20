/*
 * A LoadingFragment whose only addition is its TAG constant.
 */
package br.com.veldavia.tv_mbox.fragments;

/** The loading screen, shown by MainActivity while it starts. */
public class SplashFragment extends LoadingFragment {
    public static final String TAG = "SplashFragment";
}
