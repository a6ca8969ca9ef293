/*
 * Handles a token-refresh response for the eye camera screen. On success the JSON body is parsed
 * on the UI thread, and the new access token, its expiration time and the refresh token are stored
 * on the activity. Nothing else follows, and failures are only logged.
 */
package app.check;

import com.cyvizo.pet.activity.check.EyeCameraActivityBackup;

import java.io.IOException;

import network.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class EyeTokenCallback2 implements HttpHelper.ResponseListener {
    public final EyeCameraActivityBackup activity;
    public EyeTokenCallback2(EyeCameraActivityBackup activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        activity.runOnUiThread(()->{
            try{
                // A missing key or a non-numeric accessTokenExpirationTime throws JSONException;
                // because all three reads come before any setter, a bad body leaves the stored
                // tokens unchanged.
                JSONObject responseJson = new JSONObject(result);
                String newAccessToken = responseJson.getString("accessToken");
                String newRefreshToken = responseJson.getString("refreshToken");
                long newExpirationTime = responseJson.getLong("accessTokenExpirationTime");
                activity.setAccessToken(newAccessToken);
                activity.setAccessTokenExpirationTime(newExpirationTime);
                activity.setAccessRefreshToken(newRefreshToken);

            }catch (JSONException e){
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
