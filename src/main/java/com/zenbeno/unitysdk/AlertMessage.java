/*
 * Builds native Android dialogs over the Unity activity and reports each user choice back to Unity
 * with UnityPlayer.UnitySendMessage. Every report goes to the GameObject stored by Init, using one
 * of two callback method names. The simple dialogs send "true" or "false" to OnAlertMessageResult,
 * while the terms and network-check dialogs send string codes to OnAlertMessageResultMultiBtn.
 * Only the network-check dialog is kept in fields: ShowNetChkDialog creates it and clears its
 * results when ping is pressed, and SetUI_NetChkDialog later fills in results while it is still
 * showing. The methods touch views directly without posting to the main thread, so callers must
 * already be on it.
 */
package com.zenbeno.unitysdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.unity3d.player.UnityPlayer;

public class AlertMessage {
	public static final int SHOW_ALERT_DIALOG = 0;

	/**
	 * Prefix of "AlertMessage - " used by the network-check log lines.
	 */
	private static final String ClassLogTitle = AlertMessage.class.getSimpleName() + " - ";
	//alert dialog param
	private static String UNITY_SEND_GAMEOBJECT = "";
	/**
	 * Unity method names that receive results. The first gets "true" or "false" from the
	 * two-choice dialogs, and the second gets the codes below from the multi-button dialogs.
	 */
	private static String UNITY_SEND_CALLBACK = "OnAlertMessageResult";
	private static String UNITY_SEND_CALLBACK_MULTI = "OnAlertMessageResultMultiBtn";
	/**
	 * Codes sent on the multi-button callback: "0" when a dialog is closed by accept, the close
	 * button or cancel; "10" for the left terms button and for ping; "11" for the right terms
	 * button.
	 */
	private static String UNITY_SEND_DISMISS_1 = "0";
	private static String UNITY_SEND_SHOW_1 = "10";
	private static String UNITY_SEND_SHOW_2 = "11";

	/**
	 * State of the most recent network-check dialog, shared by ShowNetChkDialog and
	 * SetUI_NetChkDialog. Each ShowNetChkDialog call replaces all three, so later updates reach
	 * only the newest dialog.
	 */
	private Dialog dialog_ping;
	private ImageView image_state_ping;
	private View view_pingProgress;


	/**
	 * Stores the target name in a static field, so it applies to every instance. Call it before
	 * showing any dialog, because every callback is addressed to this name.
	 */
	public void Init(String arg_unity_send_gameobject) {
		UNITY_SEND_GAMEOBJECT = arg_unity_send_gameobject;

	}

	/**
	 * One-button info dialog. Both the button and cancelling (for example with the back key)
	 * report "true", so Unity gets the same answer however the dialog is closed.
	 */
	public void ShowMessage(String msg, String btnConfirm) {
		Log.d(Const.LOG_TAG, "AlertMessage ShowMessage: " + msg);

		// Wrapping the Unity activity in the GetTheme theme makes the builder inflate the dialog
		// with that platform theme instead of the activity's own.
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, GetTheme()));
		dlgAlert.setTitle("INFO");
		dlgAlert.setMessage(msg);
		// Builder buttons dismiss the dialog on their own, so the listener only has to report the
		// result.
		dlgAlert.setNeutralButton(btnConfirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowMessage Click ");
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "true");
			}
		});
		dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "true");
			}
		});
		dlgAlert.create().show();
	}

	/**
	 * Two-choice dialog. YES reports "true", while NO and cancel both report "false", so a dialog
	 * closed any other way counts as a refusal.
	 */
	public void ShowMessageYESNO(String msg, String btnYES, String btnNO) {
		Log.d(Const.LOG_TAG, "AlertMessage ShowMessageYESNO: " + msg);
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, GetTheme()));
		dlgAlert.setTitle("INFO");
		dlgAlert.setMessage(msg);
		dlgAlert.setPositiveButton(btnYES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowMessageYESNO Click YES");
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "true");
			}
		});

		dlgAlert.setNegativeButton(btnNO, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowMessageYESNO Click NO");
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "false");
			}
		});
		dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "false");
			}
		});
		dlgAlert.create().show();
	}

	/**
	 * Yes/no dialog built from the gt_alert_dialog layout. A back-key cancel or a touch outside
	 * reports "false", the same as the cancel button.
	 */
	public void ShowAlertDialog(String title, String msg, String btnYES, String btnNO) {
		Log.d(Const.LOG_TAG, "AlertMessage ShowAlertDialog: " + msg);
		final Dialog dialog = new Dialog(UnityPlayer.currentActivity, R.style.GTAlertDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.gt_alert_dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "false");
			}
		});

		TextView tv_title = (TextView) dialog.findViewById(R.id.alertTitle);
		tv_title.setText(title);

		TextView tv_content = (TextView) dialog.findViewById(R.id.alertContent);
		tv_content.setText(msg);

		// A plain Dialog does not dismiss on button clicks, so each button dismisses it itself
		// before reporting. Dismiss does not fire the cancel listener, so each close sends exactly
		// one result.
		Button btn_ok = (Button) dialog.findViewById(R.id.alertBtnOK);
		btn_ok.setText(btnYES);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowMessageYESNO Click YES");
				dialog.dismiss();
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "true");
			}
		});

		Button btn_cancel = (Button) dialog.findViewById(R.id.alertBtnCANCEL);
		btn_cancel.setText(btnNO);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowMessageYESNO Click NO");
				dialog.dismiss();
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "false");
			}
		});

		dialog.show();
	}

	/**
	 * Terms-style dialog that cannot be cancelled, so the accept button is the only way out: it
	 * dismisses the dialog and sends "0". The left and right buttons leave the dialog open and
	 * send "10" and "11", and they can be pressed any number of times.
	 */
	public void ShowInfoAccept(String title, String text, String btnAccept, String btnLeft, String btnRight) {
		Log.d(Const.LOG_TAG, "AlertMessage ShowInfoAccept: " + text);
		final Dialog dialog = new Dialog(UnityPlayer.currentActivity, R.style.GTAlertDialog2);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.gt_dialog_term);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title_term);
		tv_title.setText(title);

		TextView message = (TextView) dialog.findViewById(R.id.tv_message_term);
		message.setText(text);

		Button btn_accept = (Button) dialog.findViewById(R.id.btn_term_agree);
		btn_accept.setText(btnAccept);
		btn_accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowInfoAccept Click Accept");
				dialog.dismiss();
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_DISMISS_1);
			}
		});
		TextView btn_left = (TextView) dialog.findViewById(R.id.btn_term_service);

		btn_left.setText(btnLeft);
		// The label keeps its layout text size as the largest autosize preset and can shrink by 2
		// or 4 sp when the text does not fit; see adjustTextSize.
		TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(btn_left, adjustTextSize(px2sp(btn_left.getTextSize())), TypedValue.COMPLEX_UNIT_SP);
		btn_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowInfoAccept Click Left");
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_SHOW_1);
			}
		});

		TextView btn_right = (TextView) dialog.findViewById(R.id.btn_term_policy);
		btn_right.setText(btnRight);
		TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(btn_right, adjustTextSize(px2sp(btn_right.getTextSize())), TypedValue.COMPLEX_UNIT_SP);
		btn_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowInfoAccept Click Right");
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_SHOW_2);
			}
		});

		dialog.show();
	}


	/**
	 * Builds the network-check dialog and keeps it and two of its views in fields for
	 * SetUI_NetChkDialog. The back key cancels it and sends "0", but a touch outside does not
	 * close it.
	 */
	public void ShowNetChkDialog(String version, String title_internet, String title_login, String title_game, String btnPing, String btnReinstall, String btnClose) {

		Log.d(Const.LOG_TAG,ClassLogTitle+ "ShowNetChkDialog: ");

		dialog_ping = new Dialog(UnityPlayer.currentActivity, R.style.GTAlertDialog2);
		dialog_ping.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_ping.setContentView(R.layout.gt_dialog_chknetwork);
		dialog_ping.setCancelable(true);
		dialog_ping.setCanceledOnTouchOutside(false);
		dialog_ping.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(Const.LOG_TAG, ClassLogTitle + "ShowNetChkDialog onCancel");
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_DISMISS_1);
			}
		});

		// The progress view and the status image stay hidden until ping is pressed.
		view_pingProgress =  dialog_ping.findViewById(R.id.ping_progress_view);
		view_pingProgress.setVisibility(View.INVISIBLE);

		//title
		image_state_ping = (ImageView) dialog_ping.findViewById(R.id.image_state_ping);
		image_state_ping.setVisibility(View.INVISIBLE);

		TextView tv_title = (TextView) dialog_ping.findViewById(R.id.tv_title);
		tv_title.setText(version);
		// Each label gets the same autosize presets from its own inflated size, so long text
		// shrinks by up to 4 sp instead of overflowing.
		TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(tv_title,adjustTextSize( px2sp(tv_title.getTextSize())), TypedValue.COMPLEX_UNIT_SP);

		TextView tv_internet_title = (TextView) dialog_ping.findViewById(R.id.tv_internet_title);
		tv_internet_title.setText(title_internet);
		TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(tv_internet_title,adjustTextSize( px2sp(tv_internet_title.getTextSize())), TypedValue.COMPLEX_UNIT_SP);

		TextView tv_login_title = (TextView) dialog_ping.findViewById(R.id.tv_login_title);
		tv_login_title.setText(title_login);
		TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(tv_login_title,adjustTextSize( px2sp(tv_login_title.getTextSize())), TypedValue.COMPLEX_UNIT_SP);

		TextView tv_game_title = (TextView) dialog_ping.findViewById(R.id.tv_game_title);
		tv_game_title.setText(title_game);
		TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(tv_game_title,adjustTextSize( px2sp(tv_game_title.getTextSize())), TypedValue.COMPLEX_UNIT_SP);

		Button btn_ping = (Button) dialog_ping.findViewById(R.id.btn_chknet);
		btn_ping.setText(btnPing);
		btn_ping.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Log.d(Const.LOG_TAG, ClassLogTitle + "ShowNetChkDialog click ping");
				// Ping puts the dialog into a pending state: neutral status image, visible
				// progress view, and empty ping and evaluation texts. It then sends "10" to Unity.
				// Pressing it again clears any earlier results the same way.
				if (image_state_ping != null) {
					image_state_ping.setImageDrawable(UnityPlayer.currentActivity.getResources().getDrawable(R.drawable.analyze_title_default));
					image_state_ping.setVisibility(View.VISIBLE);
				}

				if (view_pingProgress != null) {
					view_pingProgress.setVisibility(View.VISIBLE);
				}

				//internet
				TextView tv_ping_internet = (TextView) dialog_ping.findViewById(R.id.tv_internet_ping);
				tv_ping_internet.setText("");

				//login server
				TextView tv_ping_login = (TextView) dialog_ping.findViewById(R.id.tv_login_ping);
				tv_ping_login.setText("");

				//game server
				TextView tv_ping_game = (TextView) dialog_ping.findViewById(R.id.tv_game_ping);
				tv_ping_game.setText("");

				//evaluation
				TextView tv_evaluation_internet = (TextView) dialog_ping.findViewById(R.id.tv_internet_evalution);
				tv_evaluation_internet.setText("");

				TextView tv_evaluation_login = (TextView) dialog_ping.findViewById(R.id.tv_login_evalution);
				tv_evaluation_login.setText("");

				TextView tv_evaluation_game = (TextView) dialog_ping.findViewById(R.id.tv_game_evalution);
				tv_evaluation_game.setText("");

				// SetUI_NetChkDialog is what hides the progress view again and fills these emptied
				// texts.
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_SHOW_1);
			}
		});

		Button btn_close = (Button) dialog_ping.findViewById(R.id.btn_close);
		btn_close.setText(btnClose);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, ClassLogTitle + "ShowNetChkDialog click close");
				// Reports "0" before dismissing. Dismiss does not trigger the cancel listener, so
				// the close button and the back key each report "0" exactly once.
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_DISMISS_1);
				dialog_ping.dismiss();
			}
		});

		dialog_ping.show();
	}

	/**
	 * Writes network-check results into the dialog from ShowNetChkDialog, but only while it is
	 * showing; otherwise it just logs. It sets the status image from summary, hides the progress
	 * view, and updates each of the three rows on its own.
	 */
	public void SetUI_NetChkDialog(int summary
			, String res_ping_internet, String res_ping_login, String res_ping_game
			, String res_internet, String res_login, String res_game
			, String res_color_internet, String res_color_login, String res_color_game) {

		if (dialog_ping != null && dialog_ping.isShowing()) {

			Log.d(Const.LOG_TAG,ClassLogTitle+ "SetUI_NetChkDialog: "
					+"summary="+summary
					+"pingInternet="+res_ping_internet
					+", pingLogin="+res_ping_login
					+", pingGame="+res_ping_game
					+", resInternet="+ res_internet
					+", resLogin="+res_login
					+", resGame="+res_game
					+", colorInternet="+res_color_internet
							+", colorLogin="+res_color_login
							+", colorGame="+res_color_game
			);

			//internet
			TextView tv_ping_internet = (TextView) dialog_ping.findViewById(R.id.tv_internet_ping);
			//login server
			TextView tv_ping_login = (TextView) dialog_ping.findViewById(R.id.tv_login_ping);
			//game server
			TextView tv_ping_game = (TextView) dialog_ping.findViewById(R.id.tv_game_ping);

			//internet
			TextView tv_internet = (TextView) dialog_ping.findViewById(R.id.tv_internet_evalution);
			//login server
			TextView tv_login = (TextView) dialog_ping.findViewById(R.id.tv_login_evalution);
			//game server
			TextView tv_game = (TextView) dialog_ping.findViewById(R.id.tv_game_evalution);

			//title image
			if (image_state_ping != null) {
				// Any summary other than 0 counts as good; for example, 1 and -1 both show the
				// good image.
				if(summary == 0){
					image_state_ping.setImageDrawable(UnityPlayer.currentActivity.getResources().getDrawable(R.drawable.analyze_title_bad));
				}else{
					image_state_ping.setImageDrawable(UnityPlayer.currentActivity.getResources().getDrawable(R.drawable.analyze_title_good));
				}
				image_state_ping.setVisibility(View.VISIBLE);
			}

			//loading image
			if (view_pingProgress != null) {
				view_pingProgress.setVisibility(View.INVISIBLE);
			}

			//ping internet
			if(!res_ping_internet.isEmpty()){
				// An empty ping string leaves that row's texts and colour untouched, so the rows
				// can be filled over several calls.
				tv_ping_internet.setText( res_ping_internet );
				tv_internet.setText(res_internet);
				try {
					// Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or names like
					// "red". An unknown string throws, and the exception is caught, so the row
					// keeps its new text with its previous colour.
					tv_internet.setTextColor(Color.parseColor(res_color_internet));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			//ping login
			if(!res_ping_login.isEmpty()){
				tv_ping_login.setText(res_ping_login);
				tv_login.setText(res_login);
				try {
					tv_login.setTextColor(Color.parseColor(res_color_login));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			//ping game
			if(!res_ping_game.isEmpty()){
				tv_ping_game.setText(res_ping_game);
				tv_game.setText(res_game);
				try {
					tv_game.setTextColor(Color.parseColor(res_color_game));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else {
			Log.d(Const.LOG_TAG,ClassLogTitle+ "SetUI_NetChkDialog: dialog not show");
		}

	}

	/**
	 * Theme for the builder dialogs: the Holo dialog theme below API 21 (Lollipop), and the
	 * Material light dialog theme from API 21 on.
	 */
	private static int GetTheme() {
		int iTheme = android.R.style.Theme_Holo_Dialog;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			iTheme = android.R.style.Theme_Material_Light_Dialog;
		}
		return iTheme;
	}

	/**
	 * Fullscreen counterpart, chosen by API level the same way.
	 */
	private static int GetThemeFullScreen() {
		int iTheme = android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			iTheme = android.R.style.Theme_Material_Light_NoActionBar_Fullscreen;
		}
		return iTheme;
	}

	/**
	 * Divides pixels by the font scale and adds 0.5 before truncating, which rounds to the nearest
	 * sp. At scaledDensity 3.0, 43 px gives 14.33 + 0.5, which becomes 14, and 44 px gives 14.67 +
	 * 0.5, which becomes 15.
	 */
	private static int px2sp(float pxValue) {
		final float fontScale = UnityPlayer.currentActivity.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	/**
	 * Autosize presets ending at the current size; for example, 14 gives {10, 12, 14}, and the
	 * view uses the largest of these that fits.
	 */
	private static int[] adjustTextSize(int textSize) {
		return new int[] { textSize - 4, textSize - 2, textSize };
	}
}
