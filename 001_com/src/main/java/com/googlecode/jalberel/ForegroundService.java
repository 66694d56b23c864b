/*
 * Keeps a service in the foreground, under a fixed notification id, from its creation until it is
 * destroyed.
 */
package com.googlecode.jalberel;

import android.app.Notification;
import android.app.Service;

/**
 * A service that runs in the foreground with the notification that its subclass creates.
 */
public abstract class ForegroundService extends Service {

    private final int mNotificationId;

    protected ForegroundService(int id) {
        mNotificationId = id;
    }

    protected abstract Notification createNotification();

    @Override
    public void onCreate() {
        super.onCreate();
        // createNotification is called during onCreate, after the subclass constructor has run, so
        // the subclass's fields are set by then.
        startForeground(mNotificationId, createNotification());
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
