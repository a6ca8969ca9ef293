/*
 * Refreshes tokens for the tooth camera screen and then continues with the image upload. On
 * success the JSON body is parsed on the UI thread, the three token values are saved, and
 * uploadImages is called. A parse error, an UnsupportedEncodingException from the upload, or an
 * I/O error from the request is logged and shown to the user as a network error.
 */
package app.check;

import base.BaseActivity;

import com.cyvizo.pet.activity.check.ToothCameraActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import network.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class ToothTokenNavCallback implements HttpHelper.ResponseListener {
    public final ToothCameraActivity activity;
    public ToothTokenNavCallback(ToothCameraActivity activity) {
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
                    // Reached only once all three values are saved, so the upload sees the new
                    // tokens; a missing key skips both the setters and the upload.
                    activity.uploadImages();

                } catch (JSONException | UnsupportedEncodingException e) {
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
        // The request is not retried here, and the activity's tokens stay as they were.
        e.printStackTrace();
        BaseActivity.showNetworkError(activity);
    }
}
