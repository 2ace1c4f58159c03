/*
 * Base data for a downloadable image: an id and a URL read from JSON, plus a local file Uri that
 * other code sets later.
 */
package com.zenbeno.unitysdk.protocol;

import android.net.Uri;

import com.zenbeno.unitysdk.SDKProxyHelper;

import org.json.JSONObject;

public class ImageItem {
    private long imageId;
    private String imageUrl;
    private Uri localFilePath; // 本地存儲的圖片路徑

    public ImageItem(JSONObject obj) {
        imageId = obj.optLong("imageId");
        // The URL comes from the imagePath key; optString gives an empty string when that key is
        // absent.
        imageUrl = obj.optString("imagePath");

        // When SDK_USE_GAME_DOMAIN_NAME is set, the shared resource host is swapped for a per-game
        // host built from SDK_GAME_CODE; URLs on the alpha host stay unchanged.
        if (!imageUrl.contains("resource-alpha.sdkvendor.example")
            && imageUrl.contains("resource.sdkvendor.example") && SDKProxyHelper.SDK_USE_GAME_DOMAIN_NAME) {
            imageUrl = imageUrl.replace("resource.sdkvendor.example",
                    "resource-" + SDKProxyHelper.SDK_GAME_CODE + ".sdkvendor.example");
        }
    }

    public long getImageId() {
        return imageId;
    }

    public void setImageId(long id) { imageId = id; }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String url) { imageUrl = url; }

    public String getLocalFilePath() {
        return localFilePath != null ? localFilePath.getPath() : null;
    }

    public void setLocalFilePath(Uri localFilePath) { this.localFilePath = localFilePath; }
}
