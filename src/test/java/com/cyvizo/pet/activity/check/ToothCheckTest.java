/*
 * Runs the tooth camera screen end to end under Robolectric against a CheckServer started for each
 * test with the key pair the intent carries. Each camera frame is a solid-colour PNG whose path is
 * published in the "camera.frame" system property. Every test opens the screen through open(),
 * which builds it from hostIntent() and polls with waitFor() until the config has enabled the
 * shutter and a token has arrived. takeThree() and waitForResult() then drive the shots and catch
 * the next started activity. The tests cover a light frame reaching the result screen, dog and cat
 * config values, token renewal, network-error toasts, and the rejected-photo pager that a dark
 * frame triggers.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import checkserver.CheckServer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.menu1.DiagnosisResultActivitySkinType;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import security.ModelCipherKey;

/** The tooth check: three shutter photos, upload, and the result or the rejected-photo pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToothCheckTest {
    CheckServer server;

    @Before
    public void setUp() {
        // The key id and secret given here are the same pair hostIntent passes as clientKeyId and
        // clientKeySecret, so the screen signs in with credentials this server was started with.
        server = CheckServer.start("tooth-key", "tooth-secret", ModelCipherKey.value, ModelCipherSecret.value);
        // Granted before any activity is built, so the camera screen finds the permission already
        // held when it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not create content providers by itself, and Picasso takes its context
        // from this provider. Registering it here lets the screens load images through Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cyvizo.pet.com.squareup.picasso");
        // Frames come only as the clock is moved, so the looping loading animations do not run
        // the clock on by themselves.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Clearing the property means a test that never calls cameraSees does not pick up the
        // picture left by an earlier test.
        System.clearProperty("camera.frame");
        server.stop();
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due in that
     * span, including delayed posts such as the three-second bubble timer.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls up to 200 times. Each round sleeps 50 ms of real time so background network threads
     * can progress, then advances the looper 50 ms so their posted callbacks run. After about ten
     * seconds of both clocks the final assertTrue fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Points the camera at a solid-colour picture. */
    static void cameraSees(int color) throws Exception {
        // A 60×60 picture filled with one colour. The shots then depend only on that colour: a
        // light one reaches the result screen, a near-black one gets rejected.
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("frame", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the stored pixels keep
            // the exact colour.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The property is set only after the stream is closed, so the path is published only once
        // the file is fully written.
        System.setProperty("camera.frame", file.getPath());
    }

    /** The extras a host app opens the screen with. */
    static Intent hostIntent(String petType, String baseUrl) {
        // These are the same extras a host app supplies: pet type, server base URL, client
        // credentials, client code, region and language.
        return new Intent(RuntimeEnvironment.getApplication(), ToothCameraActivity.class)
                .putExtra("petType", petType).putExtra("BaseUrl", baseUrl)
                .putExtra("clientKeyId", "tooth-key").putExtra("clientKeySecret", "tooth-secret")
                .putExtra("clientCode", "host").putExtra("getService_region", "KR").putExtra("langInfo", "en");
    }

    /** Opens the screen as the host app does and waits for the config and the first token. */
    ToothCameraActivity open(String petType) throws InterruptedException {
        ToothCameraActivity activity = Robolectric.buildActivity(ToothCameraActivity.class,
                hostIntent(petType, server.baseUrl())).setup().get();
        // Both conditions are needed. The shutter enables once the config is in, while the token
        // comes from a separate request, and either can finish first.
        waitFor(() -> activity.shutterButton.isEnabled() && !activity.getAccessToken().isEmpty());
        return activity;
    }

    static String label(ToothCameraActivity activity) {
        return activity.positionText.getText().toString();
    }

    static void takeThree(ToothCameraActivity activity) {
        // Upload is checked to be disabled before each of the three shots. It must stay off until
        // the third photo is taken and only then turn on.
        for (int i = 0; i < 3; i++) {
            assertFalse(activity.uploadButton.isEnabled());
            activity.shutterButton.performClick();
        }
        assertEquals(activity.getString(R.string.tooth_all_taken), label(activity));
        assertTrue(activity.uploadButton.isEnabled());
    }

    static Intent waitForResult(ToothCameraActivity activity) throws InterruptedException {
        // Peeking leaves the started intent in place while polling, and getNextStartedActivity
        // then consumes it for the caller.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void threePhotosEndInTheResultShowingTheirPositions() throws Exception {
        cameraSees(Color.rgb(230, 220, 200));
        ToothCameraActivity activity = open("DOG");
        // The positions go in a fixed order, centre then right then left. After each shot the
        // label already names the next position, and the matching toothSelect flag is set.
        assertEquals(activity.getString(R.string.tooth_center), label(activity));
        activity.shutterButton.performClick();
        assertTrue(activity.isToothSelect1());
        assertEquals(activity.getString(R.string.tooth_right), label(activity));
        activity.shutterButton.performClick();
        assertTrue(activity.isToothSelect2());
        assertEquals(activity.getString(R.string.tooth_left), label(activity));
        activity.shutterButton.performClick();
        assertTrue(activity.isToothSelect3());
        // Each position's shot must be written to its own non-empty file in the app's files
        // directory before upload.
        for (String name : new String[]{"tcenter.png", "tright.png", "tleft.png"}) {
            assertTrue(name, new File(activity.getFilesDir(), name).length() > 0);
        }

        activity.uploadButton.performClick();
        // The loading layout shows as soon as upload is clicked, before any answer arrives.
        assertEquals(View.VISIBLE, activity.loadingLayout.getVisibility());
        Intent result = waitForResult(activity);
        assertEquals(DiagnosisResultActivitySkinType.class.getName(), result.getComponent().getClassName());
        assertEquals("DOG", result.getStringExtra("petType"));
        // The camera screen finishes itself once it hands over to the result screen.
        assertTrue(activity.isFinishing());

        // Building the result screen straight from the handed-over intent proves that intent
        // carries everything the result screen needs to fetch the check.
        DiagnosisResultActivitySkinType screen =
                Robolectric.buildActivity(DiagnosisResultActivitySkinType.class, result).setup().get();
        // The labels come from the server's answer, so the test waits until the last one is filled
        // in.
        waitFor(() -> screen.recent3Text.getText().length() > 0);
        assertEquals("Front teeth", screen.recent1Text.getText().toString());
        assertEquals("Right teeth", screen.recent2Text.getText().toString());
        assertEquals("Left teeth", screen.recent3Text.getText().toString());
    }

    @Test
    public void dogAndCatReadTheirOwnConfigBlock() throws Exception {
        ToothCameraActivity dog = open("DOG");
        // The guide bubble shows for three seconds once the config is in.
        assertEquals(View.VISIBLE, dog.bubbleEdit.getVisibility());
        // The choreographer is paused, so only this explicit clock advance can end the
        // three-second bubble.
        idle(3000);
        assertEquals(View.INVISIBLE, dog.bubbleEdit.getVisibility());
        ToothCameraActivity cat = open("CAT");

        // The dog and cat values differ, for example centre 0.50 against 0.55, so each screen must
        // have read its own pet's config block.
        assertEquals(0.50, dog.centerToothThreshold, 1e-9);
        assertEquals(0.55, cat.centerToothThreshold, 1e-9);
        assertEquals(0.55, cat.leftToothThreshold, 1e-9);
        assertEquals(0.50, dog.blurOkThreshold, 1e-9);
        assertEquals(0.52, cat.blurOkThreshold, 1e-9);
        assertEquals(0.50, dog.dogClassThreshold, 1e-9);
        assertEquals(0.55, cat.dogClassThreshold, 1e-9);
        assertEquals(0.22, cat.diagPhotoRatioHigh, 1e-9);
    }

    @Test
    public void anExpiredTokenIsRenewedBeforeTheUpload() throws Exception {
        cameraSees(Color.rgb(230, 220, 200));
        ToothCameraActivity activity = open("CAT");
        takeThree(activity);
        // Without the renewal the server refuses the stale token and the screen closes unanswered.
        activity.setAccessToken("stale");
        // An expiration time of 1 is long past on any clock unit, so the screen must treat the
        // stale token as expired and renew it before uploading.
        activity.setAccessTokenExpirationTime(1);

        activity.uploadButton.performClick();
        Intent result = waitForResult(activity);
        assertNotEquals("stale", activity.getAccessToken());
        assertFalse(activity.isTokenExpired());
        // The renewed token is handed to the result screen, so it does not start with the stale
        // one.
        assertEquals(activity.getAccessToken(), result.getStringExtra("get_AccessToken"));
        // A positive diagId shows that the upload itself went through with the renewed token.
        assertTrue(result.getLongExtra("diagId", 0) > 0);
    }

    @Test
    public void serverFailuresAreToldToTheUser() throws Exception {
        String told = RuntimeEnvironment.getApplication().getString(R.string.network_error);
        // The config request is answered 404 at an address the server does not serve.
        Robolectric.buildActivity(ToothCameraActivity.class, hostIntent("DOG", server.baseUrl() + "/none")).setup();
        // This toast comes from the first screen, whose config request failed.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(told, ShadowToast.getTextOfLatestToast());

        // The token renewal before the upload cannot reach the server.
        cameraSees(Color.rgb(230, 220, 200));
        ToothCameraActivity activity = open("DOG");
        takeThree(activity);
        // Without the reset, the toast from the first screen would satisfy the next waitFor at
        // once.
        ShadowToast.reset();
        activity.setAccessTokenExpirationTime(1);
        // The server is stopped only after open() has fetched the config and token, so only the
        // renewal before upload fails.
        server.stop();
        activity.uploadButton.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(told, ShadowToast.getTextOfLatestToast());
        // No screen is started when the renewal fails.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void rejectedPhotosOpenTheirPagesWithFlashAndDots() throws Exception {
        // A near-black frame gets all three photos rejected.
        cameraSees(Color.rgb(10, 10, 10));
        ToothCameraActivity activity = open("DOG");
        takeThree(activity);
        activity.uploadButton.performClick();
        waitFor(() -> activity.errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(3, activity.guideRows.size());
        assertEquals(3, activity.errorPager.getAdapter().getCount());
        // Three pages each have a selected and an unselected dot, making six dot views in total.
        assertEquals(6, activity.errorDots.getChildCount());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // The first page flashes its loading images, then hides them.
        waitFor(() -> activity.firstLoadingImages[0] != null
                && activity.firstLoadingImages[0].getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.secondLoadingImages[0].getVisibility());
        idle(3000);
        assertEquals(View.GONE, activity.firstLoadingImages[0].getVisibility());
        // On page 0 the selected dot shows and the unselected one is hidden.
        assertEquals(View.VISIBLE, activity.selectedIndicators[0].getVisibility());
        assertEquals(View.GONE, activity.unselectedIndicators[0].getVisibility());

        // Turning the page moves the dot and flashes that page.
        activity.errorPager.setCurrentItem(1);
        // Turning the page first needs a short clock advance for the page change to be delivered;
        // 600 ms is enough to see the flash begin.
        idle(600);
        assertEquals(View.VISIBLE, activity.firstLoadingImages[1].getVisibility());
        assertEquals(View.GONE, activity.selectedIndicators[0].getVisibility());
        assertEquals(View.VISIBLE, activity.unselectedIndicators[0].getVisibility());
        assertEquals(View.VISIBLE, activity.selectedIndicators[1].getVisibility());
        idle(3000);
        assertEquals(View.GONE, activity.secondLoadingImages[1].getVisibility());

        // Taking them again starts over at the first rejected position.
        activity.findViewById(R.id.error_retry).performClick();
        // Retry hides the error pages and returns the label to the centre position. Upload is
        // disabled again because no photos are held.
        assertEquals(View.GONE, activity.errorLayout.getVisibility());
        assertEquals(activity.getString(R.string.tooth_center), label(activity));
        assertFalse(activity.uploadButton.isEnabled());
    }
}
