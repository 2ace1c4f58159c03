package com.zenbeno.unitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the game the way Unity does (SDKProxyActivity through the Unity stand-in) and reads the
 * answers that reach Unity through UnityPlayer.UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHostTest {
    protected ActivityController<SDKProxyActivity> game;
    protected SDKProxyActivity activity;

    @Before
    public void startGame() throws Exception {
        // a fresh SDK for each test, as in a freshly started game
        Field instance = SDKProxyHelper.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // and FileProvider's roots read anew from this test's folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ShadowLog.clear();
        game = Robolectric.buildActivity(SDKProxyActivity.class).setup();
        activity = game.get();
    }

    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: for work done on real background threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            idleMainLooper();
        }
    }
}
