/*
 * File helpers that copy a file, choose an app-specific storage root, prepare a path under it,
 * list a directory and delete a file. getNewFilePath builds on getExternalPath, which reads the
 * current Unity activity, so both need that activity to be set. Failures are logged or printed and
 * turned into false, an empty string or null rather than thrown.
 */
package com.zenbeno.unitysdk.utils;

import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Objects;

public class FileUtils {
    /**
     * Returns false when the source is absent or any I/O step throws. FileOutputStream truncates
     * an existing dest file before the copy.
     */
    public static boolean copyFileUsingFileChannels(String source, String dest) {
        File fromFile = new File(source);
        if (!fromFile.exists()) {
            return false;
        }
        try (FileChannel inputChannel = new FileInputStream(fromFile).getChannel();
             FileChannel outputChannel = new FileOutputStream(new File(dest)).getChannel()) {
            // Copies size bytes from the start of the source into dest, starting at position 0.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static String getExternalPath(String type) {
        String ret;
        // External app storage is used when media is mounted or the storage isn't removable;
        // otherwise the internal files directory is used. requireNonNull throws if
        // getExternalFilesDir returns null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            ret = Objects.requireNonNull(UnityPlayer.currentActivity.getExternalFilesDir(type)).getAbsolutePath();
            Log.i("TaiyouSDK", "get External Path");
        } else {
            ret = UnityPlayer.currentActivity.getFilesDir().getAbsolutePath();
            Log.i("TaiyouSDK", "get Internal Path");
        }
        return ret;
    }

    public static String getNewFilePath(String type, String fileName) {
        try {
            // No separator is added, so fileName should begin with "/". For example, root /x/files
            // and "/a/b.txt" give /x/files/a/b.txt, and the directory /x/files/a is created.
            String path = getExternalPath(type) + fileName;
            File dir = new File(path).getParentFile();
            // A failed mkdirs is only logged; the path is still returned.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.e("TaiyouSDK", "Directory creation failed.");
                }
            }
            return path;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String[] getAllPath(String filePath) {
        try {
            File f = new File(filePath);
            // File.list returns null when the path is not a directory or can't be read.
            return f.list();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void deleteFile(String filePath) {
        try {
            File f = new File(filePath);
            if (f.exists()) {
                if (!f.delete()) {
                    Log.e("TaiyouSDK", "file delete failed. path: " + filePath);
                }
            } else {
                // A missing file only produces a warning; nothing is thrown.
                Log.w("TaiyouSDK", "file delete failed. file not exists. path: " + filePath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
