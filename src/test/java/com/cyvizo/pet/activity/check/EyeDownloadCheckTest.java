/*
 * Drives the eye camera screen end to end under Robolectric against a local check server. Each
 * test builds the screen with the extras a host app sends. It then lets real background threads
 * and simulated main-looper time run together until a condition holds. The tests point the
 * camera.frame system property at a solid-colour PNG and change it mid-test to move from the right
 * eye to the left. They cover the first-run model download, both eye captures through upload to
 * the result screen, skipping current models, the hint text per model label, the torch button, and
 * rejected photos after a token renewal. setUp must run before any screen is built, and tearDown
 * undoes the shared property and server so tests stay independent.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.TorchState;

import app.check.TorchStateReader;

import checkserver.CheckServer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.menu1.DiagnosisResultActivitySkinType;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import keys.ModelCipherSecret;

import network.ProgressResponseBody;
import network.ProgressTracker;

import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import security.ModelCipherKey;

/** The eye check with model download: download, scan, upload, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EyeDownloadCheckTest {
    /**
     * Started fresh for each test; its baseUrl is handed to the screen as the BaseUrl extra.
     */
    CheckServer server;

    @Before
    public void setUp() {
        // The key id and secret given here are the pair that start passes as clientKeyId and
        // clientKeySecret, next to the model cipher key and secret.
        server = CheckServer.start("eye-key", "eye-secret", ModelCipherKey.value, ModelCipherSecret.value);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Picasso's provider is set up under this authority before any screen that may load
        // pictures through Picasso is built.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cyvizo.pet.com.squareup.picasso");
    }

    @After
    public void tearDown() {
        // System properties outlive a single test, so the frame path is cleared here or the next
        // test would start on a stale picture.
        System.clearProperty("camera.frame");
        server.stop();
    }

    /**
     * Writes a 64x64 PNG of one solid colour into the cache dir and returns it; an existing file
     * of the same name is overwritten. For example picture("right.png", 240, 180, 120) gives a
     * file whose every pixel is rgb(240, 180, 120).
     */
    static File picture(String name, int r, int g, int b) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(r, g, b));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect and the decoded pixels
            // keep the exact colour.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Advances the paused main looper by millis of simulated time, running any posted or delayed
     * work that falls due; background threads are not moved by it.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Polls background work (network, inference thread) while main-looper time runs on in steps. */
    static void waitFor(BooleanSupplier done, long stepMillis) throws InterruptedException {
        // Up to 400 rounds, each a 50 ms real sleep for background threads and then stepMillis of
        // looper time. With a step of 500 that is about 20 s of wall time and up to 200 s of
        // simulated time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(stepMillis);
        }
        // Checked once more so that a timeout fails the test here rather than letting the caller
        // continue with the condition unmet.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds the screen through create, start and resume, with the pet type, this server's URL,
     * the key pair, region US, English, and eyeRight and eyeLeft both true.
     */
    ActivityController<EyeCameraActivityBackup> start(String petType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EyeCameraActivityBackup.class)
                .putExtra("petType", petType).putExtra("BaseUrl", server.baseUrl())
                .putExtra("clientKeyId", "eye-key").putExtra("clientKeySecret", "eye-secret")
                .putExtra("clientCode", "host").putExtra("getService_region", "US").putExtra("langInfo", "en")
                .putExtra("eyeRight", true).putExtra("eyeLeft", true);
        return Robolectric.buildActivity(EyeCameraActivityBackup.class, intent).setup();
    }

    /** Starts the screen and waits until its scan runs with the models in place. */
    EyeCameraActivityBackup startScanning(String petType) throws InterruptedException {
        EyeCameraActivityBackup a = start(petType).get();
        // Ready means a running scan timer and a non-empty access token; the small 20 ms step
        // keeps simulated time from racing ahead while downloads and the token request finish.
        waitFor(() -> a.scanTimer != null && !a.getAccessToken().isEmpty(), 20);
        return a;
    }

    static String label(EyeCameraActivityBackup a) {
        // The cast assumes labelView is a TextView; the text read is whatever hint the screen last
        // set.
        return ((TextView) a.labelView).getText().toString();
    }

    @Test
    public void firstStartDownloadsModelsTakesBothEyesAndOpensTheDiagnosis() throws Exception {
        // Two different colours, so the frame can be switched from the right-eye picture to the
        // left-eye one.
        File right = picture("right.png", 240, 180, 120), left = picture("left.png", 180, 110, 50);
        System.setProperty("camera.frame", right.getPath());
        EyeCameraActivityBackup a = startScanning("DOG");
        // On a first start all four model files are downloaded, in this order, and each ends up in
        // the app's files dir.
        assertEquals(List.of("EnCL.tflite", "EnBD.tflite", "EnBC.tflite", "EnDE.tflite"), a.downloadedModelFiles);
        for (String model : a.downloadedModelFiles) assertTrue(new File(a.getFilesDir(), model).exists());
        // A dog screen shows only the dog loading view, and the download layout is gone once the
        // models are in place.
        assertEquals(View.VISIBLE, a.dogLoadingView.getVisibility());
        assertEquals(View.GONE, a.catLoadingView.getVisibility());
        assertEquals(View.GONE, a.downloadLayout.getVisibility());

        // The right and left captures are saved as eyer.png and eyel.png in the files dir, so
        // their presence marks each capture.
        File eyer = new File(a.getFilesDir(), "eyer.png"), eyel = new File(a.getFilesDir(), "eyel.png");
        waitFor(eyer::exists, 500);
        // the right eye is taken: the same picture now asks for the left eye
        waitFor(() -> label(a).equals(a.getString(R.string.model_3_2)), 500);
        // While the frame still shows the right-eye picture, no left capture has been saved.
        assertFalse(eyel.exists());
        System.setProperty("camera.frame", left.getPath());
        // The file is written before the flag is set, so the flag is what is waited for.
        waitFor(() -> a.leftEyeDone, 500);
        assertTrue(a.rightEyeDone && eyel.exists());

        // 38 s of simulated time lets the steps after both captures reach the done state, with
        // upload shown and retry enabled.
        idle(38_000);
        assertEquals(View.VISIBLE, a.doneView.getVisibility());
        assertEquals(View.VISIBLE, a.uploadButton.getVisibility());
        assertTrue(a.retryButton.isEnabled());

        // Upload starts the skin-type result screen and finishes this one.
        a.uploadButton.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 100);
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(DiagnosisResultActivitySkinType.class.getName(), result.getComponent().getClassName());
        assertTrue(a.isFinishing());

        // The result screen is built from the intent that was started, so it gets exactly the
        // extras the eye screen sent.
        DiagnosisResultActivitySkinType shown = Robolectric.buildActivity(DiagnosisResultActivitySkinType.class, result).setup().get();
        waitFor(() -> shown.diagCardTitle.getText().toString().startsWith("Eye check (dog)"), 50);
    }

    @Test
    public void modelsAreDownloadedOnlyWhenMissingOrOutdated() throws Exception {
        // A first cat start downloads all four models and shows the cat loading view.
        ActivityController<EyeCameraActivityBackup> first = start("CAT");
        EyeCameraActivityBackup a = first.get();
        waitFor(() -> a.scanTimer != null, 20);
        assertEquals(4, a.downloadedModelFiles.size());
        assertEquals(View.VISIBLE, a.catLoadingView.getVisibility());
        // Fully destroyed, so the second screen starts on its own while the downloaded files stay
        // on disk.
        first.pause().stop().destroy();

        ActivityController<EyeCameraActivityBackup> second = start("CAT");
        EyeCameraActivityBackup b = second.get();
        waitFor(() -> b.scanTimer != null, 20);
        // With every model present and current, nothing is downloaded and the cat loading view
        // stays hidden.
        assertTrue(b.downloadedModelFiles.isEmpty());
        assertEquals(View.GONE, b.catLoadingView.getVisibility());
        second.pause().stop().destroy();

        // After the server raises the detect model's version to 2, the next start downloads only
        // EnDE.tflite again.
        server.setModelVersion("detect", 2);
        EyeCameraActivityBackup c = startScanning("CAT");
        assertEquals(List.of("EnDE.tflite"), c.downloadedModelFiles);

        // A body counted for another tracker than a download task's is read through as it is.
        assertEquals("model", new ProgressResponseBody(ResponseBody.create("model", null), new ProgressTracker() {}).string());
    }

    @Test
    public void eachModelLabelGivesItsHint() {
        // The updaters run directly on the test thread against a timer bound to the screen, with
        // no scan involved.
        EyeCameraActivityBackup a = start("DOG").get();
        CountdownFrameTimer timer = new CountdownFrameTimer(a);
        // Entry i is the hint expected for label i. ModelOneLabelUpdater gives the dog table,
        // ModelOneTwoLabelUpdater the cat table and ModelTwoLabelUpdater the detail table. Labels
        // 0 and 1 share one hint in the first two tables.
        int[] dog = {R.string.model_1_1, R.string.model_1_1, R.string.model_1_3, R.string.model_1_4};
        int[] cat = {R.string.model_1_2, R.string.model_1_2, R.string.model_1_3, R.string.model_1_5};
        int[] detail = {R.string.model_2_1, R.string.model_2_2, R.string.model_2_3, R.string.model_2_4, R.string.model_2_5};
        // There are five detail labels but only four in the first two tables, so index 4 checks
        // the detail updater alone.
        for (int i = 0; i < detail.length; i++) {
            if (i < dog.length) {
                new ModelOneLabelUpdater(timer, i).run();
                assertEquals(a.getString(dog[i]), label(a));
                new ModelOneTwoLabelUpdater(timer, i).run();
                assertEquals(a.getString(cat[i]), label(a));
            }
            new ModelTwoLabelUpdater(timer, i).run();
            assertEquals(a.getString(detail[i]), label(a));
        }
        // no label picked: the last hint stays
        new ModelOneLabelUpdater(timer, -1).run();
        // After label -1 the text is still detail hint 4, the last one set in the loop, and the
        // label stays visible.
        assertEquals(a.getString(R.string.model_2_5), label(a));
        assertEquals(View.VISIBLE, a.labelView.getVisibility());
    }

    @Test
    public void flashButtonSwitchesTheTorch() {
        EyeCameraActivityBackup a = start("DOG").get();
        // Each click flips the torch; the state is read back from the screen's camera through
        // TorchStateReader.
        View flash = a.findViewById(R.id.eyedl_flash);
        flash.performClick();
        assertEquals(TorchState.ON, TorchStateReader.getTorchState(a.camera));
        flash.performClick();
        assertEquals(TorchState.OFF, TorchStateReader.getTorchState(a.camera));
    }

    @Test
    public void rejectedPhotosOpenOnePagePerPhotoAfterTheTokenIsRenewed() throws Exception {
        // Dark pictures are moved straight into the capture files and both eye flags are set, so
        // upload runs without any scan.
        EyeCameraActivityBackup a = startScanning("DOG");
        picture("dark.png", 10, 10, 10).renameTo(new File(a.getFilesDir(), "eyer.png"));
        picture("dark2.png", 10, 10, 10).renameTo(new File(a.getFilesDir(), "eyel.png"));
        a.rightEyeDone = a.leftEyeDone = true;
        // An expiration time of 0 makes the token count as expired; after uploadImages,
        // isTokenExpired is false, so the token was renewed on the way.
        a.setAccessTokenExpirationTime(0);
        a.uploadImages();
        waitFor(() -> a.errorLayout.getVisibility() == View.VISIBLE, 100);
        assertFalse(a.isTokenExpired());
        // One error page per rejected photo and twice as many dot views as pages: 2 photos give 4
        // dots.
        assertEquals(2, a.errorPager.getAdapter().getCount());
        assertEquals(4, a.errorDots.getChildCount());
        TextView title = a.errorPager.getChildAt(0).findViewById(R.id.no_diagnosis_title);
        assertEquals("Too dark", title.getText().toString());

        // Selecting page 1 shows its indicator and hides page 0's; after 600 ms of looper time,
        // page 1's loading image in the first row is visible.
        a.errorPager.setCurrentItem(1);
        assertEquals(View.VISIBLE, a.selectedIndicators[1].getVisibility());
        assertEquals(View.GONE, a.selectedIndicators[0].getVisibility());
        idle(600);
        assertEquals(View.VISIBLE, a.firstRowLoadingImages[1].getVisibility());

        // Retry hides the errors, clears both eye flags and shows the scan overlay again, so both
        // eyes must be captured anew.
        a.findViewById(R.id.error_retry).performClick();
        assertEquals(View.GONE, a.errorLayout.getVisibility());
        assertFalse(a.rightEyeDone || a.leftEyeDone);
        assertEquals(View.VISIBLE, a.scanOverlay.getVisibility());
    }
}
