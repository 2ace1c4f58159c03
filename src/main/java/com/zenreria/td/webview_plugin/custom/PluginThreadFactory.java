package com.zenreria.td.webview_plugin.custom;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the frame capture threads and keeps them from holding the process open.
 */
public class PluginThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "WebViewFrame-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
