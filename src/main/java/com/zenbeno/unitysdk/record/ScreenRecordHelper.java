/*
 * Singleton bridge between Unity and a ScreenRecord object. InitRecord must run first: it stores
 * the Unity object name and creates the ScreenRecord, and every other call except pause and resume
 * uses that object without a null check. Results for recording, stopping and screenshots come back
 * through callbacks that send messages to the Unity object. The static activity-result and
 * permission hooks forward to the same ScreenRecord.
 */
package com.zenbeno.unitysdk.record;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class ScreenRecordHelper {
    private static final ScreenRecordHelper instance = new ScreenRecordHelper();

    public static ScreenRecordHelper getInstance() {
        return instance;
    }

    /**
     * Public so that ScreenRecordService can reach it through getInstance.
     */
    public ScreenRecord screenRecord;

    public static void onActivityResult(int result, Intent intent) {
        instance.screenRecord.onActivityResult(result, intent);
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        instance.screenRecord.onRequestPermissionsResult(requestCode, grantResults);
    }
    private String unityObjectName;

    public void InitRecord(String objectName) {
        this.unityObjectName = objectName;
        screenRecord = new ScreenRecord();
    }

    public void startRecording() {
        // Unity's RecordCompletionHandler receives "true" on success and "false" on cancel.
        screenRecord.startRecord(new RequestScreenCaptureResult() {
            @Override
            public void success() {
                UnityPlayer.UnitySendMessage(instance.unityObjectName, "RecordCompletionHandler", "true");
            }

            @Override
            public void cancel() {
                UnityPlayer.UnitySendMessage(instance.unityObjectName, "RecordCompletionHandler", "false");
            }
        });
    }

    public void stopRecording() {
        // Unity's StopCaptureHandler receives the video path passed to complete.
        screenRecord.stopRecord(new StopCaptureHandler() {
            @Override
            public void complete(String videoPath) {
                UnityPlayer.UnitySendMessage(instance.unityObjectName, "StopCaptureHandler", videoPath);
            }
        });
    }

    /**
     * Unlike the calls above, this does nothing before InitRecord instead of dereferencing a null
     * screenRecord.
     */
    public void pausedRecording() {
        if (screenRecord != null) {
            screenRecord.pauseRecord();
        }
    }

    public  void resumeRecording() {
        if (screenRecord != null) {
            screenRecord.resumeRecord();
        }
    }

    public String getAllReplayPath() {
        return screenRecord.getAllReplayPath();
    }

    public void deleteReplayFile(String replayID) {
        screenRecord.deleteReplayFile(replayID);
    }

    public void captureScreenShot() {
        // The image path goes to Unity's CaptureScreenHandler.
        screenRecord.captureScreenShot(new CaptureScreenHandler() {
            @Override
            public void complete(String imagePath) {
                UnityPlayer.UnitySendMessage(instance.unityObjectName, "CaptureScreenHandler", imagePath);
            }
        });
    }

    /**
     * Callbacks handed to ScreenRecord; each result is forwarded to Unity.
     */
    public interface RequestScreenCaptureResult {
        void success();
        void cancel();
    }

    public interface StopCaptureHandler {
        void complete(String videoPath);
    }

    public interface CaptureScreenHandler {
        void complete(String imagePath);
    }
}
