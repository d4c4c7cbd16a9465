/*
 * Keeps one list of MessageListener observers shared by every BroadcastManager instance and passes
 * each dispatched action and intent to all of them in registration order. dispatch stores the pair
 * in instance fields before calling notifyObservers, which reads them back.
 */
package com.vivo.talvebex;

import android.content.Intent;

import java.util.ArrayList;

import talvebex.TalveBexLog;

public class BroadcastManager {
	
	private String action;
    private Intent intent;
    /**
     * Static, so an observer registered through one instance is also notified by dispatch on any
     * other instance.
     */
    private static final ArrayList<MessageListener> observers = new ArrayList<MessageListener>();
	
	/**
	 * Passes the action and intent last stored by dispatch; if no dispatch has run yet, both are
	 * null.
	 */
	public void notifyObservers()
    {
    	for (MessageListener observer : observers) {
			observer.onIntentReceived(action, intent);
    	}
    }
    
    public void registerObserver(MessageListener observer)
    {
        if (observers.contains(observer)) {
            TalveBexLog.logDebug("BroadcastManager", "Observer " + observer + " is already registered.");
        } else {
            observers.add(observer);
        }
    }

    public void dispatch(String action, Intent intent) {
        this.action = action;
        this.intent = intent;
        notifyObservers();
    }

    public void unregisterObserver(MessageListener observer)
    {
        if (null == observer) {
            TalveBexLog.logDebug("BroadcastManager", "The observer is null.");
        } else {
            int index = observers.indexOf(observer);
            if (-1 == index) {
                TalveBexLog.logDebug("BroadcastManager", "Observer " + observer + " was not registered.");
            } else {
                observers.remove(index);
            }
        }
    }
    
}
