/*
 * Runs a snake game on the tile grid it inherits, with tile index 1 for the snake, 2 for food and
 * 3 for walls. A Handler on the main looper drives the game: entering mode 2 schedules a message,
 * handleMessage calls update, and update moves the snake once the delay has passed, redraws the
 * tiles and schedules the next tick. The snake list is stored head first, and food holds the
 * uneaten items. setDirection both steers and starts play, and GameCallback is told about resets,
 * score changes and game over. setTextView must be called before any setMode, since setMode writes
 * to statusText.
 */
package com.cyronia.amblyopia.snake;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.cyronia.amblyopia.R;

import util.RgbColor;
import game.GameCallback;
import game.GameOverReason;

import java.util.ArrayList;
import java.util.Random;

public class SnakeView extends SnakeBoardView {

    /**
     * Static, so it is shared by all instances. At 1.0, eating food leaves moveDelay unchanged.
     */
    private static double speedMultiplier = 1.0;

    private GameCallback callback = null;

    // Modes: 1 ready, 2 running, 3 lost; mode 0 resumes without a reset.
    private int mode = 1;
    /**
     * When true, the outer ring of cells is wall and touching it ends the game. When false, the
     * head wraps to the opposite edge.
     */
    private boolean wallsEnabled = true;

    // Directions: 1 north, 2 south, 3 east, 4 west.
    private int lastDirection = 1;
    private int pendingDirection = 1;

    /**
     * This starts at 0, so the first update in mode 2 sees a negative sleep and moves at once.
     */
    private long lastMoveTime;
    private long score = 0;

    private long baseDelay = 600;
    /**
     * moveDelay is the current tick interval; reset and setMoveDelay bring it back to baseDelay.
     */
    private long moveDelay = baseDelay;

    private MoveHandler moveHandler;
    private ArrayList<Coordinate> snake;
    private ArrayList<Coordinate> food;
    private static final Random random = new Random();

    private TextView statusText;

    /**
     * Equality by x and y is what the contains calls and the collision loops depend on.
     */
    private static class Coordinate {
        public int x;
        public int y;

        @Override
        public String toString() {
            return "Coordinate: [" + x + "," + y + "]";
        }

        public Coordinate(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object rhs) {
            return rhs != null && rhs instanceof Coordinate && x == ((Coordinate) rhs).x && y == ((Coordinate) rhs).y;
        }
    }

    public SnakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Using the main looper keeps game ticks on the same thread as drawing and input.
        moveHandler = new MoveHandler(Looper.getMainLooper());
        snake = new ArrayList<Coordinate>();
        food = new ArrayList<Coordinate>();
        init();
    }

    private void spawnFood() {
        ArrayList<Coordinate> freeCells = new ArrayList<Coordinate>();
        // Only interior cells 1..gridWidth-2 and 1..gridHeight-2 are candidates, so food never
        // lands on the border row or column, even with walls off. If every interior cell is taken,
        // no food is added.
        for (int x = 1; x < gridWidth - 1; x++) {
            for (int y = 1; y < gridHeight - 1; y++) {
                if (snake.contains(new Coordinate(x, y)) == false && food.contains(new Coordinate(x, y)) == false) {
                    freeCells.add(new Coordinate(x, y));
                }
            }
        }
        if (freeCells.size() > 0) {
            int index = random.nextInt(freeCells.size());
            Coordinate coord = freeCells.get(index);
            food.add(coord);
        }
    }

    public void reset() {
        snake.clear();
        food.clear();
        // Six segments along row 7, head at (7,7) and tail at (2,7), so the body trails west of
        // the head.
        snake.add(new Coordinate(7, 7));
        snake.add(new Coordinate(6, 7));
        snake.add(new Coordinate(5, 7));
        snake.add(new Coordinate(4, 7));
        snake.add(new Coordinate(3, 7));
        snake.add(new Coordinate(2, 7));

        lastDirection = pendingDirection = 1;
        // Two food items are placed at the start of each game.
        spawnFood();
        spawnFood();

        moveDelay = baseDelay;
        score = 0;

        if (callback != null) {
            callback.onGameReset();
        }
    }

    private void init() {
        this.setFocusable(true);

        // set default snake and food colors
        setSnakeColors(new RgbColor(255, 0, 0), new RgbColor(0, 170, 0));

        reset();
    }

    private void scheduleMove() {
        moveHandler.schedule(moveDelay);
    }

    private void drawFood() {
        for (Coordinate coord : food) {
            setTile(2, coord.x, coord.y);
        }
    }

    private void moveSnake() {
        Coordinate head = snake.get(0);
        // The (1,1) placeholder is only kept if pendingDirection is not 1 to 4.
        Coordinate newHead = new Coordinate(1, 1);

        int direction = pendingDirection;

        // lastDirection records the direction actually taken. setDirection checks against it, so
        // two quick turns within one tick cannot reverse the snake: heading north, pressing east
        // then south leaves east pending, because south is checked against north.
        lastDirection = pendingDirection;
        
        switch (direction) {
            case 1: { // north
                if (wallsEnabled) {
                    newHead = new Coordinate(head.x, head.y - 1);
                } else {
                    // Wrapping north: y 0 becomes gridHeight-1, otherwise y-1.
                    newHead = new Coordinate(head.x, ((head.y-1) < 0 ? gridHeight : head.y) - 1);
                }
                break;
            }

            case 2: { // south
                if (wallsEnabled) {
                    newHead = new Coordinate(head.x, head.y + 1);
                } else {
                    newHead = new Coordinate(head.x, (head.y + 1) >= gridHeight ? 0 : head.y + 1);
                }
                break;
            }

            case 3: { // east
                if (wallsEnabled) {
                    newHead = new Coordinate(head.x + 1, head.y);
                } else {
                    newHead = new Coordinate((head.x + 1) >= gridWidth ? 0 : head.x + 1, head.y);
                }
                break;
            }

            case 4: { // west
                if (wallsEnabled) {
                    newHead = new Coordinate(head.x - 1, head.y);
                } else {
                    newHead = new Coordinate(((head.x-1) < 0 ? gridWidth : head.x) - 1, head.y);
                }
                break;
            }
        }

        // check for collision with wall
        if (wallsEnabled) {
            // With walls on, only cells 1..gridWidth-2 are legal; for a width of 20, x must stay
            // within 1..18.
            if (newHead.x < 1 || newHead.y < 1 || newHead.x > gridWidth - 2 || newHead.y > gridHeight - 2) {
                setMode(3);
                if (callback != null) {
                    callback.onGameOver(score, GameOverReason.GOR_WALLCRASH);
                }
                for (Coordinate coord : snake) {
                    setTile(1, coord.x, coord.y);
                }
                return;
            }
        }

        // check for collision with self
        int size = snake.size();
        // The last segment is skipped because it vacates its cell this move, so the head may
        // follow directly into the tail's old spot.
        for (int i = 0; i < size - 1; i++) {
            if (snake.get(i).equals(newHead)) {
                setMode(3);
                if (callback != null) {
                    callback.onGameOver(score, GameOverReason.GOR_SELFCRASH);
                }
                for (Coordinate coord : snake) {
                    setTile(1, coord.x, coord.y);
                }
                return;
            }
        }

        // look for food
        boolean foundFood = false;
        size = food.size();
        for (int i = 0; i < size; i++) {
            if (food.get(i).equals(newHead)) {
                foundFood = true;
                // At most one food item is eaten per move, so the loop breaks right after removing
                // it.
                food.remove(i);
                break;
            }
        }

        if (foundFood) {
            score++;
            // The compound assignment truncates back to long; a multiplier of 0.9 would turn 600
            // into 540.
            moveDelay *= speedMultiplier;
            if (callback != null) {
                callback.onScoreChanged(score);
            }
        }

        // The head is added before the tail is trimmed. Growth comes from skipping the removal
        // when food was eaten.
        snake.add(0, newHead);

        if (foundFood) {
            // spawn new food
            spawnFood();
        } else {
            snake.remove(snake.size() - 1);
        }

        // Only the snake is drawn here; update cleared the tiles and drew the walls beforehand.
        for (Coordinate coord : snake) {
            setTile(1, coord.x, coord.y);
        }
    }

    private void drawWalls() {
        if (wallsEnabled == false) {
            return;
        }

        for (int i = 0; i < gridWidth; i++) {
            setTile(3, i, 0);
            setTile(3, i, gridHeight - 1);
        }
        for (int i = 1; i < gridHeight - 1; i++) {
            setTile(3, 0, i);
            setTile(3, gridWidth - 1, i);
        }
    }

    public void setDirection(int direction) {
        if (direction == 1) {
            // North also starts the game: from ready or lost it resets and runs, from mode 0 it
            // resumes without a reset, and while running it steers unless the last move was south.
            if (mode == 3 || mode == 1) {
                reset();
                setMode(2);
            } else if (mode == 0) {
                setMode(2);
            } else if (lastDirection != 2) {
                pendingDirection = 1;
            }
        } else if (direction == 2) {
            if (lastDirection != 1) {
                pendingDirection = 2;
            }
        } else if (direction == 4) {
            if (lastDirection != 3) {
                pendingDirection = 4;
            }
        } else if (direction == 3) {
            if (lastDirection != 4) {
                pendingDirection = 3;
            }
        }
    }

    public int getMode() { return mode; }

    public int getDirection() { return pendingDirection; }

    public void setWallsEnabled(boolean enabled) {
        wallsEnabled = enabled;
        // The base class is told the wall thickness so the border matches wallsEnabled.
        setNorthSouthWallThickness(enabled ? 1 : 0);
        setEastWestWallThickness(enabled ? 1 : 0);
        invalidate();
    }

    public void setSnakeColors(RgbColor snakeColor, RgbColor foodColor) {
        // Four cells are allocated; this class uses only indices 1 to 3, all tinted from the same
        // white square drawable.
        allocateCells(4);
        setCell(1, ResourcesCompat.getDrawable(getResources(), R.drawable.snake_whitesquare, null), snakeColor.toArgb());
        setCell(2, ResourcesCompat.getDrawable(getResources(), R.drawable.snake_whitesquare, null), foodColor.toArgb());
        setCell(3, ResourcesCompat.getDrawable(getResources(), R.drawable.snake_whitesquare, null), Color.WHITE);

        invalidate();
    }

    public void setGameCallback(GameCallback callback) {
        this.callback = callback;
    }

    public void update() {
        if (mode == 2) {
            final long now = System.currentTimeMillis();
            final long delay = moveDelay;
            // sleep is the time left until the next move: with a delay of 600 and 250 ms since the
            // last move, it reschedules in 350 ms.
            final long sleep = delay - (now - lastMoveTime);

            if (sleep <= 0) {
                clearTiles();
                drawWalls();
                moveSnake();
                drawFood();

                lastMoveTime = now;
                // schedule first removes any queued tick, so at most one move message is ever
                // pending.
                moveHandler.schedule(delay);
            } else {
                moveHandler.schedule(sleep);
            }
        }
    }

    public void setMode(int newmode) {
        final int oldmode = mode;
        mode = newmode;

        // Only a change into mode 2 hides the status and starts ticking; every other case shows
        // the status text.
        if (newmode == 2 && oldmode != 2) {
            statusText.setVisibility(View.INVISIBLE);

            scheduleMove();
        } else {
            final Resources res = getContext().getResources();
            // Modes other than 1 and 3 show an empty but visible status text.
            CharSequence statusMessage = "";
            if (newmode == 1) {
                statusMessage = res.getText(R.string.mode_ready);
            }
            if (newmode == 3) {
                statusMessage = res.getString(R.string.mode_lose_prefix) + score + res.getString(R.string.mode_lose_suffix);
            }
            statusText.setText(statusMessage);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    class MoveHandler extends Handler {
        public MoveHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            update();
            invalidate();
        }

        public void schedule(long delay) {
            // Message code 0 is the only message this handler uses.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        public void cancel() {
            removeMessages(0);
        }
    }

    public void setMoveDelay(long delay) {
        // Both delays are replaced, so a speed change also drops any speed-up gained from food.
        baseDelay = delay;
        moveDelay = delay;
        moveHandler.cancel();

        // After cancelling, update reschedules relative to lastMoveTime using the new delay, but
        // only while running; otherwise nothing is queued.
        update();
    }

    public void setTextView(TextView tv) {
        statusText = tv;
    }
}
