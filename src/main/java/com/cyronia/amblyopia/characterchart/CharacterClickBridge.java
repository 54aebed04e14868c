/*
 * Lets JavaScript in a WebView report character clicks. Since such calls arrive off the main
 * thread, the first character is posted to the listener on the main looper.
 */
package com.cyronia.amblyopia.characterchart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import chart.ChartListener;

public class CharacterClickBridge {
    ChartListener listener;
    Context context;

    CharacterClickBridge(Context context, ChartListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @JavascriptInterface
    public void onCharacterClick(String character) {
        if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the first character is passed on, and an empty string makes charAt
                    // throw inside the posted Runnable.
                    listener.onLetterTyped(character.charAt(0));
                }
            });
        }
    }
}
