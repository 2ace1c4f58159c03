/*
 * Shows a dialog grid of installed apps that accept plain-text sends, limited to the packages
 * listed in ShareApp minus its excluded activities, and turns the tapped app into an explicit send
 * intent. onResume builds a fresh dialog and grid each time the activity resumes. A tap and a
 * cancel both end in onClickResult, which finishes the activity. For a pick other than FaceBooK,
 * the intent gets the name, description and first link from the launching intent as text, plus the
 * optional image as a Uri, and is handed back through setResult with ShareDefine.SHARE_RESULT. A
 * FaceBooK pick instead sends RESULT_FACEBOOK to Unity.
 */
package com.zenbeno.unitysdk.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.zenbeno.unitysdk.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity {

    public static final String TAG = SocialWorker.class.getSimpleName();

    /**
     * Kept as a field so the click listener can look up the tapped ResolveInfo by its grid
     * position.
     */
    private AppAdapter adapter = null;
    /**
     * The dialog on screen, replaced on every resume and set to null after a pick so a later
     * resume has nothing stale to dismiss.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(SocialWorker.TAG, "ShareActivity onResume");

        try {
            // A dialog left from an earlier resume is dismissed first, so it is not left stacked
            // under the new one.
            if (dialog != null) dialog.dismiss();
            createDialog();

            // The list may be empty when none of the listed apps is installed; the grid then shows
            // no cells.
            List<ResolveInfo> rList = getActiveApp("android.intent.action.SEND", "text/plain");
            // This lookup needs the content layout that createDialog sets, which is why
            // createDialog runs first.
            GridView gv = (GridView) dialog.findViewById(R.id.chooseView);

            //設定GirdView外的背景色
            gv.setBackgroundColor(Color.WHITE);
            gv.setBackgroundResource(R.drawable.alert_bg);

            adapter = new AppAdapter(this, rList);
            gv.setAdapter(adapter);

            // Three icons per row, placed in the order getActiveApp returned them.
            gv.setNumColumns(3);
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The activity's package and class name make the send intent explicit, so it
                    // targets exactly the tapped activity rather than resolving again.
                    ActivityInfo ai = adapter.getItem(position).activityInfo;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    final ComponentName cn = new ComponentName(ai.packageName, ai.name);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setComponent(cn);
                    intent.setType("text/plain");

                    // dismiss does not fire the cancel listener, so a pick reports only RESULT_OK;
                    // clearing the field stops the next onResume from dismissing this dialog
                    // again.
                    dialog.dismiss();
                    dialog = null;

                    onClickResult(0, Activity.RESULT_OK, intent);
                }
            });

            // A back press or a touch outside cancels the dialog and reports RESULT_CANCELED,
            // which skips all sharing work and just finishes.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onClickResult(0, Activity.RESULT_CANCELED, null);
                }
            });

            dialog.show();
        } catch (Exception e) {
            // A failure while building the chooser is only printed, and the activity stays open
            // with no dialog.
            e.printStackTrace();
        }
    }

    protected void onClickResult(final int requestCode, final int resultCode, final Intent data) {
        boolean isFacebook = false;

        if (resultCode == RESULT_OK) {
            Log.d(SocialWorker.TAG, "onActivityResult OK");
            if (requestCode == 0) {
                final String packageName = data.getComponent().getPackageName();

                // The match is by substring, so any package name containing the FaceBooK package
                // counts; this branch sets no result and leaves the report to the Unity message
                // after finish.
                if (packageName.contains(ShareApp.FaceBooK.getPackageName())) {
                    isFacebook = true;
                    Log.d(SocialWorker.TAG, "find facebook");
                } else {
                    Log.d(SocialWorker.TAG, "start by default: " + packageName);

                    Intent i = getIntent();
                    // The extras come from the intent built in SocialWorker.createChooser, and
                    // only the first linkList entry is used, so the list must not be empty.
                    ArrayList<String> links = (ArrayList<String>) i.getSerializableExtra("linkList");
                    data.putExtra(Intent.EXTRA_TEXT,
                            i.getStringExtra("appName") + " "
                                    + i.getStringExtra("appDesc") + " "
                                    + "http://" + links.get(0)
                    );

                    // The image path arrives as a plain string under EXTRA_STREAM and is turned
                    // into a Uri here.
                    String extraFile = i.getStringExtra(Intent.EXTRA_STREAM);
                    Log.d(SocialWorker.TAG, "extra file name " + extraFile);

                    // the image is optional; without one only the text is shared
                    if (extraFile != null) {
                        File file = new File(extraFile);
                        Log.d(SocialWorker.TAG, " file name " + file.getAbsolutePath());

                        // other apps may read no file:// Uri from Android 7 on
                        Uri imageUri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file)
                                : FileProvider.getUriForFile(this, getPackageName().concat(".fileprovider"), file);
                        // The read grant lets the receiving app open a content Uri; it is added
                        // even for apps that get no stream below.
                        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ShareApp app = ShareApp.findApp(packageName);
                        if (app != null) {
                            switch (app) {
                                case WeiBo:
                                    data.setType("image/*");
                                    data.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    break;
                                case SnapChat:
                                    data.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    break;
                                case BeeTalk:
                                    data.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    break;
                                case WhatsApp:
                                    data.setType("image/*");
                                    data.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    break;
                                case Hangouts:
                                    data.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    break;
                                case Twitter:
                                    data.setType("image/*");
                                    data.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // A package that matches no ShareApp entry gets the image attached
                            // with no change of type.
                            data.putExtra(Intent.EXTRA_STREAM, imageUri);
                        }
                    }

                    // The filled intent is returned to the launching activity under SHARE_RESULT
                    // instead of being started here.
                    setResult(ShareDefine.SHARE_RESULT, data);
                }
            }
        }

        // Every path ends here, including cancel and the FaceBooK case.
        finish();

        // The Unity message is sent after finish has been requested, and goes to the configured
        // game object and callback.
        if (isFacebook) {
            UnityPlayer.UnitySendMessage(ShareDefine.UNITY_SEND_GAMEOBJECT, ShareDefine.UNITY_SEND_CALLBACK, ShareDefine.RESULT_FACEBOOK);
        }
    }

    /**
     * Queries the Unity activity's package manager for default-category handlers of the action and
     * type. It keeps those whose package exactly equals a ShareApp package and whose activity
     * class is not on the exclude list, in the order the query returned them.
     */
    private List<ResolveInfo> getActiveApp(String action, String type) throws Exception {
        try {
            Intent intent = new Intent(action);
            intent.setType(type);

            PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
            List<ResolveInfo> rList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            List<ResolveInfo> activeApps = new ArrayList<>();
            List<String> allowPackageNames = ShareApp.getAllPackageNames();
            List<String> excludeNames = ShareApp.getExcludeNames();
            for (ResolveInfo resolveInfo : rList) {
                if (allowPackageNames.contains(resolveInfo.activityInfo.packageName)
                        && !excludeNames.contains(resolveInfo.activityInfo.name)) {
                    activeApps.add(resolveInfo);
                }
            }

            return activeApps;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds a titleless, centred dialog holding the grid layout. requestWindowFeature must come
     * before setContentView, because Android rejects feature requests once content is set. Both
     * the back key and outside touches cancel it.
     */
    private void createDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(wmlp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.grid_view);
        dialog.setCancelable(true);
    }

    /**
     * Supplies one icon cell per resolved activity, inflating grid_item rows and reusing them
     * through convertView.
     */
    private class AppAdapter extends ArrayAdapter<ResolveInfo> {
        Activity activity = null;

        AppAdapter(Activity activity, List<ResolveInfo> activeApps) {
            super(activity, R.layout.grid_item, activeApps);

            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A recycled row is reused and only its icon is rebound, so the image is the only
            // per-row state.
            if (row == null) {
                row = newView(parent);
            }
            bindView(position, row);

            return (row);
        }

        private View newView(ViewGroup parent) {
            return (activity.getLayoutInflater().inflate(R.layout.grid_item, parent, false));
        }

        private void bindView(int position, View row) {
            PackageManager pm = activity.getPackageManager();

            ImageView img = (ImageView) row.findViewById(R.id.gridImage);
            // loadIcon is called on every bind and gives the activity's own icon, or its app's
            // icon when the activity has none.
            img.setImageDrawable(getItem(position).loadIcon(pm));
        }
    }

}
