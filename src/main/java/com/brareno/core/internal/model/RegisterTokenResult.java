package com.brareno.core.internal.model;

/**
 * Answer of the push token registration: the topics the device should be subscribed to.
 */
public class RegisterTokenResult {
    private String[] subscription;

    public String[] getSubscription() {
        return subscription;
    }
}
