/*
 * Shows the getting-started screen and reports the app's status when the screen is left. onCreate
 * inflates the layout and walks its view tree to give every TextView the bundled VarelaRound font.
 * It then sets up the toolbar title and back button and builds the status endpoint URL. onPause
 * passes that URL, the stored email address and a status message to
 * VolleyCalls.sendNotificationUpdate. The message depends on whether the app went to the
 * background and whether captured image paths are pending. Leaving by Back or the toolbar button
 * finishes the activity; Back also plays a slide-right transition.
 */
package com.pelledex.pelledex365;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.DeviceSpec;
import com.pelledex.pelledex365.utils.Utils;

public class GettingStartedActivity extends AppCompatActivity {

    /**
     * Built once in onCreate from the pelledexDomain string and reused by onPause for every status
     * update.
     */
    String notificationUpdate;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_getting_started );


        LinearLayout linearLayout1 = ( LinearLayout ) findViewById ( R.id.linearLayout1 );

        // Only views under linearLayout1 are changed here; the toolbar title gets the same font
        // separately below.
        overrideFonts(getApplicationContext(), linearLayout1);


        notificationUpdate = "https://" + getString(R.string.pelledexDomain) + "/api/research/mobilecapture.asmx/statusMessage";

        Toolbar toolbar = ( Toolbar ) findViewById ( R.id.mainToolBar );
        TextView toolbarTitle = ( TextView ) toolbar.findViewById ( R.id.toolbar_title );
        toolbarTitle.setText ( "Getting Started" );
        toolbar.setVisibility ( View.VISIBLE );


        ImageView backButton = ( ImageView ) toolbar.findViewById ( R.id.toolbarBackButton );
        backButton.setVisibility ( View.VISIBLE );

        toolbarTitle.setTypeface ( Typeface.createFromAsset ( getAssets(), "VarelaRound-Regular.ttf" ) );

        backButton.setOnClickListener ( new View.OnClickListener ( ) {
            @Override
            public void onClick ( View view ) {

                finish ( );
            }
        } );
        // Sets the toolbar
        setSupportActionBar ( toolbar );
        // The custom toolbar_title TextView shows the title, so the action bar's own title is
        // hidden; getSupportActionBar is non-null right after setSupportActionBar.
        getSupportActionBar ( ).setDisplayShowTitleEnabled ( false );

        DeviceSpec.makeTransparentStatusBar ( this );

        ScrollView getting_started_scroll = ( ScrollView ) findViewById ( R.id.getting_started_scroll );


    }


    /**
     * Recurses through every ViewGroup and sets the asset font on each TextView it reaches,
     * EditText and Button included; other views are left alone. A new Typeface is created for each
     * TextView. Any exception, such as a missing font asset, is swallowed, so the remaining views
     * silently keep their default font.
     */
    private void overrideFonts ( final Context context, final View v ) {

        try {
            if ( v instanceof ViewGroup ) {

                ViewGroup vg = ( ViewGroup ) v;

                for ( int i = 0; i < vg.getChildCount ( ); i++ ) {

                    View child = vg.getChildAt ( i );
                    overrideFonts ( context, child );
                }

            } else if ( v instanceof TextView ) {

                ( ( TextView ) v ).setTypeface ( Typeface.createFromAsset ( context.getAssets ( ), "VarelaRound-Regular.ttf" ) );

            }
        } catch ( Exception e ) {
        }

    }

    @Override
    protected void onPause ( ) {

        super.onPause ( );

        // Going to the background sends Open_Your_Addin; staying in the app sends a message chosen
        // by pending captures. Nothing is sent when no email address is stored ("").
        if ( Utils.isApplicationSentToBackground( getApplicationContext ( ) ) ) {

            SharedPreferences sp = getSharedPreferences ( getString ( R.string.pref_file_name ), MODE_PRIVATE );
            String emailAddress = sp.getString ( getString ( R.string.email_address ), "" );

            if ( ! emailAddress.equals ( "" ) ) {
                VolleyCalls.sendNotificationUpdate ( this, notificationUpdate, emailAddress, getString ( R.string.Open_Your_Addin ) );
            }

        } else {

            SharedPreferences sp = getSharedPreferences ( getString ( R.string.pref_file_name ), MODE_PRIVATE );
            String emailAddress = sp.getString ( getString ( R.string.email_address ), "" );

            if ( ! emailAddress.equals ( "" ) ) {

                // With two captured paths pending the message is Getting_Things_Done; with an
                // empty list it is Ready_To_Capture.
                if ( BitmapUtils.captureOriginalImagePathsList.size ( ) > 0 ) {
                    VolleyCalls.sendNotificationUpdate ( this, notificationUpdate, emailAddress, getString ( R.string.Getting_Things_Done ) );
                } else {
                    VolleyCalls.sendNotificationUpdate ( this, notificationUpdate, emailAddress, getString ( R.string.Ready_To_Capture ) );
                }
            }
        }

    }


    @Override
    public void onBackPressed ( ) {

        super.onBackPressed ( );
        // Called after super.onBackPressed has finished the activity, so the exit uses the
        // slide-left/right animations instead of the default.
        overridePendingTransition ( R.anim.enter_from_left, R.anim.exit_to_right );
    }
}
