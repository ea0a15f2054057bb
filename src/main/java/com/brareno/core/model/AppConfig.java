package com.brareno.core.model;

/**
 * The app config from the server: {"check":{"signatures":[...]}}.
 */
public class AppConfig {
    private Check check;

    public Check getCheck() {
        return check;
    }

    public static class Check {
        private String[] signatures;

        public String[] getSignatures() {
            return signatures;
        }
    }
}
