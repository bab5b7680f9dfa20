/*
 * Receives the current Time once every second and once every minute.
 */
package br.com.veldavia.tv_mbox.Interfaces;

import android.text.format.Time;

public interface OnClockTickListener {
    void onSecondTick(Time time);

    void onMinuteTick(Time time);
}
