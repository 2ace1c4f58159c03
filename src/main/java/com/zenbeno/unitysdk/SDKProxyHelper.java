/*
 * Bridges Unity game code and native Android features through one lazily created singleton. The
 * proxy activity feeds it lifecycle, result and permission callbacks. Unity calls its public
 * methods to start billing, banners, the floating menu, screenshots, language setup, permissions
 * and a progress dialog. Results go back to named Unity objects with UnitySendMessage. Billing
 * calls each post a new BillingHelper to the UI thread, built from fields such as the public key
 * and Unity object name that earlier calls stored. UI work goes through runSafelyOnUiThread, which
 * logs and swallows exceptions.
 */
package com.zenbeno.unitysdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;

import com.zenbeno.unitysdk.activity.BannerActivity;
import com.zenbeno.unitysdk.activity.PermissionActivity;
import com.zenbeno.unitysdk.common.AppStatusConstant;
import com.zenbeno.unitysdk.common.AppStatusManager;
import com.zenbeno.unitysdk.common.ScreenShot;
import com.zenbeno.unitysdk.common.i18n;
import com.zenbeno.unitysdk.floatmenu.FloatLogoMenu;
import com.zenbeno.unitysdk.iab.BillingHelper;
import com.zenbeno.unitysdk.menu.MenuWrapper;
import com.zenbeno.unitysdk.record.ScreenRecord;
import com.zenbeno.unitysdk.record.ScreenRecordHelper;
import com.zenbeno.unitysdk.record.ScreenRecordService;
import com.zenbeno.unitysdk.share.ShareDefine;
import com.zenbeno.unitysdk.ui.GtProgressDialogSimple;
import com.zenbeno.unitysdk.utils.ActivityUtil;
import com.zenbeno.unitysdk.utils.TaiyouProxyManager;
import com.zenbeno.unitysdk.utils.Trace;
import com.onevcat.uniwebview.AndroidPlugin;
import com.onevcat.uniwebview.UniWebViewDialog;
import com.onevcat.uniwebview.UniWebViewManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKProxyHelper {
	private static SDKProxyHelper INSTANCE = null;

	/**
	 * Creates the shared helper on first use; the activity callbacks and Unity-side calls all go
	 * through this one object.
	 */
	public static SDKProxyHelper instance() {
		if (INSTANCE == null) {
			INSTANCE = new SDKProxyHelper();
		}
		
		return INSTANCE;
	}

	//for IAP user data
	private String productID;
	private String userID;

	/**
	 * Replaced by a fresh instance on every billing call, so it only refers to the most recent
	 * request.
	 */
	private BillingHelper billingHelper;
	/**
	 * Set only by purcharseInit; while false, purcharse and getProductMetadata return without
	 * doing anything.
	 */
	private boolean isUseNativeIAP = false;
	private String publicKey = "";
	private String unityObjectName;

	/**
	 * Static and shared; set true in purcharse and cleared only in notifyUnityIAPResult.
	 */
	static private boolean isPurchaseProcessing = false; // purchase handling flag


	/**
	 * Unity object names and settings written by the static init methods; startBanner sends its
	 * callback to SDK_BANNER_MENU_OBJ.
	 */
	public static String SDK_BANNER_MENU_OBJ = "";
	public static String SDK_CAPTURE_OBJ = "";
	public static String SDK_GAME_CODE = "";
	public static String SDK_PERMISSION_OBJ = "";
	public static boolean SDK_USE_GAME_DOMAIN_NAME = false;
	
	private static final int RC_REQUEST = 10001; // purchase request code

	/**
	 * Stays null until onCreate runs.
	 */
	public UnityPlayer mUnityPlayer = null;
	private GtProgressDialogSimple progressDialog = null;

	
	/**
	 * Every intent, dialog and UI-thread call in this class uses whichever activity Unity
	 * currently reports.
	 */
	static public Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	
	private static final String PROXY_HOST = "203.0.113.35";
	private static final int PROXY_PORT = 3128;
	
	/**
	 * Sets the app status to normal and creates the CookieSyncManager that onPause and onResume
	 * look up later. Any exception inside the try is only logged.
	 */
	public void onCreate(UnityPlayer unityPlayer) {
		Log.d("TaiyouSDK", "onCreate Start");
		AppStatusManager.getInstance().setAppStatus(AppStatusConstant.STATUS_NORMAL);
		mUnityPlayer=unityPlayer;
		Bundle bundle=getActivity().getIntent().getExtras();
		Log.d("TaiyouSDK", "onCreate get class name"+UnityPlayer.currentActivity.getClass().getName());
		try{
			CookieSyncManager.createInstance(getActivity());
			Trace.debug("TaiyouSDK", "start OK");
		String action = ActivityUtil.getExtraString(bundle, "action");
		// The action extra only affects logging; no branch here starts billing.
		if (action.compareTo("googleBilling") != 0) {
			Trace.debug("TaiyouSDK", "ActivityUtil.getExtraString after  donothing");
		}
		Trace.debug("TaiyouSDK", "create OK");
		}
		catch(Exception e){
			Trace.debug("TaiyouSDK", e.getMessage());
		}
	}

	/**
	 * Clears the proxy settings, then on Android Q and later stops the screen recording service.
	 */
	public void onDestroy() {
		TaiyouProxyManager.clearProxy();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Stop the screen recording when the application exits
			Intent serviceIntent = new Intent(getActivity(), ScreenRecordService.class);
			getActivity().stopService(serviceIntent);
			Log.d("TaiyouSDK", "ScreenRecordService stopped");
		}
	}

	public void onPause() {

		Log.d("TaiyouSDK", "onPause");
		// Background order: web dialogs go to the background, cookie sync stops, then recording
		// pauses.
		ShowAllWebViewDialogs(false);
		CookieSyncManager cookiemanger=CookieSyncManager.getInstance();
		if(cookiemanger!=null)
			cookiemanger.stopSync();
		ScreenRecordHelper.getInstance().pausedRecording();
	}

	public void onResume() {
		Log.d("TaiyouSDK", "onResume");
		// Dialogs are first sent to the background, then brought forward 200 ms later through a
		// Handler on the calling thread's looper.
		ShowAllWebViewDialogs(false);
		Handler handler=new Handler();
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				ShowAllWebViewDialogs(true);
			}},200);
		CookieSyncManager cookiemanger=CookieSyncManager.getInstance();
		if(cookiemanger!=null) {
			cookiemanger.startSync();
		}
		ScreenRecordHelper.getInstance().resumeRecording();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("TaiyouSDK", "onActivityResult");
		Log.d("TaiyouSDK", Integer.toString(requestCode));
		if (requestCode == 19238) { // file upload callback
			Uri result = null;
			Uri[] resultP = null;
			// Any result other than OK leaves both values null, which cancels the pending upload.
			// Example: three files in ClipData give a three-URI array, while the single result
			// stays null.
			if (resultCode == Activity.RESULT_OK) {
				if (intent == null) {
					// If there is not data, then we may have taken a photo
					if (AndroidPlugin._cameraPhotoPath != null) {
						result = Uri.parse(AndroidPlugin._cameraPhotoPath);
						resultP = new Uri[]{result};
					}
				}
				else {
					String dataString = intent.getDataString();
					if (dataString != null) {
						result = Uri.parse(dataString);
						resultP = new Uri[]{result};
					}
					else {
						if (intent.getClipData() != null) {
							// multiple files selected
							resultP = new Uri[intent.getClipData().getItemCount()];
							for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
								resultP[i] = intent.getClipData().getItemAt(i).getUri();
							}
						}
					}
				}
			}
			// Both callback styles are delivered and then cleared, so each fires at most once per
			// chooser request.
			if (AndroidPlugin._uploadCallback != null) {
				AndroidPlugin._uploadCallback.onReceiveValue(resultP);
				AndroidPlugin._uploadCallback = null;
			}
			if (AndroidPlugin._uploadMessages != null) {
				AndroidPlugin._uploadMessages.onReceiveValue(result);
				AndroidPlugin._uploadMessages = null;
			}
			// Reset so the next upload does not reuse an earlier photo path.
			AndroidPlugin._cameraPhotoPath = null;
		} else if (requestCode == ShareDefine.SHARE_REQUEST) {
			if (resultCode == ShareDefine.SHARE_RESULT) {
				Log.d("TaiyouSDK", "share result on Main: ");
				// Starts the intent returned by the share screen, then reports "0" to Unity.
				UnityPlayer.currentActivity.startActivity(intent);
				UnityPlayer.UnitySendMessage(ShareDefine.UNITY_SEND_GAMEOBJECT, "OnSocialWorkerResult", "0");
			}
		} else if (requestCode == ScreenRecord.RC_SCREEN_RECORD) {
			ScreenRecordHelper.onActivityResult(resultCode, intent);
		}
	}
	
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the screen recorder consumes permission results; the permission names are ignored.
		ScreenRecordHelper.onRequestPermissionsResult(requestCode, grantResults);
	}
	
	protected void ShowAllWebViewDialogs(boolean ShouldBeForeground)
	{
		ArrayList<UniWebViewDialog> dialogs=UniWebViewManager.Instance().getShowingWebViewDialogs();
		Trace.debug("TaiyouSDK", "size is"+dialogs.size());
		// With an empty list of showing dialogs, nothing happens beyond the size log.
		for (UniWebViewDialog dialog : dialogs)
		{
			if(ShouldBeForeground) {
				Log.d("TaiyouSDK", dialog+"goForeGround");
				dialog.goForeGround();
			}
			else {
				Log.d("TaiyouSDK", dialog+"goBackGround");
				dialog.goBackGround();
				
			}
		}
	}
	
	
	/**
	 * Posts the work to the current activity's UI thread. An exception there is logged and
	 * dropped, so the caller never learns of the failure, whatever the work is.
	 */
	protected static void runSafelyOnUiThread(final Runnable runnable) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				}
				catch (Exception e)
				{
					Log.d("TaiyouSDK", "IAP should run on UI thread: " + e.getMessage());
				}
			}
		});
	}
	
	public void checkGooglePlayBilling(String unityObjectName) {
		// Stored before posting, so the runnable can read the object name when it later runs on
		// the UI thread.
		this.unityObjectName = unityObjectName;
		Log.d("TaiyouSDK", "SDKProxy, Unity GameObj=" + unityObjectName);

		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				billingHelper = new BillingHelper(getActivity(), SDKProxyHelper.this.unityObjectName);
				billingHelper.checkBillingService();
			}
		});
	}

	public void purcharseInit(String publicKey, String gameObj) {
		this.publicKey = publicKey;
		this.unityObjectName = gameObj;
		
		// Turns on the native path that purcharse and getProductMetadata require, then immediately
		// checks for purchases that are not yet consumed.
		isUseNativeIAP = true;

		Log.d("TaiyouSDK", "SDKProxy, Unity GameObj="+gameObj+", now IAP use native Google Billing.");
		
		queryNotConsumePurchase();
	}

	public void purcharse(String productID, String userID, String publicKey) {
		if (isUseNativeIAP == false) {
			return;
		}
		
		// Stays true until a result reaches notifyUnityIAPResult; purchaseIsProcessing exposes it
		// to Unity.
		isPurchaseProcessing = true;
		// Stored on the instance because googleIABInit's runnable reads these fields when it runs,
		// not when it is posted.
		this.productID = productID;
		this.userID = userID;
		this.publicKey = publicKey;


		Log.d("TaiyouSDK", "native purcharse begin...");
		
		googleIABInit();
	}

	public boolean purchaseIsProcessing() {
		return isPurchaseProcessing;
	}
	private static void setPurchaseProcessFinished() { isPurchaseProcessing = false; }
	
	private void googleIABInit() {
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				billingHelper = new BillingHelper(getActivity(), publicKey, unityObjectName);
				billingHelper.startQuery_Purchase(productID, userID);
			}
		});
	}

	public void queryNotConsumePurchase() {
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				billingHelper = new BillingHelper(getActivity(), publicKey, unityObjectName);
				billingHelper.startCheck_Consume();
			}
		});
	}
	
	public void getProductMetadata(String productIDs, String publicKey) {
		if (isUseNativeIAP == false)
			return;
		
		this.publicKey = publicKey;
		
		final List<String> skuList = new ArrayList<>();
		
		try {
			// Example: "[\"gem_10\",\"gem_50\"]" gives a skuList of gem_10 and gem_50. Malformed
			// input reports "error:productIds to json failed" to Unity and skips the query.
			JSONArray productIdsArr = new JSONArray(productIDs);
			for (int i = 0; i < productIdsArr.length(); i++) {
				skuList.add(productIdsArr.optString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			notifyUnityProductMetadata(false, "productIds to json failed");
			return;
		}
		
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				billingHelper = new BillingHelper(getActivity(), SDKProxyHelper.this.publicKey, unityObjectName);
				billingHelper.startQueryProduct(skuList);
			}
		});
	}

	public void notifyUnityBillingState(boolean result, String msg) {
		if (result) {
			// Unity gets CheckPLAYSuccess or CheckPLAYFailed on the object stored by
			// checkGooglePlayBilling or purcharseInit.
			UnityPlayer.UnitySendMessage(unityObjectName, "CheckPLAYSuccess", msg);
		} else {
			Trace.debug("TaiyouSDK", msg);
			UnityPlayer.UnitySendMessage(unityObjectName, "CheckPLAYFailed", msg);
		}
	}
	
	public void notifyUnityProductMetadata(boolean result, String msg) {
		if (result) {
			UnityPlayer.UnitySendMessage(unityObjectName, "GetProductMetadataResponse", msg);
		} else {
			Trace.debug("TaiyouSDK", msg);
			
			// Success and failure use the same Unity method, so Unity tells them apart by the
			// "error:" prefix.
			String errorStr = "error:"+msg;
			
			UnityPlayer.UnitySendMessage(unityObjectName, "GetProductMetadataResponse", errorStr);
		}
	}

	public void notifyUnityIAPResult(boolean result, String msg) {
		// The flag is cleared before Unity is told, for success and failure alike.
		setPurchaseProcessFinished();

		if (result) {
			UnityPlayer.UnitySendMessage(unityObjectName, "IAPSuccess", msg);
		} else {
			UnityPlayer.UnitySendMessage(unityObjectName, "IAPFailed", msg);
		}
	}

	public static void initBannerAndMenuObject(String objName, String u3d_game_code, boolean useGameDomainName) {
		SDK_BANNER_MENU_OBJ = objName;
		SDK_GAME_CODE = u3d_game_code;
		SDK_USE_GAME_DOMAIN_NAME = useGameDomainName;
	}

	public static void initCaptureObject(String objName) {
		SDK_CAPTURE_OBJ = objName;
	}

	public static void startScreenShot(String token, String gCode, String pcode)
	{
		ScreenShot shot = new ScreenShot();
		shot.startAccountScreenShot(token, gCode, pcode);
	}

	public static void initPermissionObject(String objName) {
		SDK_PERMISSION_OBJ = objName;
	}

	public static void initBanner(String bannerJson) {
		BannerActivity.initBanner(bannerJson);
	}

	public void startBanner() {
		// With nothing to show, the callback is sent at once, so Unity is not left waiting for a
		// banner.
		if (!BannerActivity.shouldShow()) {
			// 沒廣告時回傳廣告結束事件
			UnityPlayer.UnitySendMessage(SDK_BANNER_MENU_OBJ, BannerActivity.UNITY_SEND_CALLBACK, "");
			return;
		}

		Intent intent = new Intent();
		intent.setClass(getActivity(), BannerActivity.class);
		getActivity().startActivity(intent);
	}

	public static void initMenu(String menu) {
		MenuWrapper.initMenu(menu);
	}
	public void toggleMenu(final boolean show) {
		Log.d("TaiyouSDK", "toggleMenu: " + show);

		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				MenuWrapper.setMainBtnVisibility(show);
			}
		});
	}

	public void toggleMenuSetPosition(final boolean show, final boolean isRight, final float positionY, final float transAlpha) {
		Log.d("TaiyouSDK", "toggleMenu: " + show);

		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				// isRight picks the FloatLogoMenu side; the position and alpha are passed on
				// unchanged.
				MenuWrapper.setMainBtnVisibility(show, isRight ? FloatLogoMenu.RIGHT : FloatLogoMenu.LEFT, positionY, transAlpha);
			}
		});
	}

	public void resetBannerAndMenu() {
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread: destroy the menu, reset its state, then reset the banner
				// data.
				MenuWrapper.destroyMenu();
				MenuWrapper.resetMenu();
				BannerActivity.resetBanner();
			}
		});
	}

	public static void setLang(String map) {
		try {
			Log.d("TaiyouSDK", "setLang: " + map);
			// Expects {"message":{"map":{...}}}. A missing "message" throws and is only logged; a
			// missing "map" passes null to i18n.
			JSONObject jsonObject = new JSONObject(map);
			JSONObject jsonMsgObj = jsonObject.getJSONObject("message");
			JSONObject jsonMapObj = jsonMsgObj.optJSONObject("map");

			i18n.getIns().init(getActivity(), jsonMapObj);
		} catch (Exception e) { 
			Log.d("TaiyouSDK", "setLang: " + e.getMessage());
		}
	}

	public int hasPermission(String permission) {
		// Before Android M there are no runtime permission checks, so this reports granted (0).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return 0;
		}

		int result = UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission);
		// Return codes for Unity: 0 granted, 2 denied, 3 any other value.
		if (result == PackageManager.PERMISSION_GRANTED) {
			return 0;
		} else if (result == PackageManager.PERMISSION_DENIED) {
			return 2;
		} else {
			return 3;
		}
	}
	public void askPermission(String permission) {
		Intent intent = new Intent();
		intent.setClass(UnityPlayer.currentActivity, PermissionActivity.class);
		// PermissionActivity reads the permission name from the "permission" extra.
		intent.putExtra("permission", permission);
		UnityPlayer.currentActivity.startActivity(intent);
	}
  	public void onNewIntent(Intent intent) {
  		Log.d("TaiyouSDK", "onNewIntent ");
  	}
  	
 	public void showProgressDialog(String message) {
		
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the first call creates and shows a dialog; later calls leave the existing
				// one in place.
				if (progressDialog == null) {
					progressDialog = GtProgressDialogSimple.create(getActivity());
					progressDialog.show();
				}
			}
		});
	}
 	
 	public void dismissProgressDialog() {
		
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Dropping the reference lets the next showProgressDialog create a fresh
					// dialog.
					progressDialog = null;
				}
			}
		});
	}

	public void onNotifyUnityWindowFocusChanged(boolean hasFocus)
	{
		// Needs onCreate to have stored the player first; before that mUnityPlayer is null.
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
}
