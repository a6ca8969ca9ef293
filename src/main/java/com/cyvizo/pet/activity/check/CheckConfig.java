package com.cyvizo.pet.activity.check;

import android.content.Intent;

/**
 * Server address and client key that the host app hands to a check screen in its extras.
 */
public final class CheckConfig {
    public final String baseUrl;
    public final char[] clientKeyId;
    public final char[] clientKeySecret;
    public final String clientCode;

    public CheckConfig(Intent intent) {
        // baseUrl stays null when the extra is absent.
        baseUrl = intent.getStringExtra("BaseUrl");
        // String.valueOf turns a missing extra into the text "null", so these fields are never
        // null.
        clientKeyId = String.valueOf(intent.getStringExtra("clientKeyId")).toCharArray();
        clientKeySecret = String.valueOf(intent.getStringExtra("clientKeySecret")).toCharArray();
        clientCode = String.valueOf(intent.getStringExtra("clientCode"));
    }
}
