/*
 * Stand-in for the Firebase class com.google.firebase.messaging.RemoteMessage, written for this
 * project because the real one needs Google Play services on a device.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message. A host step makes one with a data map (and optionally a sender and a
 * notification part) and hands it to FirebaseMessagingService.onMessageReceived.
 */
public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** A data-only message, as sent by the app's server. */
    public RemoteMessage(Map<String, String> data) {
        this(null, data, null);
    }

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = Collections.unmodifiableMap(
                data == null ? new HashMap<String, String>() : new HashMap<>(data));
        this.notification = notification;
    }

    /** The message's data payload (never null; empty if there is none). */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public String getFrom() {
        return from;
    }

    /** The notification part of a message. */
    public static final class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
