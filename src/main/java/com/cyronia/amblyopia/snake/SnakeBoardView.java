/*
 * Draws a grid board of square cells: a background rectangle, then the pre-rendered bitmap of the
 * cell named by each non-zero tile, then optional guide dots. Callers create cells with
 * allocateCells, fill them with setCell, and place them with setTile or clearTiles; the view only
 * reads that state when drawing. onMeasure fits the view to the grid's aspect ratio. onSizeChanged
 * derives the pixel cell size and the centring offsets, and re-renders the cell bitmaps when the
 * size changes.
 */
package com.cyronia.amblyopia.snake;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import com.cyronia.amblyopia.R;

// This view only renders the board; tiles and cells are set from outside.
public class SnakeBoardView extends View {
    /**
     * Base guide dot radius in pixels; random radii add up to randomRadiusRange on top, so they
     * fall between 2 and 6.
     */
    private static float dotRadius = 2f;
    private static float randomRadiusRange = 4f;

    private final Paint guidePaint = new Paint();
    private final Paint backgroundPaint = new Paint();

    private boolean drawGuides;
    private boolean randomizeGuidesEveryFrame;
    private boolean randomizeGuides;
    private int eastWestWallThickness;
    private int northSouthWallThickness;
    protected int cellSize;
    private int offsetX;
    private int offsetY;

    /**
     * Cached random radii indexed by the position counter in onDraw, so each position keeps the
     * same radius across frames when randomizeGuides is on.
     */
    ArrayList<Float> guideRadii = new ArrayList<>();

    protected int gridHeight;
    protected int gridWidth;
    private Cell[] cells;
    /**
     * Indexed [x][y]; 0 means an empty square, and any positive value is an index into cells.
     */
    private int[][] tiles;

    public SnakeBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // Grid dimensions come from layout attributes, defaulting to 30 by 30; the tile grid is
        // sized from them here and is not resized later.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SnakeBoardView);
        gridWidth = attributes.getInt(R.styleable.SnakeBoardView_gridWidth, 30);
        gridHeight = attributes.getInt(R.styleable.SnakeBoardView_gridHeight, 30);
        // Placeholder size until onSizeChanged computes the real one from the view's dimensions.
        cellSize = 12;
        tiles = new int[gridWidth][gridHeight];
        guidePaint.setColor(Color.WHITE);
        backgroundPaint.setColor(Color.BLACK);
        drawGuides = true;
        randomizeGuides = false;
        randomizeGuidesEveryFrame = false;
        eastWestWallThickness = 1;
        northSouthWallThickness = 1;
        attributes.recycle();
    }

    /**
     * Re-renders each cell that has a drawable at the current cellSize, keeping its stored tint,
     * so the bitmaps match the grid after a resize. Cells without a drawable keep a null bitmap.
     * Iterates the array from allocateCells, so that must have run first.
     */
    private void rebuildCellBitmaps() {
        for (Cell c: cells) {
            if (null != c.drawable) {
                Bitmap cellBitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cellBitmap);
                c.drawable.setBounds(0,0, cellSize, cellSize);
                c.drawable.setColorFilter(c.tintColor, PorterDuff.Mode.MULTIPLY);
                c.drawable.draw(canvas);
                c.bitmap = cellBitmap;
            }
        }
    }

    public void clearTiles() {
        for (int x = 0; x < gridWidth; x++) {
            for (int y = 0; y < gridHeight; y++) {
                setTile(0, x, y);
            }
        }
    }

    /**
     * Renders the drawable once into a cellSize square bitmap, multiplying its colours by the
     * tint. The drawable and tint are kept so the bitmap can be rebuilt after a resize. pos must
     * lie within the count given to allocateCells.
     */
    public void setCell(int pos, Drawable drawable, int tintColor) {
        Bitmap cellBitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cellBitmap);
        drawable.setBounds(0,0, cellSize, cellSize);
        drawable.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        drawable.draw(canvas);

        cells[pos].bitmap = cellBitmap;
        cells[pos].drawable = drawable;
        cells[pos].tintColor = tintColor;
    }

    /**
     * Replaces all cells with empty ones; tile values index this array, so they must stay below
     * count.
     */
    public void allocateCells(int count) {
        cells = new Cell[count];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Cell();
        }
    }

    public void setTile(int tile, int x, int y) {
        tiles[x][y] = tile;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(offsetX, offsetY, offsetX + (gridWidth * cellSize), offsetY + (gridHeight * cellSize), backgroundPaint);
        // Counts every grid position in column order, guide or not, so the same position always
        // maps to the same cached radius.
        int cellIndex = 0;
        for (int x = 0; x < gridWidth; x++) {
            for (int y = 0; y < gridHeight; y++) {
                int ox = offsetX + (x * cellSize);
                int oy = offsetY + (y * cellSize);
                if (tiles[x][y] > 0) {
                    canvas.drawBitmap(cells[tiles[x][y]].bitmap, ox, oy, backgroundPaint);
                }
                if (drawGuides) {
                    // Guides go only on cells strictly inside the wall band: with width 30 and
                    // thickness 1, x runs from 2 to 28. Each dot is centred on the cell's top-left
                    // corner.
                    if (
                            (x > eastWestWallThickness) &&
                            (y > northSouthWallThickness) &&
                            (x < (gridWidth - eastWestWallThickness)) &&
                            (y < (gridHeight - northSouthWallThickness))
                    ) {
                        if (randomizeGuidesEveryFrame) {
                            // A new random radius on every frame.
                            canvas.drawCircle(ox, oy, dotRadius + (float) (randomRadiusRange * Math.random()), guidePaint);
                        } else if (randomizeGuides) {
                            // Extends the cache lazily up to the current index; later frames reuse
                            // the stored radii.
                            while (cellIndex >= guideRadii.size()) {
                                guideRadii.add(dotRadius + (float) (randomRadiusRange * Math.random()));
                            }

                            canvas.drawCircle(ox, oy, guideRadii.get(cellIndex), guidePaint);
                        } else {
                            canvas.drawCircle(ox, oy, dotRadius, guidePaint);
                        }
                    }
                }
                cellIndex++;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Starts from the size the parent allows and removes padding, shrinks one side to keep the
        // grid's aspect ratio, then adds the padding back.
        int actualWidth = getMeasuredWidth();
        int actualHeight = getMeasuredHeight();
        int availableHorizMargin = getPaddingLeft() + getPaddingRight();
        int availableVertMargin = getPaddingTop() + getPaddingBottom();
        actualWidth -= availableHorizMargin;
        actualHeight -= availableVertMargin;

        if (gridWidth > gridHeight) {
            // landscape
            int ideal_h = (int)Math.ceil(gridHeight * actualWidth / gridWidth);
            if (ideal_h > actualHeight) {
                actualWidth = (int)Math.ceil(gridWidth * actualHeight / gridHeight);
            } else {
                actualHeight = ideal_h;
            }
        } else if (gridHeight > gridWidth) {
            // portrait
            int ideal_w = (int)Math.ceil(gridWidth * actualHeight / gridHeight);
            if (ideal_w > actualWidth) {
                actualHeight = (int)Math.ceil(gridHeight * actualWidth / gridWidth);
            } else {
                actualWidth = ideal_w;
            }
        } else {
            // square
            int smaller = Math.min(actualWidth, actualHeight);
            // Square grid: both sides take the smaller dimension.
            actualWidth = actualHeight = smaller;
        }

        actualWidth += availableHorizMargin;
        actualHeight += availableVertMargin;
        // resolveSize keeps the result within the constraints of the parent's measure specs.
        setMeasuredDimension(
                resolveSize(actualWidth, widthMeasureSpec),
                resolveSize(actualHeight, heightMeasureSpec)
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Largest whole-pixel cell that fits both ways. For w=400 and h=300 on a 30 by 30 grid
        // this is min(13, 10) = 10, and the leftover is split evenly, giving offsetX = (400 - 300)
        // / 2 = 50 and offsetY = 0.
        int newCellSize = Math.min((int)Math.floor(w / gridWidth), (int)Math.floor(h / gridHeight));

        offsetX = (w - (newCellSize * gridWidth)) / 2;
        offsetY = (h - (newCellSize * gridHeight)) / 2;

        // Bitmaps are rebuilt only when the cell size actually changes.
        if (newCellSize != cellSize) {
            cellSize = newCellSize;
            rebuildCellBitmaps();
        }
    }

    public void setBGColor(int color) {
        backgroundPaint.setColor(color);
    }

    /**
     * Setters take effect on the next draw; none of them requests one.
     */
    public void setDrawGuides(boolean shouldDraw) {
        drawGuides = shouldDraw;
    }

    public void setEastWestWallThickness(int thickness) {
        eastWestWallThickness = thickness;
    }

    public void setNorthSouthWallThickness(int thickness) {
        northSouthWallThickness = thickness;
    }

    public void setRandomizeGuides(boolean shouldRandomize) {
        randomizeGuides = shouldRandomize;
    }

    public void setRandomizeGuidesEveryFrame(boolean value) { randomizeGuidesEveryFrame = value; }

    private static class Cell {
        public Bitmap bitmap;
        public int tintColor;
        public Drawable drawable;
    }
}
