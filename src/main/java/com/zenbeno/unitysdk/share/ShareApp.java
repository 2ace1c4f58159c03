/*
 * Lists the share targets by package name and supplies the lookups ShareActivity uses to filter
 * the system's send handlers and to treat some apps specially. findApp maps a package name back to
 * an entry. getAllPackageNames gives the allow list, and getExcludeNames gives activity class
 * names to drop even when their package is allowed.
 */
package com.zenbeno.unitysdk.share;

import java.util.ArrayList;
import java.util.List;

public enum ShareApp {
    FaceBooK(0, "com.facebook.katana"),
    Twitter(1, "com.twitter.android"),
    LINE(2, "jp.naver.line.android"),
    WeiBo(3, "com.sina.weibo"),
    SnapChat(4, "com.snapchat.android"),
    WeChat(5, "com.tencent.mm"),
    BeeTalk(6, "com.beetalk"),
    WhatsApp(7, "com.whatsapp"),
    Hangouts(8, "com.google.android.talk"),
    KakaoTalk(9, "com.kakao.talk");

    private final int value;
    private final String packageName;

    /**
     * Each list is built on first request, and the same list object is returned on every later
     * call.
     */
    private static List<String> allPackageNames = null;
    private static List<String> allExcludeNames = null;

    ShareApp(int value, String packageName) {
        this.value = value;
        this.packageName = packageName;
    }

    public int getValue() {
        return value;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * A case-insensitive scan in declaration order that returns null when no entry matches the
     * package name.
     */
    public static ShareApp findApp(String packageName) {
        ShareApp app = null;

        for (ShareApp item : ShareApp.values()) {
            if (item.packageName.equalsIgnoreCase(packageName)) {
                app = item;
                break;
            }
        }

        return app;
    }

    public static List<String> getAllPackageNames() {
        if (allPackageNames == null) {
            allPackageNames = new ArrayList<>();
            for (ShareApp app : values()) {
                allPackageNames.add(app.packageName);
            }
        }
        return allPackageNames;
    }

    public static List<String> getExcludeNames() {
        if (allExcludeNames == null) {
            allExcludeNames = new ArrayList<>();

            // These are full activity class names, compared with ResolveInfo.activityInfo.name
            // rather than with package names.
            allExcludeNames.add("com.beetalk.ui.view.chat.selection.BTChatSelectionActivity");
            allExcludeNames.add("com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
            allExcludeNames.add("com.kakao.talk.activity.MemoChatConnectActivity");
            allExcludeNames.add("com.linecorp.linekeep.ui.KeepSaveActivity");
            allExcludeNames.add("com.twitter.app.dm.DMActivity");
            allExcludeNames.add("com.tencent.mm.ui.tools.AddFavoriteUI");
        }
        return allExcludeNames;
    }


}
