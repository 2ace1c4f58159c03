/*
 * Shows the SDK's dialogs, acts on them as a player would, and checks their text and the messages
 * sent to Unity. The helpers click or cancel, run the main looper so that posted work finishes,
 * and join the Unity messages logged since they cleared the log, so each check sees only the
 * messages from its own action.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbeno.unitysdk.ui.GIFView;
import com.zenbeno.unitysdk.ui.GtProgressDialog;
import com.zenbeno.unitysdk.ui.GtProgressDialogSimple;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class DialogsTest extends UnityHostTest {

    /**
     * A missing id, or a view that is not a TextView, throws and fails the test.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The messages are comma-joined, so a single message compares as a plain string.
     */
    private static String click(Dialog dialog, int id) {
        ShadowLog.clear();
        dialog.findViewById(id).performClick();
        idleMainLooper();
        return String.join(",", unityMessages());
    }

    /**
     * Cancelling fires the dialog's cancel handling without pressing any button.
     */
    private static String cancel(Dialog dialog) {
        ShadowLog.clear();
        dialog.cancel();
        idleMainLooper();
        return String.join(",", unityMessages());
    }

    @Test
    public void progressDialogs() {
        SDKProxyHelper.instance().showProgressDialog("x");
        SDKProxyHelper.instance().showProgressDialog("x");
        // Asking twice while one progress dialog is up still leaves only one dialog shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog simple = ShadowDialog.getLatestDialog();
        assertTrue(simple instanceof GtProgressDialogSimple);
        ViewGroup content = simple.findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof GIFView);
        // Focus changes are forwarded to Unity as windowFocusChanged messages.
        simple.onWindowFocusChanged(false);
        assertEquals("windowFocusChanged(false)", unityMessages().get(0));
        SDKProxyHelper.instance().dismissProgressDialog();
        assertFalse(simple.isShowing());

        // setLang's JSON maps text keys under message.map to the strings shown; the dialog looks
        // its key up there, so Loading shows as Loading...
        SDKProxyHelper.setLang("{\"message\":{\"map\":{\"Loading\":\"Loading...\",\"Saving\":\"Saving...\"}}}");
        GtProgressDialog dialog = GtProgressDialog.create(activity, "Loading");
        dialog.show();
        assertEquals("Loading...", text(dialog, R.id.textView));
        dialog.SetTitle("Saving");
        assertEquals("Saving...", text(dialog, R.id.textView));
        // The log is cleared here because the first dialog's focus message is still in it.
        ShadowLog.clear();
        dialog.onWindowFocusChanged(true);
        assertEquals("[windowFocusChanged(true)]", unityMessages().toString());
        // Dismissing twice, or dismissing a dialog that was never shown, must not throw.
        dialog.dismiss();
        dialog.dismiss();
        GtProgressDialogSimple.create(activity).dismiss();
    }

    @Test
    public void alertDialogs() {
        AlertMessage alert = new AlertMessage();
        // Init names the Unity object that receives the results, and that name is the prefix of
        // each message.
        alert.Init("Alert");

        alert.ShowMessageYESNO("Sure?", "Yes", "No");
        AlertDialog yesNo = (AlertDialog) ShadowDialog.getLatestDialog();
        // button2 is the negative button and reports false; button1 is the positive one and
        // reports true.
        assertEquals("Alert.OnAlertMessageResult(false)", click(yesNo, android.R.id.button2));
        alert.ShowMessageYESNO("Sure?", "Yes", "No");
        yesNo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Yes", yesNo.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Alert.OnAlertMessageResult(true)", click(yesNo, android.R.id.button1));

        alert.ShowAlertDialog("Title", "Body", "OK", "Cancel");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The two-button alert uses its own layout rather than AlertDialog's buttons; OK reports
        // true, Cancel reports false, and either one dismisses it.
        assertEquals("Title", text(dialog, R.id.alertTitle));
        assertEquals("Body", text(dialog, R.id.alertContent));
        assertEquals("Cancel", text(dialog, R.id.alertBtnCANCEL));
        assertEquals("Alert.OnAlertMessageResult(true)", click(dialog, R.id.alertBtnOK));
        assertFalse(dialog.isShowing());
        alert.ShowAlertDialog("Title", "Body", "OK", "Cancel");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Alert.OnAlertMessageResult(false)", click(dialog, R.id.alertBtnCANCEL));
        assertFalse(dialog.isShowing());

        // back key or a tap outside
        alert.ShowAlertDialog("Title", "Body", "OK", "Cancel");
        // Cancelling either kind of alert reports false, as its negative button does.
        assertEquals("Alert.OnAlertMessageResult(false)", cancel(ShadowDialog.getLatestDialog()));
        alert.ShowMessageYESNO("Sure?", "Yes", "No");
        assertEquals("Alert.OnAlertMessageResult(false)", cancel(ShadowDialog.getLatestDialog()));

        alert.ShowInfoAccept("Terms", "Please accept", "Accept", "Service", "Policy");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Terms", text(dialog, R.id.tv_title_term));
        assertEquals("Please accept", text(dialog, R.id.tv_message_term));
        assertEquals("Policy", text(dialog, R.id.btn_term_policy));
        // Service and policy report 10 and 11 and leave the dialog showing; agree reports 0 and
        // closes it.
        assertEquals("Alert.OnAlertMessageResultMultiBtn(10)", click(dialog, R.id.btn_term_service));
        assertEquals("Alert.OnAlertMessageResultMultiBtn(11)", click(dialog, R.id.btn_term_policy));
        assertTrue(dialog.isShowing());
        assertEquals("Alert.OnAlertMessageResultMultiBtn(0)", click(dialog, R.id.btn_term_agree));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void networkCheckDialog() {
        AlertMessage alert = new AlertMessage();
        alert.Init("Alert");
        // Updating the network check dialog before it is shown sends nothing to Unity.
        alert.SetUI_NetChkDialog(1, "1ms", "", "", "", "", "", "", "", "");
        assertTrue(unityMessages().isEmpty());

        alert.ShowNetChkDialog("v1.2", "Internet", "Login", "Game", "Ping", "Reinstall", "Close");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("v1.2", text(dialog, R.id.tv_title));
        assertEquals("Login", text(dialog, R.id.tv_login_title));
        assertEquals("Ping", text(dialog, R.id.btn_chknet));
        // Ping reports 10 and shows the progress view, which the next results update hides.
        assertEquals("Alert.OnAlertMessageResultMultiBtn(10)", click(dialog, R.id.btn_chknet));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ping_progress_view).getVisibility());
        assertEquals("", text(dialog, R.id.tv_game_ping));

        // Results fill the ping and rating texts, colour the internet rating from its hex string
        // and hide the progress view; an unparsable colour string must not throw.
        alert.SetUI_NetChkDialog(1, "20ms", "", "35ms", "Good", "", "Fair", "#00FF00", "", "not a colour");
        assertEquals("20ms", text(dialog, R.id.tv_internet_ping));
        assertEquals("Good", text(dialog, R.id.tv_internet_evalution));
        assertEquals(Color.GREEN, ((TextView) dialog.findViewById(R.id.tv_internet_evalution)).getCurrentTextColor());
        assertEquals("35ms", text(dialog, R.id.tv_game_ping));
        assertEquals("Fair", text(dialog, R.id.tv_game_evalution));
        assertEquals("", text(dialog, R.id.tv_login_ping));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ping_progress_view).getVisibility());
        ImageView state = dialog.findViewById(R.id.image_state_ping);
        // The first argument picks the title image: 1 gives the good drawable and 0 gives the bad
        // one.
        assertEquals(R.drawable.analyze_title_good, shadowOf(state.getDrawable()).getCreatedFromResId());
        alert.SetUI_NetChkDialog(0, "", "", "", "", "", "", "", "", "");
        assertEquals(R.drawable.analyze_title_bad, shadowOf(state.getDrawable()).getCreatedFromResId());

        // Close reports 0 and dismisses the dialog.
        assertEquals("Alert.OnAlertMessageResultMultiBtn(0)", click(dialog, R.id.btn_close));
        assertFalse(dialog.isShowing());
    }
}
