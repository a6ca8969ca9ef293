/*
 * Tests the tooth result screen, its image viewer and its question screen against a CheckServer.
 * The test itself plays the camera screen's part: it signs in over OkHttp, uploads solid-colour
 * PNGs for chosen positions, and then opens DiagnosisResultActivitySkinType with the returned
 * token and diagnosis id. Polling in waitFor lets the background fetches finish, and cells() turns
 * a detail row into text and colour codes that can be compared. Other tests feed parseResult
 * hand-written JSON to cover each abnormal level, the placeholders, the colours and the viewer
 * lists. The remaining tests cover an unreachable server, pull-to-refresh on the question list,
 * the viewer's close and back, and the bottom sheet with its back handling.
 */
package com.cyvizo.pet.activity.menu1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.EntryActivity;

import checkserver.CheckServer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.DiagnosisSingleQuestionActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.PicassoProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import keys.ModelCipherSecret;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import security.ModelCipherKey;
import util.ClientTokenGenerator;

/** The result screen against the check server stand-in, its image viewer and the question screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultScreenTest {
    /**
     * The three arrays are indexed alike: entry i of CELLS, LEVELS and UNITS (and the title ids in
     * cells) is the same cell in a detail row, in front, right, left order.
     */
    static final int[] CELLS = {R.id.row1_cardview, R.id.row2_cardview, R.id.row3_cardview};
    static final int[] LEVELS = {R.id.row_1_level, R.id.row_2_level, R.id.row_3_level};
    static final int[] UNITS = {R.id.row_1_level_unit, R.id.row_2_level_unit, R.id.row_3_level_unit};

    CheckServer server;
    /**
     * The test's own HTTP client, used to create checks on the server as the camera screen would.
     */
    OkHttpClient client = new OkHttpClient();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cyvizo.pet.com.squareup.picasso");
        server = CheckServer.start("test-id", "test-secret", ModelCipherKey.value, ModelCipherSecret.value);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Sends a POST and returns the raw body. The Authorization value is "sdk" immediately followed
     * by the token, with no space. A null token sends no header, which the sign-in request relies
     * on.
     */
    String post(String path, RequestBody body, String token) throws Exception {
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path).post(body);
        if (token != null) request.addHeader("Authorization", "sdk" + token);
        try (Response response = client.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    /** A sign-in, then a tooth check of a dog uploaded as a camera screen sends it: code, colour, ... */
    String[] upload(Object... photos) throws Exception {
        // Signs in with the same key pair the server was started with, plus a freshly generated
        // client token.
        String token = new JSONObject(post("/sdk/v1/token", new FormBody.Builder().add("clientKeyId", "test-id")
                .add("clientKeySecret", "test-secret").add("clientToken", ClientTokenGenerator.generate()).build(), null))
                .getString("accessToken");
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("part", "TOOTH").addFormDataPart("petType", "DOG");
        for (int i = 0; i < photos.length; i += 2) {
            Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor((Integer) photos[i + 1]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            body.addFormDataPart((String) photos[i], photos[i] + ".png", RequestBody.create(png.toByteArray(), MediaType.get("image/png")));
        }
        // The returned diagnosisId is what the result screen later receives as its diagId extra.
        String id = new JSONObject(post("/sdk/v1/diagnosis", body.build(), token)).getString("diagnosisId");
        return new String[]{token, id};
    }

    DiagnosisResultActivitySkinType open(String token, long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiagnosisResultActivitySkinType.class)
                .putExtra("BaseUrl", server.baseUrl()).putExtra("diagId", id).putExtra("get_AccessToken", token)
                .putExtra("getService_region", "US").putExtra("langInfo", "en").putExtra("petType", "DOG").putExtra("part", "TOOTH");
        // visible() attaches the window, so views are laid out. The scroll and tap tests depend on
        // this.
        return Robolectric.buildActivity(DiagnosisResultActivitySkinType.class, intent).setup().visible().get();
    }

    /** Front teeth missing, right teeth overexposed, left teeth all red: gum inflammation level 2. */
    DiagnosisResultActivitySkinType openUploadedCheck() throws Exception {
        // No TCENTER part is sent. The front position therefore ends up at level -2 (not checked),
        // as the expected cells show.
        String[] check = upload("TRIGHT", Color.rgb(250, 250, 250), "TLEFT", Color.rgb(200, 40, 40));
        DiagnosisResultActivitySkinType activity = open(check[0], Long.parseLong(check[1]));
        // Waits until the fetched result has added its detail rows; three rows means the answer
        // has been parsed.
        waitFor(() -> activity.resultAddLayout.getChildCount() == 3);
        return activity;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Each cell of a row as "name level" and its level colour. */
    static String cells(View row) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            TextView level = row.findViewById(LEVELS[i]);
            s.append(text(row, new int[]{R.id.row1_t1, R.id.row2_t1, R.id.row3_t1}[i])).append(' ').append(level.getText())
                    .append(String.format(" #%06x", level.getCurrentTextColor() & 0xffffff))
                    .append(row.findViewById(UNITS[i]).getVisibility() == View.VISIBLE ? " %" : "").append("; ");
        }
        return s.toString();
    }

    /**
     * Returns the intent started by the click and consumes it, or null when the click starts
     * nothing.
     */
    static Intent click(Activity activity, View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void resultScreenShowsTheUploadedCheck() throws Exception {
        DiagnosisResultActivitySkinType activity = openUploadedCheck();
        // Image URLs are this prefix followed by the position code.
        String image = server.baseUrl() + "/sdk/v1/image/1/";

        assertEquals("Tooth check (dog): 1 finding needs attention", activity.diagCardTitle.getText().toString());
        JSONObject kept;
        // The screen keeps the raw result in the private file "skinresult". Its diagnosisTime is
        // used to compute the expected date text.
        try (FileInputStream in = activity.openFileInput("skinresult")) {
            kept = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The format uses the default locale, so day and AM/PM names depend on where the test
        // runs, just as on the screen.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd(E) a hh:mm", Locale.getDefault()).format(kept.getLong("diagnosisTime")),
                activity.checkDate.getText().toString());
        assertEquals(View.VISIBLE, activity.doctorView.getVisibility());
        assertEquals("Please see a vet soon about: Gum inflammation (gingivitis).", activity.doctorMessage.getText().toString());
        assertEquals("Front teeth Right teeth Left teeth", activity.recent1Text.getText() + " "
                + activity.recent2Text.getText() + " " + activity.recent3Text.getText());

        View gums = activity.resultAddLayout.getChildAt(0), tartar = activity.resultAddLayout.getChildAt(1);
        assertEquals("Gum inflammation (gingivitis)", text(gums, R.id.row_title));
        // Front teeth had no photo, so level -2 reads "Not checked" in grey with no unit. The
        // overexposed right teeth give level -1, "No result". The red left teeth reach ratio 100
        // at level 2 in red, with the % unit.
        assertEquals("Front teeth Not checked #545454; Right teeth No result #191919; Left teeth 100 #ff452b %; ", cells(gums));
        assertEquals(View.VISIBLE, gums.findViewById(R.id.row_doctor_view).getVisibility());
        // Splitting at most three times leaves the third cell, the left teeth, in element 2 with
        // its trailing "; ".
        assertEquals("Left teeth 0 #5e9be5 %; ", cells(tartar).split("; ", 3)[2]);
        // Only rows whose finding needs a vet show the doctor view; the tartar row does not.
        assertEquals(View.GONE, tartar.findViewById(R.id.row_doctor_view).getVisibility());
        // The placeholders of levels -2 and -1, and the left teeth picture fetched from the server.
        waitFor(() -> activity.row1Images[0].getDrawable() != null && activity.row2Images[0].getDrawable() != null
                && activity.row3Images[0].getDrawable() != null && activity.recent3Image.getDrawable() != null);

        // The top line stays hidden at the top of the scroll and appears once the content has
        // scrolled 200 px.
        assertEquals(View.GONE, activity.topLine.getVisibility());
        activity.resultScrollView.scrollTo(0, 200);
        idle(50);
        assertEquals(View.VISIBLE, activity.topLine.getVisibility());

        Intent viewer = click(activity, activity.recent3Image);
        assertEquals(PinchSkinImageActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer list holds only positions that have a picture. With the front missing, the
        // third thumbnail, left teeth, opens at index 1, not 2.
        assertEquals(Arrays.asList(image + "TRIGHT", image + "TLEFT"), viewer.getStringArrayListExtra("imageList"));
        assertEquals(1, viewer.getIntExtra("now_position", -1));
        assertEquals(activity.checkDate.getText().toString(), viewer.getStringExtra("detailTime"));
    }

    @Test
    public void anUnreachableServerIsToldToTheUser() throws Exception {
        // Stopping the server before opening makes the result fetch fail, which must show the
        // network-error toast.
        server.stop();
        open("token", 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void questionScreenShowsTheQuestionsOfTheRowsFinding() throws Exception {
        DiagnosisResultActivitySkinType result = openUploadedCheck();
        // Each detail row's question button opens the question screen for that row's finding.
        Intent intent = click(result, result.resultAddLayout.getChildAt(0).findViewById(R.id.row_question));
        assertEquals(DiagnosisSingleQuestionActivity.class.getName(), intent.getComponent().getClassName());

        DiagnosisSingleQuestionActivity activity = Robolectric.buildActivity(DiagnosisSingleQuestionActivity.class, intent)
                .setup().visible().get();
        assertEquals("Gum inflammation (gingivitis)", text(activity.getWindow().getDecorView(), R.id.question_title));
        // Questions load asynchronously; three list items means they have arrived.
        waitFor(() -> activity.questionList.getAdapter().getCount() == 3);
        View first = activity.questionList.getAdapter().getView(0, null, activity.questionList);
        // The code, part and pet type of the query come back in the server's words.
        assertEquals("What does Gum inflammation (gingivitis) (GINGIVITIS) mean for my dog's teeth?", text(first, android.R.id.text1));
        assertTrue(text(first, android.R.id.text2).startsWith("Gum inflammation (gingivitis) is a finding of the teeth check"));

        // A pull down past the threshold refreshes, and the delayer settles it right after.
        long t = 0;
        // The pointer stays at x=50 and drags from y=10 to 300, a pull of 290 px, with each event
        // 10 ms after the last.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_UP, 300}}) {
            activity.pullRefresh.dispatchTouchEvent(MotionEvent.obtain(0, t += 10, e[0], 50, e[1], 0));
        }
        // Refreshing starts as soon as the finger lifts past the threshold, and a 10 ms clock
        // advance lets the delayer end it.
        assertTrue(activity.pullRefresh.refreshing);
        idle(10);
        assertFalse(activity.pullRefresh.refreshing);
    }

    @Test
    public void imageViewerOpensOnTheTappedThumbnailAndCloses() throws Exception {
        DiagnosisResultActivitySkinType result = openUploadedCheck();
        Intent intent = click(result, result.recent2Image);

        PinchSkinImageActivity viewer = Robolectric.buildActivity(PinchSkinImageActivity.class, intent).setup().visible().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The right teeth thumbnail opens at page 0 because the missing front photo is left out of
        // the list, so "1/2" is shown.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1/2", viewer.countText.getText().toString());
        assertEquals("Taken " + result.detailTime, text(viewer.getWindow().getDecorView(), R.id.detail_time));
        waitFor(() -> pager.getChildCount() == 2 && ((ImageView) pager.getChildAt(0)).getDrawable() != null
                && ((ImageView) pager.getChildAt(1)).getDrawable() != null);
        pager.setCurrentItem(1);
        assertEquals("2/2", viewer.countText.getText().toString());

        viewer.findViewById(R.id.close).performClick();
        // The close button finishes the viewer without setting a result, so RESULT_CANCELED is
        // reported.
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());

        // A second viewer is built from the same intent to test Back on its own.
        PinchSkinImageActivity back = Robolectric.buildActivity(PinchSkinImageActivity.class, intent).setup().get();
        back.onBackPressed();
        // Back does not finish the viewer at once; it finishes within the next second of looper
        // time.
        assertFalse(back.isFinishing());
        idle(1000);
        assertTrue(back.isFinishing());
    }

    /**
     * Builds one position entry. For example, position(2, 45.67, "a2") gives positionName "Pa2",
     * abnormalLevel 2, abnormalRatio 45.67 and imagePath "a2". Locale.ROOT keeps the level digits
     * plain ASCII.
     */
    static String position(int level, double ratio, String path) {
        return String.format(Locale.ROOT, "{\"positionName\":\"P%s\",\"abnormalLevel\":%d,\"abnormalRatio\":%s,\"imagePath\":\"%s\"}",
                path, level, ratio, path);
    }

    /** A result with no front teeth picture and two findings; details' cells per level, and their viewer pages. */
    @Test
    public void levelsGiveColoursTextsAndViewerPages() throws Exception {
        // The screen opened here is only a host for the JSON that parseResult receives directly
        // below.
        DiagnosisResultActivitySkinType activity = open("none", 1);
        // The title is HTML, and the screen shows it rendered, so only the word "Check" is left as
        // text.
        String title = "<b>Check</b>";
        activity.parseResult("{\"summary\":{\"title\":\"" + title + "\",\"positionSummaries\":["
                + "{\"code\":\"TCENTER\",\"name\":\"Front\",\"originalImagePath\":\"\"},"
                + "{\"code\":\"TRIGHT\",\"name\":\"Right\",\"originalImagePath\":\"r\"},"
                + "{\"code\":\"TLEFT\",\"name\":\"Left\",\"originalImagePath\":\"l\"}]},\"diagnosisTime\":0,\"vetTip\":null,\"details\":["
                + "{\"code\":\"A\",\"diseaseName\":\"A\",\"vetTip\":null,\"positions\":["
                + position(-1, 0, "a0") + "," + position(0, 12.0, "a1") + "," + position(2, 45.67, "a2") + "]},"
                + "{\"code\":\"B\",\"diseaseName\":\"B\",\"vetTip\":\"b\",\"positions\":["
                + position(1, 12.34, "b0") + "," + position(-2, 0, "") + "," + position(0, 3.96, "b2") + "]}]}");
        assertEquals("Check", activity.diagCardTitle.getText().toString());
        // A null top-level vetTip hides the doctor view.
        assertEquals(View.GONE, activity.doctorView.getVisibility());

        View a = activity.resultAddLayout.getChildAt(0), b = activity.resultAddLayout.getChildAt(1);
        // Level -1 reads "No result" with no unit. Level 0 with ratio 12.0 shows "12" in blue, and
        // level 2 with ratio 45.67 shows "45.7" in red.
        assertEquals("Pa0 No result #191919; Pa1 12 #5e9be5 %; Pa2 45.7 #ff452b %; ", cells(a));
        // Level 1 with 12.34 shows "12.3" in orange. Level -2 with an empty path gives the name
        // "P" and "Not checked". Level 0 with 3.96 rounds to "4.0".
        assertEquals("Pb0 12.3 #ff8400 %; P Not checked #545454; Pb2 4.0 #5e9be5 %; ", cells(b));
        // Cell borders per level, by the same order: -1 light grey, 0 white, 2 red, 1 orange, -2
        // white, 0 white. Only levels 1 and 2 take their level colour.
        int[] strokes = {0xdfdfdf, 0xffffff, 0xff452b, 0xff8400, 0xffffff, 0xffffff};
        for (int i = 0; i < 6; i++) {
            MaterialCardView card = (i < 3 ? a : b).findViewById(CELLS[i % 3]);
            assertEquals(strokes[i], card.getStrokeColor() & 0xffffff);
        }

        // Cells of levels -1/-2 and thumbnails without a picture open nothing; the others open on
        // their own page of the list of openable pictures.
        Object[][] taps = {{activity.recent1Image, null}, {activity.recent2Image, "[r, l] 0"}, {activity.recent3Image, "[r, l] 1"},
                {activity.row1Images[0], null}, {activity.row2Images[0], "[a1, a2] 0"}, {activity.row3Images[0], "[a1, a2] 1"},
                {activity.row1Images[1], "[b0, b2] 0"}, {activity.row2Images[1], null}, {activity.row3Images[1], "[b0, b2] 1"}};
        for (Object[] tap : taps) {
            Intent intent = click(activity, (View) tap[0]);
            if (tap[1] == null) {
                assertNull(intent);
            } else {
                assertEquals(tap[1], intent.getStringArrayListExtra("imageList") + " " + intent.getIntExtra("now_position", -1));
            }
        }

        Locale locale = Locale.getDefault();
        try {
            // Under German conventions the ratio uses a decimal comma. The finally block restores
            // the default so later tests keep their own formats.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("12,3 12 4,0", activity.formatRatio(12.34) + " " + activity.formatRatio(12.0) + " " + activity.formatRatio(3.96));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void sheetOpensAndClosesAndBackLeavesForTheEntryScreen() throws Exception {
        DiagnosisResultActivitySkinType activity = open("none", 1);
        activity.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        idle(1000);
        assertEquals(View.VISIBLE, activity.dimBackground.getVisibility());
        // Confirm collapses the sheet, and the dim background goes away with it.
        activity.confirmButton.performClick();
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.bottomSheet.getState());
        assertEquals(View.GONE, activity.dimBackground.getVisibility());

        activity.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        idle(1000);
        activity.dimBackground.performClick();
        // Tapping the dim background hides it at once, before the sheet has settled.
        assertEquals(View.GONE, activity.dimBackground.getVisibility());
        idle(1000);

        // Back with the sheet open only closes it; the next Back goes to the entry screen.
        activity.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        idle(1000);
        activity.onBackPressed();
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.bottomSheet.getState());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        // The second Back opens the entry screen and finishes this one.
        assertEquals(EntryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        DiagnosisResultActivitySkinType closed = open("none", 1);
        // The top close button leaves for the entry screen the same way Back does once the sheet
        // is closed.
        closed.topClose.performClick();
        assertEquals(EntryActivity.class.getName(), shadowOf(closed).getNextStartedActivity().getComponent().getClassName());
        assertTrue(closed.isFinishing());
    }
}
