/*
 * Wraps the leanback error screen in one setup call that sets the image, the message and a
 * translucent background, and returns the same instance so callers can chain it.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.leanback.app.ErrorSupportFragment;

public class ErrorFragment extends ErrorSupportFragment {

    private static final boolean TRANSLUCENT = true;
    public static final String TAG = "ErrorFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public ErrorFragment setErrorContent(Drawable image, String message, String buttonText) {
        setImageDrawable(image);
        setMessage(message);
        setDefaultBackground(TRANSLUCENT);
        // An empty or null label leaves the button text unset.
        if (!TextUtils.isEmpty(buttonText))
            setButtonText(buttonText);

        return this;
    }

}
