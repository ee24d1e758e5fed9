/*
 * Runs one shared java.util.Timer that calls every registered listener with null once per second,
 * starting one second after the first registration. startTimer registers a listener and creates
 * the timer if none is running. cancelTimer stops the timer and drops all listeners, so each one
 * must register again.
 */
package com.calbetor.lib.base;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimerTools {
    public static final Object lock = new Object();
    public static Timer timer;
    /**
     * A CopyOnWriteArrayList lets the timer thread loop over the listeners while other threads add
     * to the list or clear it.
     */
    public static List<OnCallBackListener> listeners = new CopyOnWriteArrayList<OnCallBackListener>();

    public static List<OnCallBackListener> getListeners() {
        return listeners;
    }

    public static synchronized void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        listeners.clear();

    }

    public static synchronized void startTimer(OnCallBackListener listener) {
        // Duplicates are skipped, so each listener gets one call per tick.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        synchronized (lock) {
            if (timer == null) {
                timer = new Timer();
                TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        // An exception from a listener ends that tick for the listeners after it
                        // but keeps the Timer alive; an uncaught exception would stop the Timer's
                        // thread.
                        try {
                            List<OnCallBackListener> list = getListeners();
                            for (OnCallBackListener listener : list) {
                                        listener.onCallBack(null);
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                timer.schedule(task, 1000, 1000);
            }
        }
    }
}
