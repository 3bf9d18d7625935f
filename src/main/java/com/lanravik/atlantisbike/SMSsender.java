/*
 * Sends a text through the default SmsManager, returning true when the send call throws nothing
 * and false on any exception.
 */
package com.lanravik.atlantisbike;

import android.telephony.SmsManager;

public class SMSsender {
    public SMSsender() {
    }

    public boolean send(String toNum, String message) {
        boolean sent = false;
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(toNum, null, message, null, null);
            sent = true;
        } catch (Exception e) {
            sent = false;
        }
        return sent;
    }
}
