package com.cyronia.amblyopia.flappy;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import gameevents.GameEventListener;

public class GameJsBridge {

    GameEventListener gameListener;

    GameJsBridge(GameEventListener listener) {
        this.gameListener = listener;
    }

    // Every callback is posted to the main thread

    @JavascriptInterface
    public void onDodge(){
        // With no listener, events from the page are dropped without error. Every callback below
        // follows the same check-then-post pattern.
        if(null != gameListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gameListener.dodge();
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
                    gameListener.gameLoaded();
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
                    gameListener.gameOver();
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
                    gameListener.gameStart();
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
                    gameListener.jump();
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
                    gameListener.webGLNotSupported();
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
                    gameListener.webGLSupported(major);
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

    @JavascriptInterface
    public void soundPlayThud(){
        if(null != gameListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gameListener.playThudSound();
                }
            });
        }
    }
}
