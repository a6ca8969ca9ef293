/*
 * Response listener that parses a token response, stores the access token, its expiry time and the
 * refresh token on the skin camera activity, and then starts the image upload. The parsing and
 * these calls run on the activity's UI thread. A network error, or a missing or malformed field,
 * shows the network error instead, and an unsuccessful response does nothing.
 */
package app.check;

import base.BaseActivity;

import com.cyvizo.pet.activity.check.SkinCameraActivity;
import network.HttpHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkinCameraTokenCallback implements HttpHelper.ResponseListener {
    public final SkinCameraActivity activity;

    public SkinCameraTokenCallback(SkinCameraActivity skinCameraActivity) {
        this.activity = skinCameraActivity;
    }

    @Override
    public final void onError(IOException e) {
        e.printStackTrace();
        BaseActivity.showNetworkError(activity);
    }

    @Override
    public final void onSuccess(String response) {
        activity.runOnUiThread(() -> {
            try {
                JSONObject json = new JSONObject(response);
                String accessToken = json.getString("accessToken");
                String refreshToken = json.getString("refreshToken");
                long expirationTime = json.getLong("accessTokenExpirationTime");
                activity.setAccessToken(accessToken);
                activity.setAccessTokenExpirationTime(expirationTime);
                activity.setAccessRefreshToken(refreshToken);
                // uploadImages is reached only after all three fields have been parsed and stored.
                activity.uploadImages();
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
                BaseActivity.showNetworkError(activity);
            }
        });
    }

    @Override
    public final void onUnsuccessful() {
    }
}
