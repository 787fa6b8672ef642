/*
 * Mutable holder for a single Notification, which stays null until setNotification is called.
 */
package com.elvalio.events;

import com.elvalio.objects.Notification;

public class NotificationHolder {

    private Notification notification = null;

    public Notification getNotification() {
        return notification;
    }
    public void setNotification(Notification notification) {
        this.notification = notification;
    }
}
