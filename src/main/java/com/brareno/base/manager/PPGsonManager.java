/*
 * Holds one default-configured Gson instance that callers share for JSON conversion.
 */
package com.brareno.base.manager;

import com.google.gson.Gson;

public class PPGsonManager {
    private static final Gson gson = new Gson();

    public static Gson getInstance() {
        return gson;
    }
}
