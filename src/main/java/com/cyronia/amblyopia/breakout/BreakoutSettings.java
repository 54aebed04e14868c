package com.cyronia.amblyopia.breakout;

import util.RgbColor;

/**
 * What a {@link BreakoutView} plays: the gameplay values (set, then fixed by {@link #apply()}
 * before the view is built) and the colours (read by the view on every frame, so a colour
 * setter takes effect at once).
 */
public class BreakoutSettings {
    int rows = 6;
    int cols = 10;
    /** Speeds in steps of {@link BreakoutView#UNITS_PER_MS} field units per millisecond. */
    float ballSpeed = 2.0f;
    float paddleSpeed = 8.0f;
    /** Ball speed added per brick broken. */
    float speedIncrease;
    int startLevel = 1;
    int startDelay = 1000;
    int respawnDelay = 1000;
    float ballDirX = 0.0f;
    float ballDirY = -1.0f;
    /** Largest random turn of the launch direction, degrees (radians after apply()). */
    float ballAngleJitter;
    int lives = 3;
    boolean neverLoseBall;
    boolean autoPlay;
    boolean endless;
    boolean showScore = true;
    boolean showLives = true;
    boolean soundEnabled = true;

    RgbColor backgroundColor = new RgbColor(0, 0, 0);
    RgbColor gridColor = new RgbColor(51, 51, 51);
    RgbColor ballColor = new RgbColor(255, 0, 0);
    RgbColor paddleColor = new RgbColor(0, 255, 0);
    RgbColor brickColor = new RgbColor(0, 255, 0);

    public void setBrickGrid(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
    }

    public void setBallSpeed(float speed) {
        ballSpeed = speed;
    }

    public void setPaddleSpeed(float speed) {
        paddleSpeed = speed;
    }

    public void setSpeedIncrease(float increase) {
        speedIncrease = increase;
    }

    /** 1-based. */
    public void setStartLevel(int level) {
        startLevel = level;
    }

    public void setStartDelay(int ms) {
        startDelay = ms;
    }

    public void setRespawnDelay(int ms) {
        respawnDelay = ms;
    }

    /** Launch direction; (0, -1) is straight up. */
    public void setBallDirection(float dx, float dy) {
        ballDirX = dx;
        ballDirY = dy;
    }

    public void setBallAngleJitter(float degrees) {
        ballAngleJitter = degrees;
    }

    public void setLives(int lives) {
        this.lives = lives;
    }

    public void setNeverLoseBall(boolean on) {
        neverLoseBall = on;
    }

    public void setAutoPlay(boolean on) {
        autoPlay = on;
    }

    public void setEndless(boolean on) {
        endless = on;
    }

    public void setShowScore(boolean on) {
        showScore = on;
    }

    public void setShowLives(boolean on) {
        showLives = on;
    }

    public void setSoundEnabled(boolean on) {
        soundEnabled = on;
    }

    /** Fixes the gameplay values: a unit launch direction, the jitter in radians. */
    public void apply() {
        float length = (float) Math.hypot(ballDirX, ballDirY);
        ballDirX /= length;
        ballDirY /= length;
        ballAngleJitter = (float) Math.toRadians(ballAngleJitter);
    }

    public void setBackgroundColor(RgbColor color) {
        backgroundColor = color;
    }

    public void setGridColor(RgbColor color) {
        gridColor = color;
    }

    public void setBallColor(RgbColor color) {
        ballColor = color;
    }

    public void setPaddleColor(RgbColor color) {
        paddleColor = color;
    }

    public void setBrickColor(RgbColor color) {
        brickColor = color;
    }
}
