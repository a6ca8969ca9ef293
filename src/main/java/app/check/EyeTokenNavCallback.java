package app.check;

import base.BaseActivity;

import com.cyvizo.pet.activity.check.EyeCameraActivityBackup;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import network.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eye camera version of the refresh-then-upload callback.
 */
public final class EyeTokenNavCallback implements HttpHelper.ResponseListener {
    public final EyeCameraActivityBackup activity;
    public EyeTokenNavCallback(EyeCameraActivityBackup activity) {
        this.activity = activity;
    }
    @Override
    public void onSuccess(String result) {
        activity.runOnUiThread(()-> {
            try {
                JSONObject responseJson = new JSONObject(result);
                String newAccessToken = responseJson.getString("accessToken");
                String newRefreshToken = responseJson.getString("refreshToken");
                long newExpirationTime = responseJson.getLong("accessTokenExpirationTime");
                activity.setAccessToken(newAccessToken);
                activity.setAccessTokenExpirationTime(newExpirationTime);
                activity.setAccessRefreshToken(newRefreshToken);
                // Runs only after all tokens are stored; a JSONException on any key means no
                // upload happens, and the user is told.
                activity.uploadImages();
            }catch (JSONException | UnsupportedEncodingException e){
                e.printStackTrace();
                BaseActivity.showNetworkError(activity);
            }
        });
    }

    @Override
    public void onUnsuccessful() {

    }

    @Override
    public void onError(IOException e) {
        // Neither the tokens nor the upload are retried here; the user is told and can tap again.
        e.printStackTrace();
        BaseActivity.showNetworkError(activity);
    }
}
