package com.cyvizo.pet.activity.check;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.check.SkinCameraTokenCallback;
import app.check.SkinLoadingTimer;
import app.check.SkinPageChangeListener;
import app.check.SkinPagerAdapter;
import app.check.SkinProgressTimer;
import app.check.TokenResponseCallback;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.menu1.PinchSkinActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * The skin check: the user picks a spot, takes its photo with the shutter, looks at the photos in
 * PinchSkinActivity and uploads the taken ones for a diagnosis.
 */
public class SkinCameraActivity extends PetCheckActivity {
    public TextView progressPercentText;

    // The spots in the order of PinchSkinActivity's "isfile" slots and of setSkinSelect1..4; each
    // photo is saved as "<spot>.png" and uploaded under the spot's upper-case position code.
    public static final String[] SPOTS = {"ear", "belly", "foot", "etc"};
    /**
     * Matched in onActivityResult to tell the preview's result from others.
     */
    public static final int PREVIEW_REQUEST = 20;

    public int selectedSpot = 0;
    /**
     * Both arrays are indexed like SPOTS, so they hold four entries.
     */
    public final TextView[] spotButtons = new TextView[4];
    public final ImageView[] thumbnails = new ImageView[4];
    public View uploadBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_camera);
        cameraPreview = findViewById(R.id.camera_preview);
        bindLoadingViews();
        // The skin timers write the percentage here.
        progressPercentText = percentText;
        uploadBtn = findViewById(R.id.skin_upload);

        // Both id lists follow SPOTS's order: ear, belly, foot, etc.
        int[] buttons = {R.id.skin_ear, R.id.skin_belly, R.id.skin_foot, R.id.skin_etc};
        int[] thumbs = {R.id.skin_thumb_ear, R.id.skin_thumb_belly, R.id.skin_thumb_foot, R.id.skin_thumb_etc};
        for (int i = 0; i < SPOTS.length; i++) {
            // A final copy of the index for the click lambdas.
            final int spot = i;
            spotButtons[i] = findViewById(buttons[i]);
            spotButtons[i].setOnClickListener(v -> selectSpot(spot));
            thumbnails[i] = findViewById(thumbs[i]);
            thumbnails[i].setOnClickListener(v -> openPreview(spot));
            // A new check starts without photos.
            setSpotTaken(i, false);
        }
        // The ear spot is selected first.
        selectSpot(0);

        findViewById(R.id.skin_shutter).setOnClickListener(v -> takePhoto());
        uploadBtn.setOnClickListener(v -> upload());
        findViewById(R.id.skin_guide).setOnClickListener(v ->
                startActivity(new Intent(this, SkinGuideActivity.class).putExtra("petType", petType)));

        startCameraWhenAllowed();
        postToken(sdkConfig, new TokenResponseCallback(this));
    }

    public final void selectSpot(int spot) {
        selectedSpot = spot;
        for (int i = 0; i < SPOTS.length; i++) {
            // The unselected spots are dimmed to half.
            spotButtons[i].setAlpha(i == spot ? 1f : 0.5f);
        }
    }

    public final File spotFile(int spot) {
        return new File(getExternalFilesDir("skin"), SPOTS[spot] + ".png");
    }

    public final boolean[] takenSpots() {
        return new boolean[]{isSkinSelect1(), isSkinSelect2(), isSkinSelect3(), isSkinSelect4()};
    }

    /**
     * Records whether the spot has a photo; a spot that has none loses its file.
     */
    public final void setSpotTaken(int spot, boolean taken) {
        // Any index past 2 is treated as "etc".
        switch (spot) {
            case 0: setSkinSelect1(taken); break;
            case 1: setSkinSelect2(taken); break;
            case 2: setSkinSelect3(taken); break;
            default: setSkinSelect4(taken); break;
        }
        File file = spotFile(spot);
        if (taken) {
            // Drops the cached thumbnail, as the file name stays the same for a retaken photo.
            Picasso.get().invalidate(file);
            Picasso.get().load(file).fit().centerCrop().into(thumbnails[spot]);
        } else {
            // Deleting a file that does not exist only returns false.
            file.delete();
            thumbnails[spot].setImageDrawable(null);
        }
        boolean any = false;
        // The upload button shows while at least one spot has a photo.
        for (boolean t : takenSpots()) any |= t;
        uploadBtn.setVisibility(any ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves the preview's frame as the selected spot's photo, off the main thread.
     */
    public final void takePhoto() {
        // The spot and frame are read before the background save, so a spot change meanwhile
        // cannot redirect the photo.
        final int spot = selectedSpot;
        final Bitmap frame = cameraPreview.getBitmap();
        runInBackground(() -> {
            // Written under a temporary name first, so the spot's file is never half written.
            File temp = createTempSkinFile(SPOTS[spot]);
            if (!savePng(frame, temp)) {
                temp.delete();
                return;
            }
            // The spot counts as taken only once the rename succeeds.
            if (temp.renameTo(spotFile(spot))) {
                runOnUiThread(() -> setSpotTaken(spot, true));
            }
        });
    }

    /**
     * Opens the taken photos at this spot's page; the pages hold only taken spots, in spot order.
     */
    public final void openPreview(int spot) {
        boolean[] taken = takenSpots();
        if (!taken[spot]) return;
        // The page index counts the taken spots before this one. E.g. taken {true, false, true,
        // false}, spot 2 gives page 1.
        int page = 0;
        for (int i = 0; i < spot; i++) {
            if (taken[i]) page++;
        }
        startActivityForResult(new Intent(this, PinchSkinActivity.class)
                .putExtra("isfile", taken).putExtra("position", page), PREVIEW_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means photos were deleted there: those spots are taken again.
        if (requestCode == PREVIEW_REQUEST && resultCode == RESULT_OK && data != null) {
            // Holds four flags, indexed like SPOTS.
            boolean[] kept = data.getBooleanArrayExtra("isfile");
            for (int i = 0; i < SPOTS.length; i++) {
                if (!kept[i]) setSpotTaken(i, false);
            }
        }
    }

    /**
     * Renews an expired token first; SkinCameraTokenCallback then calls uploadImages.
     */
    public final void upload() {
        // With a valid token the upload starts now; otherwise it runs after the token callback.
        if (isTokenExpired()) {
            postToken(sdkConfig, new SkinCameraTokenCallback(this));
        } else {
            runUpload(this::uploadImages);
        }
    }

    public void uploadImages() throws UnsupportedEncodingException {
        boolean[] taken = takenSpots();
        // A LinkedHashMap keeps the spots in SPOTS order.
        Map<String, File> photos = new LinkedHashMap<>();
        for (int i = 0; i < SPOTS.length; i++) {
            // Locale.ROOT keeps the codes "EAR", "BELLY", "FOOT", "ETC" the same whatever the
            // device language.
            if (taken[i]) photos.put(SPOTS[i].toUpperCase(Locale.ROOT), spotFile(i));
        }
        uploadPhotos("SKIN", photos, new SkinLoadingTimer(this), new SkinProgressTimer(this), rows -> {
            errorRows = rows;
            frontLoadingImages = new ImageView[rows.size()];
            sideLoadingImages = new ImageView[rows.size()];
            showErrorPages(new SkinPagerAdapter(this, rows.size(), getLayoutInflater()),
                    new SkinPageChangeListener(this), rows.size());
        });
    }

    /**
     * The rejected photos are taken again.
     */
    @Override
    public void onRetake() {
        for (JSONArray row : errorRows) {
            // The row's code is lower-cased back to a spot name. An unknown code gives -1 and is
            // skipped.
            int spot = Arrays.asList(SPOTS).indexOf(row.optString(0).toLowerCase(Locale.ROOT));
            if (spot >= 0) setSpotTaken(spot, false);
        }
    }
}
