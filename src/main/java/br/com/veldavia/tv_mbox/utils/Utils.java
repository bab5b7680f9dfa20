/*
 * Stateless static helpers that read from a Context: saved sign-in values, package and network
 * state, and display density for images and sizes.
 */
package br.com.veldavia.tv_mbox.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

public class Utils {

    /** Licence url handed to the DRM callback. */
    public static final String BUYDRM = "/licenca";

    /** A new map with the "token" and "id" saved at sign-in ("" before any sign-in). */
    public static Map<String, String> getAuthParams(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("token", pref.getString("token", ""));
        params.put("id", pref.getString("id", ""));
        return params;
    }

    /**
     * Returns 0 when the package manager does not know this package's own name.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * False when there is no active network as well as when one exists but is not connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Loads url into the view; fallbackUrl when url is empty or its load fails. */
    public static void loadImage(Context context, String url, String fallbackUrl, ImageView imageView) {
        // A null or empty url loads fallbackUrl straight away; the error request also loads
        // fallbackUrl, so a failing url still shows it.
        Glide.with(context)
                .load(TextUtils.isEmpty(url) ? fallbackUrl : url)
                .error(Glide.with(context).load(fallbackUrl))
                .into(imageView);
    }

    public static int convertDpToPixel(Context context, int dp) {
        // Truncates toward zero: 10 dp at density 1.5 gives 15 px, at density 1.33 gives 13 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
