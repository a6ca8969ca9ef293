package com.cyvizo.pet.activity.check;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.camera.CameraPermissionActivity;
import app.check.PreferenceReader;
import prefs.PreferenceWriter;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class PetCheckActivity extends CameraPermissionActivity {

    public int loadedCount     = 0;

    public int requestCount    = 0;
    public int retryCount      = 0;

    public boolean animationStopped = false;
    public boolean toothGuideShown = false;
    public boolean eyeGuideShown = false;
    public boolean skinGuideShown = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public final void startLoadingAnimation(View star2, View star3, View star4) {
        // Once animationStopped is set, later calls leave the stars untouched.
        if (animationStopped) return;
        star2.clearAnimation();
        star3.clearAnimation();
        star4.clearAnimation();

        // Rotates star2 from 0 to 120 degrees about its centre and back, with each pass taking 5
        // seconds.
        RotateAnimation rotate = new RotateAnimation(0, 120, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(5000); // duration 5000ms

        star2.startAnimation(rotate);

        // star3 turns from 270 back to 0, the opposite way to star2.
        RotateAnimation rotateReverse = new RotateAnimation(270, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateReverse.setRepeatCount(Animation.INFINITE);
        rotateReverse.setRepeatMode(Animation.REVERSE);
        rotateReverse.setInterpolator(new LinearInterpolator());
        rotateReverse.setDuration(5000); // 반대 방향으로 5000ms 후 원래 위치로

        star3.startAnimation(rotateReverse);

        Animation fine = new AlphaAnimation(0, 1);
        fine.setDuration(500);
        fine.setRepeatMode(Animation.REVERSE);
        fine.setRepeatCount(Animation.INFINITE);


        // setAnimation only attaches the fade, unlike startAnimation; it begins when star4 is next
        // drawn.
        star4.setAnimation(fine);
    }

    public final void scaleViewAnimation(View view, float scale) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, scale,
                1.0f, scale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        scaleAnimation.setDuration(200);
        // Fill-after keeps the view at the final scale once the 200 ms animation ends.
        scaleAnimation.setFillAfter(true);
        view.startAnimation(scaleAnimation);
    }


    /*
     * [ Preferences ] 기기의 가로 폭에 따라 sFlag 할당
     */
    public final void setDeviceWidth(boolean sFlag) {
        new PreferenceWriter(activityRef).putBoolean("DeviceWidth", sFlag);
    }

    public final String getRefreshToken() {
        // Reads through this activity's own context, whereas the other getters use activityRef;
        // both read the "CyvizoHos" file.
        SharedPreferences prefer = getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
        return prefer.getString("refresh_token", "");
    }


    public final boolean isDeviceWidth() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "DeviceWidth", false); }

    /*
     * [ Preferences ] 안구 안내화면 처리
     */
    public final void setGuildEye(boolean sFlag) {
        new PreferenceWriter(activityRef).putBoolean("GuildEYE", sFlag);
    }

    public final boolean isPopEyeGuid() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "PopEyeGuid", false); }
    public final void setPopEyeGuid(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("PopEyeGuid", sFlag); }

    public final boolean isPopToothGuid() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "PopToothGuid", false); }
    public final void setPopToothGuid(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("PopToothGuid", sFlag); }

    public final void setEyeLeftSelect(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("EyeLeftSelect", sFlag); }
    public final boolean isEyeLeftSelect() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "EyeLeftSelect", false); }

    public final void setEyeRightSelect(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("EyeRightSelect", sFlag); }
    public final boolean isEyeRightSelect() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "EyeRightSelect", false); }

    /*
     * [ Preferences ] 피부 안내화면, 사진 위치값 처리
     */
    public final void setSkinSelect(boolean sFlag) {
        new PreferenceWriter(activityRef).putBoolean("SkinSelect", sFlag);
    }

    public final boolean isSkinSelect1() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "SkinSelect1", false); }
    public final boolean isSkinSelect2() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "SkinSelect2", false); }
    public final boolean isSkinSelect3() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "SkinSelect3", false); }
    public final boolean isSkinSelect4() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "SkinSelect4", false); }

    public final void setSkinSelect1(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("SkinSelect1", sFlag); }
    public final void setSkinSelect2(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("SkinSelect2", sFlag); }
    public final void setSkinSelect3(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("SkinSelect3", sFlag); }
    public final void setSkinSelect4(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("SkinSelect4", sFlag); }

    /*
     * [ Preferences ] 치아 안내화면, 사진 위치값 처리
     */
    public final void setToothSelect1(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("ToothSelect1", sFlag); }
    public final boolean isToothSelect1() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "ToothSelect1", false); }

    public final void setToothSelect2(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("ToothSelect2", sFlag); }
    public final boolean isToothSelect2() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "ToothSelect2", false); }

    public final void setToothSelect3(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("ToothSelect3", sFlag); }
    public final boolean isToothSelect3() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "ToothSelect3", false); }


    public final void fadeOut(FrameLayout view) {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1400);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) { view.setVisibility(View.GONE); }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(fadeOut);
    }


    public final boolean isEyeResult() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "EyeResult", false); }


    /*
     * 버전에 따른 HTML 처리 ( API 24 높은 버전에서는 Html.FROM_HTML_MODE_LEGACY 처리 )
     */
    public final void setHtmlText(TextView view, String htmlString) {
        // FROM_HTML_MODE_LEGACY exists only from API 24; older devices fall back to the
        // one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        }
        else {
            view.setText(Html.fromHtml(htmlString));
        }
    }


    public final String getAccessToken() {
        SharedPreferences prefer = activityRef.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
        return prefer.getString("access_token", "");
    }

    public final void setAccessToken(String sToken) {
        new PreferenceWriter(activityRef).putString("access_token", sToken);
    }

    public final void setAccessRefreshToken(String sToken) {
        new PreferenceWriter(activityRef).putString("accessRefreshToken", sToken);
    }

    public final long getAccessTokenExpirationTime() {
        SharedPreferences prefer = activityRef.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
        return prefer.getLong("AccessTokenExpirationTime", 0);
    }

    public final void setAccessTokenExpirationTime(long sTime) {
        // The writer chooses the key; getAccessTokenExpirationTime reads
        // "AccessTokenExpirationTime" and returns 0 when nothing is stored.
        new PreferenceWriter(activityRef).putExpirationTime(sTime);
    }



    /**
     * getSize returns the usable window size, so system bars may be left out.
     */
    public final Point getDisplaySize() {
        // WindowManager를 사용하여 화면 정보 가져오기
        Display display = getWindowManager().getDefaultDisplay();
        Point size      = new Point();

        display.getSize(size);
        return size;
    }


    // Unavailable / Unauthorized Interceptor
    public final class UnauthorizedInterceptor implements Interceptor {

        /**
         * Holds the enclosing activity so the interceptor can finish it when a call fails.
         */
        public final PetCheckActivity outerActivity =
                PetCheckActivity.this;

        @NonNull
        @Override
        public final Response intercept( @NonNull Chain exec ) throws IOException {

            Request request = exec.request();
            Response response = exec.proceed(request);

            // Both 503 and 401 close this activity, but the response is still returned to the
            // caller unchanged.
            if( response.code() == HttpURLConnection.HTTP_UNAVAILABLE
                    || response.code() == HttpURLConnection.HTTP_UNAUTHORIZED ) {

                // This runs on the OkHttp call thread, not the main thread.
                outerActivity.finish();
            }

            return response;
        }
    }


    // Bitmap → ByteBuffer
    public final ByteBuffer bitmapToFloatBuffer(Bitmap bitmap) {
        // The buffer holds a fixed 320x320 RGB float tensor, 4 bytes x 3 channels x 102400 pixels
        // = 1228800 bytes; the bitmap must be at least 320x320 or getPixel throws.
        int imageSize = 320 * 320;
        ByteBuffer inputBuffer = ByteBuffer.allocateDirect(4 * 3 * imageSize)
                .order(ByteOrder.nativeOrder());
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 320; x++) {
                int pixel = bitmap.getPixel(x, y);

                // RGB 값 추출 (0~255)
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                // Maps 0..255 to about -0.99..1.0, e.g. 0 -> -0.992, 127 -> 0, 255 -> 1.0.
                float nr = (r - 127) / 128.0f;
                float ng = (g - 127) / 128.0f;
                float nb = (b - 127) / 128.0f;

                // Values go in R, G, B order per pixel, row by row, in native byte order; the
                // buffer position is left at the end, so a reader must rewind it first.
                inputBuffer.putFloat(nr);
                inputBuffer.putFloat(ng);
                inputBuffer.putFloat(nb);
            }
        }
        return inputBuffer;
    }


    public final void slideInViews(View view1, View view2, View view3, View view4) {
        ObjectAnimator slideX = ObjectAnimator.ofFloat(view1, "translationX", 0, 0);
        slideX.setDuration(300);

        ObjectAnimator slideY = ObjectAnimator.ofFloat(view1, "translationY", 0, 0);
        slideY.setDuration(300);

        slideY.start();
        slideX.start();

        Animation animation = new AlphaAnimation(1.0f, 1.0f);
        animation.setDuration(500);

        view2.setAnimation(animation);

        // star3 and star4 stop their animations one second after the slide starts.
        handler.postDelayed(() -> {
            view3.clearAnimation();
            view4.clearAnimation();
        }, 1000);
    }


    public final void resetMoving() {
        new PreferenceWriter(activityRef).putBoolean("MOVING", false);
    }


    public final File createTempSkinFile(String sPosition) {
        try {
            // Creates a unique name such as "<sPosition>...png" under the app's external "skin"
            // directory; sPosition needs at least 3 characters or createTempFile throws.
            return File.createTempFile(sPosition, ".png", getExternalFilesDir("skin"));
        } catch (IOException ex) {
            // The IOException is thrown unchanged and unwrapped, though no checked exception is
            // declared.
            throw sneakyThrow(ex);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

};
