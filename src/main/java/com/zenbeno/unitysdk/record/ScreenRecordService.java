/*
 * Foreground service that hosts screen recording. The caller starts it with an intent that carries
 * the capture result code under code and the permission Intent under data. onStartCommand first
 * builds the notification and enters the foreground, then turns that pair into a MediaProjection
 * through the helper's ScreenRecord manager and hands it to startRecord. Stopping removes the
 * notification and ends the service.
 */
package com.zenbeno.unitysdk.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.zenbeno.unitysdk.SDKProxyActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Objects;

public class ScreenRecordService extends Service {
    public ScreenRecordService() {

    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    public void stopForegroundAndService() {
        Log.i("TaiyouSDK", "ScreenRecordService stopForegroundAndService");
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.i("TaiyouSDK", "ScreenRecordService onDestroy");
        stopForegroundAndService();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TaiyouSDK", "ScreenRecordService onStartCommand");
        // The notification's tap target needs the current Unity activity, so without one nothing
        // starts.
        if(UnityPlayer.currentActivity == null){
            Log.e("TaiyouSDK", "ScreenRecordService. current activity is null");
            return super.onStartCommand(intent, flags, startId);
        }

        try {
            createNotificationChannel(UnityPlayer.currentActivity);
        }
        catch (Exception e){
            Log.e("TaiyouSDK", "ScreenRecordService. create notification channel fail");
            e.printStackTrace();
            // If the notification cannot be built, recording still starts, but with a null
            // projection.
            ScreenRecordHelper.getInstance().screenRecord.startRecord(this, null);
            return super.onStartCommand(intent, flags, startId);
        }
        Intent data = intent.getParcelableExtra("data");
        // requireNonNull throws if the data extra is missing; -1 is used when the code extra is
        // absent.
        MediaProjection mediaProjection = ScreenRecordHelper.getInstance().screenRecord.manager.
                getMediaProjection(intent.getIntExtra("code", -1), Objects.requireNonNull(data));
        ScreenRecordHelper.getInstance().screenRecord.startRecord(this, mediaProjection);
        return super.onStartCommand(intent, flags, startId);
    }

    private void createNotificationChannel(Context context) {
        Notification.Builder builder = new Notification.Builder(getApplicationContext()); //獲取Notification的Builder對象

        // Tapping the notification opens SDKProxyActivity; FLAG_IMMUTABLE is required on Android
        // 12 and later, and FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(context, SDKProxyActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent).setContentTitle("Screen Record Service")
                .setContentText("is Recording......");
        // Channels exist only from Android 8; IMPORTANCE_NONE keeps this channel's notifications
        // from being shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "ScreenRecordService";
            //設置此Notification所屬的ChannelId
            builder.setChannelId(channelId);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); //獲取NotificationManager對象
            //創建NotificationChannel對象
            NotificationChannel channel = new NotificationChannel(channelId, "Screen Record Service",
                    NotificationManager.IMPORTANCE_NONE);
            notificationManager.createNotificationChannel(channel); //創建通知渠道
        }

        // Entering the foreground here, before getMediaProjection, is what recent Android versions
        // require for screen capture; the id must be non-zero.
        startForeground(110, builder.build());
    }
}
