package com.pelledex.pelledex365;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Camera screen that retakes one page and replaces it in the captured list.
 */
public class RetakeCaptureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TODO issue 4: retake the page and replace it.
    }
}
