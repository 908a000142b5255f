package com.pelledex.pelledex365;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelledex.pelledex365.entity.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera screen: preview on an AutoFitTextureView, capture and import of pages.
 * TODO issue 4: only the members other screens use are declared so far.
 */
public class CaptureActivity extends AppCompatActivity {

    /** Sent as "app_status" in telemetry. TODO issue 4: set it. */
    public static String appStatus;
    public static boolean isAppStarted;
    public static boolean isFromPreviewViewPager;
    public static boolean isFromRetake;
    /** Whether this screen is in front; the push registration reads it. */
    public static boolean isVisible;
    public static List<MenuItem> mSelectedSnapseedmenuItems = new ArrayList<>();
    public static boolean sendToPelledexSettingIsSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TODO issue 4: camera preview, capture, import, permissions.
        setContentView(R.layout.activity_capture);
    }
}
