package com.lanmenix.util;

import java.util.Observable;

/**
 * Screens of a finished operation register here; the success screen notifies them once so that
 * they close together.
 */
public class FinishNotifier extends Observable {

    private static final FinishNotifier INSTANCE = new FinishNotifier();

    public static FinishNotifier getInstance() {
        return INSTANCE;
    }

    public synchronized void notifyFinish() {
        setChanged();
        notifyObservers();
        deleteObservers();
    }
}
