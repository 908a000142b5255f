package com.pelledex.pelledex365;

import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.utils.BitmapUtils;

/**
 * Camera screen that retakes one page and replaces it in the captured list: RetakeActivity opens
 * it with "Retake" true and the page index as "pagenumber".
 */
public class RetakeCaptureActivity extends CaptureActivity {

    @Override
    void onPageTaken(E365Image page) {
        int pagenumber = getIntent().getIntExtra("pagenumber", 0);
        BitmapUtils.captureOriginalImagePathsList.set(pagenumber, page);
        isFromRetake = true;
        openCropScreen(pagenumber);
    }
}
