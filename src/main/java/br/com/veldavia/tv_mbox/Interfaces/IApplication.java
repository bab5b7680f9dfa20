/*
 * Services the application object offers activities: preferences, message listener, DRM string and
 * the logout dialog.
 */
package br.com.veldavia.tv_mbox.Interfaces;

import android.app.Activity;
import android.content.SharedPreferences;

public interface IApplication {
    SharedPreferences getPref();

    void setMessageListener(MessageListener listener);

    void setDrm(String drm);

    String getDrm();

    void mostrarDialogoLogout(Activity activity);
}
