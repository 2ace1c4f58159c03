/*
 * Entry points called from Unity for sharing. createChooser checks that some app accepts
 * plain-text sends, then launches ShareActivity with the name, description, links and optional
 * image path, and reports unavailability or errors to Unity through UnitySendMessage. otherShare
 * sends one existing image or video through the system chooser. On Android 7 and later, a file
 * outside the ZenbeNo folders is first copied on a worker thread, and the copy is shared by
 * calling otherShare again. Until Init runs, reports go to the default game object name in
 * ShareDefine.
 */
package com.zenbeno.unitysdk.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zenbeno.unitysdk.ui.ProgressView;
import com.zenbeno.unitysdk.utils.FileUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SocialWorker {

    public static final String TAG = "TaiyouSDK";

    /**
     * 初始化。
     */
    public void Init(String GameObjectName) {
        // Every later UnitySendMessage in the share classes reads this static, so the name applies
        // to all of them.
        ShareDefine.UNITY_SEND_GAMEOBJECT = GameObjectName;
    }

    /**
     * links needs at least one entry for the text ShareActivity builds, and an imgPath of "" means
     * no image. The activity result goes to the Unity activity under SHARE_REQUEST.
     */
    public void createChooser(String appName, String appDesc, String[] links, String imgPath) {
        try {
            String action = Intent.ACTION_SEND;
            String type = "text/plain";

            // The returned intent only signals that a handler exists; a different intent is the
            // one launched.
            Intent intent = createAppIntent(action, type);
            if (intent != null) {
                ArrayList<String> link_list = new ArrayList<String>();
                for (int i = 0; i < links.length; i++) {
                    link_list.add(links[i]);
                }

                Intent in = new Intent();
                // ShareActivity is started by explicit class name inside the host app's package,
                // so the host manifest must declare it.
                in.setClassName(UnityPlayer.currentActivity.getPackageName(), "com.zenbeno.unitysdk.share.ShareActivity");
                in.putExtra("linkList", link_list);
                in.putExtra("appName", appName);
                in.putExtra("appDesc", appDesc);

                // Only a non-empty path is passed on, as a plain string that ShareActivity later
                // turns into a Uri.
                if (!imgPath.equals("")) {
                    in.putExtra(Intent.EXTRA_STREAM, imgPath);
                }

                UnityPlayer.currentActivity.startActivityForResult(in, ShareDefine.SHARE_REQUEST);
            } else {
                UnityPlayer.UnitySendMessage(ShareDefine.UNITY_SEND_GAMEOBJECT, ShareDefine.UNITY_SEND_CALLBACK, ShareDefine.RESULT_NOT_AVAILABLE);
            }
        } catch (Exception e) {
            // Any exception here, such as one from a null argument, reports RESULT_ERROR to Unity.
            Log.e(TAG, "createChooser", e);
            UnityPlayer.UnitySendMessage(ShareDefine.UNITY_SEND_GAMEOBJECT, ShareDefine.UNITY_SEND_CALLBACK, ShareDefine.RESULT_ERROR);
        }
    }

    /**
     * 建立分享用的 intent，若沒有可處理的 App 則回傳 null。
     */
    private Intent createAppIntent(String action, String type) throws Exception {
        try {
            Intent intent = new Intent(action);
            intent.setType(type);

            PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
            // MATCH_DEFAULT_ONLY limits the query to activities that accept implicit intents with
            // the default category.
            List<ResolveInfo> rList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (rList.isEmpty()) {
                return null;
            }

            return intent;
        } catch (Exception e) {
            throw e;
        }
    }

    public void otherShareVideo(String filePath) {
        otherShare(filePath, false);
    }

    public void otherShareImage(String filePath) {
        otherShare(filePath, true);
    }

    /**
     * Shares an existing file through the system chooser. A missing file or an exception is only
     * logged, and nothing is sent to Unity.
     */
    public void otherShare(String filePath, boolean isImage) {
        try {
            final File file = new File(filePath);

            if (file.exists()) {
                Uri uri;

                // Below Android 7 a file Uri is used as it is. From 7 on, a FileProvider Uri is
                // built with the package name plus ".fileprovider" as its authority, and the file
                // may need copying first.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(file);
                } else {
                    // true means a copy has started and will call otherShare again with the copy's
                    // path, so this call stops here.
                    if (CheckFilePath(filePath, isImage)) return;

                    uri = FileProvider.getUriForFile(UnityPlayer.currentActivity,
                            UnityPlayer.currentActivity.getPackageName().concat(".fileprovider"), file);
                }
                startChooser(uri, isImage);

            } else {
                Log.e(TAG, "other share. error: file not exist");
            }
        } catch (Exception e) {
            Log.e(TAG, "other share. error: " + e.getLocalizedMessage());
        }
    }

    public void startChooser(Uri uri, boolean isImage) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(isImage ? "image/*" : "video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        Intent chooser = Intent.createChooser(shareIntent, null);
        try {
            UnityPlayer.currentActivity.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "other share. error: " + e.getLocalizedMessage());
        }

    }

    /**
     * Returns false when the path contains "Movies/ZenbeNo" or "Pictures/ZenbeNo/", so the caller
     * shares directly. Otherwise it shows ProgressView on the UI thread, copies the file on a new
     * thread to FileUtils.getNewFilePath for Pictures or Movies with "/ZenbeNo/" plus the file
     * name, and returns true at once. For example, ".../Pictures/ZenbeNo/a.png" returns false,
     * while "/cache/a.png" is copied under the name a.png.
     */
    public boolean CheckFilePath(String filePath, boolean isImage) {
        String directoryType = isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
        if (!filePath.contains("Movies/ZenbeNo") && !filePath.contains("Pictures/ZenbeNo/")) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ProgressView.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File sourceFile = new File(filePath);
                            String filename = sourceFile.getName();
                            final String targetPath = FileUtils.getNewFilePath(directoryType, "/ZenbeNo/" + filename);

                            Log.i(TAG, "other share. copy file start");
                            // On success, the UI thread hides the progress view and calls
                            // otherShare with the copy; when that path contains a checked folder,
                            // no second copy is made. On failure the view is hidden, and nothing
                            // is shared or reported.
                            if (FileUtils.copyFileUsingFileChannels(filePath, targetPath)) {
                                Log.i(TAG, "other share. copy file success");
                                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ProgressView.hide();
                                        otherShare(targetPath, isImage);
                                    }
                                });
                            } else {
                                Log.e(TAG, "other share. error: copy file failed");
                                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ProgressView.hide();
                                    }
                                });
                            }

                        }
                    }).start();
                }
            });
            return true;
        }

        return false;
    }
}
