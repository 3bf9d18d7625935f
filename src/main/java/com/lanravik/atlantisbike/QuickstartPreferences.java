package com.lanravik.atlantisbike;

/**
 * Customized registration status messages used to generate local broadcasts.
 */
public class QuickstartPreferences {

    /**
     * Action string for the local broadcast sent when registration finishes; sender and receiver
     * must use this same value.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
