/*
 * Wraps Firebase Messaging topic subscriptions and token deletion, and mirrors the subscribed
 * topics in a cached set. Each subscribe or unsubscribe request is followed by adding or removing
 * the topic in a JSON array stored under "pp_sub_topic". The set-based methods loop over the
 * single-topic calls. A separate cached flag records whether remote pushes are allowed and reads
 * as true when unset.
 */
package com.brareno.push.internal;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.internal.util.PPLog;
import com.brareno.push.PPPushRemote;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class PPPushRemoteImpl implements PPPushRemote {
    private static final String KEY_SHARED_PUSH_ALLOW = "isPushAllow";
    private static final PPLogger logger = PPLoggerManager.getLogger(PPPushRemoteImpl.class);

    private void addSubscribeCacheTopicList(String topic) {
        HashSet<String> topics = loadTopicListFromCache();

        // HashSet.add returns false for a topic already cached, so a duplicate causes no write.
        if (topics.add(topic)) {
            PPLog.d("Topic Cache : " + topic);
            PPDataCacheManager.putString("pp_sub_topic", PPGsonManager.getInstance().toJson(topics));
        } else {
            PPLog.d("Topic Already Cache : " + topic);
        }
    }

    private HashSet<String> loadTopicListFromCache() {
        String topicList = PPDataCacheManager.getString("pp_sub_topic", "");
        // A missing or empty cache gives an empty set. Otherwise the stored JSON array, which is
        // the form Gson writes for the HashSet, is read back as strings.
        if(TextUtils.isEmpty(topicList)) return new HashSet<>();

        String[] tmpTopics = PPGsonManager.getInstance().fromJson(topicList, String[].class);
        return new HashSet<>(Arrays.asList(tmpTopics));
    }

    private void removeSubscribeCacheTopicList(String topic) {
        HashSet<String> topics = loadTopicListFromCache();

        // HashSet.remove returns false for a topic not cached, so nothing is written in that case.
        if(topics.remove(topic)) {
            PPLog.d("Topic Remove Cache : " + topic);
            PPDataCacheManager.putString("pp_sub_topic", PPGsonManager.getInstance().toJson(topics));
        } else {
            PPLog.d("Topic Already Remove Cache : " + topic);
        }
    }

    @Override
    public void deleteFcmToken() {
        PPLog.d("FCM TOKEN DELETE");
        FirebaseMessaging.getInstance().deleteToken();
    }

    @Override
    public boolean isPushAllow() {
        String result = PPDataCacheManager.getString(KEY_SHARED_PUSH_ALLOW, "true");
        // Only the exact string "true" counts as allowed. After removePushAllow this reads the
        // default and returns true again.
        return "true".equals(result);
    }

    public void removePushAllow() {
        PPDataCacheManager.remove(KEY_SHARED_PUSH_ALLOW);
    }

    @Override
    public void setPushAllow(boolean allow) {
        logger.i("updatePushAllow, allow : %b", allow);
        PPDataCacheManager.putString(KEY_SHARED_PUSH_ALLOW, Boolean.toString(allow));
    }

    @Override
    public void subscribeToTopic(String topicName) {
        try {
            // The Task returned by subscribeToTopic is not awaited, so the topic is cached once
            // the request is issued rather than once Firebase confirms it. If the call throws, the
            // cache update is skipped.
            FirebaseMessaging.getInstance().subscribeToTopic(topicName);
            addSubscribeCacheTopicList(topicName);
        } catch (Exception e) {
            PPLog.e(e.getMessage(), "Topic subscribe Fail : " + topicName);
        }
    }

    @Override
    public void subscribeToTopicWithHashSet(HashSet<String> topicSet) {
        Iterator<String> it = topicSet.iterator();

        while (it.hasNext()) {
            String topic = it.next();
            PPLog.d("Subscription Topic : " + topic);
            // Each topic goes through subscribeToTopic with its own try/catch, so one failing
            // topic does not stop the rest.
            subscribeToTopic(topic);
        }
    }

    @Override
    public void unsubscribeFromTopic(String topicName) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
            removeSubscribeCacheTopicList(topicName);
        } catch (Exception e) {
            PPLog.e(e.getMessage(), "Topic unsubscribe Fail : " + topicName);
        }
    }

    @Override
    public void unsubscribeFromTopicWithHashSet(HashSet<String> topicSet) {
        Iterator<String> it = topicSet.iterator();

        while (it.hasNext()) {
            String topic = it.next();
            PPLog.d("UnSubscription Topic : " + topic);
            // Each topic goes through unsubscribeFromTopic with its own try/catch, so one failure
            // does not stop the loop.
            unsubscribeFromTopic(topic);
        }
    }
}
