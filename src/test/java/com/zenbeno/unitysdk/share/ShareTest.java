/*
 * Tests SocialWorker sharing in two ways. createChooser starts ShareActivity for result code
 * 10002, which lists share apps in a grid dialog, finishes with result code 10003 and the chosen
 * intent, and the host then starts that intent and reports OnSocialWorkerResult to the name set
 * with Init. otherShareImage and otherShareVideo copy or find the file under ZenbeNo in the app's
 * Pictures or Movies folder, show a progress view on the Unity player and share a FileProvider URI
 * through ACTION_CHOOSER. installShareApp registers fake share targets with the package manager.
 */
package com.zenbeno.unitysdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import com.zenbeno.unitysdk.R;
import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.UnityHostTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ShareTest extends UnityHostTest {

    /**
     * Registers the package and, for each activity, a SEND filter for text/plain with the default
     * category, so queries for share targets find it.
     */
    private void installShareApp(String packageName, String... activityNames) throws Exception {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packageManager.installPackage(info);
        for (String activityName : activityNames) {
            ComponentName component = new ComponentName(packageName, activityName);
            packageManager.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    private void installShareApps() throws Exception {
        // Three packages with four activities, of which the grid is expected to list only two.
        installShareApp("com.twitter.android", "com.twitter.composer.ComposerActivity", "com.twitter.app.dm.DMActivity");
        installShareApp("com.facebook.katana", "com.facebook.composer.ShareActivity");
        installShareApp("com.example.notes", "com.example.notes.ShareActivity");
    }

    private ShadowActivity.IntentForResult share(String imgPath) {
        // A new SocialWorker per call still replies to the name given to Init, as
        // shareToSocialApps shows.
        new SocialWorker().createChooser("Game", "desc", new String[]{"example.com/a"}, imgPath);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10002, started.requestCode);
        return started;
    }

    /** Opens ShareActivity as the system would and picks the app of the given package in its grid. */
    private ShareActivity pick(ShadowActivity.IntentForResult started, String packageName) {
        // The grid items are ResolveInfo entries. Clicking the one from the given package finishes
        // ShareActivity, and the DM activity and the notes package must be left out of the grid.
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, started.intent).setup().get();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.chooseView);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ActivityInfo app = ((ResolveInfo) grid.getAdapter().getItem(i)).activityInfo;
            listed.add(app.name);
            if (app.packageName.equals(packageName)) grid.performItemClick(null, i, i);
        }
        assertEquals(2, listed.size());
        assertTrue(listed.contains("com.twitter.composer.ComposerActivity"));
        assertTrue(listed.contains("com.facebook.composer.ShareActivity"));
        assertTrue(shareActivity.isFinishing());
        return shareActivity;
    }

    @Test
    public void shareToSocialApps() throws Exception {
        SocialWorker worker = new SocialWorker();
        worker.Init("Social");
        // With no share app installed the reply is 1.
        new SocialWorker().createChooser("Game", "desc", new String[]{"example.com/a"}, "");
        assertEquals("[Social.OnSocialWorkerResult(1)]", unityMessages().toString());
        installShareApps();

        ShadowActivity.IntentForResult started = share("");
        ShareActivity shareActivity = pick(started, "com.twitter.android");
        ShadowActivity shadow = shadowOf(shareActivity);
        assertEquals(10003, shadow.getResultCode());
        Intent chosen = shadow.getResultIntent();
        assertEquals("Game desc http://example.com/a", chosen.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(chosen.getExtras().get(Intent.EXTRA_STREAM));

        ShadowLog.clear();
        // Handing the result back to the host starts the chosen activity and replies 0.
        shadowOf(activity).receiveResult(started.intent, 10003, chosen);
        assertEquals("com.twitter.composer.ComposerActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[Social.OnSocialWorkerResult(0)]", unityMessages().toString());

        ShadowLog.clear();
        String shot = new File(Environment.getExternalStorageDirectory(), "shot.png").getPath();
        Intent withImage = shadowOf(pick(share(shot), "com.twitter.android")).getResultIntent();
        assertEquals(Uri.parse("content://com.zenbeno.unitysdk.fileprovider/external/shot.png"), withImage.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((withImage.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("image/*", withImage.getType());

        ShareActivity facebook = pick(share(""), "com.facebook.katana");
        // Picking the second package ends with RESULT_CANCELED and replies 3.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(facebook).getResultCode());
        assertEquals("[Social.OnSocialWorkerResult(3)]", unityMessages().toString());

        ShadowLog.clear();
        ShareActivity cancelled = Robolectric.buildActivity(ShareActivity.class, share("").intent).setup().get();
        // Dismissing the dialog finishes the activity as cancelled and sends no reply.
        ShadowDialog.getLatestDialog().cancel();
        idleMainLooper();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(unityMessages().isEmpty());
    }

    private Intent sharedThroughChooser() throws Exception {
        // The chooser is started asynchronously, so the test waits, then returns the SEND intent
        // inside it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareFiles() throws Exception {
        File picture = new File(activity.getCacheDir(), "pic.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        new SocialWorker().otherShareImage(picture.getPath());
        // The progress view is added to the Unity player while the file is copied, and removed
        // before the chooser starts.
        assertEquals("progress shown on the Unity view", 2, SDKProxyHelper.instance().mUnityPlayer.getChildCount());
        Intent send = sharedThroughChooser();
        assertEquals(1, SDKProxyHelper.instance().mUnityPlayer.getChildCount());
        assertEquals("image/*", send.getType());
        // The copy in Pictures/ZenbeNo is shared from the "pictures" root and has the original's 3
        // bytes.
        assertEquals(Uri.parse("content://com.zenbeno.unitysdk.fileprovider/pictures/ZenbeNo/pic.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        File copy = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ZenbeNo/pic.png");
        assertEquals(3, copy.length());

        File video = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "ZenbeNo/clip.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[]{4, 5});
        new SocialWorker().otherShareVideo(video.getPath());
        send = sharedThroughChooser();
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("content://com.zenbeno.unitysdk.fileprovider/movies/ZenbeNo/clip.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A file that doesn't exist leads to no chooser.
        new SocialWorker().otherShareVideo(new File(video.getParent(), "gone.mp4").getPath());
        idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the copy fails where a folder holds the copy's name: the progress goes, nothing is shared
        new File(copy.getParent(), "blocked.png").mkdirs();
        File blocked = new File(activity.getCacheDir(), "blocked.png");
        Files.write(blocked.toPath(), new byte[]{1});
        new SocialWorker().otherShareImage(blocked.getPath());
        assertEquals(2, SDKProxyHelper.instance().mUnityPlayer.getChildCount());
        waitUntil(() -> SDKProxyHelper.instance().mUnityPlayer.getChildCount() == 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
