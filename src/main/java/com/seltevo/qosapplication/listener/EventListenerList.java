/*
 * Registers listeners under their listener interface in one flat list of alternating type and
 * listener entries. Every method locks the instance, and getListenerList hands out a copy so
 * callers can walk the pairs without holding the lock.
 */
package com.seltevo.qosapplication.listener;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * Listeners with their types, kept as class, listener, class, listener, ...
 */
public class EventListenerList {

    private final List<Object> listenerList = new ArrayList<>();

    public synchronized <T extends EventListener> void add(Class<T> type, T listener) {
        if (listener != null) {
            listenerList.add(type);
            listenerList.add(listener);
        }
    }

    public synchronized <T extends EventListener> void remove(Class<T> type, T listener) {
        for (int i = 0; i < listenerList.size(); i += 2) {
            if (listenerList.get(i) == type && listenerList.get(i + 1).equals(listener)) {
                // The listener is removed first, because removing i first would shift it down to
                // i; only the first matching pair is removed.
                listenerList.remove(i + 1);
                listenerList.remove(i);
                return;
            }
        }
    }

    public synchronized Object[] getListenerList() {
        return listenerList.toArray();
    }

    public synchronized int getListenerCount() {
        return listenerList.size() / 2;
    }
}
