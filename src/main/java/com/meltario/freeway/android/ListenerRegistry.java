/*
 * Generic list of listeners that forwards each event to every listener, in the order they were
 * added, through the subclass's dispatch.
 */
package com.meltario.freeway.android;

import java.util.ArrayList;
import java.util.List;

public abstract class ListenerRegistry<T, K> {
    private final List<T> listeners = new ArrayList<T>();

    public void addListener(T listener) {
        // contains compares with equals, so a listener equal to one already present is not added
        // again.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(K event) {
        for(T listener : listeners) {
            dispatch(listener,event);
        }
    }

    abstract void dispatch(T listener, K event);
}
