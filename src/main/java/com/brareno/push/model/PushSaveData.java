package com.brareno.push.model;

/**
 * One scheduled local push as kept in the data cache (Gson JSON, so the field names are the stored
 * keys: pushId, aliveTime, jsonMessage).
 */
public class PushSaveData {
    private int pushId;
    /**
     * When the alarm fires, as an absolute epoch time in ms.
     */
    private long aliveTime;
    private String jsonMessage;

    public PushSaveData(int pushId, long aliveTime, String jsonMessage) {
        this.pushId = pushId;
        this.aliveTime = aliveTime;
        this.jsonMessage = jsonMessage;
    }

    public long getAliveTime() {
        return aliveTime;
    }

    public String getJsonMessage() {
        return jsonMessage;
    }
}
