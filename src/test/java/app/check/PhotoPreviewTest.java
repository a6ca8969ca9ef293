/*
 * Robolectric tests open the eye preview and the skin preview on PNG files written into the app's
 * directories, click delete and close, advance the main looper and then check the result code and
 * the boolean flags returned. For the eye preview, index 0 of the flags stands for eyer.png and
 * index 1 for eyel.png. For the skin preview, the flags follow the slot order, with ear.png at
 * index 0 and foot.png at index 2 here.
 */
package app.check;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.menu1.PinchSkinActivity;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The eye and skin photo previews: delete, close, and what they hand back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPreviewTest {

    @Before
    public void setUp() {
        // Registers Picasso's provider under the authority built from the app's package, so
        // Picasso has a context when the previews load images.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cyvizo.pet.com.squareup.picasso");
    }

    static void photo(File dir, String name) throws Exception {
        dir.mkdirs();
        // A real 40x40 bitmap saved as PNG, so the previews decode a valid image file.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward, running posted and delayed work that falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void eyePreviewDeletesTheShownEyeAndReportsTheOther() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        photo(files, "eyer.png");
        photo(files, "eyel.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinchPreviewActivity.class)
                .putExtra("ImageCheck", new boolean[]{true, true}).putExtra("position", 1);
        PinchPreviewActivity activity = Robolectric.buildActivity(PinchPreviewActivity.class, intent).setup().get();
        // Position 1 of two photos shows as the second of two.
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.count_text)).getText().toString());

        activity.findViewById(R.id.delete).performClick();
        idle(200);
        assertEquals(1, activity.viewPager.getAdapter().getCount());
        activity.findViewById(R.id.close).performClick();
        // Close is checked only after 1100 ms of looper time, so any delayed work it posts has run
        // before the finish is asserted.
        idle(1100);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The right eye stays true and the deleted left eye becomes false.
        assertArrayEquals(new boolean[]{true, false}, shadow.getResultIntent().getBooleanArrayExtra("ImageCheck"));
    }

    @Test
    public void onePhotoEyePreviewShowsItsControlsAboveThePhotoAndDeleteClearsBothEyes() throws Exception {
        photo(RuntimeEnvironment.getApplication().getFilesDir(), "eyel.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinchPreviewActivity.class)
                .putExtra("ImageCheck", new boolean[]{false, true});
        PinchPreviewActivity activity = Robolectric.buildActivity(PinchPreviewActivity.class, intent).setup().get();
        idle(50);
        assertEquals(View.GONE, activity.countText.getVisibility());
        // With one photo the counter is hidden, and the pager must sit below both buttons and
        // still have height.
        assertTrue(activity.viewPager.getTop() >= activity.closeButton.getBottom());
        assertTrue(activity.viewPager.getTop() >= activity.deleteButton.getBottom());
        assertTrue(activity.viewPager.getHeight() > 0);

        // A second tap before the first delete has run finds nothing left to delete.
        activity.deleteButton.performClick();
        activity.deleteButton.performClick();
        idle(200);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Both flags come back false even though only eyel.png existed.
        assertArrayEquals(new boolean[]{false, false},
                shadowOf(activity).getResultIntent().getBooleanArrayExtra("ImageCheck"));
    }

    @Test
    public void skinPreviewDeletesAPhotoAndClosingUntouchedCancels() throws Exception {
        File skin = RuntimeEnvironment.getApplication().getExternalFilesDir("skin");
        photo(skin, "ear.png");
        photo(skin, "foot.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinchSkinActivity.class)
                .putExtra("isfile", new boolean[]{true, false, true, false}).putExtra("position", 0);

        PinchSkinActivity untouched = Robolectric.buildActivity(PinchSkinActivity.class, intent).setup().get();
        untouched.findViewById(R.id.close).performClick();
        // Closing with no delete reports RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());

        // A fresh activity from the same intent; the untouched run deleted nothing, so both files
        // are still there.
        PinchSkinActivity activity = Robolectric.buildActivity(PinchSkinActivity.class, intent).setup().get();
        activity.findViewById(R.id.delete).performClick();
        idle(50);
        // Deleting at position 0 removes ear.png, leaving only foot.png.
        assertEquals("[foot.png]", activity.imgNames.toString());
        activity.findViewById(R.id.close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Index 0 (ear) is cleared, index 2 (foot) is kept, and the slots that were false stay
        // false.
        assertArrayEquals(new boolean[]{false, false, true, false},
                shadowOf(activity).getResultIntent().getBooleanArrayExtra("isfile"));
    }
}
