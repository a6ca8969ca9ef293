/*
 * Receives the token issue response for the eye check. On the UI thread it stores the access
 * token, its expiration time and the refresh token on EyeCameraActivity through the activity's
 * setters.
 */
package app.check;

import com.cyvizo.pet.activity.check.EyeCameraActivity;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import network.HttpHelper;

/**
 * 토큰 발급 응답을 받아 액티비티에 토큰 정보를 저장하는 콜백.
 */
public final class EyeTokenCallback implements HttpHelper.ResponseListener {

    public final EyeCameraActivity activity;

    public EyeTokenCallback(EyeCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(@NotNull String response) {
        activity.runOnUiThread(() -> {
            try {
                JSONObject responseJson = new JSONObject(response);
                // All three values are read before any setter runs, so a missing key raises a
                // JSONException and stores none of them rather than a partial set.
                String accessToken = responseJson.getString("accessToken");
                String refreshToken = responseJson.getString("refreshToken");
                long expirationTime = responseJson.getLong("accessTokenExpirationTime");
                activity.setAccessToken(accessToken);
                activity.setAccessTokenExpirationTime(expirationTime);
                activity.setAccessRefreshToken(refreshToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A non-successful reply is ignored: no token is stored and nothing is shown.
     */
    @Override
    public void onUnsuccessful() {
    }

    @Override
    public void onError(@NotNull IOException e) {
        // Unlike EyeDiagnosisCallback, an I/O failure here is only logged and the user sees no
        // network error.
        e.printStackTrace();
    }
}
