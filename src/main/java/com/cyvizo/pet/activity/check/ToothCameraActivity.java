package com.cyvizo.pet.activity.check;

import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The tooth check. So far it declares only what the other files use, so that they compile; the
 * flow comes with its own issue.
 */
public class ToothCameraActivity extends PetCheckActivity {
    public CheckConfig ttConfig;
    public double centerToothThreshold, rightToothThreshold, leftToothThreshold;
    public ImageView[] firstLoadingImages, secondLoadingImages;
    public ArrayList<JSONArray> guideRows = new ArrayList<>();

    public void startCountdown() {
    }

    public void onConfigReady() {
    }

    public void uploadImages() throws UnsupportedEncodingException {
    }
}
