/*
 * Shows a Canny edge preview of the image file whose path arrives in the "imagepath" extra, using
 * the two ends of a range seek bar as the low and high thresholds. The preview is drawn once on
 * create with the bar's starting range, and again each time the process button is tapped.
 */
package com.pelledex.pelledex365;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.OpencvUtil;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/* As we need to have a preview for what will be the final image after, we are using OpenCV feature,
* This class is for applying OpenCV Canny edge Detection and we set the min and max Threshold to have the preview.
* */
public class DynamicThreshold extends AppCompatActivity{

    private ImageView imageView;
    private RangeSeekBar rangeSeekBar;
    private Button processButton;
    private Bitmap bitmapImage;
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_threshold);

        imageView = (ImageView)findViewById(R.id.imageView);
        rangeSeekBar = (RangeSeekBar)findViewById(R.id.seekbar);
        processButton = (Button) findViewById(R.id.processButton);

        path = getIntent().getStringExtra("imagepath");
        bitmapImage = BitmapUtils.decodeSampledBitmapFile(path);

        OpencvUtil opencvUtil = new OpencvUtil();
        // The bar's selected values are joined to "" and parsed, so whatever numeric type it holds
        // becomes a float, e.g. 50 becomes 50.0f.
        imageView.setImageBitmap(opencvUtil.applyCanneyAndGetPreview(bitmapImage,Float.valueOf(""+rangeSeekBar.getSelectedMinValue()),
                Float.valueOf(""+rangeSeekBar.getSelectedMaxValue())));

        processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is decoded again on each tap, so new thresholds apply to the sampled
                // original rather than to the previous edge preview.
                bitmapImage = BitmapUtils.decodeSampledBitmapFile(path);
                OpencvUtil opencvUtil = new OpencvUtil();
                imageView.setImageBitmap(opencvUtil.applyCanneyAndGetPreview(bitmapImage,Float.valueOf(""+rangeSeekBar.getSelectedMinValue()),
                        Float.valueOf(""+rangeSeekBar.getSelectedMaxValue())));
            }
        });
    }
}
