/*
 * Relays game events from page JavaScript to a GameEventListener. Each @JavascriptInterface
 * method, which WebView runs off the main thread, posts a Runnable to a main-looper Handler that
 * passes the same arguments on, so listener callbacks run on the UI thread. With a null listener
 * the call is dropped and nothing is posted.
 */
package com.cyronia.amblyopia.twentyfortyeight;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import events.GameEventListener;

public class GameScoreInterface {
    GameEventListener listener;
    GameScoreInterface(GameEventListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onUpdateScore(final int score, final int bestScore, final int moves) {
        if (listener != null) {
            // A new Handler is made for each call, and posting only queues the Runnable, so
            // onUpdateScore returns before updateScore runs.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
               @Override
                public void run() {
                    listener.updateScore(score, bestScore, moves);
               }
            });
        }
    }

    @JavascriptInterface
    public void onGameOver(final int moves) {
        if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                   listener.onGameFinished(moves);
                }
            });
        }
    }

    @JavascriptInterface
    public void onUpdateStatsAfterMove(final int[] mergeCounts) {
        if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMove(mergeCounts);
                }
            });
        }
    }
}
