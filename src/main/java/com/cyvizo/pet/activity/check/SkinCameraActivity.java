package com.cyvizo.pet.activity.check;

import android.widget.TextView;

import java.io.UnsupportedEncodingException;

/**
 * The skin check. So far it declares only what the other files use, so that they compile; the
 * flow comes with its own issue.
 */
public class SkinCameraActivity extends PetCheckActivity {
    public TextView progressPercentText;

    public void onTokenRefreshed() throws UnsupportedEncodingException {
    }
}
