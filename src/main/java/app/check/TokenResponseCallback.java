/*
 * Receives the token response for SkinCameraActivity. On the UI thread it parses the JSON body and
 * stores the access token, its expiration time and the refresh token through the activity's
 * setters.
 */
package app.check;

import com.cyvizo.pet.activity.check.SkinCameraActivity;

import java.io.IOException;

import network.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenResponseCallback implements HttpHelper.ResponseListener {
    public final SkinCameraActivity activity;

    public TokenResponseCallback(SkinCameraActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onSuccess(String response) {
        activity.runOnUiThread(() -> {
            try {
                // All three fields are read before any setter runs, so a missing or malformed
                // field stores none of them.
                JSONObject jsonObject = new JSONObject(response);

                String accessToken = jsonObject.getString("accessToken");
                String refreshToken = jsonObject.getString("refreshToken");
                long accessTokenExpirationTime = jsonObject.getLong("accessTokenExpirationTime");


                activity.setAccessToken(accessToken);
                activity.setAccessTokenExpirationTime(accessTokenExpirationTime);
                activity.setAccessRefreshToken(refreshToken);


            } catch (JSONException e) {
                e.printStackTrace();
            }


        });
    }


    @Override
    public void onError(IOException e) {
        // I/O failures are only logged. onUnsuccessful below does nothing, so the stored tokens
        // stay unchanged in both cases.
        e.printStackTrace();
    }

    @Override
    public void onUnsuccessful() {
    }

}
