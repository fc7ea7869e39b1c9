/*
 * Subscription callbacks: updates arrive as strings, failures as MdsException.
 */
package com.elnoro.mds;

/**
 * Notification Listener
 * */
public interface MdsNotificationListener {

    void onNotification(String data);

    void onError(MdsException error);
}
