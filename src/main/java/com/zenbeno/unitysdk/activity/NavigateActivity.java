/*
 * Redirect activity that starts SDKProxyOldActivity and finishes itself at once. It logs each
 * lifecycle step under the "TaiyouSDK" tag, prefixed with its class name.
 */
package com.zenbeno.unitysdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenbeno.unitysdk.SDKProxyOldActivity;

public class NavigateActivity extends Activity
{
    /**
     * Yields the prefix "NavigateActivity- " that goes before every log message.
     */
    private static String ClassLogTitle = NavigateActivity.class.getSimpleName() + "- ";

    protected void onCreate( Bundle savedInstanceState )
    {
        android.util.Log.d( "TaiyouSDK", ClassLogTitle + "onCreate" );
        super.onCreate( savedInstanceState );
        // Empty activity, just go back to the Unity main activity
        android.util.Log.d( "TaiyouSDK", ClassLogTitle + "Empty activity back to Unity main activity" );
        Intent i = new Intent( this, SDKProxyOldActivity.class );
        startActivity( i );
        // Finishing right after startActivity drops this activity from the back stack, so Back
        // does not return to it.
        finish( );
    }

    protected void onDestroy( )
    {
        android.util.Log.d( "TaiyouSDK", ClassLogTitle + "onDestroy" );
        super.onDestroy( );
    }

    protected void onPause( )
    {
        android.util.Log.d( "TaiyouSDK", ClassLogTitle + "onPause" );
        super.onPause( );
    }

    protected void onResume( )
    {
        android.util.Log.d( "TaiyouSDK", ClassLogTitle + "onResume" );
        super.onResume( );
    }

    protected void onStart( )
    {
        android.util.Log.d( "TaiyouSDK", ClassLogTitle + "onStart" );
        super.onStart( );
    }

}
