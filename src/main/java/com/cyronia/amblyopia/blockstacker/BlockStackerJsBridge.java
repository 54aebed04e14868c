/*
 * Passes block stacker game events from a web page's JavaScript to Java. Each @JavascriptInterface
 * method can be called from the page and forwards its event to a BlockStackerGameCallback. WebView
 * calls these methods on a background thread, so each one posts the call to the main looper. The
 * callback therefore runs on the UI thread, after the JavaScript call has already returned.
 */
package com.cyronia.amblyopia.blockstacker;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import game.BlockStackerGameCallback;

public class BlockStackerJsBridge {

    /**
     * May be null; each bridge method then drops its event.
     */
    BlockStackerGameCallback callback;

    BlockStackerJsBridge(BlockStackerGameCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void onGameLoaded() {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onGameLoaded();
                }
            });
        }
    }

    @JavascriptInterface
    public void onGameOver(int score) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onGameOver(score);
                }
            });
        }
    }

    @JavascriptInterface
    public void onUpdateLinesCleared(int linesCleared) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onLinesCleared(linesCleared);
                }
            });
        }
    }
}
