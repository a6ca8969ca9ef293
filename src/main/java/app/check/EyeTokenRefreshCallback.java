/*
 * Handles a token refresh response for the eye check. It stores the new access token, expiration
 * time and refresh token on EyeCameraActivity, then calls requestDiagnosis so the diagnosis
 * request is sent again with the fresh token. A parse failure or a failure from those calls shows
 * the network error.
 */
package app.check;

import base.BaseActivity;

import com.cyvizo.pet.activity.check.EyeCameraActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import network.HttpHelper;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 토큰 재발급 응답을 받아 토큰 정보를 저장한 뒤 진단 요청을 다시 보내는 콜백.
 */
public final class EyeTokenRefreshCallback implements HttpHelper.ResponseListener {

    public final EyeCameraActivity activity;

    public EyeTokenRefreshCallback(EyeCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(@NotNull String response) {
        activity.runOnUiThread(() -> {
            try {
                JSONObject responseJson = new JSONObject(response);
                // All keys are read first, so a missing one stores nothing and skips the diagnosis
                // request.
                String accessToken = responseJson.getString("accessToken");
                String refreshToken = responseJson.getString("refreshToken");
                long expirationTime = responseJson.getLong("accessTokenExpirationTime");
                activity.setAccessToken(accessToken);
                activity.setAccessTokenExpirationTime(expirationTime);
                activity.setAccessRefreshToken(refreshToken);
                // Runs only after the three setters, so the repeated request uses the new tokens.
                activity.requestDiagnosis();
            } catch (JSONException | UnsupportedEncodingException e) {
                // UnsupportedEncodingException is not thrown by JSON parsing, so here it comes
                // from the activity calls in this block; either failure shows the network error.
                e.printStackTrace();
                BaseActivity.showNetworkError(activity);
            }
        });
    }

    /**
     * A non-successful reply does nothing, so the diagnosis is not retried and no error is shown.
     */
    @Override
    public void onUnsuccessful() {
    }

    @Override
    public void onError(@NotNull IOException e) {
        e.printStackTrace();
        BaseActivity.showNetworkError(activity);
    }
}
