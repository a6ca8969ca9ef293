/*
 * Checks the eye and skin guide screens, each a ViewPager2 with two tabs. The tests move between
 * pages by fake-dragging the pager or tapping a tab's text. They then check tab colours and lines,
 * bold HTML in the guide texts, and which drawable each picture slot was built from. Pictures
 * depend on pet type and locale: cat and dog eye guides differ, and English uses the _en drawables
 * while the ko qualifier gets the plain ones. A recreate test checks that rebuilt pages keep their
 * pictures. Every step ends with a second of simulated looper time, so page changes and their
 * callbacks have run before anything is read.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.cyvizo.pet.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GuidesTest {

    /**
     * Adds petType only when it is given, so passing null tests the screen without that extra; the
     * screen is built through resume and then idled.
     */
    static <T extends Activity> T open(Class<T> type, String petType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (petType != null) intent.putExtra("petType", petType);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // A second of simulated time after each step lets pager scrolling and posted work finish
        // before the test reads views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Drags the pager one page to the left (forward) or right, as a finger would. */
    static void swipe(ViewPager2 pager, boolean forward) {
        pager.beginFakeDrag();
        // The drag is 0.6 page widths, past the halfway point, so on release the pager settles on
        // the neighbouring page. A negative offset moves forward, so a 1000 px wide pager is
        // dragged by -600 px.
        pager.fakeDragBy((forward ? -0.6f : 0.6f) * pager.getWidth());
        pager.endFakeDrag();
        idle();
    }

    /** The selected tab is dark with its line shown; the other grey without one. */
    static void assertTab(Activity activity, int selected) {
        // Index 0 of each array is tab 1 and index 1 is tab 2, matching pager pages 0 and 1.
        TextView[] texts = {activity.findViewById(R.id.guide_tab1_text), activity.findViewById(R.id.guide_tab2_text)};
        View[] lines = {activity.findViewById(R.id.guide_tab1_line), activity.findViewById(R.id.guide_tab2_line)};
        ViewPager2 pager = activity.findViewById(R.id.guide_pager);
        assertEquals(selected, pager.getCurrentItem());
        for (int i = 0; i < 2; i++) {
            // Colours are compared as packed ints, so the text colour must match exactly,
            // including the opaque alpha that parseColor gives a six-digit colour.
            assertEquals(Color.parseColor(i == selected ? "#191919" : "#b4b4b4"), texts[i].getCurrentTextColor());
            assertEquals(i == selected ? View.VISIBLE : View.GONE, lines[i].getVisibility());
        }
    }

    static int picture(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        // Compares by the resource id Robolectric recorded when the drawable was created, not by
        // pixels, so each expected value is an R.drawable id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void assertBoldHtml(Activity activity, int id) {
        CharSequence text = ((TextView) activity.findViewById(id)).getText();
        // HTML parsed into a Spanned carries StyleSpans where it was bold and loses its tags, so
        // both checks together reject text that still holds raw <b> markup.
        assertTrue(((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length > 0);
        assertTrue(!text.toString().contains("<b>"));
    }

    @Test
    public void eyeGuideFollowsSwipesAndTabTaps() {
        // Dog eye guide in the default English locale: page 0 holds eye guides 1 and 2, and page 1
        // holds 3 and 4.
        EyeGuideActivity activity = open(EyeGuideActivity.class, "DOG");
        ViewPager2 pager = activity.findViewById(R.id.guide_pager);
        assertTab(activity, 0);
        assertBoldHtml(activity, R.id.t1_1);
        assertEquals(R.drawable.eye_guide1_en, picture(activity, R.id.eye1_img1));
        assertEquals(R.drawable.eye_guide2_en, picture(activity, R.id.eye1_img2));

        // A forward swipe selects tab 2; tapping each tab's text then selects its own page.
        swipe(pager, true);
        assertTab(activity, 1);
        assertBoldHtml(activity, R.id.t2_1);
        assertEquals(R.drawable.eye_guide3_en, picture(activity, R.id.eye2_img1));
        assertEquals(R.drawable.eye_guide4_en, picture(activity, R.id.eye2_img2));

        activity.findViewById(R.id.guide_tab1_text).performClick();
        idle();
        assertTab(activity, 0);
        activity.findViewById(R.id.guide_tab2_text).performClick();
        idle();
        assertTab(activity, 1);
    }

    @Test
    public void skinGuideFollowsTabTapsAndSwipes() {
        // The skin guide is reached by a tab tap first and then left by a backward swipe, the
        // reverse of the eye test.
        SkinGuideActivity activity = open(SkinGuideActivity.class, "DOG");
        ViewPager2 pager = activity.findViewById(R.id.guide_pager);
        assertTab(activity, 0);
        assertBoldHtml(activity, R.id.t1_1);
        assertEquals(R.drawable.skin_guide1_en, picture(activity, R.id.skin1_img1));
        assertEquals(R.drawable.skin_img2_en, picture(activity, R.id.skin1_img2));

        activity.findViewById(R.id.guide_tab2_text).performClick();
        idle();
        assertTab(activity, 1);
        assertBoldHtml(activity, R.id.t2_3);

        swipe(pager, false);
        assertTab(activity, 0);
    }

    @Test
    public void englishCatPictures() {
        // Cat eye pictures in English are guides 5 to 8, where the dog's are 1 to 4.
        EyeGuideActivity activity = open(EyeGuideActivity.class, "CAT");
        assertEquals(R.drawable.eye_guide5_en, picture(activity, R.id.eye1_img1));
        assertEquals(R.drawable.eye_guide6_en, picture(activity, R.id.eye1_img2));
        swipe(activity.guidePager, true);
        assertEquals(R.drawable.eye_guide7_en, picture(activity, R.id.eye2_img1));
        assertEquals(R.drawable.eye_guide8_en, picture(activity, R.id.eye2_img2));
    }

    /** A rotation rebuilds the shown guide pages from their saved state, with the same pictures. */
    @Test
    public void guidesKeepTheirPicturesWhenRecreated() {
        // The cat eye guide is moved to page 1 before recreate, and its second-page picture must
        // still be the cat one afterwards.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EyeGuideActivity.class).putExtra("petType", "CAT");
        ActivityController<EyeGuideActivity> eye = Robolectric.buildActivity(EyeGuideActivity.class, intent).setup();
        idle();
        swipe(eye.get().guidePager, true);
        eye.recreate();
        idle();
        assertEquals(R.drawable.eye_guide8_en, picture(eye.get(), R.id.eye2_img2));

        // Built without any extras, so the skin guide here has no petType.
        ActivityController<SkinGuideActivity> skin = Robolectric.buildActivity(SkinGuideActivity.class).setup();
        idle();
        skin.recreate();
        idle();
        assertEquals(R.drawable.skin_guide1_en, picture(skin.get(), R.id.skin1_img1));
    }

    /** Korean devices: cat (or no pet type) pictures are set, dog and skin keep the layout's. */
    @Test
    @Config(qualifiers = "ko")
    public void koreanPictures() {
        // With no pet type under the ko qualifier, the cat eye pictures without the _en suffix are
        // shown.
        EyeGuideActivity cat = open(EyeGuideActivity.class, null);
        assertEquals(R.drawable.eye_guide5, picture(cat, R.id.eye1_img1));
        assertEquals(R.drawable.eye_guide6, picture(cat, R.id.eye1_img2));
        swipe(cat.guidePager, true);
        assertEquals(R.drawable.eye_guide7, picture(cat, R.id.eye2_img1));
        assertEquals(R.drawable.eye_guide8, picture(cat, R.id.eye2_img2));

        // A dog eye guide and a cat skin guide under ko show the plain drawables.
        EyeGuideActivity dog = open(EyeGuideActivity.class, "DOG");
        assertEquals(R.drawable.eye_guide1, picture(dog, R.id.eye1_img1));
        assertEquals(R.drawable.eye_guide2, picture(dog, R.id.eye1_img2));

        SkinGuideActivity skin = open(SkinGuideActivity.class, "CAT");
        assertEquals(R.drawable.skin_guide1, picture(skin, R.id.skin1_img1));
        assertEquals(R.drawable.skin_img2, picture(skin, R.id.skin1_img2));
    }
}
