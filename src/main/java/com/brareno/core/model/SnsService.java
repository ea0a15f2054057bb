package com.brareno.core.model;

/**
 * SNS services whose connection state PPDelegate.onSnsConnectStatusChanged reports.
 */
public enum SnsService {
}
