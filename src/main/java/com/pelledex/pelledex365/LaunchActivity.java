/*
 * Splash screen that animates the logo and then hands off to CaptureActivity. 500 ms after
 * onCreate, the zoom-in animation starts on the logo. When it ends, zoom-out starts, and 850 ms
 * later CaptureActivity is launched and this activity finishes. Each Handler is created on the
 * main thread, so the timers and the animation callbacks all run on the UI thread in that order.
 */
package com.pelledex.pelledex365;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_launch );

        // Get a handle to the opening logo 'image view'
        final ImageView imageView = (ImageView) findViewById ( R.id.launchTopLogo );

        // Only applied on Lollipop and later; older versions keep the default status bar.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {

            Window window = getWindow ( );

            // Translucent status bar
            window.addFlags ( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS );
            // NO_LIMITS lets the layout extend under the status bar, and TRANSLUCENT_STATUS makes
            // that bar see-through over the logo screen.
            window.addFlags ( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
        }

        // load the animation
        final Animation animZoomin = AnimationUtils.loadAnimation ( getApplicationContext ( ), R.anim.zoom_in );
        final Animation animZoomout = AnimationUtils.loadAnimation ( getApplicationContext ( ), R.anim.zoom_out );


        new Handler().postDelayed ( new Runnable() {
            @Override
            public void run ( ) {

                imageView.startAnimation ( animZoomin );

                // The listener is set in the same main-thread task as startAnimation, so it is in
                // place before the zoom-in can end.
                animZoomin.setAnimationListener ( new Animation.AnimationListener ( ) {
                    @Override
                    public void onAnimationStart ( Animation animation ) {

                    }

                    @Override
                    public void onAnimationEnd ( Animation animation ) {

                        imageView.startAnimation ( animZoomout );

                        // The 850 ms timer starts together with zoom-out; whether zoom-out has
                        // finished by then depends on the duration in its animation resource.
                        new Handler().postDelayed ( new Runnable() {
                            @Override
                            public void run ( ) {

                                // A new intent, to start 'CaptureActivity' class
                                Intent captureIntent = new Intent ( LaunchActivity.this, CaptureActivity.class );

                                // Start the new activity
                                startActivity ( captureIntent );

                                // Finishing removes the splash from the back stack, so Back from
                                // CaptureActivity does not return here.
                                finish ( );
                            }
                        }, 850 );


                    }

                    @Override
                    public void onAnimationRepeat ( Animation animation ) {

                    }
                } );

            }
        }, 500 );
    }
}
