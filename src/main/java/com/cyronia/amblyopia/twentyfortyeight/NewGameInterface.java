/*
 * Lets page JavaScript ask for a new game. onRequestNewGame posts onNewGamePressed to the main
 * looper, so the handler runs on the UI thread after the call returns, and a null handler drops
 * the request.
 */
package com.cyronia.amblyopia.twentyfortyeight;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import events.NewGameHandler;

public class NewGameInterface {
    NewGameHandler listener;
    NewGameInterface(NewGameHandler listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onRequestNewGame() {
        if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onNewGamePressed();
                }
            });
        }
    }
}
