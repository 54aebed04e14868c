/*
 * Relays calls made by JavaScript in a WebView to a GameEventListener, moving each one onto the
 * Android main thread by posting a Runnable to a Handler bound to the main Looper. Methods marked
 * @JavascriptInterface run on a WebView background thread, so the hop is what lets the listener
 * touch views safely. A few JavaScript names map to listener methods with different names, such as
 * soundPlayThud to onCollision and onWebGLNotSupported to onWebGlUnsupported.
 */
package com.cyronia.amblyopia.flappy;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import game.GameEventListener;

public class GameJsBridge {

    /**
     * Receiver of every relayed event; while it is null, each bridge method returns without
     * posting anything.
     */
    GameEventListener gameListener;

    /**
     * Package-private, so only code in this package can build the bridge; a null listener is
     * accepted and simply silences all callbacks.
     */
    GameJsBridge(GameEventListener listener) {
        this.gameListener = listener;
    }

    // Every callback is posted to the main thread

    @JavascriptInterface
    public void onDodge(){
        if(null != gameListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gameListener.onDodge();
                }
            });
        }
    }

    @JavascriptInterface
    public void onGameLoaded() {
        if(null != gameListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gameListener.onGameLoaded();
                }
            });
        }
    }

    @JavascriptInterface
    public void onGameOver(){
        if(null != gameListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gameListener.onGameOver();
                }
            });
        }
    }

    @JavascriptInterface
    public void onGameStart(){
        if(null != gameListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gameListener.onGameStart();
                }
            });
        }
    }

    @JavascriptInterface
    public void onJump(){
        if(null != gameListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gameListener.onJump();
                }
            });
        }
    }

    @JavascriptInterface
    public void onWebGLNotSupported() {
        if(null != gameListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gameListener.onWebGlUnsupported();
                }
            });
        }
    }

    @JavascriptInterface
    public void onWebGLSupported(final int major) {
        if(null != gameListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gameListener.onWebGlVersion(major);
                }
            });
        }
    }

    @JavascriptInterface
    public void soundPlayJump(){
        if(null != gameListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gameListener.playJumpSound();
                }
            });
        }
    }

    /**
     * A thud request is reported to the listener as a collision rather than as a sound to play,
     * unlike soundPlayJump, which maps to playJumpSound.
     */
    @JavascriptInterface
    public void soundPlayThud(){
        if(null != gameListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gameListener.onCollision();
                }
            });
        }
    }
}
