/*
 * Keeps a map from event name to its observers, guarded by the instance lock, so any thread may
 * register, unregister or dispatch. dispatchEvent takes a snapshot of an event's observers under
 * the lock. It then posts one runnable to the main looper, which calls them in registration order,
 * checking each is still registered. The same data array is passed to every observer.
 */
package com.melbevia.uiobserver;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件分发：任何线程都可以分发，观察者总在主线程收到onEvent
 */
public class UiObserverManager {
    static UiObserverManager sIns;

    public static UiObserverManager getInstance() {
        if (sIns == null) {
            synchronized (UiObserverManager.class) {
                if (sIns == null) {
                    sIns = new UiObserverManager();
                }
            }
        }
        return sIns;
    }

    /**
     * A list stays in the map once created, even after it has been emptied.
     */
    private final Map<String, List<IUiObserver>> mObservers = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private UiObserverManager() {
    }

    /**
     * Registering the same observer twice for an event keeps one entry.
     */
    public synchronized void registerEvent(String event, IUiObserver observer) {
        List<IUiObserver> list = mObservers.get(event);
        if (list == null) {
            // Registration order is kept, and delivery follows it.
            list = new ArrayList<>();
            mObservers.put(event, list);
        }
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    /**
     * Each event takes the lock on its own, so another thread may briefly see only some of the
     * events registered.
     */
    public void registerEvent(String[] events, IUiObserver observer) {
        for (String event : events) {
            registerEvent(event, observer);
        }
    }

    public synchronized void unregisterEvent(String event, IUiObserver observer) {
        List<IUiObserver> list = mObservers.get(event);
        if (list != null) {
            list.remove(observer);
        }
    }

    public void unregisterEvent(String[] events, IUiObserver observer) {
        for (String event : events) {
            unregisterEvent(event, observer);
        }
    }

    synchronized boolean isRegistered(String event, IUiObserver observer) {
        List<IUiObserver> list = mObservers.get(event);
        return list != null && list.contains(observer);
    }

    /**
     * Posted to the main looper, also from the main thread. The observers registered now get the
     * event, except those unregistered before it is delivered.
     */
    public void dispatchEvent(final String event, final boolean success, final Object[] data) {
        final List<IUiObserver> observers;
        synchronized (this) {
            List<IUiObserver> list = mObservers.get(event);
            // The copy lets delivery loop on the main thread without the lock while other threads
            // change the live list. An event with no observers still posts a runnable that does
            // nothing.
            observers = list == null ? new ArrayList<IUiObserver>() : new ArrayList<>(list);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IUiObserver observer : observers) {
                    // Checked at delivery, so an observer unregistered in the meantime is skipped.
                    // This includes one removed by an earlier observer of this same event.
                    if (isRegistered(event, observer)) {
                        observer.onEvent(event, success, data);
                    }
                }
            }
        });
    }
}
