/*
 * Keeps the activity in immersive full screen, hiding the status bar, navigation bar and action
 * bar. It reapplies this on create, on resume and whenever the window regains focus, because the
 * system can bring the bars back after those events.
 */
package com.zenbeno.unitysdk.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

public class FullScreenAcivity extends PreventDisposeActivity
{
	@Override
	protected void onCreate( @Nullable Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setFullScreenMode();
	}

	@Override
	protected void onResume( )
	{
		super.onResume( );
		setFullScreenMode();
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );
		if( hasFocus )
		{
			setFullScreenMode();
		}
	}

	private void setFullScreenMode( )
	{
		View decorView = getWindow( ).getDecorView( );
		if( decorView != null )
		{
			// IMMERSIVE keeps the bars hidden until the user swipes in from a screen edge.
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
			decorView.setSystemUiVisibility( uiOptions );
		}
		ActionBar actionBar = getActionBar( );
		if( actionBar != null )
		{
			actionBar.hide( );
		}
	}

}
