/*
 * Exercises the skin camera screen against a local check server, from shooting spots with the
 * shutter to the result screen. open writes a solid-colour PNG, points camera.frame at it, and
 * returns once an access token is held. shoot selects a spot and fires the shutter until that spot
 * counts as taken. uploadToResult taps upload and returns the intent of the started result screen.
 * Afterwards the test asks the server over HTTP which positions of the diagnosis hold a picture:
 * 200 means stored and 404 absent. In takenSpots and the isfile arrays, ear, belly and foot sit at
 * indexes 0, 1 and 2.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import checkserver.CheckServer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.menu1.DiagnosisResultActivitySkinType;
import com.cyvizo.pet.activity.menu1.PinchSkinActivity;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import keys.ModelCipherSecret;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import security.ModelCipherKey;

/** The skin check: spots shot with the shutter, previews, token renewal, upload and its answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinCheckTest {
    CheckServer server;
    /**
     * The application, used for its cache and external files dirs and to build intents.
     */
    Application app;

    @Before
    public void setUp() {
        // The key id and secret given here are the pair that open sends as clientKeyId and
        // clientKeySecret.
        server = CheckServer.start("skin-id", "skin-secret", ModelCipherKey.value, ModelCipherSecret.value);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cyvizo.pet.com.squareup.picasso");
    }

    @After
    public void tearDown() {
        // Cleared before the server stops, so no frame path set here leaks into a later test.
        System.clearProperty("camera.frame");
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of a 50 ms real sleep plus 100 ms of looper time, about 10 s of wall
        // time and 20 s simulated, before the final assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the screen as the host app does, with the camera seeing a solid colour. */
    SkinCameraActivity open(int color) throws Exception {
        // The 64x64 frame overwrites frame.png on every call, and the property is set before the
        // screen is built so its camera starts on this colour.
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        File frame = new File(app.getCacheDir(), "frame.png");
        try (FileOutputStream out = new FileOutputStream(frame)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.frame", frame.getPath());
        // Unlike the eye test this uses region KR, with DOG as the pet type and English as the
        // language.
        Intent intent = new Intent(app, SkinCameraActivity.class).putExtra("petType", "DOG")
                .putExtra("BaseUrl", server.baseUrl()).putExtra("clientKeyId", "skin-id")
                .putExtra("clientKeySecret", "skin-secret").putExtra("clientCode", "test")
                .putExtra("getService_region", "KR").putExtra("langInfo", "en");
        SkinCameraActivity activity = Robolectric.buildActivity(SkinCameraActivity.class, intent).setup().get();
        // Returns only once the screen holds a non-empty access token.
        waitFor(() -> !activity.getAccessToken().isEmpty());
        return activity;
    }

    static void shoot(SkinCameraActivity activity, int spotButton) throws InterruptedException {
        activity.findViewById(spotButton).performClick();
        // Read after the spot button click has set selectedSpot and before the shutter, so the
        // wait below targets the spot just shot.
        int spot = activity.selectedSpot;
        activity.findViewById(R.id.skin_shutter).performClick();
        waitFor(() -> activity.takenSpots()[spot]);
    }

    /** Uploads and waits for the result screen; gives the intent that opens it. */
    static Intent uploadToResult(SkinCameraActivity activity) throws InterruptedException {
        activity.findViewById(R.id.skin_upload).performClick();
        // peek waits without consuming the start; getNextStartedActivity then takes it, so later
        // checks see only newer starts.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiagnosisResultActivitySkinType.class.getName(), result.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return result;
    }

    /** HTTP status of the picture the server holds for a position of a diagnosis. */
    int picture(long diagId, String code) throws Exception {
        // Only the status code is read, for the image path of this diagnosis id and position code.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/sdk/v1/image/" + diagId + "/" + code).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            // Disconnected in finally so a failed read does not leave the connection open.
            connection.disconnect();
        }
    }

    @Test
    public void twoSpotsShotWithTheShutterEndInTheResultScreen() throws Exception {
        SkinCameraActivity activity = open(Color.rgb(200, 120, 100));
        // Upload stays hidden until a spot is taken.
        assertEquals(View.GONE, activity.uploadBtn.getVisibility());
        activity.findViewById(R.id.skin_guide).performClick();
        // The guide button starts SkinGuideActivity and passes the pet type on.
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(SkinGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("DOG", guide.getStringExtra("petType"));

        shoot(activity, R.id.skin_ear);
        shoot(activity, R.id.skin_foot);
        // Shots are stored in the external files dir named skin.
        File skin = app.getExternalFilesDir("skin");
        String[] files = skin.list();
        Arrays.sort(files);
        // the temporary files were renamed to the spots' names
        assertArrayEquals(new String[]{"ear.png", "foot.png"}, files);

        Intent result = uploadToResult(activity);
        // The extra defaults to -1 when missing, so a value above 0 shows a diagnosis id came
        // back.
        long diagId = result.getLongExtra("diagId", -1);
        assertTrue(diagId > 0);
        assertEquals(200, picture(diagId, "EAR"));
        assertEquals(200, picture(diagId, "FOOT"));
        // Belly was never shot, so the server holds no picture for that position.
        assertEquals(404, picture(diagId, "BELLY"));
        // The progress text reads 100 once the upload has completed.
        assertEquals("100", activity.progressPercentText.getText().toString());

        // A finding's question link tells the question screen that it is about the skin.
        DiagnosisResultActivitySkinType screen = Robolectric.buildActivity(DiagnosisResultActivitySkinType.class, result).setup().get();
        waitFor(() -> screen.resultAddLayout.getChildCount() > 0);
        // The question link of the first finding row starts the question screen, whose part extra
        // is checked.
        screen.resultAddLayout.getChildAt(0).findViewById(R.id.row_question).performClick();
        assertEquals("SKIN", shadowOf(screen).getNextStartedActivity().getStringExtra("part"));
    }

    @Test
    public void aPhotoDeletedInThePreviewIsNotUploaded() throws Exception {
        SkinCameraActivity activity = open(Color.rgb(200, 120, 100));
        shoot(activity, R.id.skin_ear);
        shoot(activity, R.id.skin_belly);

        // Tapping the belly thumbnail opens the pinch preview with the taken flags and position 1,
        // belly's index.
        activity.findViewById(R.id.skin_thumb_belly).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PinchSkinActivity.class.getName(), preview.getComponent().getClassName());
        assertArrayEquals(new boolean[]{true, true, false, false}, preview.getBooleanArrayExtra("isfile"));
        assertEquals(1, preview.getIntExtra("position", -1));

        // The returned isfile array is taken as the new state: belly's flag clears and belly.png
        // is deleted.
        shadowOf(activity).receiveResult(preview, Activity.RESULT_OK,
                new Intent().putExtra("isfile", new boolean[]{true, false, false, false}));
        assertArrayEquals(new boolean[]{true, false, false, false}, activity.takenSpots());
        assertFalse(new File(app.getExternalFilesDir("skin"), "belly.png").exists());

        long diagId = uploadToResult(activity).getLongExtra("diagId", -1);
        assertEquals(200, picture(diagId, "EAR"));
        // The deleted belly photo has no picture on the server.
        assertEquals(404, picture(diagId, "BELLY"));
    }

    @Test
    public void anExpiredTokenIsRenewedBeforeTheUpload() throws Exception {
        SkinCameraActivity activity = open(Color.rgb(200, 120, 100));
        shoot(activity, R.id.skin_etc);
        // The server refuses this token: without renewal the upload is unauthorized.
        activity.setAccessToken("stale");
        // An expiration time of 0 marks the token as expired, so the upload must renew it first.
        activity.setAccessTokenExpirationTime(0);

        long diagId = uploadToResult(activity).getLongExtra("diagId", -1);
        // The stale token was replaced, and the new one is not expired.
        assertNotEquals("stale", activity.getAccessToken());
        assertFalse(activity.isTokenExpired());
        assertEquals(200, picture(diagId, "ETC"));
    }

    @Test
    public void tooDarkPhotosOpenTheRejectedPagesAndAreTakenAgain() throws Exception {
        // A near-black frame of rgb(10, 10, 10) gives photos that the upload rejects, so the error
        // pages open instead of a result.
        SkinCameraActivity activity = open(Color.rgb(10, 10, 10));
        shoot(activity, R.id.skin_ear);
        shoot(activity, R.id.skin_belly);
        shoot(activity, R.id.skin_foot);
        activity.findViewById(R.id.skin_upload).performClick();
        waitFor(() -> activity.errorLayout.getVisibility() == View.VISIBLE);

        // No result screen was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Row 2, the third rejected photo, is the foot one.
        assertEquals("FOOT", activity.errorRows.get(2).getString(0));
        assertEquals(3, activity.errorPager.getAdapter().getCount());
        // Three pages with two dot views each make six dots.
        assertEquals(6, activity.errorDots.getChildCount());
        // the page was built into the loading-image slots sized for it
        assertNotNull(activity.frontLoadingImages[0]);
        // The first page goes when the last is shown, and is built again on the way back.
        for (int page : new int[]{2, 0}) {
            // smoothScroll false moves at once, and 100 ms of looper time lets the pager add and
            // remove page views.
            activity.errorPager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(2, activity.errorPager.getChildCount());
        }

        // Retry hides the errors, clears the foot spot at index 2 and deletes foot.png, and upload
        // is hidden again.
        activity.findViewById(R.id.error_retry).performClick();
        assertEquals(View.GONE, activity.errorLayout.getVisibility());
        assertFalse(activity.takenSpots()[2]);
        assertFalse(new File(app.getExternalFilesDir("skin"), "foot.png").exists());
        assertEquals(View.GONE, activity.uploadBtn.getVisibility());
    }
}
