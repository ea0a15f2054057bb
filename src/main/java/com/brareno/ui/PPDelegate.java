/*
 * The game implements this interface and hands it to setMainDelegate. Most methods take a result
 * string and come in success and Fail pairs. The unfinished purchase count arrives as a number,
 * and the retry start and end events carry nothing.
 */
package com.brareno.ui;

import com.brareno.core.model.SnsService;

/**
 * Events of the SDK that are not answers to one call; the Unity bridge forwards each to the game.
 */
public interface PPDelegate {
    void onSnsConnectStatusChanged(SnsService snsService, boolean isConnected);

    void onExportContacts(String result);

    void onExportContactsFail(String result);

    void onInvalidAppSignature(String result);

    void onCheckDeviceContacts(String result);

    void onCheckDeviceContactsFail(String result);

    void onPriceLocalization(String result);

    void onPriceLocalizationFail(String result);

    void onLogin(String result);

    void onLoginFail(String result);

    void onLogout(String result);

    void onLogoutFail(String result);

    void onMemberApproved(String result);

    void onMemberApprovedFail(String result);

    void onProfile(String result);

    void onProfileFail(String result);

    void onRetryPurchase(String result);

    /**
     * The count arrives as a long, not as a JSON string like the other events.
     */
    void onUnfinishedPurchaseItemCount(long count);

    void onPurchase(String result);

    void onPurchaseFail(String result);

    void onSendInvitation(String result);

    void onSendInvitationFail(String result);

    void onShareInvitation(String result);

    void onShareInvitationFail(String result);

    void onRequest(String result);

    void onRequestFail(String result);

    void onForceClose(String result);

    /**
     * PPImpl's banner routine sends errors of the maintenance-notice request here. The no-notice
     * answer reaches the game through JSONManager.invokeOnInspection.
     */
    void onInspection(String result);

    void onProfileChange(String result);

    void onProfileAll(String result);

    void onProfileAllFail(String result);

    void onRetryUnfinishedPurchaseStart();

    void onRetryUnfinishedPurchaseEnd();

    /**
     * PPImpl calls this with the push info each time the push module reports a received push. When
     * no delegate is set, the push is dropped.
     */
    void onReceiveNotification(String result);

    void onViewClose(String result);
}
