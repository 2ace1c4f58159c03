/*
 * Extends the proxy activity so that, on Android 12 and later, NavigateActivity opens on the first
 * focus gain; isFirst limits this to one launch per activity instance, after the base focus
 * handling runs.
 */
package com.zenbeno.unitysdk;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zenbeno.unitysdk.activity.NavigateActivity;

public class SDKProxyOldActivity extends SDKProxyActivity {
	private boolean isFirst = true;
	
	// On Android 12 and later, open NavigateActivity once after the first focus gain
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
			return;

		if(isFirst && hasFocus){
			Log.i("TaiyouSDK", "For Android 12, old Unity would make a Intent jump to a empty activity");
			Intent intent = new Intent(this, NavigateActivity.class);
			startActivity(intent);
			isFirst = false;
		}
	}
}
