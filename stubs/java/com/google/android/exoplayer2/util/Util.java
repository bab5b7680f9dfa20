// Stand-in for ExoPlayer's Util: the user agent and the content type of a Uri.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {
    private Util() {}

    public static String getUserAgent(Context context, String applicationName) {
        // Unlike ExoPlayer, leaves out the app and library versions.
        return applicationName + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /** By extension: .mpd DASH, .m3u8 HLS, anything else TYPE_OTHER. */
    public static int inferContentType(Uri uri, String overrideExtension) {
        String name = TextUtils.isEmpty(overrideExtension) ? String.valueOf(uri.getLastPathSegment()) : "." + overrideExtension;
        name = name.toLowerCase(Locale.ROOT);
        // Unlike ExoPlayer, never returns TYPE_SS.
        return name.endsWith(".mpd") ? C.TYPE_DASH : name.endsWith(".m3u8") ? C.TYPE_HLS : C.TYPE_OTHER;
    }
}
