/*
 * Hosts the Unity player and forwards its create, destroy, pause, resume, activity-result,
 * permission-result and new-intent callbacks to the SDKProxyHelper singleton. On Android N and
 * later, in multi-window mode, it keeps the game running and reporting focus after the window
 * loses focus.
 */
package com.zenbeno.unitysdk;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayerActivity;

public class SDKProxyActivity extends UnityPlayerActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Release any existing player before the base class creates a new one
		if(mUnityPlayer != null){
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}
		
		super.onCreate(savedInstanceState);
		
		// Must follow super.onCreate, because the base class creates the player handed to the
		// helper here.
		SDKProxyHelper.instance().onCreate(mUnityPlayer);
	}
	
	@Override
	protected void onDestroy() {
		// Runs before the base teardown, so the activity still exists when the helper stops the
		// recording service with it.
		SDKProxyHelper.instance().onDestroy();

		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SDKProxyHelper.instance().onPause();
		
		// The onResume call below also calls the helper's onResume, so in multi-window mode the
		// helper gets a pause immediately followed by a resume.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode())
			return;
		
		// In multi-window mode keep the application running after losing focus
		onResume();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SDKProxyHelper.instance().onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper sees the result before the base class.
		SDKProxyHelper.instance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		SDKProxyHelper.instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SDKProxyHelper.instance().onNewIntent(intent);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// In multi-window mode keep reporting focus to Unity after losing it
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode() || hasFocus)
			return;
		
		// Reports focus as true even though the window lost it.
		super.onWindowFocusChanged(true);
	}
}
