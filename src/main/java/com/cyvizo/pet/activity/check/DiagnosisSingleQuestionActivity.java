package com.cyvizo.pet.activity.check;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The questions for one disease. So far it declares only what the other files use, so that they
 * compile; the screen comes with its own issue.
 */
public class DiagnosisSingleQuestionActivity extends AppCompatActivity {
    public void handleResponse(String response) {
    }
}
