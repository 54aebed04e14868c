/*
 * Connects a WebView's JavaScript to an OverlayListener. A click reported by the page is posted to
 * the main looper, so the listener runs on the UI thread rather than the WebView's JavaScript
 * thread.
 */
package com.cyronia.amblyopia.agweb;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import overlay.OverlayListener;

public class OverlayClickInterface
{
    OverlayListener listener;
    OverlayClickInterface(OverlayListener listener)
    {
        this.listener = listener;
    }

    /**
     * Does nothing when no listener was given.
     */
    @JavascriptInterface
    public void onOverlayClicked()
    {
        if (listener != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onOverlayClicked();
                }
            });
        }
    }
}
