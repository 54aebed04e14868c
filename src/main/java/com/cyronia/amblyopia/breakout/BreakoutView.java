/*
 * Runs a breakout game whose whole state lives in one Game object, which setGame can swap so the
 * game outlives the view. The frame runnable calls step with a fixed 16 ms, then invalidate, then
 * reposts itself. step steers the paddle toward targetX, which a touch or autoplay sets. The ball
 * rests on the paddle while waitMillis lasts; after that, step splits its movement into sub-steps,
 * and each sub-step in move bounces off walls and paddle, may lose the ball, and lets hitBrick
 * break at most one brick. onDraw maps the field onto the view with one uniform scale and a
 * centring offset. onTouchEvent inverts that mapping, and updateLoop starts or stops the runnable
 * and the sounds.
 */
package com.cyronia.amblyopia.breakout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.cyronia.amblyopia.R;

import java.util.Random;

import common.ActivityHelper;
import sound.SoundPlayer;

/**
 * The breakout game: plays a {@link Game} on a field of FIELD_W x FIELD_H units, scaled to fit the
 * view. It ticks on the main looper while attached to a visible window and draws with the colours
 * its {@link BreakoutSettings} hold at each frame. Events go to the activity held by
 * {@link ActivityHelper} when that is a {@link GameListener}.
 */
@SuppressLint("ViewConstructor")
public class BreakoutView extends View {

    /** Told of lost balls and the end of the game. */
    public interface GameListener {
        /**
         * Called for every lost ball, including the one that ends the game.
         */
        void onBallLost(Game game);

        /**
         * Called right after onBallLost when that ball ended the game.
         */
        void onGameOver(Game game);
    }

    /** A game in progress; lives on when the view goes (GameActivity keeps it for Resume). */
    public static final class Game {
        /**
         * 1-based; goes up by one each time bricksLeft reaches 0.
         */
        int level;
        int lives;
        /**
         * Goes up by POINTS_PER_BRICK for each brick broken.
         */
        long score;
        long bricksBroken;
        /**
         * Goes up on every serve, including the first ball of the game.
         */
        long ballsUsed;
        long playTimeMillis;
        boolean over;
        /**
         * Indexed [row][column]; true means the brick is still standing.
         */
        boolean[][] bricks;
        int bricksLeft;
        /**
         * Ball centre, in field units.
         */
        float ballX, ballY;
        /**
         * Unit-length direction: launches and paddle bounces set it from sin and cos, and other
         * bounces only flip a sign.
         */
        float dirX, dirY;
        /** Field units per millisecond. */
        float speed;
        /**
         * Paddle centre and the x it is moving toward.
         */
        float paddleX, targetX;
        /** While above 0 the ball rests on the paddle; it is launched when this runs out. */
        int waitMillis;
        /** Autoplay: where on the paddle it takes the ball, so the ball does not go straight up. */
        float autoAim;
    }

    /**
     * Turns the settings' speeds into field units per millisecond: ball speed 2.0 gives 0.08,
     * about 1.28 units per 16 ms frame.
     */
    static final float UNITS_PER_MS = 0.04f;
    static final float FIELD_W = 100f;
    static final float FIELD_H = 150f;
    /**
     * Both the repost delay and the time each step advances; the game moves 16 ms per frame
     * whatever time really passed.
     */
    static final int FRAME_MS = 16;
    static final float BALL_R = 1.5f;
    static final float PADDLE_W = 20f;
    static final float PADDLE_H = 2.5f;
    /**
     * Top edge of the paddle, y = 138.
     */
    static final float PADDLE_Y = FIELD_H - 12f;
    /**
     * Brick rows start at y = 14 and are 5 high, so six rows cover y 14 to 44.
     */
    static final float BRICK_TOP = 14f;
    static final float BRICK_H = 5f;
    private static final float BRICK_GAP = 0.8f;
    /**
     * Gives 11 vertical and 16 horizontal grid lines on the 100 by 150 field.
     */
    private static final float GRID_STEP = 10f;
    /**
     * Bounce angle from straight up when the ball hits an end of the paddle.
     */
    private static final double MAX_BOUNCE = Math.toRadians(60);
    private static final int POINTS_PER_BRICK = 10;

    private final BreakoutSettings settings;
    private final LevelConfigs.ConfigHandle levels;
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Main-looper handler, so step and onDraw run on the same thread and share game without
     * locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each frame; only removeCallbacks in updateLoop ends the chain.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            step(FRAME_MS);
            invalidate();
            handler.postDelayed(this, FRAME_MS);
        }
    };
    private Game game;
    private boolean attached;
    private boolean running;
    private SoundPlayer soundPlayer;
    /**
     * Sound ids from load; play skips them when there is no player.
     */
    private int paddleSound, brickSound, lostSound, levelSound;

    public BreakoutView(Context context, BreakoutSettings settings, LevelConfigs.ConfigHandle levels) {
        super(context);
        this.settings = settings;
        this.levels = levels;
        // Built here, so getGame never returns null.
        game = newGame();
    }

    Game getGame() {
        return game;
    }

    void setGame(Game game) {
        this.game = game;
    }

    private Game newGame() {
        Game g = new Game();
        g.level = settings.startLevel;
        g.lives = settings.lives;
        g.speed = settings.ballSpeed * UNITS_PER_MS;
        g.paddleX = FIELD_W / 2;
        g.targetX = g.paddleX;
        // The grid must exist before the ball is served.
        buildLevel(g);
        serveBall(g, settings.startDelay);
        return g;
    }

    private void buildLevel(Game g) {
        // A fresh grid on every level, sized from the settings; levels decides each cell.
        g.bricks = new boolean[settings.rows][settings.cols];
        g.bricksLeft = 0;
        for (int r = 0; r < settings.rows; r++) {
            for (int c = 0; c < settings.cols; c++) {
                g.bricks[r][c] = levels.hasBrick(g.level, r, c);
                g.bricksLeft += g.bricks[r][c] ? 1 : 0;
            }
        }
    }

    private void serveBall(Game g, int delayMillis) {
        g.ballsUsed++;
        g.waitMillis = delayMillis;
        g.ballX = g.paddleX;
        // Ball centre sits one radius above the paddle, at y = 136.5.
        g.ballY = PADDLE_Y - BALL_R;
    }

    /** Advances the game by ms milliseconds. */
    private void step(int ms) {
        Game g = game;
        // A finished game stops changing, though frames are still drawn.
        if (g.over) {
            return;
        }
        g.playTimeMillis += ms;
        // Autoplay steers only once the ball is moving, aiming at the ball plus the offset chosen
        // at the last paddle bounce.
        if (settings.autoPlay && g.waitMillis <= 0) {
            g.targetX = g.ballX + g.autoAim;
        }
        // With paddle speed 8, the paddle moves at most 8 × 0.04 × 16 = 5.12 units per frame.
        float maxMove = settings.paddleSpeed * UNITS_PER_MS * ms;
        g.paddleX += Math.max(-maxMove, Math.min(maxMove, g.targetX - g.paddleX));
        // Keeps the paddle inside the field: its centre stays between 10 and 90.
        g.paddleX = Math.max(PADDLE_W / 2, Math.min(FIELD_W - PADDLE_W / 2, g.paddleX));

        // While waiting, the ball rides on the paddle.
        if (g.waitMillis > 0) {
            g.ballX = g.paddleX;
            g.ballY = PADDLE_Y - BALL_R;
            g.waitMillis -= ms;
            if (g.waitMillis <= 0) {
                // atan2(x, -y) measures the angle from straight up; the direction (0.5, -1) gives
                // about 26.6°, and 20° of jitter spreads the launch over about 6.6° to 46.6°.
                double angle = Math.atan2(settings.ballDirX, -settings.ballDirY)
                        + (random.nextFloat() * 2 - 1) * settings.ballAngleJitter;
                g.dirX = (float) Math.sin(angle);
                g.dirY = (float) -Math.cos(angle);
            }
            // The ball first moves on the next frame.
            return;
        }
        // Sub-steps no longer than the ball's radius, so the ball cannot pass through a brick
        int steps = (int) Math.ceil(g.speed * ms / BALL_R);
        // Stops early when a lost ball is re-served, a level is cleared (both set waitMillis) or
        // the game ends. At 0.08 units/ms one 16 ms sub-step is enough; at 0.1 there are two of 8
        // ms.
        for (int i = 0; i < steps && g.waitMillis <= 0 && !g.over; i++) {
            move(g, (float) ms / steps);
        }
    }

    private void move(Game g, float ms) {
        g.ballX += g.dirX * g.speed * ms;
        g.ballY += g.dirY * g.speed * ms;
        // Walls put the ball back inside and point its direction away from the wall.
        if (g.ballX < BALL_R) {
            g.ballX = BALL_R;
            g.dirX = Math.abs(g.dirX);
        } else if (g.ballX > FIELD_W - BALL_R) {
            g.ballX = FIELD_W - BALL_R;
            g.dirX = -Math.abs(g.dirX);
        }
        if (g.ballY < BALL_R) {
            g.ballY = BALL_R;
            g.dirY = Math.abs(g.dirY);
        }

        // The paddle bounces the ball only while it moves down and overlaps the paddle's height
        // and its width plus the radius.
        if (g.dirY > 0 && g.ballY + BALL_R >= PADDLE_Y && g.ballY - BALL_R <= PADDLE_Y + PADDLE_H
                && Math.abs(g.ballX - g.paddleX) <= PADDLE_W / 2 + BALL_R) {
            // The further from the paddle's middle, the flatter the bounce
            float offset = Math.max(-1f, Math.min(1f, (g.ballX - g.paddleX) / (PADDLE_W / 2)));
            // At the middle the ball goes straight up; at an end offset is ±1, giving 60° from
            // vertical: dirX = ±0.866, dirY = -0.5.
            g.dirX = (float) Math.sin(offset * MAX_BOUNCE);
            g.dirY = (float) -Math.cos(offset * MAX_BOUNCE);
            g.ballY = PADDLE_Y - BALL_R;
            // New autoplay aim for the next catch, within ±PADDLE_W / 3 of the paddle centre.
            g.autoAim = (random.nextFloat() * 2 - 1) * PADDLE_W / 3;
            play(paddleSound);
        } else if (settings.neverLoseBall && g.ballY > FIELD_H - BALL_R) {
            g.ballY = FIELD_H - BALL_R;
            g.dirY = -Math.abs(g.dirY);
        } else if (g.ballY - BALL_R > FIELD_H) {
            loseBall(g);
            // No brick check after a lost ball.
            return;
        }
        hitBrick(g);
    }

    private void loseBall(Game g) {
        play(lostSound);
        // Endless mode takes no lives and never ends the game.
        if (!settings.endless) {
            g.lives--;
        }
        g.over = g.lives <= 0 && !settings.endless;
        if (!g.over) {
            serveBall(g, settings.respawnDelay);
        }
        // Listeners are called after the re-serve, so they see the game ready for its next ball.
        GameListener listener = listener();
        if (listener != null) {
            listener.onBallLost(g);
            if (g.over) {
                listener.onGameOver(g);
            }
        }
    }

    /** Breaks the first brick the ball touches and bounces the ball off it. */
    private void hitBrick(Game g) {
        float cellW = FIELD_W / settings.cols;
        // Rows and columns the ball's bounding box touches: a ball at (25, 20) with 10 columns
        // covers rows 0 to 1 and column 2.
        int r0 = (int) Math.floor((g.ballY - BALL_R - BRICK_TOP) / BRICK_H);
        int r1 = (int) Math.floor((g.ballY + BALL_R - BRICK_TOP) / BRICK_H);
        int c0 = (int) ((g.ballX - BALL_R) / cellW);
        int c1 = (int) ((g.ballX + BALL_R) / cellW);
        // Clamped to the grid; a box wholly above or below it gives an empty loop.
        for (int r = Math.max(0, r0); r <= Math.min(settings.rows - 1, r1); r++) {
            for (int c = Math.max(0, c0); c <= Math.min(settings.cols - 1, c1); c++) {
                if (!g.bricks[r][c]) {
                    continue;
                }
                g.bricks[r][c] = false;
                g.bricksLeft--;
                g.bricksBroken++;
                g.score += POINTS_PER_BRICK;
                g.speed += settings.speedIncrease * UNITS_PER_MS;
                float left = c * cellW;
                float top = BRICK_TOP + r * BRICK_H;
                // Ball centre within the brick's columns means a top or bottom hit, which turns
                // the vertical direction; otherwise a side hit turns the horizontal direction away
                // from the brick.
                if (g.ballX >= left && g.ballX <= left + cellW) {
                    g.dirY = g.ballY < top + BRICK_H / 2 ? -Math.abs(g.dirY) : Math.abs(g.dirY);
                } else {
                    g.dirX = g.ballX < left + cellW / 2 ? -Math.abs(g.dirX) : Math.abs(g.dirX);
                }
                // Clearing the level builds the next one and holds the ball on the paddle through
                // startDelay without counting a new ball.
                if (g.bricksLeft == 0) {
                    g.level++;
                    buildLevel(g);
                    g.waitMillis = settings.startDelay;
                    play(levelSound);
                } else {
                    play(brickSound);
                }
                // At most one brick per sub-step.
                return;
            }
        }
    }

    private GameListener listener() {
        Activity activity = ActivityHelper.getActivity();
        // Events go nowhere when the current activity is not a GameListener.
        return activity instanceof GameListener ? (GameListener) activity : null;
    }

    private void play(int sound) {
        if (soundPlayer != null) {
            soundPlayer.play(sound, 0);
        }
    }

    private float scale() {
        // Smaller of the two ratios, so the whole field fits: a 1080 × 1920 view gives 10.8.
        return Math.min(getWidth() / FIELD_W, getHeight() / FIELD_H);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float scale = scale();
        canvas.drawColor(settings.backgroundColor.toArgb());
        // Before layout the size is 0, so only the background is drawn.
        if (scale <= 0) {
            return;
        }
        canvas.save();
        // Centres the scaled field: at 1080 × 1920 the field is 1080 × 1620, moved down 150
        // pixels.
        canvas.translate((getWidth() - FIELD_W * scale) / 2, (getHeight() - FIELD_H * scale) / 2);
        canvas.scale(scale, scale);

        paint.setColor(settings.gridColor.toArgb());
        paint.setStrokeWidth(0.4f);
        for (float x = 0; x <= FIELD_W; x += GRID_STEP) {
            canvas.drawLine(x, 0, x, FIELD_H, paint);
        }
        for (float y = 0; y <= FIELD_H; y += GRID_STEP) {
            canvas.drawLine(0, y, FIELD_W, y, paint);
        }

        Game g = game;
        float cellW = FIELD_W / settings.cols;
        paint.setColor(settings.brickColor.toArgb());
        for (int r = 0; r < g.bricks.length; r++) {
            for (int c = 0; c < g.bricks[r].length; c++) {
                if (g.bricks[r][c]) {
                    float top = BRICK_TOP + r * BRICK_H;
                    // Each brick is inset half a gap on every side, leaving 0.8 units between
                    // neighbours.
                    canvas.drawRect(c * cellW + BRICK_GAP / 2, top + BRICK_GAP / 2,
                            (c + 1) * cellW - BRICK_GAP / 2, top + BRICK_H - BRICK_GAP / 2, paint);
                }
            }
        }
        paint.setColor(settings.paddleColor.toArgb());
        canvas.drawRect(g.paddleX - PADDLE_W / 2, PADDLE_Y, g.paddleX + PADDLE_W / 2,
                PADDLE_Y + PADDLE_H, paint);
        if (!g.over) {
            paint.setColor(settings.ballColor.toArgb());
            canvas.drawCircle(g.ballX, g.ballY, BALL_R, paint);
        }

        // Text colour is fixed rather than taken from the settings; its size is in field units and
        // scales with the field.
        paint.setColor(0xFFAAAAAA);
        paint.setTextSize(5f);
        if (settings.showScore) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(getContext().getString(R.string.breakout_score) + " " + g.score
                    + "   " + getContext().getString(R.string.breakout_level) + " " + g.level,
                    2f, 8f, paint);
        }
        if (settings.showLives) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(getContext().getString(R.string.breakout_lives) + " " + g.lives,
                    FIELD_W - 2f, 8f, paint);
        }
        if (g.over) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(10f);
            canvas.drawText(getContext().getString(R.string.breakout_game_over), FIELD_W / 2,
                    FIELD_H / 2, paint);
        }
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (settings.autoPlay) {
            // Returning false lets the touch go to other handlers while autoplay steers.
            return false;
        }
        // The paddle heads for the finger
        float scale = scale();
        // Reverses onDraw's offset and scale: at width 1080 and scale 10.8 a touch at x = 540
        // targets 50. Every touch action moves the target.
        game.targetX = (event.getX() - (getWidth() - FIELD_W * scale) / 2) / scale;
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        updateLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before super so updateLoop stops the frames while the view is still attached.
        attached = false;
        updateLoop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateLoop();
    }

    /** Runs the loop (and holds the sounds) while attached to a visible window. */
    private void updateLoop() {
        // Runs only when both attached and visible; the running flag makes repeated calls start or
        // stop things once.
        boolean run = attached && getWindowVisibility() == VISIBLE;
        if (run && !running) {
            if (settings.soundEnabled) {
                // A new player each time the loop starts, released when it stops.
                soundPlayer = new SoundPlayer(3);
                paddleSound = soundPlayer.load(getContext(), R.raw.breakout_paddle);
                brickSound = soundPlayer.load(getContext(), R.raw.breakout_brick);
                lostSound = soundPlayer.load(getContext(), R.raw.breakout_balllost);
                levelSound = soundPlayer.load(getContext(), R.raw.success);
            }
            handler.postDelayed(frame, FRAME_MS);
        } else if (!run && running) {
            handler.removeCallbacks(frame);
            if (soundPlayer != null) {
                soundPlayer.release();
                soundPlayer = null;
            }
        }
        running = run;
    }
}
