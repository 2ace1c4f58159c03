/*
 * Downloads the images of an image list on a background thread into the activity's private files
 * directory, records each item's local file URI, then deletes files containing the name prefix
 * that this run did not reserve, and finally runs the completion callback on the main thread.
 * startDownload drains a queue copied from the list in order. Each item gets a name from
 * transFileName and is fetched by downloadOne, which reuses an existing file or decodes the
 * download via downloadBitmap and saves it as PNG.
 */
package com.zenbeno.unitysdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.zenbeno.unitysdk.protocol.ImageItem;
import com.zenbeno.unitysdk.protocol.ImageItemList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ImageItemDownloader extends AsyncTask<String, Integer, Boolean> {
    private ImageItemList imageList;
    private Queue<ImageItem> waitQueue;
    private ImageItem curItem;
    private Activity parentAct;
    private String namePrefix;
    /**
     * Names used by this run; removeUnusedFile deletes any file containing the prefix whose name
     * is not in this list.
     */
    private List<String> reservedFileName = new ArrayList<>();
    private Runnable runnable;

    public ImageItemDownloader(Activity act, ImageItemList list, String prefix, Runnable onComplete) {
        this.parentAct = act;
        this.imageList = list;
        this.namePrefix = prefix;
        this.runnable = onComplete;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // The queue is a copy, so removing from it leaves imageList's size unchanged, but the
        // items are shared and get their paths set in place.
        waitQueue = new LinkedList<>(imageList);
        return this.startDownload();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the main thread after the background work, whatever the result.
        this.runnable.run();
    }

    private Boolean startDownload() {
        Boolean success = true;
        try {
            while (!waitQueue.isEmpty()) {
                curItem = waitQueue.remove();
                String url = curItem.getImageUrl();

                String targetName = transFileName(curItem.getImageId(), url);
                // Reserved before downloading, so cleanup never deletes a file named for an item
                // in this list.
                reservedFileName.add(targetName);
                Uri uri = this.downloadOne(url, targetName);
                if (uri != null) {
                    curItem.setLocalFilePath(uri);
                }
            }
            // Reached only when the loop ends without an exception; an escaped exception skips
            // cleanup but the callback still runs.
            this.removeUnusedFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    private String transFileName(Long imageId, String url) {
        // Takes the text after the last slash, or the whole URL if there is none: prefix "banner",
        // id 42 and a URL ending "/img/b.png" give "banner_42_b.png".
        String nameTail = url.substring(url.lastIndexOf('/') + 1);
        return String.format("%s_%d_%s", namePrefix, imageId, nameTail);
    }

    private Uri downloadOne(String url, String fileName) {
        File file = new File(parentAct.getFilesDir(), fileName);
        // 文件是否已存在
        if (file.exists()) {
            return Uri.fromFile(file);
        }

        try {
            Bitmap bmp = this.downloadBitmap(url);
            if (bmp != null) {
                // openFileOutput writes into getFilesDir() under the same name, so the URI built
                // from file points at what is written here; the data is PNG whatever extension the
                // name carries.
                FileOutputStream fos = parentAct.openFileOutput(fileName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                return Uri.fromFile(file);
            }
        } catch (Exception e) {
            Log.e("TaiyouSDK", "downloadOne: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return null;
    }

    private Bitmap downloadBitmap(String url) {
        Bitmap bmpResult = null;
        HttpURLConnection conn = null;

        try {
            URL uri = new URL(url);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream ins = conn.getInputStream();
            bmpResult = BitmapFactory.decodeStream(ins);
            ins.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }

        return bmpResult;
    }

    private void removeUnusedFile() {
        for (File file : parentAct.getFilesDir().listFiles()) {
            if (!file.isFile())
                continue;
            String name = file.getName();
            // Matches the prefix anywhere in the name, not just at the start.
            if (name.contains(this.namePrefix)) {
                if (!reservedFileName.contains(name))
                    file.delete();
            }
        }
    }
}
