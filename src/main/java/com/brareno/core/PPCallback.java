package com.brareno.core;

/**
 * Answers of the SDK to the game, as JSON strings.
 */
public interface PPCallback {
    void onSuccess(String result);

    void onError(String result);
}
