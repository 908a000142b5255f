/*
 * Shows a prompt in one asset font and always hands back RESULT_OK with the extra isAllow set to
 * "true", whether the user taps Allow or presses Back, then leaves with a top-to-bottom slide.
 */
package com.pelledex.pelledex365;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class PermissionRequestActivity extends AppCompatActivity {
    private static final int REQUEST_CAMERA_AND_STORAGE_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_request);

        Typeface font1 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
        TextView tvDialogTitle = (TextView) findViewById(R.id.tv1);
        TextView tvDialogDescription = (TextView) findViewById(R.id.tv2);

        tvDialogTitle.setTypeface(font1);
        tvDialogDescription.setTypeface(font1);


        findViewById(R.id.allowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // The value is the string "true", not a boolean, so the caller must read it with
                // getStringExtra.
                returnIntent.putExtra("isAllow", "true");
                setResult(RESULT_OK, returnIntent);
                finish();
                // Called after finish so this slide replaces the default exit animation.
                overridePendingTransition(R.anim.enter_from_top, R.anim.exit_to_bottom);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("isAllow", "true");
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.enter_from_top, R.anim.exit_to_bottom);

    }
}
