/*
 * Runs a Runnable on the main looper each second and hands each listener the current Time;
 * onMinuteTick follows onSecondTick only when the minute differs from the previous tick's. Ticking
 * starts in the constructor and runs until stopTick, which also drops every listener.
 */
package br.com.veldavia.tv_mbox.service;

import android.content.Context;
import android.os.Handler;
import android.text.format.Time;

import br.com.veldavia.tv_mbox.Interfaces.OnClockTickListener;

import java.util.ArrayList;
import java.util.List;

/** Ticks on the main thread each second, and once more on each new minute. */
public class Clock {

    private final List<OnClockTickListener> listeners = new ArrayList<>();
    private final Handler handler;
    private final Time time = new Time();
    private int minuto;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            time.setToNow();
            // minuto is seeded in the constructor, so the first tick reports a new minute only if
            // the minute really changed.
            boolean novoMinuto = time.minute != minuto;
            minuto = time.minute;
            // Iterating a copy lets a callback add listeners without breaking the loop.
            for (OnClockTickListener listener : new ArrayList<>(listeners)) {
                listener.onSecondTick(time);
                if (novoMinuto) {
                    listener.onMinuteTick(time);
                }
            }
            // Waits until the next whole second: at 250 ms past one, the delay is 750 ms.
            handler.postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
        }
    };

    public Clock(Context context) {
        handler = new Handler(context.getMainLooper());
        time.setToNow();
        minuto = time.minute;
        handler.postDelayed(tick, 1000 - System.currentTimeMillis() % 1000);
    }

    public void addClockTickListener(OnClockTickListener listener) {
        listeners.add(listener);
    }

    public void stopTick() {
        handler.removeCallbacks(tick);
        listeners.clear();
    }
}
