package com.brareno.push;

import com.brareno.push.internal.PPPushRemoteImpl;

import java.util.HashSet;

/**
 * Remote (FCM) push settings: the FCM token, topic subscriptions and the push allow flag.
 */
public interface PPPushRemote {

    void deleteFcmToken();

    boolean isPushAllow();

    void setPushAllow(boolean allow);

    void subscribeToTopic(String topicName);

    void subscribeToTopicWithHashSet(HashSet<String> topicSet);

    void unsubscribeFromTopic(String topicName);

    void unsubscribeFromTopicWithHashSet(HashSet<String> topicSet);

    /**
     * Hands out the one shared instance.
     */
    final class Factory {
        private static final PPPushRemote instance = new PPPushRemoteImpl();

        private Factory() {
        }

        public static PPPushRemote getInstance() {
            return instance;
        }
    }
}
