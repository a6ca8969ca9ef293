package com.cyvizo.pet.activity.check;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The eye shooting guide. So far it declares only what the other files use, so that they
 * compile; the screen comes with its own issue.
 */
public class EyeGuideActivity extends AppCompatActivity {
    public TextView firstTabText, secondTabText;
    public View firstTabUnderline, secondTabUnderline;
}
