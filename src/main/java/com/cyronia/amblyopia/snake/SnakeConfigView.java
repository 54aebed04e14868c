/*
 * Draws the animated preview for the snake settings on the SnakeBoardView tile grid: a six-cell
 * snake moves rightward along row 2, past two fixed food cells, with optional top and bottom
 * walls. A main-looper Handler drives the loop. Each message calls tick(), which redraws only once
 * the current delay has elapsed and otherwise reschedules itself for the remaining time. The loop
 * runs only in mode 2: setMode starts it on entering that mode, and in any other mode the next
 * tick returns without rescheduling. start() must place the snake before the first move, since
 * moveSnake reads snake.get(0).
 */
package com.cyronia.amblyopia.snake;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import com.cyronia.amblyopia.R;

import util.RgbColor;

import java.util.ArrayList;
import java.util.Random;

import androidx.core.content.res.ResourcesCompat;

public class SnakeConfigView extends SnakeBoardView {

    private static class Coordinate
    {
        public int x;
        public int y;

        public Coordinate(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString()
        {
            return "Coordinate: [" + x + "," + y + "]";
        }
    }

    /**
     * Only mode 2 animates; the activity sets 0 on pause and 2 on resume.
     */
    private int mode = 0;

    private boolean wallsEnabled = true;

    private static final Random RANDOM = new Random();

    // 1 = up, 2 = down, 3 = right, 4 = left
    private int direction = 3;

    private long moveDelay = 600;
    /**
     * tick waits for currentDelay; reset and setMoveDelay both copy moveDelay into it.
     */
    private long currentDelay = moveDelay;

    /**
     * Starts at 0, so the first tick in mode 2 moves at once, because delta is then the whole
     * clock value.
     */
    private long lastMoveTime;

    private ArrayList<Coordinate> snake = new ArrayList<>();
    private ArrayList<Coordinate> food = new ArrayList<>();

    private TickHandler tickHandler = new TickHandler(Looper.getMainLooper());

    class TickHandler extends Handler {
        public TickHandler(Looper looper) {
            super(looper);
        }

        /**
         * Removing any pending message first keeps at most one tick queued, so repeated scheduling
         * never speeds up the loop.
         */
        public void scheduleTick(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        public void cancelTick() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            SnakeConfigView.this.tick();
            SnakeConfigView.this.invalidate();
        }
    }

    private void reset()
    {
        snake.clear();
        food.clear();

        // The head is index 0: cells run from x = 7 down to 2 on row 2.
        snake.add(new Coordinate(7, 2));
        snake.add(new Coordinate(6, 2));
        snake.add(new Coordinate(5, 2));
        snake.add(new Coordinate(4, 2));
        snake.add(new Coordinate(3, 2));
        snake.add(new Coordinate(2, 2));

        // For example, with gridWidth 20 the food sits at x = 8 and x = 15, on the snake's row.
        // Nothing here removes food, so the snake passes over it.
        food.add(new Coordinate(Math.round((float) gridWidth * 0.4f), 2));
        food.add(new Coordinate(Math.round((float) gridWidth * 0.75f), 2));

        currentDelay = moveDelay;
    }

    private void init()
    {
        setFocusable(true);

        setColors(new RgbColor(255, 0, 0), new RgbColor(0, 170, 0));
        // Side walls are off, matching the horizontal wrap in moveSnake.
        setEastWestWallThickness(0);
    }

    private void drawFood()
    {
        for (Coordinate c : food)
        {
            setTile(2, c.x, c.y);
        }
    }

    private void moveSnake()
    {
        Coordinate head = snake.get(0);
        Coordinate next = new Coordinate(1, 1);

        switch (direction)
        {
            case 1: // up
                next = new Coordinate(head.x, head.y - 1);
                break;
            case 2: // down
                next = new Coordinate(head.x, head.y + 1);
                break;
            case 3: // right, wrapping around
                // With gridWidth 20, a head at x = 19 steps to x = 0.
                next = new Coordinate(head.x + 1 >= gridWidth ? 0 : head.x + 1, head.y);
                break;
            case 4: // left
                next = new Coordinate(head.x - 1, head.y);
                break;
        }

        // Prepending the new head and dropping the tail keeps the snake at six cells.
        snake.add(0, next);
        snake.remove(snake.size() - 1);

        // tick draws food before calling this, so where the two share a cell, the snake's setTile
        // call comes last.
        for (Coordinate cell : snake)
        {
            setTile(1, cell.x, cell.y);
        }
    }

    private void drawWalls()
    {
        if (!wallsEnabled) return;

        for (int i = 0; i < gridWidth; i++)
        {
            setTile(3, i, 0);
            setTile(3, i, gridHeight - 1);
        }
    }

    public void setGuides(boolean showGuides)
    {
        setDrawGuides(showGuides);
        invalidate();
    }

    public void setWalls(boolean showWalls)
    {
        wallsEnabled = showWalls;
        setNorthSouthWallThickness(showWalls ? 1 : 0);
        invalidate();
    }

    public void setRandomGuides(boolean randomize)
    {
        setRandomizeGuides(randomize);
        invalidate();
    }

    public void setTwinklingGuides(boolean twinkling)
    {
        setRandomizeGuidesEveryFrame(twinkling);
        invalidate();
    }

    // tile types: 1 = snake, 2 = food, 3 = wall
    public void setColors(RgbColor snakeColor, RgbColor foodColor)
    {
        // Slots for tile types 1 to 3, which are set below.
        allocateCells(4);
        setCell(1, ResourcesCompat.getDrawable(getResources(), R.drawable.snake_whitesquare, null), snakeColor.toArgb());
        setCell(2, ResourcesCompat.getDrawable(getResources(), R.drawable.snake_whitesquare, null), foodColor.toArgb());
        setCell(3, ResourcesCompat.getDrawable(getResources(), R.drawable.snake_whitesquare, null), Color.WHITE);
        invalidate();
    }

    public SnakeConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public void start() {

        reset();
    }

    public void tick() {

        // only animate while in mode 2
        if (mode != 2) return;

        long ts = System.currentTimeMillis();
        long delta = ts - lastMoveTime;
        long realMoveDelay = currentDelay;
        // For example, with a 600 ms delay, a tick 250 ms after the last move reschedules for 350
        // ms. Once 600 ms have passed, the board redraws and the next wait is the full 600.
        if (delta >= realMoveDelay) {
            clearTiles();

            drawWalls();
            drawFood();
            moveSnake();

            lastMoveTime = ts;
        }
        else
        {
            realMoveDelay -= delta;
        }

        tickHandler.scheduleTick(realMoveDelay);
    }

    public void setMode(int newMode)
    {
        int oldMode = mode;
        mode = newMode;

        // start ticking when switching into mode 2
        if (newMode == 2 && oldMode != 2)
            tick();
    }

    public void setMoveDelay(long newDelay)
    {
        moveDelay = newDelay;
        currentDelay = newDelay;
        // Dropping the pending tick and calling tick() applies the new delay at once instead of
        // after the old wait. Outside mode 2, only the fields change.
        tickHandler.cancelTick();
        tick();
    }
}
