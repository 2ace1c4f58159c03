package com.zenreria.td.webview_plugin;

/**
 * One captured frame of a web view, as JPEG bytes.
 */
public class FrameData {
    public final byte[] jpeg;

    public FrameData(byte[] jpeg) {
        this.jpeg = jpeg;
    }
}
