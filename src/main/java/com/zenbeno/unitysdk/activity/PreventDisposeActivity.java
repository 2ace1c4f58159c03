/*
 * Base activity that shows a placeholder layout and holds the window in immersive full screen.
 * Subclasses call checkStatus at the start of onCreate. When AppStatusManager reports -1,
 * checkStatus ends the activity through FinishDispose and returns false, so the subclass skips its
 * setup.
 */
package com.zenbeno.unitysdk.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenbeno.unitysdk.R;
import com.zenbeno.unitysdk.common.AppStatusConstant;
import com.zenbeno.unitysdk.common.AppStatusManager;

public class PreventDisposeActivity extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_prevent_dispose );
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

	protected boolean checkStatus( String activityName)
	{
		Log.d( "TaiyouSDK", activityName + " checked" );
		Log.d( "TaiyouSDK", "AppStatusManager.getInstance().getAppStatus() : " + AppStatusManager.getInstance().getAppStatus() );
		// -1 means the app process was disposed
		if( AppStatusManager.getInstance( ).getAppStatus( ) == AppStatusConstant.STATUS_FORCE_KILLED )
		{
			Log.d( "TaiyouSDK", " reStartApp()" );
			FinishDispose();
			return false;
		}
		return true;
	}

	/**
	 * Calls Activity.finish directly, bypassing subclass finish overrides such as BannerActivity's
	 * Unity callback.
	 */
	public void FinishDispose()
	{
		super.finish( );
	}

	private void setFullScreenMode( )
	{
		View decorView = getWindow( ).getDecorView( );
		if( decorView != null )
		{
			// Same flags as FullScreenAcivity; reapplied on resume and on focus gain because the
			// bars can reappear.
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
