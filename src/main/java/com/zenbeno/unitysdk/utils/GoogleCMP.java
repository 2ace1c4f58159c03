/*
 * Drives Google's User Messaging Platform consent flow and reports results to Unity through
 * UnitySendMessage. InitUMP must run first: it stores the ConsentInformation that the other
 * consent calls check, and clears it again if the update fails, which turns those later calls into
 * no-ops. LoadConsentForm loads the form on the UI thread and, when consent is still REQUIRED,
 * ShowConsentForm displays it. Dismissing the form loads a fresh one, so the load-and-show cycle
 * repeats while the status stays REQUIRED. GetTCString reads the IAB TCF string that the platform
 * keeps in default shared preferences.
 */
package com.zenbeno.unitysdk.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

public class GoogleCMP {

	/**
	 * Set by InitUMP and reset to null when the update fails; null makes the other consent calls
	 * return early.
	 */
	private static ConsentInformation consentInformation;
	/**
	 * The last form loaded by LoadConsentForm. It stays null until a load succeeds, and
	 * ShowConsentForm checks for that.
	 */
	private static ConsentForm consentForm;

	public static void InitUMP(String objectName, String successObjectName, String failedObjectName) {
		// No options are set on the builder, so the request uses default parameters.
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.build();

		consentInformation = UserMessagingPlatform.getConsentInformation(SDKProxyHelper.getActivity());
		consentInformation.requestConsentInfoUpdate(
				SDKProxyHelper.getActivity(),
				params,
				new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					@Override
					public void onConsentInfoUpdateSuccess() {
						Log.d("TaiyouSDK", "GoogleCMP: ConsentStatus = " + consentInformation.getConsentStatus());
						// objectName names the Unity GameObject and the next argument names the
						// method called on it. The message body is empty, so Unity learns only
						// that the update succeeded or failed.
						UnityPlayer.UnitySendMessage(objectName, successObjectName, "");
					}
				},
				new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					@Override
					public void onConsentInfoUpdateFailure(FormError formError) {
						consentInformation = null;
						Log.d("TaiyouSDK", "GoogleCMP: Consent Info Update Failed. Code: " + formError.getErrorCode() + ", Message: " + formError.getMessage());
						UnityPlayer.UnitySendMessage(objectName, failedObjectName, "");
					}
				});
	}

	public static void LoadConsentForm() {
		if(consentInformation == null) return;
		SDKProxyHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (consentInformation.isConsentFormAvailable()) {
						UserMessagingPlatform.loadConsentForm(
								SDKProxyHelper.getActivity(),
								new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
									@Override
									public void onConsentFormLoadSuccess(ConsentForm consentForm) {
										GoogleCMP.consentForm = consentForm;
										// A form that loads while the status is not REQUIRED is
										// still kept in consentForm, so ShowConsentForm can
										// present it later.
										if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
											ShowConsentForm();
										}
									}
								},
								new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
									@Override
									public void onConsentFormLoadFailure(FormError loadError) {
										Log.d("TaiyouSDK", "GoogleCMP: Consent Form Load Failed. Code: " + loadError.getErrorCode() + ", Message: " + loadError.getMessage());
									}
								});
					} else Log.d("TaiyouSDK", "GoogleCMP: ConsentFormAvailable is false");
				}catch (Exception e) {
					Log.d("TaiyouSDK", "should run on UI thread: " + e.getMessage());
				}
			}
		});
	}

	public static void ShowConsentForm() {
		if(consentInformation == null) return;
		if (consentForm == null) {
			Log.d("TaiyouSDK", "GoogleCMP: consent form is null.");
			return;
		}
		SDKProxyHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					consentForm.show(
							SDKProxyHelper.getActivity(),
							new ConsentForm.OnConsentFormDismissedListener() {
								@Override
								public void onConsentFormDismissed(@Nullable FormError formError) {
									if (formError != null) {
										Log.d("TaiyouSDK", "GoogleCMP: Consent Form Dismissed. " +
                                                "ErrorCode: " + formError.getErrorCode() +
                                                ", Message: " + formError.getMessage());
                                    }
                                    // Reloading after dismissal prepares a fresh form, and if the
                                    // status is still REQUIRED that new form is shown again.
                                    LoadConsentForm();
                                }
                            });
                } catch (Exception e) {
                    Log.d("TaiyouSDK", "should run on UI thread: " + e.getMessage());
                }
            }
        });
	}

	public static String GetTCString() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SDKProxyHelper.getActivity().getApplicationContext());
		// Returns an empty string when no TC string has been stored.
		String result = sp.getString("IABTCF_TCString", "");
		// A default of 2 is logged when the key is missing, which keeps absence apart from the 0
		// and 1 the key can hold.
		Log.d("TaiyouSDK", "GoogleCMP: gdprApplies: " + sp.getInt("IABTCF_gdprApplies", 2));
		return result;
	}

	public static void ResetConsentStatus() {
		if(consentInformation == null) return;
		// reset clears the consent state stored on the device, so a later InitUMP starts as it
		// would for a new user.
		consentInformation.reset();
	}

}
