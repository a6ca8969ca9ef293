/*
 * Runs EyeCameraActivity under Robolectric against a local CheckServer that is started with the
 * model key and IV. Setup grants the camera permission and copies each model the server lists into
 * the files directory under the file name the screen loads. Each test feeds the camera a
 * solid-colour PNG named in the camera.frame system property and waits with await, which both
 * sleeps in real time for the background work and advances the main looper. The tests then check
 * the hints, the saved eye files and flags, the preview and diagnosis intents, token renewal,
 * rejected photos, the camera restart and a refused permission.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;

import app.check.PinchPreviewActivity;

import checkserver.CheckServer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.menu1.DiagnosisResultActivitySkinType;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import keys.ModelCipherSecret;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import security.ModelCipherKey;

/** The eye check: models gate the camera frames, the photos go up, the diagnosis opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EyeCheckTest {
    /**
     * In the tests below, DOG_RIGHT is kept as a right eye and DOG_LEFT as a left one, while the
     * other colours fail chosen checks.
     */
    static final int DOG_RIGHT = Color.rgb(240, 180, 120), DOG_LEFT = Color.rgb(180, 110, 50);
    CheckServer server;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cyvizo.pet.com.squareup.picasso");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The client id and secret given here must match the extras that start puts in the intent.
        server = CheckServer.start("eye-id", "eye-secret", ModelCipherKey.value, ModelCipherSecret.value);
        // The screen downloads nothing: the models must already be in the files dir.
        JSONArray models = new JSONObject(fetch(server.baseUrl() + "/sdk/v1/config", null)).getJSONArray("models");
        // Maps the model names in the config to the file stems the screen reads; each model is
        // saved as stem.tflite.
        Map<String, String> files = Map.of("classification", "EnCL", "blur_dog", "EnBD", "blur_cat", "EnBC", "detect", "EnDE");
        for (int i = 0; i < models.length(); i++) {
            JSONObject model = models.getJSONObject(i);
            // path1 holds each model's download URL, and its bytes are written to disk as they are
            // served.
            try (InputStream in = new URL(model.getString("path1")).openStream()) {
                Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                        files.get(model.getString("name")) + ".tflite").toPath(), in.readAllBytes());
            }
        }
    }

    @After
    public void tearDown() {
        // System properties outlive a test in the same JVM, so the frame is cleared before the
        // next test builds its screen.
        System.clearProperty("camera.frame");
        server.stop();
    }

    static String fetch(String url, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The header is "sdk" followed directly by the token, with no space between them.
        if (token != null) connection.setRequestProperty("Authorization", "sdk" + token);
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static File picture(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Each call makes a new temp file, so a changed colour also means a changed path.
        File file = File.createTempFile("frame", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void camera(int color) throws Exception {
        // Setting this property switches the picture that the running scan reads next.
        System.setProperty("camera.frame", picture(color).getPath());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 20 ms real sleep plus 100 ms of looper time, about 6 s of real time;
        // the final assert fails the test if done is still false.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The extras carry the server, the client credentials, the pet type and which eyes are asked
     * for.
     */
    EyeCameraActivity start(String petType, boolean right, boolean left) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EyeCameraActivity.class)
                .putExtra("petType", petType).putExtra("BaseUrl", server.baseUrl())
                .putExtra("clientKeyId", "eye-id").putExtra("clientKeySecret", "eye-secret")
                .putExtra("clientCode", "C1").putExtra("getService_region", "KR").putExtra("langInfo", "en")
                .putExtra("eyeRight", right).putExtra("eyeLeft", left);
        EyeCameraActivity activity = Robolectric.buildActivity(EyeCameraActivity.class, intent).setup().get();
        // Ready means the shutter is enabled and an access token has been fetched.
        await(() -> activity.captureButton.isEnabled() && !activity.getAccessToken().isEmpty());
        return activity;
    }

    /** The hint the running scan shows for the camera's picture (the second one, so no earlier frame's). */
    static String hint(EyeCameraActivity activity) throws InterruptedException {
        // Starts a scan only if none is running, so calling this repeatedly reuses the same scan.
        if (!activity.scanning) activity.captureButton.performClick();
        for (int i = 0; i < 2; i++) {
            // Emptying the text makes the wait end only when a new hint is written.
            activity.hintText.setText("");
            await(() -> activity.hintText.length() > 0);
        }
        return activity.hintText.getText().toString();
    }

    static String text(int id) {
        // The strings hold HTML, so they are compared as the plain text that renders on screen.
        return Html.fromHtml(RuntimeEnvironment.getApplication().getString(id), Html.FROM_HTML_MODE_LEGACY).toString();
    }

    @Test
    public void takesBothEyesRetakesADeletedOneAndOpensTheDiagnosis() throws Exception {
        EyeCameraActivity activity = start("DOG", true, true);
        // The eye guide is the first activity started, and it gets the pet type.
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(EyeGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("DOG", guide.getStringExtra("petType"));
        assertTrue(activity.isPopEyeGuid());
        assertEquals(3, activity.scanState);

        camera(DOG_RIGHT);
        activity.captureButton.performClick();
        await(() -> activity.rightEyeDone);
        assertTrue(new File(activity.getFilesDir(), "eyer.png").exists());
        assertTrue(activity.scanning);
        // the guide is scaled to 70% of the preview's width once the scan's layout is done
        assertEquals(activity.previewView.getWidth(), activity.guideBaseWidth);
        assertTrue(activity.guideView.getAnimation() instanceof ScaleAnimation);
        camera(DOG_LEFT);
        // The left eye is taken in the same scan run after the right; the run is over once the
        // start layout shows again.
        await(() -> activity.leftEyeDone && activity.startLayout.getVisibility() == View.VISIBLE);
        assertTrue(new File(activity.getFilesDir(), "eyel.png").exists());
        assertTrue(activity.uploadButton.isEnabled());

        // The left eye is deleted in the preview, and taken again.
        activity.leftThumb.performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PinchPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertArrayEquals(new boolean[]{true, true}, preview.getBooleanArrayExtra("ImageCheck"));
        // Position 1 opens the left eye, the second flag.
        assertEquals(1, preview.getIntExtra("position", 0));
        // Hands back the preview's result as if the left eye had been deleted; the screen clears
        // leftEyeDone and disables upload.
        shadowOf(activity).receiveResult(preview, Activity.RESULT_OK,
                new Intent().putExtra("ImageCheck", new boolean[]{true, false}));
        assertFalse(activity.leftEyeDone);
        assertFalse(activity.uploadButton.isEnabled());
        await(() -> activity.captureButton.isEnabled());
        activity.captureButton.performClick();
        // The retake saves only the left eye, and then the scan stops.
        await(() -> activity.leftEyeDone && !activity.scanning);

        activity.uploadButton.performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiagnosisResultActivitySkinType.class.getName(), result.getComponent().getClassName());
        // Falls back to -1 when the extra is missing, which then fails the 200 check in fetch.
        long id = result.getLongExtra("diagId", -1);
        // The diagnosis is read with the access token that the screen passed on, so that token
        // must be valid on the server.
        JSONArray eyes = new JSONObject(fetch(server.baseUrl() + "/sdk/v1/diagnosis/" + id, result.getStringExtra("get_AccessToken")))
                .getJSONObject("summary").getJSONArray("positionSummaries");
        // both eyes were uploaded
        for (int i = 0; i < 2; i++) assertFalse(eyes.getJSONObject(i).getString("originalImagePath").isEmpty());
        assertTrue(activity.isFinishing());

        // An eye finding has two positions, so its third cell opens nothing.
        DiagnosisResultActivitySkinType screen = Robolectric.buildActivity(DiagnosisResultActivitySkinType.class, result).setup().get();
        await(() -> screen.resultAddLayout.getChildCount() > 0);
        screen.row3Images[0].performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void dogFramesShowTheHintOfTheFirstFailingModel() throws Exception {
        // A dog with only the right eye asked for.
        EyeCameraActivity activity = start("DOG", true, false);
        camera(Color.rgb(128, 128, 128));
        // Grey and green each fail model 1 with a different hint, and brown passes model 1 but
        // fails model 2.
        assertEquals(text(R.string.model_1_4), hint(activity));
        camera(Color.rgb(90, 180, 90));
        assertEquals(text(R.string.model_1_1), hint(activity));
        camera(Color.rgb(110, 60, 30));
        assertEquals(text(R.string.model_2_3), hint(activity));
        // the eye-side check: a left eye while the right is asked for
        camera(DOG_LEFT);
        assertEquals(text(R.string.model_3_1), hint(activity));
        // At 0.99 even a right eye fails the side check.
        activity.detectRightEyeThreshold = 0.99;
        camera(DOG_RIGHT);
        assertEquals(text(R.string.model_3_1), hint(activity));
        // the area check: the eye box (0.36 of the frame) is too small for 0.5
        activity.diagPhotoRatioHigh = 0.5;
        activity.detectRightEyeThreshold = 0.5;
        activity.blueStyle = true;
        // blueStyle selects the blue variant of the hint string.
        assertEquals(text(R.string.model_3_3_blue), hint(activity));
        // No photo is kept while any check fails.
        assertFalse(activity.rightEyeDone);

        // Model outputs no solid picture gives.
        ScanCountDownTimer timer = activity.scanTimer;
        // The hint runnables are run directly with codes that no solid frame produces; code 2 for
        // model 1 in blue style gives model_1_3_blue.
        new Model1HintRunnable(timer, 2).run();
        assertEquals(text(R.string.model_1_3_blue), activity.hintText.getText().toString());
        activity.blueStyle = false;
        int[] model2 = {R.string.model_2_1, R.string.model_2_2, R.string.model_2_3, R.string.model_2_4, R.string.model_2_5};
        // Codes 0 to 4 map in order to model_2_1 through model_2_5.
        for (int i = 0; i < model2.length; i++) {
            new Model2HintRunnable(timer, i).run();
            assertEquals(text(model2[i]), activity.hintText.getText().toString());
        }
    }

    @Test
    public void catFramesAreGatedAsACatAndALeftEyeAloneIsSavedAsEyel() throws Exception {
        EyeCameraActivity activity = start("CAT", false, true);
        camera(DOG_LEFT);
        // A cat's frames get model 1's cat hints (1_2, 1_5 and then 1_3), where a dog gets 1_1,
        // 1_4 and 1_3_blue.
        assertEquals(text(R.string.model_1_2), hint(activity));
        camera(Color.rgb(128, 128, 128));
        assertEquals(text(R.string.model_1_5), hint(activity));
        new Model1AltHintRunnable(activity.scanTimer, 2).run();
        assertEquals(text(R.string.model_1_3), activity.hintText.getText().toString());
        camera(Color.rgb(170, 240, 160));
        assertEquals(text(R.string.model_3_2), hint(activity));
        camera(Color.rgb(90, 180, 90));
        // This green passes every check for a cat's left eye, so the scan saves it and stops.
        await(() -> activity.leftEyeDone && !activity.scanning);
        assertTrue(new File(activity.getFilesDir(), "eyel.png").exists());
        // Only the eye that was asked for is written.
        assertFalse(new File(activity.getFilesDir(), "eyer.png").exists());
    }

    static void takenRightEye(EyeCameraActivity activity, int color) throws Exception {
        // Bypasses the camera by copying a picture straight into eyer.png and marking the right
        // eye done, so the test can call requestDiagnosis directly.
        Files.copy(picture(color).toPath(), new File(activity.getFilesDir(), "eyer.png").toPath());
        activity.rightEyeDone = true;
    }

    @Test
    public void anExpiredTokenIsRenewedBeforeTheUpload() throws Exception {
        // A 1 ms lifetime makes the token that start fetches expire almost at once; the longer
        // lifetime set afterwards lets the renewed token last.
        server.setTokenLifetimeMs(1);
        EyeCameraActivity activity = start("DOG", true, false);
        String expired = activity.getAccessToken();
        server.setTokenLifetimeMs(3_600_000L);
        takenRightEye(activity, DOG_RIGHT);
        activity.requestDiagnosis();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null
                && shadowOf(activity).peekNextStartedActivity().hasExtra("diagId"));
        // The diagnosis intent carries a different token, so a new one was fetched before the
        // upload.
        assertNotEquals(expired, shadowOf(activity).getNextStartedActivity().getStringExtra("get_AccessToken"));
    }

    @Test
    public void aRejectedPhotoOpensItsPageAndIsTakenAgain() throws Exception {
        EyeCameraActivity activity = start("DOG", true, false);
        // A near-black picture, which the server rejects.
        takenRightEye(activity, Color.rgb(10, 10, 10));
        activity.requestDiagnosis();
        await(() -> activity.errorLayout.getVisibility() == View.VISIBLE);
        // Each error row starts with the position code of the rejected photo.
        assertEquals("EYER", activity.errorRows.get(0).getString(0));
        assertEquals(1, activity.errorPager.getAdapter().getCount());
        assertEquals(2, activity.errorDots.getChildCount());
        activity.findViewById(R.id.error_retry).performClick();
        // Retry clears the rejected eye and keeps upload disabled until it is taken again.
        assertFalse(activity.rightEyeDone);
        assertFalse(activity.uploadButton.isEnabled());
    }

    @Test
    public void aFrameFromAPreviewWithoutSizeRestartsTheCamera() throws Exception {
        EyeCameraActivity activity = start("DOG", true, false);
        Object camera = activity.camera;
        // Width 0 leaves the preview with no size; a capture from it leads the screen to create a
        // new camera object.
        activity.textureView.getLayoutParams().width = 0;
        activity.textureView.requestLayout();
        activity.captureButton.performClick();
        await(() -> activity.camera != camera);
        // -1 marks the guide as unmeasured, so the next wait ends only once it has been measured
        // again.
        activity.guideBaseWidth = -1;
        // the guide is measured again once the preview is back
        activity.textureView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        activity.textureView.requestLayout();
        await(() -> activity.guideBaseWidth == activity.textureView.getWidth());
        // Nothing was saved from the sizeless frame.
        assertFalse(activity.rightEyeDone);
    }

    @Test
    public void aRefusedCameraEndsTheScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Built with no extras; only the permission path is exercised.
        EyeCameraActivity activity = Robolectric.buildActivity(EyeCameraActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered with request code 10, and the screen finishes.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
