/*
 * Records the device screen to an MP4 file through MediaProjection, and saves JPEG screenshots of
 * the Unity SurfaceView. startRecord checks the audio permission and asks for capture consent.
 * onStartRecord then builds the muxer, a video encoder fed by a virtual display surface and, from
 * Android Q, an AudioRecord that captures playback audio into an AAC encoder. Encoded samples are
 * copied and posted to one muxer thread, which writes them only after the muxer has started and
 * shifts their timestamps past any pause. Stopping signals end of stream; once the needed tracks
 * have ended, the muxer thread releases everything and reports the file path.
 */
package com.zenbeno.unitysdk.record;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.utils.FileUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ScreenRecord {
    /**
     * Pairs a private copy of an encoder output buffer with a copy of its BufferInfo, so the
     * sample can be queued to the muxer thread after the codec has taken its own buffer back.
     */
    private static class SampleData
    {
        private final ByteBuffer byteBuffer;
        private final MediaCodec.BufferInfo bufferInfo;
        SampleData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo)
        {
            this.byteBuffer = byteBuffer;
            this.bufferInfo = bufferInfo;
        }
        ByteBuffer getByteBuffer()
        {
            return byteBuffer;
        }
        MediaCodec.BufferInfo getBufferInfo()
        {
            return bufferInfo;
        }
    }
    /**
     * Request code given to startActivityForResult for the capture consent screen; whoever
     * receives the activity result compares against it before calling onActivityResult here.
     */
    public final static int RC_SCREEN_RECORD               = 10006;
    /**
     * Request code for the RECORD_AUDIO permission prompt; onRequestPermissionsResult ignores
     * results carrying any other code.
     */
    private final static int REQUEST_RECORD                = 10007;
    /**
     * Created on first use in requestScreenCapture; below Q it also turns the consent result into
     * a MediaProjection.
     */
    public MediaProjectionManager manager;
    /**
     * Set only on the Q and later path, through startRecord(ScreenRecordService, MediaProjection);
     * release stops the service and clears this field.
     */
    private ScreenRecordService recordService;
    private HandlerThread audioEncoderThread;
    private HandlerThread videoEncoderThread;
    /**
     * The single thread on which writeFile runs, so every MediaMuxer write and the final release
     * happen in the order the samples were posted.
     */
    private HandlerThread mediaMuxerThread;
    private Handler audioEncoderHandler;
    private Handler videoEncoderHandler;
    private Handler mediaMuxerHandler;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private MediaMuxer mediaMuxer;
    private String currentFilePath;
    private boolean isAudioRecord = false;
    /**
     * Track indices are -1 until the matching encoder reports its output format and the track is
     * added to the muxer; the muxer starts once every track in use has an index.
     */
    private AtomicInteger videoTrackIndex;
    private AtomicInteger audioTrackIndex;
    /**
     * Set in writeFile when a sample flagged END_OF_STREAM arrives; after that the track takes no
     * more samples, and when every track in use has ended and recording is off, writeFile releases
     * the session.
     */
    private AtomicBoolean isVideoPreEnd;
    private AtomicBoolean isAudioPreEnd;
    /**
     * True only from muxer start until release; encoder callbacks and writeFile drop samples while
     * it is false. It is null before the first session and after release, which is why pause,
     * resume and stop test it for null first.
     */
    private AtomicBoolean isOutput;
    /**
     * A plain boolean set on the caller's thread and read on the encoder and muxer threads; a
     * paused sample is dropped, not buffered.
     */
    private boolean isPause;
    /**
     * Guards against overlapping sessions: set before the permission and consent dialogs so a
     * second startRecord during them is cancelled, and cleared by stopRecord, permission denial
     * and release.
     */
    private final AtomicBoolean isRecording = new AtomicBoolean(false);
    /**
     * Presentation time in microseconds of the first written video sample; every video timestamp
     * is made relative to it. Zero means no video has been written yet, and audio is discarded
     * until then.
     */
    private long videoOutputStartTime;
    /**
     * Next audio output timestamp in microseconds. writeFile builds it up by perFrameTime per
     * written audio sample and ignores the encoder's own audio timestamps.
     */
    private long currentOutputPresentationTime;
    /**
     * Timestamp given to each PCM input buffer, advanced by the playing time of the bytes read.
     */
    private long currentInputPresentationTime;
    /**
     * Latest video timestamp relative to the first video sample, taken before the pause offset is
     * subtracted; audio timestamps are kept within 100 ms of it.
     */
    private long videoCurrentPresentationTime;
    /**
     * Total paused time in nanoseconds; writeFile divides it by 1000 to get microseconds before
     * subtracting it from each sample's time.
     */
    private long timeOffset = 0;
    private long pauseStartTime = 0;
    /**
     * Holds the copy of the current encoder output. A fresh buffer is allocated whenever this is
     * null, and it is set back to null after each post, so a queued message never shares a buffer
     * with the next sample.
     */
    private ByteBuffer videoOutputBuffer;
    private ByteBuffer audioOutputBuffer;
    private ScreenRecordHelper.RequestScreenCaptureResult captureCallback;
    private ScreenRecordHelper.CaptureScreenHandler screenShotCallback;
    private long perFrameTime;
    private Thread processMedia;
    /**
     * Used only below M; setting it makes the polling loop in startCodecMux exit, after which its
     * finally block tears the session down.
     */
    private AtomicBoolean mIsQuit;
    private final int frameRate = 24;
    private final int sampleRate = 44100;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private final int channelCount = 2;
    private AudioRecord audioRecord;
    /**
     * Set by onStopRecord. The encoder output callbacks then flag their next sample as
     * END_OF_STREAM, which ends both tracks without waiting for the encoders' own end-of-stream
     * output.
     */
    private boolean audioRecordEnd;
    /**
     * Completed exactly once per stopped recording with the file path or an empty string, either
     * at once in stopRecord or later by writeFile after release.
     */
    private ScreenRecordHelper.StopCaptureHandler stopCallback;

    private final Activity currentActivity;
    private final String TAG;

    /**
     * Binds to the Unity player's current activity when the object is constructed; every system
     * service, dialog and display metric used later comes from that activity.
     */
    ScreenRecord(){
        currentActivity = UnityPlayer.currentActivity;
        TAG = "TaiyouSDK";
    }

    /**
     * Handles the result of the consent screen. From Android Q capture has to run inside a
     * foreground service, so the result code and intent go to ScreenRecordService as extras, and
     * the projection comes back through startRecord(ScreenRecordService, MediaProjection). Below Q
     * the projection is created here and recording starts at once. A cancelled or empty result
     * cancels the request and releases.
     */
    void onActivityResult(int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && data != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent service = new Intent(currentActivity, ScreenRecordService.class);
                service.putExtra("code", resultCode);
                service.putExtra("data", data);
                currentActivity.startForegroundService(service);
                Log.e(TAG, "ScreenRecord startForegroundService");
            }else {
                mediaProjection = manager.getMediaProjection(resultCode, data);
                if (mediaProjection == null) {
                    Log.e(TAG, "get media projection fail");
                    captureCallback.cancel();
                    release();
                } else {
                    onStartRecord();
                }
            }
        } else {
            captureCallback.cancel();
            release();
        }
    }

    /**
     * An empty grant array, which comes back when the prompt is dismissed, counts as a denial just
     * like an explicit refusal; a grant moves on to the consent screen.
     */
    void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_RECORD) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "screen record, permissions denied");
                isRecording.set(false);
                captureCallback.cancel();
            } else {
                requestScreenCapture();
            }
        }
    }

    /**
     * Only RECORD_AUDIO is checked, since that permission is needed to capture playback audio on Q
     * and later.
     */
    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
    private void requestPermissions() {
        ActivityCompat.requestPermissions(
                currentActivity,
                new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_RECORD
        );
    }
    /**
     * Opens the system screen capture consent screen; its result comes back with RC_SCREEN_RECORD
     * and is expected in onActivityResult.
     */
    private void requestScreenCapture() {
        if (manager == null) {
            manager = (MediaProjectionManager) currentActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        Intent captureIntent = null;
        if (manager != null) {
            //打开捕获屏幕界面
            captureIntent = manager.createScreenCaptureIntent();
        }
        currentActivity.startActivityForResult(captureIntent, RC_SCREEN_RECORD);
    }

    /**
     * First step of a recording. isRecording is set before the asynchronous permission and consent
     * steps, so a second call in the meantime is cancelled at once. Below Q no audio is recorded,
     * so no permission is requested.
     */
    void startRecord(ScreenRecordHelper.RequestScreenCaptureResult callback) {
        if (isRecording.get()){
            callback.cancel();
            return;
        }else{
            isRecording.set(true);
        }
        captureCallback = callback;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!checkPermission()) {
                requestPermissions();
            }else{
                requestScreenCapture();
            }
        }else{
            requestScreenCapture();
        }
    }


    /**
     * Second half of the Q and later path: the foreground service hands over the projection it
     * created. A null projection cancels the pending request and releases whatever has been built.
     */
    public void startRecord(ScreenRecordService service, MediaProjection mediaProjection) {
        recordService = service;
        this.mediaProjection = mediaProjection;
        if (this.mediaProjection == null) {
            Log.e(TAG, "get media projection fail");
            captureCallback.cancel();
            release();
        } else {
            onStartRecord();
        }
    }



    /**
     * With no recording running, the callback gets an empty string at once. Otherwise the session
     * is resumed, marked stopped and ended: from M by signalling end of stream to the encoders,
     * and below M by stopping the polling loop.
     */
    void stopRecord(ScreenRecordHelper.StopCaptureHandler callback) {
        if (!isRecording.get()){
            callback.complete("");
            return;
        }else{
            resumeRecord(); // a paused recording would drop its end of stream
            isRecording.set(false);
        }
        stopCallback = callback;
        Log.i(TAG, "screen record stop");
        // once output has started, the path is reported in writeFile after the muxer has stopped
        boolean reportWhenReleased = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isOutput != null && isOutput.get();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onStopRecord();
        } else {
            mIsQuit.set(true);
        }
        // Covers an M or later recording stopped before the muxer started, and every stop below M;
        // in those cases the path is reported right away, because writeFile will not report it.
        if (!reportWhenReleased) {
            reportRecordedFile();
        }
    }

    /**
     * Completes the stop callback with the path only if the file exists on disk, otherwise with an
     * empty string. Clearing currentFilePath makes any later call do nothing, so the callback
     * fires at most once per file.
     */
    private void reportRecordedFile() {
        if (currentFilePath != null) {
            File tempFile = new File(currentFilePath);
            if (tempFile.exists()) {
                stopCallback.complete(currentFilePath);
            } else {
                stopCallback.complete("");
            }
            currentFilePath = null;
        }
    }

    /**
     * Takes effect only while recording with the muxer already started and not yet paused;
     * repeated calls keep the first pause start time.
     */
    void pauseRecord(){
        if (!isRecording.get()){
            return;
        }
        if (isOutput == null){
            return;
        }
        if (!isOutput.get()){
            return;
        }
        if (isPause){
            return;
        }else{
            isPause = true;
        }
        Log.i(TAG, "screen record pause");
        // Uses System.nanoTime, the same clock resumeRecord reads, so the difference is the real
        // length of the pause.
        pauseStartTime = System.nanoTime();
    }
    /**
     * Adds the pause length to timeOffset. For example, a pause at 5.000 s resumed at 7.000 s adds
     * 2,000,000,000 ns; writeFile then subtracts 2,000,000 µs from every later sample, so the file
     * shows no gap.
     */
    void resumeRecord(){
        if (!isRecording.get()){
            return;
        }
        if (isOutput == null){
            return;
        }
        if (!isOutput.get()){
            return;
        }
        if (!isPause){
            return;
        }else{
            isPause = false;
        }
        Log.i(TAG, "screen record resume");
        timeOffset += System.nanoTime() - pauseStartTime;
    }

    /**
     * Lists every entry in the recordings folder under Movies and joins their absolute paths with
     * commas. A missing folder or any exception gives an empty string.
     */
    String getAllReplayPath() {
        String allPaths = "";
        try {
            String replayFolder = FileUtils.getExternalPath(Environment.DIRECTORY_MOVIES) + "/ZenbeNo/";
            File[] replayFiles = new File(replayFolder).listFiles();
            if(replayFiles != null){
                List<String> filePaths = new ArrayList<>();
                for (File file : replayFiles) {
                    filePaths.add(file.getAbsolutePath());
                }
                String[] filePathsReshape = new String[filePaths.size()];
                filePaths.toArray(filePathsReshape);
                allPaths = TextUtils.join(",", filePathsReshape);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allPaths;
    }

    /**
     * A missing file is treated as done; a failed delete or an exception is only logged.
     */
    void deleteReplayFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                if (!file.delete()) {
                    Log.e(TAG, "replay file delete failed.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the pixels of the Unity player's SurfaceView into a bitmap with PixelCopy, which
     * needs Android N, and saves them as a JPEG at quality 90 under Pictures. The callback gets
     * the saved path, or an empty string when there is no SurfaceView, the version is too old, the
     * copy fails or the write throws.
     */
    public void captureScreenShot(ScreenRecordHelper.CaptureScreenHandler callback) {
        screenShotCallback = callback;
        ViewGroup mUnityPlayer = SDKProxyHelper.instance().mUnityPlayer;
        SurfaceView surfaceView = null;
        // When several children are SurfaceViews, the last one found is the one captured.
        for (int i = 0; i < mUnityPlayer.getChildCount(); i++) {
            if (mUnityPlayer.getChildAt(i) instanceof SurfaceView) {
                surfaceView = (SurfaceView) mUnityPlayer.getChildAt(i);
            }
        }
        if (surfaceView != null) {
            final Bitmap bitmap = Bitmap.createBitmap(
                    surfaceView.getWidth(), surfaceView.getHeight(),
                    Bitmap.Config.ARGB_8888);
            // The copy listener runs on this temporary thread, so the JPEG is written away from
            // the caller's thread; each branch quits the thread once it is finished.
            final HandlerThread handlerThread = new HandlerThread("PixelCopier");
            handlerThread.start();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PixelCopy.request(surfaceView, bitmap,
                        new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int copyResult) {
                                if (copyResult == PixelCopy.SUCCESS) {
                                    try {
                                        String screenShotFile = getFilePath(Environment.DIRECTORY_PICTURES, ".jpg");
                                        File screenShot = new File(screenShotFile);
                                        try (FileOutputStream f = new FileOutputStream(screenShot)) {
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, f);
                                            f.flush();
                                        }
                                        screenShotCallback.complete(screenShotFile);
                                    } catch (Exception e) {
                                        Log.e(TAG, "capture screen fail. error: " + e.getLocalizedMessage());
                                        screenShotCallback.complete("");
                                    }
                                } else {
                                    Log.e(TAG, "capture screen fail. error: pixel copy failed. copyResult: " + copyResult);
                                    screenShotCallback.complete("");
                                }
                                handlerThread.quitSafely();
                            }
                        }, new Handler(handlerThread.getLooper()));
            } else {
                Log.d(TAG, "capture screen fail. error: android version < N");
                handlerThread.quitSafely();
                screenShotCallback.complete("");
            }
        } else {
            Log.e(TAG, "capture screen fail. error: SurfaceView = null");
            screenShotCallback.complete("");
        }
    }


    /**
     * Resets the per-session state and builds, in order, the muxer, the video encoder with its
     * virtual display and, from Q, the audio capture and encoder. A failure at any step cancels
     * the request and releases what was built. On success the callback is told at once, but
     * samples are written only after the encoders report their output formats.
     */
    private void onStartRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isAudioRecord = true;
        }
        // Fresh atomics for each session, because release sets them to null when a session ends.
        videoTrackIndex = new AtomicInteger(-1);
        if (isAudioRecord) {
            audioTrackIndex = new AtomicInteger(-1);
        }
        isVideoPreEnd = new AtomicBoolean(false);
        if (isAudioRecord) {
            isAudioPreEnd = new AtomicBoolean(false);
        }
        isOutput = new AtomicBoolean(false);

        timeOffset = 0;

        //Construct buffer time stamp
        currentInputPresentationTime = 0;

        videoCurrentPresentationTime = 0;

        videoOutputStartTime = 0;

        currentOutputPresentationTime = 0;

        if (!createMuxer()) {
            Log.e(TAG, "onStartRecord: create mediaMuxer failed");
            captureCallback.cancel();
            release();
            return;
        }
        if (!createVideoEncoderAndVirtualDisplay()) {
            Log.e(TAG, "onStartRecord: create videoEncoder and virtualDisplay failed");
            captureCallback.cancel();
            release();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!createAudioEncoderAndAudioRecord()) {
                Log.e(TAG, "onStartRecord: create audioEncoder and audioRecord failed");
                captureCallback.cancel();
                release();
                return;
            }
        }
        // createThread runs before the encoders start, so the handlers and callbacks exist by the
        // time the encoders produce output.
        createThread();
        if (isAudioRecord) {
            audioRecord.startRecording();
        }
        audioRecordEnd = false;
        try {
            videoEncoder.start();
            if (isAudioRecord) {
                audioEncoder.start();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "encoder start failed. error: " + e.getLocalizedMessage());
            e.printStackTrace();
            captureCallback.cancel();
            release();
            return;
        }
        // Below M the polling thread made in createThread is started only here, after the video
        // encoder has started, since the loop dequeues from it straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            processMedia.start();
        }

        captureCallback.success();
    }


    /**
     * Picks a video format in three tries: HEVC at the default size, then AVC at the default size,
     * then a fixed 720p or 576p AVC format checked against the first AVC encoder. It then chooses
     * a color format, configures the encoder and attaches its input surface to a virtual display
     * of the same size. Returns false at the first step that fails.
     */
    private boolean createVideoEncoderAndVirtualDisplay() {
        MediaFormat mediaFormat;
        MediaCodecList codecList;
        String codecName;
        try {
            mediaFormat = createDefaultVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC);
            Log.i(TAG, "created video default format: " + mediaFormat);
            codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            codecName = codecList.findEncoderForFormat(mediaFormat);
            if (codecName == null) {
                mediaFormat = createDefaultVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC);
                Log.i(TAG, "created video default format: " + mediaFormat);
                codecName = codecList.findEncoderForFormat(mediaFormat);
            }
            if (codecName == null) {
                Log.i(TAG, "find encoder for default format");
                mediaFormat = createVideoFormat();
                if (mediaFormat == null) {
                    return false;
                }
                Log.i(TAG , "created video format: " + mediaFormat);
                codecName = codecList.findEncoderForFormat(mediaFormat);
            }
            if (codecName == null) {
                return false;
            }
            Log.i(TAG, "video codec: " + codecName);
            // A result of 0 means no color format could be chosen for the named encoder, so the
            // setup gives up.
            int colorFormat = getSupportColorFormat(mediaFormat.getString(MediaFormat.KEY_MIME), codecName);
            if (colorFormat == 0) {
                return false;
            }
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            Log.i(TAG, "set color format " + colorFormat);
            videoEncoder = MediaCodec.createByCodecName(codecName);
            videoEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
            Surface surface;
            try {
                surface = videoEncoder.createInputSurface();
            }catch (IllegalStateException e){
                Log.e(TAG, "created video encoder error: " + e.getLocalizedMessage());
                e.printStackTrace();
                return false;
            }
            if (surface == null) {
                Log.e(TAG, "created video encoder error: create Input Surface failed");
                return false;
            }
            // The virtual display takes its width and height from the chosen format, so the screen
            // is rendered at the encoder's resolution, using the activity's density.
            virtualDisplay = mediaProjection.createVirtualDisplay(TAG,
                    mediaFormat.getInteger(MediaFormat.KEY_WIDTH),
                    mediaFormat.getInteger(MediaFormat.KEY_HEIGHT),
                    displayMetrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    surface, null, null);

        } catch (IOException e) {
            Log.e(TAG, "created video encoder error: " + e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Scales the screen size by its shorter side. A 1440x3200 screen has a shorter side of 1440,
     * so it is halved to 720x1600 with a bit rate of 1,152,000. A 1080x2400 screen falls in the
     * 900 and above band and becomes 864x1920 with 1,658,880. Screens under 900 keep their size.
     * The bit rate is one bit per pixel, a key frame comes every second and VBR mode is requested.
     */
    private MediaFormat createDefaultVideoFormat(String mime) {
        DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int minShort = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        if (minShort >= 1440) {
            width = displayMetrics.widthPixels / 2;
            height = displayMetrics.heightPixels / 2;
        } else if (minShort >= 900) {
            width = (int) (displayMetrics.widthPixels * 0.8);
            height = (int) (displayMetrics.heightPixels * 0.8);
        }
        // These values are only logged; the size is not rounded to a multiple of 16.
        Log.i(TAG, "info width mod 16: " + (width % 16));
        Log.i(TAG, "info height mod 16: " + (height % 16));
        int bit;
        MediaFormat mediaFormat = null;
        bit = width * height;
        if (mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
            mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height);
        } else {
            mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        }
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bit);
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        return mediaFormat;
    }

    /**
     * Builds a fallback AVC format from the first AVC encoder in the list. It tries 1280x720, or
     * 720x1280 on a portrait screen, and then 1024x576, each at 24 fps. It returns null if neither
     * size is supported or the finished format is rejected. The bit rate again equals the pixel
     * count, for example 921,600 for 1280x720.
     */
    private MediaFormat createVideoFormat() {
        MediaCodecInfo codecInfo = selectCodec();
        if (codecInfo == null) {
            return null;
        }
        MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo
                .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.EncoderCapabilities encoderCapabilities = codecCapabilities
                .getEncoderCapabilities();
        MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities
                .getVideoCapabilities();
        DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();

        Log.i(TAG, "info frameRate: " + frameRate);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int videoWidth;
        int videoHeight;
        if (width > height) {
            videoWidth = 1280;
            videoHeight = 720;
        } else {
            videoWidth = 720;
            videoHeight = 1280;
        }
        Log.i(TAG, "info 720 areSizeAndRateSupported: " + videoCapabilities.areSizeAndRateSupported(videoWidth, videoHeight, frameRate));

        if (!videoCapabilities.areSizeAndRateSupported(videoWidth, videoHeight, frameRate)) {
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
            if (width > height) {
                videoWidth = 1024;
                videoHeight = 576;
            } else {
                videoWidth = 576;
                videoHeight = 1024;
            }
            Log.i(TAG, "info 576 areSizeAndRateSupported: " + videoCapabilities.areSizeAndRateSupported(videoWidth, videoHeight, frameRate));
            if (!videoCapabilities.areSizeAndRateSupported(videoWidth, videoHeight, frameRate)) {
                return null;
            }
        }
        int bit;
        MediaFormat mediaFormat;
        bit = videoWidth * videoHeight;
        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bit);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // Bit rate mode preference is VBR, then CQ, then CBR; if the encoder supports none of
        // them, no mode is set and the encoder default applies.
        if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
            Log.i(TAG, "info isBitrateModeSupported: BITRATE_MODE_VBR");
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)){
            Log.i(TAG, "info isBitrateModeSupported: BITRATE_MODE_CQ");
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
        } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
            Log.i(TAG, "info isBitrateModeSupported: BITRATE_MODE_CBR");
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        }
        if (!codecCapabilities.isFormatSupported(mediaFormat)) {
            return null;
        }
        return mediaFormat;
    }

    /**
     * Captures only audio that other playback streams mark as media or game, through the same
     * projection, as 44.1 kHz 16-bit stereo PCM with a buffer twice the minimum size. It then
     * finds and configures an AAC encoder for it. Returns false when no encoder matches or
     * creating one fails.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean createAudioEncoderAndAudioRecord() {
        int minBuffSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        MediaFormat mediaFormat;
        MediaCodecList codecList;
        String codecName;
        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .build();
        audioRecord = new AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(config)
                .setBufferSizeInBytes(minBuffSize * 2)
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .build())
                .build();
        Log.i(TAG, "audio minBuffsize: " + minBuffSize);
        Log.i(TAG, "audio getBufferSizeInFrames: " + audioRecord.getBufferSizeInFrames());
        Log.i(TAG, "audio getAudioSource: " + audioRecord.getAudioSource());
        // Fixed duration of one audio output frame, in microseconds
        perFrameTime = 23255L;
        Log.i(TAG, "audio AAC perFrameTime: " + perFrameTime);
        // The encoder's maximum input size is the minimum AudioRecord buffer, while the record
        // buffer is twice that size.
        mediaFormat = createAudioFormat(minBuffSize);
        Log.i(TAG, "created audio format: " + mediaFormat);
        try {
            codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            codecName = codecList.findEncoderForFormat(mediaFormat);
            Log.i(TAG, "audio codec: " + codecName);
            if (codecName == null) {
                return false;
            }
            audioEncoder = MediaCodec.createByCodecName(codecName);
            audioEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException e) {
            Log.e(TAG, "created audio encoder error: " + e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * AAC at the class's sample rate and channel count with a bit rate of 96 kbps; the maximum
     * input size limits how much PCM goes into a single input buffer.
     */
    private MediaFormat createAudioFormat(int bufferSize) {
        MediaFormat mediaFormat;
        mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        return mediaFormat;
    }

    /**
     * The output path is stored before the muxer is created, so currentFilePath already names the
     * file even if creating the muxer fails.
     */
    private boolean createMuxer() {
        currentFilePath = getFilePath(Environment.DIRECTORY_MOVIES, ".mp4");
        try {
            mediaMuxer = new MediaMuxer(currentFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * From M, each encoder gets its own HandlerThread, and its callback runs there. Below M, a
     * plain Thread running startCodecMux is built but not started. In both cases a muxer
     * HandlerThread is started to receive posted samples.
     */
    private void createThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            videoEncoderThread = new HandlerThread("videoEncoderThread");
            if (isAudioRecord) {
                audioEncoderThread = new HandlerThread("audioEncoderThread");
            }
            videoEncoderThread.start();
            if (isAudioRecord) {
                audioEncoderThread.start();
            }
            videoEncoderHandler = new Handler(videoEncoderThread.getLooper());
            if (isAudioRecord) {
                audioEncoderHandler = new Handler(audioEncoderThread.getLooper());
            }
            videoEncoder.setCallback(createVideoEncoderCallback(), videoEncoderHandler);
            if (isAudioRecord) {
                audioEncoder.setCallback(createAudioEncoderCallback(), audioEncoderHandler);
            }
        } else {
            mIsQuit = new AtomicBoolean(false);
            processMedia = new Thread(new Runnable() {
                @Override
                public void run() {
                    startCodecMux();
                }
            });
        }

        mediaMuxerThread = new HandlerThread("mediaMuxerThread");
        mediaMuxerThread.start();
        // The message's what field marks the sample's track, 1 for video and 2 for audio, as
        // writeFile expects.
        mediaMuxerHandler = new Handler(mediaMuxerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                SampleData sampleData = (SampleData) msg.obj;
                ByteBuffer byteBuffer = sampleData.getByteBuffer();
                MediaCodec.BufferInfo bufferInfo = sampleData.getBufferInfo();
                writeFile(byteBuffer, bufferInfo, msg.what);
            }
        };

    }

    /**
     * Runs on the muxer thread. It drops samples while paused, before the muxer starts, after the
     * track has ended, and when they are empty or carry codec config data, which the muxer already
     * has from the track format. Video times are made relative to the first video sample: if it
     * came at 8,000,000 µs, one at 8,500,000 becomes 500,000, and with a 200 ms pause before it is
     * written at 300,000.
     */
    private void writeFile(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo, int what) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && mIsQuit.get()) {
                return;
            }
            if (isPause) {
                return;
            }
            if (!isOutput.get()) {
                Log.i(TAG, "discard video or audio frame");
                return;
            }
            if (byteBuffer != null && bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                if (what == 1) {
                    if (isVideoPreEnd.get()) {
                        return;
                    }
                    if (videoOutputStartTime == 0) {
                        videoOutputStartTime = bufferInfo.presentationTimeUs;
                    }
                    bufferInfo.presentationTimeUs -= videoOutputStartTime;
                    videoCurrentPresentationTime = bufferInfo.presentationTimeUs;
                    bufferInfo.presentationTimeUs -= timeOffset / 1000;
                    mediaMuxer.writeSampleData(videoTrackIndex.get(), byteBuffer, bufferInfo);
                } else if (what == 2 && isAudioRecord) {
                    if (isAudioPreEnd.get()) {
                        return;
                    }
                    if (videoOutputStartTime == 0) {
                        Log.i(TAG, "video no start. discard audio frame");
                        return;
                    }
                    // Audio ignores the encoder timestamp and uses the running counter, kept
                    // within 100,000 µs of the video. With video at 1,000,000 µs, a counter of
                    // 1,150,000 drops the sample. A counter of 850,000 writes it at 1,000,000 and
                    // moves the counter to 1,000,000 plus perFrameTime. Anything in between is
                    // written as is, and the counter moves on by perFrameTime.
                    bufferInfo.presentationTimeUs = currentOutputPresentationTime;
                    if (bufferInfo.presentationTimeUs > videoCurrentPresentationTime + 100 * 1000) {
                        Log.i(TAG, "audio over video. discard audio frame");
                        return;
                    }
                    if (bufferInfo.presentationTimeUs < videoCurrentPresentationTime - 100 * 1000) {
                        Log.i(TAG, "video over audio.");
                        bufferInfo.presentationTimeUs = videoCurrentPresentationTime;
                        currentOutputPresentationTime = videoCurrentPresentationTime + perFrameTime;
                    } else {
                        currentOutputPresentationTime += perFrameTime;
                    }
                    bufferInfo.presentationTimeUs -= timeOffset / 1000;
                    mediaMuxer.writeSampleData(audioTrackIndex.get(), byteBuffer, bufferInfo);
                }
            } else {
                Log.i(TAG, "discard video or audio frame");
            }

            // The end-of-stream check also runs for samples dropped above as empty or config data,
            // so a bare end-of-stream buffer still ends its track.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (what == 1) {
                    isVideoPreEnd.set(true);
                    Log.i(TAG, "video Pre-end");
                } else if (what == 2 && isAudioRecord) {
                    isAudioPreEnd.set(true);
                    Log.i(TAG, "audio Pre-end");
                }
            }
            // Releases once recording is stopped and every track in use has ended: video and audio
            // when audio is recorded, otherwise video alone. The path is then reported, which is
            // the deferred report stopRecord skipped.
            if (isAudioRecord && isAudioPreEnd.get() && !isRecording.get() && isVideoPreEnd.get()
                    || !isAudioRecord && !isRecording.get() && isVideoPreEnd.get()) {
                release();
                if (stopCallback != null) {
                    reportRecordedFile();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "mediaMuxer write sample data error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * The video encoder takes input from its surface, so the input callback has nothing to do;
     * only output, errors and format changes are handled.
     */
    private MediaCodec.Callback createVideoEncoderCallback() {
        return new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@Nullable MediaCodec codec, int index) {

            }

            @Override
            public void onOutputBufferAvailable(@Nullable MediaCodec codec, int index, @Nullable MediaCodec.BufferInfo info) {
                if (codec == null) {
                    return;
                }
                try {
                    // The data is copied and the BufferInfo duplicated before releaseOutputBuffer,
                    // because the codec owns that buffer again once it is released and the muxer
                    // thread reads the sample later.
                    ByteBuffer byteBuffer = codec.getOutputBuffer(index);
                    if (videoOutputBuffer == null) {
                        videoOutputBuffer = byteBuffer.isDirect() ? ByteBuffer.allocateDirect(byteBuffer.capacity())
                                : ByteBuffer.allocate(byteBuffer.capacity());
                        copyData(byteBuffer, videoOutputBuffer);
                    } else {
                        copyData(byteBuffer, videoOutputBuffer);
                    }
                    MediaCodec.BufferInfo newInfo = deepCopy(info);
                    codec.releaseOutputBuffer(index, false);
                    if (isPause) {
                        return;
                    }
                    if (isVideoPreEnd.get()) {
                        return;
                    }
                    if (!isOutput.get()) {
                        Log.i(TAG, "discard video frame");
                        return;
                    }
                    // After stop is requested, the next video sample that is not already flagged
                    // is relabelled as END_OF_STREAM, with its other flags replaced. This ends the
                    // video track without waiting for the encoder's own end-of-stream buffer.
                    if (audioRecordEnd && newInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        newInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        Log.i(TAG, "video encoder send BUFFER_FLAG_END_OF_STREAM");
                    }
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = new SampleData(videoOutputBuffer, newInfo);
                    mediaMuxerHandler.sendMessage(message);
                    videoOutputBuffer = null; // the queued message keeps this copy
                    // The encoder is stopped right after its final sample is posted; writeFile
                    // then releases everything once the muxer thread reaches that sample.
                    if ((newInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i(TAG, "video encoder stop");
                        videoEncoder.stop();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "video encoder output error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(@Nullable MediaCodec codec, @Nullable MediaCodec.CodecException e) {
                if (e != null) {
                    Log.e(TAG, "video encoder error: " + e.getDiagnosticInfo());
                }
            }

            // Adds the video track. MediaMuxer must have every track before start, so the muxer
            // starts here only if audio is not recorded or its track already exists; otherwise the
            // audio callback starts it.
            @Override
            public void onOutputFormatChanged(@Nullable MediaCodec codec, @Nullable MediaFormat format) {
                if (format != null) {
                    Log.i(TAG, "video encoder changed. mediaMuxer addTrack format: " + format);
                    videoTrackIndex.set(mediaMuxer.addTrack(format));
                    if (isAudioRecord) {
                        if (audioTrackIndex.get() != -1) {
                            mediaMuxer.start();
                            isOutput.set(true);
                        }
                    } else {
                        mediaMuxer.start();
                        isOutput.set(true);
                    }
                }
            }
        };
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private MediaCodec.Callback createAudioEncoderCallback() {
        return new MediaCodec.Callback() {
            // Reads PCM without blocking straight into the codec's input buffer; a negative result
            // from read is treated as 0 bytes. Until output starts, the buffer is queued with size
            // 0, so PCM read before then is discarded. After that the input time grows by the
            // bytes read: 4096 bytes gives 4096 * 1,000,000 / 176,400 = 23,219 µs.
            @Override
            public void onInputBufferAvailable(@Nullable MediaCodec codec, int index) {
                try {
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    int size = audioRecord.read(buffer, buffer.limit(), AudioRecord.READ_NON_BLOCKING);
                    if (size < 0) {
                        Log.e(TAG, "fetchPcmFromDevice: audio ignore, no data to read" + " size: " + size);
                        size = 0;
                    }
                    if (!isOutput.get()) {
                        codec.queueInputBuffer(index, 0, 0, 0, 0);
                    } else {
                        codec.queueInputBuffer(index, 0, size, currentInputPresentationTime, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                        // 176400 bytes per second: 44100 Hz, 16-bit, stereo
                        long incrementPresentationTimeMicroSec = size * 1000000L / 176400L;
                        currentInputPresentationTime += incrementPresentationTimeMicroSec;
                    }
                }catch (Exception e) {
                    Log.e(TAG, "audio encoder input error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onOutputBufferAvailable(@Nullable MediaCodec codec, int index, @Nullable MediaCodec.BufferInfo info) {
                if (codec == null) {
                    return;
                }
                try {
                    ByteBuffer byteBuffer = codec.getOutputBuffer(index);
                    if (audioOutputBuffer == null) {
                        audioOutputBuffer = byteBuffer.isDirect() ? ByteBuffer.allocateDirect(byteBuffer.capacity())
                                : ByteBuffer.allocate(byteBuffer.capacity());
                        copyData(byteBuffer, audioOutputBuffer);
                    } else {
                        copyData(byteBuffer, audioOutputBuffer);
                    }
                    MediaCodec.BufferInfo newInfo = deepCopy(info);
                    codec.releaseOutputBuffer(index, false);
                    if (isPause) {
                        return;
                    }
                    if (isAudioPreEnd.get()) {
                        return;
                    }
                    if (!isOutput.get()) {
                        Log.i(TAG, "discard audio frame");
                        return;
                    }
                    // After stop is requested, every audio sample is relabelled END_OF_STREAM, so
                    // the first one after the request ends the audio track and stops the encoder.
                    if (audioRecordEnd) {
                        newInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        Log.i(TAG, "audio encoder send BUFFER_FLAG_END_OF_STREAM");
                    }
                    Message message = Message.obtain();
                    message.what = 2;
                    message.obj = new SampleData(audioOutputBuffer, newInfo);
                    mediaMuxerHandler.sendMessage(message);
                    audioOutputBuffer = null; // the queued message keeps this copy
                    if ((newInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i(TAG, "audio encoder stop");
                        audioEncoder.stop();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "audio encoder output error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(@Nullable MediaCodec codec, @Nullable MediaCodec.CodecException e) {
                if (e != null) {
                    Log.e(TAG, "audio encoder error: " + e.getDiagnosticInfo());
                }
            }

            // The audio side of the muxer start: it starts only once the video track has been
            // added, whichever format arrives second.
            @Override
            public void onOutputFormatChanged(@Nullable MediaCodec codec, @Nullable MediaFormat format) {
                if (format != null) {
                    Log.i(TAG, "audio encoder changed. mediaMuxer addTrack format: " + format);
                    audioTrackIndex.set(mediaMuxer.addTrack(format));
                    if (videoTrackIndex.get() != -1) {
                        mediaMuxer.start();
                        isOutput.set(true);
                    }
                }
            }
        };
    }

    /**
     * Polling loop used below M, where audio is never recorded. It waits up to 33,333 µs for video
     * output and sleeps 10 ms when none is ready. On the format change it adds the video track and
     * starts the muxer at once. Samples are copied and posted just as in the M and later callback.
     * The loop exits on mIsQuit, on an ended video track or when output is off, and the finally
     * block always tears down.
     */
    private void startCodecMux() {
        Log.i("TaiyouSDK", "startCodecMux");
        try {
            while (!mIsQuit.get()) {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputBufferId = videoEncoder.dequeueOutputBuffer(bufferInfo, 33333L);
                if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = videoEncoder.getOutputFormat();
                    videoTrackIndex.set(mediaMuxer.addTrack(newFormat));
                    mediaMuxer.start();
                    isOutput.set(true);
                } else if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Log.i(TAG, "video retrieving buffers time out!");
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (outputBufferId >= 0) {
                    ByteBuffer byteBuffer = videoEncoder.getOutputBuffer(outputBufferId);
                    if (videoOutputBuffer == null) {
                        videoOutputBuffer = byteBuffer.isDirect() ? ByteBuffer.allocateDirect(byteBuffer.capacity())
                                : ByteBuffer.allocate(byteBuffer.capacity());
                        copyData(byteBuffer, videoOutputBuffer);
                    } else {
                        copyData(byteBuffer, videoOutputBuffer);
                    }
                    MediaCodec.BufferInfo newInfo = deepCopy(bufferInfo);
                    videoEncoder.releaseOutputBuffer(outputBufferId, false);
                    // A paused sample is skipped and polling goes on, unlike the ended or
                    // not-yet-output cases below, which leave the loop.
                    if (isPause) {
                        continue;
                    }
                    if (isVideoPreEnd.get()) {
                        return;
                    }
                    if (!isOutput.get()) {
                        Log.i(TAG, "discard video frame");
                        return;
                    }
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = new SampleData(videoOutputBuffer, newInfo);
                    mediaMuxerHandler.sendMessage(message);
                    videoOutputBuffer = null; // the queued message keeps this copy
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseForSynchronize();
        }
    }

    /**
     * Marks audio as ending and signals end of stream on the video input surface; the encoder
     * callbacks finish both tracks from there. If signalling throws, the callback gets an empty
     * string and the session is released at once.
     */
    private void onStopRecord() {
        try {
            Log.i("TaiyouSDK", "video and audio send signalEndOfInputStream");
            audioRecordEnd = true;
            if (videoEncoder != null) {
                videoEncoder.signalEndOfInputStream();
            }
        } catch (Exception e) {
            stopCallback.complete("");
            release();
            e.printStackTrace();
        }
    }

    /**
     * Tears down every session object. Each step is guarded by a null check, so partial setups and
     * repeated calls both work. Every field is nulled, so pause, resume and stop see no session
     * and a later startRecord builds everything afresh. On Q and later the foreground service is
     * stopped, even after an exception. When writeFile calls this on the muxer thread, quitting
     * that thread ends its loop only after the current message.
     */
    private void release() {
        try {
            isRecording.set(false);
            if (isOutput != null) {
                isOutput.set(false);
            }
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }
            if (mediaMuxer != null) {
                // MediaMuxer.stop throws IllegalStateException when the muxer was never started;
                // catching it lets release go on.
                try { mediaMuxer.stop(); } catch (IllegalStateException e) { e.printStackTrace(); } // never started
                mediaMuxer.release();
                mediaMuxer = null;
            }
            if (audioEncoder != null) {
                audioEncoder.release();
                audioEncoder = null;
            }
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
            if (audioEncoderThread != null) {
                audioEncoderThread.quit();
                audioEncoderThread = null;
            }
            if (videoEncoderThread != null) {
                videoEncoderThread.quit();
                videoEncoderThread = null;
            }
            if (mediaMuxerThread != null) {
                mediaMuxerThread.quit();
                mediaMuxerThread = null;
            }
            audioEncoderHandler = null;
            videoEncoderHandler = null;
            mediaMuxerHandler = null;
            videoTrackIndex = null;
            audioTrackIndex = null;
            isOutput = null;
            isAudioPreEnd = null;
            isVideoPreEnd = null;
            audioOutputBuffer = null;
            videoOutputBuffer = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (recordService != null) {
                    recordService.stopForegroundAndService();
                    recordService = null;
                }
            }
            Log.i(TAG, "screen record release");
        }catch (Exception e) {
            e.printStackTrace();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (recordService != null) {
                    recordService.stopForegroundAndService();
                    recordService = null;
                }
            }
        }

    }

    /**
     * Teardown for the polling path below M, run from the polling thread's finally block. The
     * muxer thread is quit safely and joined before the muxer stops, so samples already queued are
     * written first. The audio objects are left alone because audio is not recorded below Q.
     */
    private void releaseForSynchronize() {
        isOutput.set(false);
        if (processMedia != null) {
            processMedia = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder.release();
        }
        if (mediaMuxer != null) {
            if (mediaMuxerThread != null) { // let the muxer thread finish what it is writing
                mediaMuxerThread.quitSafely();
                try { mediaMuxerThread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            try { mediaMuxer.stop(); } catch (IllegalStateException e) { e.printStackTrace(); } // never started
            mediaMuxer.release();
            mediaMuxer = null;
        }
        if (mediaMuxerThread != null) {
            mediaMuxerThread.quit();
            mediaMuxerThread = null;
        }
        mediaMuxerHandler = null;
        videoTrackIndex = null;
        isVideoPreEnd = null;
        videoOutputBuffer = null;
    }


    /**
     * A random UUID file name under the recordings folder, so every recording and screenshot gets
     * a new file.
     */
    private String getFilePath(String directoryType, String suffixName) {
        return FileUtils.getNewFilePath(directoryType, "/ZenbeNo/" + UUID.randomUUID().toString() + suffixName);
    }

    /**
     * At M and below, the surface color format is returned without a lookup. Up to N_MR1, the
     * named software H.264 encoder gets YUV420 planar. Otherwise the named encoder is looked up:
     * surface format first, then the first of the listed YUV formats, then the first format the
     * codec lists. Returns 0 when no encoder has that name, which the caller treats as failure.
     */
    private int getSupportColorFormat(String mimeType, String codecName) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        }else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && codecName.equals("OMX.google.h264.encoder")) {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        }
        int colorFormat = 0;
        MediaCodecInfo mediaCodecInfo = null;
        MediaCodecInfo[] mediaCodecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo codecInfo : mediaCodecInfos) {
            // When several entries share the name, the last one in the list is used.
            if (codecInfo.isEncoder() && codecInfo.getName().equalsIgnoreCase(codecName)) {
                mediaCodecInfo = codecInfo;
            }
        }
        if (mediaCodecInfo == null) {
            return colorFormat;
        } else {
            MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(mimeType);
            for (int format : codecCapabilities.colorFormats) { // the input comes from a surface
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) return format;
            }
            for (int i = 0; i < codecCapabilities.colorFormats.length; i++) {
                int tmp = codecCapabilities.colorFormats[i];
                if (tmp == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ||
                        tmp == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ||
                        tmp == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible ||
                        tmp == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface ||
                        tmp == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible
                ) {
                    colorFormat = codecCapabilities.colorFormats[i];
                    return colorFormat;
                }
            }
            colorFormat = codecCapabilities.colorFormats[0];
            return colorFormat;
        }
    }

    /**
     * Returns the first encoder in list order that advertises AVC, or null if none does; the
     * labelled break leaves both loops on the first match.
     */
    private MediaCodecInfo selectCodec() {
        MediaCodecInfo selectCodecInfo = null;
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        search:
        for (MediaCodecInfo codecInfo : mediaCodecInfos) {
            if (!codecInfo.isEncoder()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) {
                    selectCodecInfo = codecInfo;
                    break search;
                }
            }
        }
        return selectCodecInfo;
    }

    /**
     * Logs the name and capabilities of every encoder that lists the given MIME type; it returns
     * nothing and changes no state.
     */
    private void selectCodecTest(String mimeType) {
        MediaCodecInfo selectCodecInfo = null;
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo codecInfo : mediaCodecInfos) {
            if (!codecInfo.isEncoder()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (mimeType.equalsIgnoreCase(type)) {
                    selectCodecInfo = codecInfo;
                    Log.i(TAG, "mime: " + mimeType + "Codec: " + selectCodecInfo.getName());
                    printCodecSupportInfo(mimeType, selectCodecInfo);
                }
            }
        }

    }

    /**
     * Logs the encoder, video, color format and profile capabilities of one codec. It reads video
     * capabilities, so it expects a video MIME type. The P and Q checks guard the getters added in
     * those versions.
     */
    private void printCodecSupportInfo(String mimeType, MediaCodecInfo codecInfo) {
        MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo
                .getCapabilitiesForType(mimeType);
        MediaCodecInfo.EncoderCapabilities encoderCapabilities = codecCapabilities
                .getEncoderCapabilities();
        MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities
                .getVideoCapabilities();
        Log.i(TAG, "info getSupportedFrameRates: " + videoCapabilities.getSupportedFrameRates());
        Log.i(TAG, "info getBitrateRange: " + videoCapabilities.getBitrateRange().toString());
        Log.i(TAG, "info getSupportedHeights: " + videoCapabilities.getSupportedHeights().toString());
        Log.i(TAG, "info getSupportedWidths: " + videoCapabilities.getSupportedWidths().toString());
        Log.i(TAG, "info getHeightAlignment: " + videoCapabilities.getHeightAlignment());
        Log.i(TAG, "info getWidthAlignment: " + videoCapabilities.getWidthAlignment());
        Log.i(TAG, "info getComplexityRange: " + encoderCapabilities.getComplexityRange());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.i(TAG, "info getQualityRange: " + encoderCapabilities.getQualityRange());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.i(TAG, "info isHardwareAccelerated: " + codecInfo.isHardwareAccelerated());
            Log.i(TAG, "info isSoftwareOnly: " + codecInfo.isSoftwareOnly());
            Log.i(TAG, "info isVendor: " + codecInfo.isVendor());
        }
        if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
            Log.i(TAG, "info isBitrateModeSupported: BITRATE_MODE_VBR");
        } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)){
            Log.i(TAG, "info isBitrateModeSupported: BITRATE_MODE_CBR");
        } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
            Log.i(TAG, "info isBitrateModeSupported: BITRATE_MODE_CQ");
        }
        Log.i(TAG, "info colorFormats: " + Arrays.toString(codecCapabilities.colorFormats));
        final MediaCodecInfo.CodecProfileLevel[] profileLevels = codecCapabilities.profileLevels;
        for (final MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            Log.i(TAG, "info profile: " + profileLevel.profile);
            Log.i(TAG, "info level: " + profileLevel.level);
        }
        Log.i(TAG, "info getDefaultFormat: " + codecCapabilities.getDefaultFormat());
    }

    /**
     * A separate BufferInfo, so writeFile and the callbacks can rewrite presentationTimeUs and
     * flags on the copy alone.
     */
    private MediaCodec.BufferInfo deepCopy(MediaCodec.BufferInfo orig) {
        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
        copy.set(orig.offset, orig.size, orig.presentationTimeUs, orig.flags);
        return copy;
    }

    /**
     * Clears the target, copies the bytes from the source position up to its limit, then flips the
     * target so it reads from 0 up to the copied length. The target is sized to the source's
     * capacity, so the copy always fits; the source ends with its position at its limit.
     */
    private void copyData(ByteBuffer orig, ByteBuffer copy) {
        ((Buffer) copy).clear();
        copy.put(orig);
        ((Buffer) copy).flip();
    }
}
