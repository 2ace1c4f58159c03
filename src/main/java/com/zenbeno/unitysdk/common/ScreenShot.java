/*
 * Draws an account screenshot by copying a classpath background image onto a new bitmap and adding
 * the uid and a localized caption cleaned by `decodeWML`. The bitmap is then saved as a JPEG:
 * below Android 10 under DCIM/Camera/folder, and from Android 10 into app storage plus a
 * `MediaStore` entry under Pictures/folder. Unity learns the outcome as "true" or "false" through
 * `onCaptureResult`.
 */
package com.zenbeno.unitysdk.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScreenShot {
    /**
     * Name of the Unity-side method that receives the capture result string.
     */
    private static String UNITY_SEND_CALLBACK = "OnCaptureResult";

    /**
     * `fileName` gets ".jpg" appended and `folder` names the gallery subfolder. Any exception
     * thrown anywhere below is caught at the end and reported as "false".
     */
    public void startAccountScreenShot(String folder, String fileName, String uid) {
        try {
            Log.d("Gtv3", "start screenshot SDK version:" + Build.VERSION.SDK_INT);
            // The background is read as a stream from the jar, not through Android resources, and
            // its width, height and config fix the output size.
            InputStream bgStream = getClass().getResourceAsStream("/res/drawable/pscr_bg.png");
            Bitmap bg = BitmapFactory.decodeStream(bgStream);
            bgStream.close();

            //produce a mutable bitmap for Canvas with the background's size and config
            Bitmap bitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());

            //create a canvas and load up the bitmap to draw on
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            //draw the bitmap
            canvas.drawBitmap(bg, new Matrix(), paint);
            // The saved state is restored after the caption, so the caption's translate does not
            // carry over.
            canvas.save();

            //Now just add some text to the bitmap
            //define what the text should look like (size, color)
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  //create a new anti-aliased Paint
            textPaint.setColor(Color.BLUE);                 //sets the color for this paint object, so the text will be this color
            textPaint.setTextSize(25);                      //sets the text size in pixels

            //draw the uid
            canvas.drawText(uid, 480, 380, textPaint);
            // `StaticLayout` needs a `TextPaint`; the caption is dark gray, while the uid drawn
            // above at fixed pixel position (480, 380) is blue.
            TextPaint captionPaint = new TextPaint();
            captionPaint.setColor(Color.DKGRAY);
            captionPaint.setTextSize(25);

            // With wml=true the caption from the locale table is unescaped and stripped of
            // private-use and U+202E characters. A missing key yields "", which draws nothing.
            String caption = decodeWML(i18n.get(UnityPlayer.currentActivity, TextId.client_capture), true);
            // Wraps the caption to 350 px, left aligned, with spacing multiplier 1 and no extra
            // spacing.
            StaticLayout captionLayout = new StaticLayout(caption, captionPaint, 350, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            // A layout draws at the canvas origin, so the canvas is moved to (420, 100) first.
            canvas.translate(420, 100);
            captionLayout.draw(canvas);

            canvas.restore();

            //save the image
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                //实例化一个路径，此路径字符串为图片路径
                String path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + folder
                        + "/" + fileName + ".jpg";

                // `path` only feeds this log and the scan broadcast below; the file itself is
                // built from the same parts.
                Log.d("Gtv3", "save path : " + path);
                try {
                    //依照此路径创建目录
                    File picFile = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + folder);
                    // If the directory cannot be created, the `FileOutputStream` constructor
                    // throws and the `MediaStore` fallback runs instead.
                    if (!picFile.isDirectory()) {
                        picFile.mkdirs();
                    }
                    File tmpFile = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + folder, fileName + ".jpg");
                    //创建文件流
                    FileOutputStream out = new FileOutputStream(tmpFile);

                    // 写入数据
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    // 关闭文件流
                    out.flush();
                    out.close();
                    Log.d("Gtv3", "save img success!");
                } catch (Exception e) {
                    // Fallback when the direct write fails: `insertImage` stores the bitmap in the
                    // system image collection with `fileName` as title; if that fails too, the
                    // result is "false".
                    if (MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getApplicationContext().getContentResolver(),
                            bitmap, fileName, folder + ": one key login account") == null) throw e;
                }
                // Asks the media scanner to index the path so the image shows in the gallery; the
                // broadcast is sent after either the direct write or the fallback.
                UnityPlayer.currentActivity.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + path))); //刷新图片
                Log.d("Gtv3", "reflash!");
            }
            else { //Android 10 及以上
                File externalFile = null;
                // The first entry is the primary external storage's app-specific Pictures
                // directory.
                File[] primaryDirs = UnityPlayer.currentActivity.getApplicationContext().getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
                if (primaryDirs != null && primaryDirs.length > 0) {
                    externalFile = primaryDirs[0];
                    Log.d("Gtv3", primaryDirs[0].toString());
                }

                // Returning here skips `onCaptureResult`, so Unity gets no result in this case.
                if (externalFile == null) {
                    return;
                }

                // This app-storage copy omits `folder`, which is used only in the `MediaStore`
                // entry below.
                String path = externalFile + "/" + fileName + ".jpg";
                Log.d("Gtv3", "primaryDir:" + externalFile);
                Log.d("Gtv3", "path:" + path);
                //创建文件流
                FileOutputStream out = new FileOutputStream(path);

                // 写入数据
                Log.d("Gtv3", "save path : " + path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // 关闭文件流
                out.flush();
                out.close();
                Log.d("Gtv3", "save img success!");

                ContentValues values = new ContentValues();
                String relativeLocation = Environment.DIRECTORY_PICTURES;
                Log.d("Gtv3", "relativeLocation:" + relativeLocation);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".jpg");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                // `RELATIVE_PATH` places the public copy in Pictures/folder on shared storage,
                // with the given display name and JPEG MIME type.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation + "/" + folder);

                OutputStream outputStream = null;
                ContentResolver contentResolver = UnityPlayer.currentActivity.getApplicationContext().getContentResolver();
                // 执行insert方法，向系统文件夹中添加文件
                // 若执行成功，返回insetUri
                Uri insetUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // `insert` returns null on failure; then nothing is written to the public copy and
                // the result is "false".
                Log.d("Gtv3", "insetUri:" + insetUri);
                if (insetUri == null) throw new IOException("media store insert failed: " + fileName);
                try {
                    if (insetUri != null) {
                        outputStream = contentResolver.openOutputStream(insetUri);
                    }
                    // The bitmap is compressed a second time into this stream, so the image ends
                    // up both in app storage and in shared Pictures.
                    if (outputStream != null) {
                        //压缩到输出流
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        Log.d("Gtv3", "img to pictures success!");
                    }
                } catch (IOException e) {
                    Log.w("Gtv3", "fail: " + e.getCause());
                    throw e;
                } finally {
                    // `finally` closes the provider stream even when compress throws; close
                    // failures are only logged.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            Log.w("Gtv3", "fail in close: " + e.getCause());
                        }
                    }
                }
            }

            onCaptureResult("true");
        } catch (Exception e) {
            Log.d("Gtv3", e.getMessage());
            onCaptureResult("false");
        }
    }

    /**
     * `UnitySendMessage` delivers the string to the `OnCaptureResult` method of the GameObject
     * named by `SDKProxyHelper.SDK_CAPTURE_OBJ`.
     */
    public static void onCaptureResult(String result) {
        UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_CAPTURE_OBJ, UNITY_SEND_CALLBACK, result);
    }

    /**
     * Copies the input one character at a time, dropping characters invalid in XML and, when wml
     * is true, the private-use ranges and U+202E. '&' sequences are matched against named
     * entities, including double-escaped forms, or parsed as numeric references. Unknown sequences
     * keep the '&' and the rest is copied as is. For example, "a&amp;lt;b" gives "a<b", and null
     * or "" gives "".
     */
    public static String decodeWML(String in, boolean wml) {
        if (null == in || in.isEmpty()) return "";
        final StringBuilder wml_decode = new StringBuilder(in.length());
        // Each entity branch moves i to the last character it consumed, and the loop's ++i steps
        // past it.
        for (int i = 0, length = in.length(); i < length; ++i) {
            char c = in.charAt(i);
            // A valid pair is read as one code point and ++i skips its low half. For an unpaired
            // high surrogate, `codePointAt` returns the lone char, so c32 == c and it is dropped.
            if (Character.isHighSurrogate(c)) { // Surrogate pair
                int c32 = in.codePointAt(i);
                if (c32 != c) { // Surrogate pair
                    if (!isXMLCharacter(c32)) {
                        ++i;
                    } else if (wml && ((c32 >= 0xF0000 && c32 <= 0xFFFFD) || (c32 >= 0x100000 && c32 <= 0x10FFFD))) {
                        ++i;    // wml PUA F0000:FFFFD, 100000:10FFFD
                    } else {
                        wml_decode.appendCodePoint(c32);
                        ++i;
                    }
                }
                continue;
            } else if (!isXMLCharacter(c)) {
                // Lone low surrogates (0xDC00–0xDFFF) are dropped here, since they fail
                // `isXMLCharacter`.
                continue;
            } else if (wml && (c >= 0xE000 && c <= 0xF8FF)) {
                continue;   // wml PUA E000:F8FF
            } else if (wml && c == 0x202E) {
                continue;   // wml 202E
            } else if (c != '&') {
                wml_decode.append(c);
                continue;
            }

            // Longer names are tested first, so "&amp;lt;" (8 chars) becomes "<" via i += 7 plus
            // the loop's ++i, rather than "&" followed by "lt;".
            if (in.startsWith("&amp;amp;", i)) {
                wml_decode.append("&");
                i += 8;
            } else if (in.startsWith("&amp;gt;", i)) {
                wml_decode.append(">");
                i += 7;
            } else if (in.startsWith("&amp;lt;", i)) {
                wml_decode.append("<");
                i += 7;
            } else if (in.startsWith("&amp;apos;", i)) {
                wml_decode.append("'");
                i += 9;
            } else if (in.startsWith("&amp;quot;", i)) {
                wml_decode.append("\"");
                i += 9;
            } else if (in.startsWith("&amp;nbsp;", i)) {
                wml_decode.append(" ");
                i += 9;
            } else if (in.startsWith("&amp;", i)) {
                wml_decode.append("&");
                i += 4;
            } else if (in.startsWith("&gt;", i)) {
                wml_decode.append(">");
                i += 3;
            } else if (in.startsWith("&lt;", i)) {
                wml_decode.append("<");
                i += 3;
            } else if (in.startsWith("&apos;", i)) {
                wml_decode.append("'");
                i += 5;
            } else if (in.startsWith("&quot;", i)) {
                wml_decode.append("\"");
                i += 5;
            } else if (in.startsWith("&nbsp;", i)) {
                wml_decode.append(" ");
                i += 5;
            } else if (in.startsWith("&#", i)) {
                int semiColon = -1;
                final int beginNum = i + 2;
                // The ';' must be one of the eight characters after "&#", so the number has at
                // most seven characters and fits in an int.
                for (int j = beginNum; (j < (i + 10)) && (j < length); ++j) {
                    if (in.charAt(j) == ';') {
                        semiColon = j;
                        break;
                    }
                }
                // Requiring at least one character before ';' keeps `hexString` non-empty for
                // `charAt(0)`.
                if (semiColon > beginNum) {
                    final String hexString = in.substring(beginNum, semiColon);
                    try {
                        // A leading 'x' selects hex: "&#x41;" gives `hexString` "x41" and entity
                        // 65 ('A'), and i advances by 3 + 2, then ++i, consuming all six
                        // characters.
                        boolean isx16 = ('x' == hexString.charAt(0));
                        final int entity;
                        if (isx16) {
                            entity = Integer.parseInt(hexString.substring(1), 16);
                        } else {
                            entity = Integer.parseInt(hexString, 10);
                        }

                        // An out-of-range code point keeps only the '&' without advancing i, so
                        // "#...;" is then copied as plain text.
                        if (!isXMLCharacter(entity)) {
                            wml_decode.append("&");
                        } else {
                            // With wml, filtered code points are dropped but still consumed, since
                            // i advances below either way.
                            if (wml) {
                                if (       (entity != 0x202E)
                                        && !(entity >= 0xE000 && entity <= 0xF8FF)
                                        && !(entity >= 0xF0000 && entity <= 0xFFFFD)
                                        && !(entity >= 0x100000 && entity <= 0x10FFFD)) {
                                    wml_decode.appendCodePoint(entity);
                                }
                            } else {
                                wml_decode.appendCodePoint(entity);
                            }
                            i = i + hexString.length() + 2;
                        }
                        continue;
                    } catch (Exception e) {
                        // Parse failures such as "&#x;" or "&#12a;" also keep just the '&' and
                        // leave the rest to be copied literally.
                        wml_decode.append("&");
                        continue;
                    }
                }
                // Reached when no ';' follows closely enough.
                wml_decode.append("&");
            } else {
                wml_decode.append("&");
            }
        }
        return wml_decode.toString();
    }

    /**
     * Accepts tab, LF, CR, 0x20–0xD7FF, 0xE000–0xFFFD and 0x10000–0x10FFFF; negative values and
     * surrogate code units return false.
     */
    public static boolean isXMLCharacter(int c) {
        return (c == 0x9 ||
                c == 0xA ||
                c == 0xD) ? true :
                (c < 0x20) ? false :
                (c <= 0xD7FF) ? true :
                        (c < 0xE000) ? false :
                                (c <= 0xFFFD) ? true :
                                        (c < 0x10000) ? false : (c <= 0x10FFFF) ? true :
                                                false;
    }
}
