package com.cyvizo.pet.activity.check;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.check.ResultPagerAdapter;
import app.check.ToothConfigCallback;
import app.check.ToothCountdownTimer;
import app.check.ToothPageChangeListener;
import app.check.ToothProgressTimer;
import app.check.ToothTokenNavCallback;

import com.cyvizo.pet.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * The tooth check: the front, right and left teeth are taken with the shutter (no model gates the
 * frames), then uploaded together; the server answers with a diagnosis or with rejected photos.
 */
public class ToothCameraActivity extends PetCheckActivity {
    // Position codes in shooting order; index i is kept with setToothSelect(i + 1).
    public static final String[] POSITIONS = {"TCENTER", "TRIGHT", "TLEFT"};
    /**
     * Parallel to POSITIONS: the label at index i names the position POSITIONS[i].
     */
    public static final int[] POSITION_LABELS = {R.string.tooth_center, R.string.tooth_right, R.string.tooth_left};

    public CheckConfig ttConfig;
    public double centerToothThreshold, rightToothThreshold, leftToothThreshold;
    public ImageView[] firstLoadingImages, secondLoadingImages;
    public ArrayList<JSONArray> guideRows = new ArrayList<>();
    public View shutterButton, uploadButton;
    public TextView positionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tooth_camera);
        ttConfig = sdkConfig;
        cameraPreview = findViewById(R.id.camera_preview);
        bubbleEdit = findViewById(R.id.bubble_edit);
        positionText = findViewById(R.id.tooth_position);
        shutterButton = findViewById(R.id.tooth_shutter);
        uploadButton = findViewById(R.id.tooth_upload);
        bindLoadingViews();

        // A new check starts with no position taken.
        for (int i = 0; i < POSITIONS.length; i++) setToothSelect(i, false);
        shutterButton.setOnClickListener(v -> takePhoto());
        uploadButton.setOnClickListener(v -> runUpload(this::uploadImages));

        startCameraWhenAllowed();
        // The thresholds come from this config reply; the shutter is only enabled after they are
        // stored.
        httpClient.get(ttConfig.baseUrl + "/sdk/v1/config", new ToothConfigCallback(this));
    }

    /**
     * Runs once the thresholds are stored (on the inference thread): the shutter may be used.
     */
    public void enableShutter() {
        // Called off the main thread, so the view change is posted to it.
        runOnUiThread(() -> shutterButton.setEnabled(true));
    }

    /**
     * Shows which position the shutter will take next, and whether the upload may start.
     */
    public void onConfigReady() {
        showNextPosition();
    }

    @Override
    public void onRetake() {
        // Only the rejected positions are taken again.
        for (JSONArray row : guideRows) {
            // The first element of each rejected row is a position code; codes not in POSITIONS
            // are ignored, and their positions stay taken.
            int index = Arrays.asList(POSITIONS).indexOf(row.optString(0));
            if (index >= 0) setToothSelect(index, false);
        }
        showNextPosition();
    }

    /**
     * Index 0 is the front, 1 the right and 2 the left tooth; any other index falls through to the
     * left flag.
     */
    public final void setToothSelect(int index, boolean taken) {
        switch (index) {
            case 0: setToothSelect1(taken); break;
            case 1: setToothSelect2(taken); break;
            default: setToothSelect3(taken); break;
        }
    }

    /**
     * The first position not yet taken, or -1 when all three are.
     */
    public final int nextPosition() {
        // Positions are offered in shooting order, so a retake starts at the earliest rejected
        // one.
        if (!isToothSelect1()) return 0;
        if (!isToothSelect2()) return 1;
        if (!isToothSelect3()) return 2;
        return -1;
    }

    /**
     * One file per position in the files dir, for example "TCENTER" gives tcenter.png; a new photo
     * overwrites the old one. Locale.ROOT keeps the name the same on devices whose language
     * lower-cases letters differently.
     */
    public final File photoFile(int index) {
        return new File(getFilesDir(), POSITIONS[index].toLowerCase(Locale.ROOT) + ".png");
    }

    /**
     * Upload is possible only when all three positions are taken.
     */
    public final void showNextPosition() {
        int next = nextPosition();
        positionText.setText(next < 0 ? R.string.tooth_all_taken : POSITION_LABELS[next]);
        uploadButton.setEnabled(next < 0);
    }

    /**
     * Saves the preview's frame as the next position's photo.
     */
    public final void takePhoto() {
        int next = nextPosition();
        if (next < 0) return;
        Bitmap frame = cameraPreview.getBitmap();
        // When the save fails, the position stays untaken, so the next shutter press tries the
        // same position again.
        if (!savePng(frame, photoFile(next))) return;
        setToothSelect(next, true);
        showNextPosition();
    }

    /**
     * Uploads the three photos; an expired token is renewed first, and ToothTokenNavCallback calls
     * this again with the new one.
     */
    public void uploadImages() throws UnsupportedEncodingException {
        if (isTokenExpired()) {
            postToken(ttConfig, new ToothTokenNavCallback(this));
            return;
        }
        // A LinkedHashMap keeps the photos in shooting order: front, right, left.
        Map<String, File> photos = new LinkedHashMap<>();
        for (int i = 0; i < POSITIONS.length; i++) photos.put(POSITIONS[i], photoFile(i));
        uploadPhotos("TOOTH", photos, new ToothProgressTimer(this), new ToothCountdownTimer(this), rows -> {
            guideRows = rows;
            // One loading image slot per rejected row, for each of the two image sets.
            firstLoadingImages = new ImageView[rows.size()];
            secondLoadingImages = new ImageView[rows.size()];
            showErrorPages(new ResultPagerAdapter(this, rows.size(), getLayoutInflater()),
                    new ToothPageChangeListener(this), rows.size());
        });
    }
}
