/*
 * Handles a token-refresh response for the tooth camera screen. The JSON body is parsed on the UI
 * thread, and the access token, expiration time and refresh token are saved on the activity with
 * no follow-up action. Parse and I/O errors are logged only, so the user sees nothing.
 */
package app.check;

import com.cyvizo.pet.activity.check.ToothCameraActivity;

import java.io.IOException;

import network.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class ToothTokenCallback implements HttpHelper.ResponseListener {
    public final ToothCameraActivity activity;

    public ToothTokenCallback(ToothCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        activity.runOnUiThread(() ->{
            try {
                // All three values are read before any is saved, so a JSONException never leaves
                // the activity with a mix of old and new tokens.
                JSONObject responseJson = new JSONObject(result);
                String newAccessToken = responseJson.getString("accessToken");
                String newRefreshToken = responseJson.getString("refreshToken");
                long newExpirationTime = responseJson.getLong("accessTokenExpirationTime");
                activity.setAccessToken(newAccessToken);
                activity.setAccessTokenExpirationTime(newExpirationTime);
                activity.setAccessRefreshToken(newRefreshToken);

            }catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onUnsuccessful() {

    }

    @Override
    public void onError(IOException e) {
        e.printStackTrace();
    }
}
