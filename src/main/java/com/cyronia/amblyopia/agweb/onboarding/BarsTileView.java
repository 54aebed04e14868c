/*
 * Draws alternating vertical bars of a primary and a secondary colour across the padded area. Each
 * pair of bars is joined by a blend-colour transition. Sizes and colours come from the
 * BarsTileView styleable attributes; the two sizes can be changed later through the setters.
 * onSizeChanged stores the right and bottom content edges, and onDraw walks from the left padding
 * to that right edge.
 */
package com.cyronia.amblyopia.agweb.onboarding;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import util.Assertions;

import com.cyronia.amblyopia.R;

public class BarsTileView extends View {
    protected int blendColor;
    protected int primaryColor;
    protected int secondaryColor;

    protected int xBarSize;
    /**
     * The total width of one transition between bars. onDraw splits it into quarter, half and
     * quarter segments.
     */
    protected int xTransitionSize ;

    /**
     * These are the right and bottom edge coordinates, set in onSizeChanged as the size minus
     * padding, not widths.
     */
    private int viewWidth, viewHeight;
    /**
     * Index 0 paints the primary bars and index 1 the secondary bars. Index 2 is shared by every
     * gradient segment and has its shader replaced before each use.
     */
    private final Paint[] paints = new Paint[3];

    public BarsTileView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.readAttributes(context, attributeSet);
    }

    private void readAttributes(Context context, AttributeSet attributeSet)
    {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.BarsTileView);
        // Both sizes fall back to 160 px when the layout does not set them.
        this.xBarSize = attributes.getDimensionPixelSize(R.styleable.BarsTileView_xBarSize, 160);
        this.xTransitionSize = attributes.getDimensionPixelSize(R.styleable.BarsTileView_xTransitionSize, 160);

        this.blendColor = attributes.getColor(R.styleable.BarsTileView_blendColor, 0xccffffff);
        this.primaryColor = attributes.getColor(R.styleable.BarsTileView_primaryColor, 0xccff0000);
        this.secondaryColor = attributes.getColor(R.styleable.BarsTileView_secondaryColor, 0xcc00cc00);

        paints[0] = new Paint();
        paints[1] = new Paint();
        paints[2] = new Paint();

        // The colours are copied into the paints once, here, so later changes to the colour fields
        // do not reach solid bars.
        paints[0].setColor(primaryColor);
        paints[1].setColor(secondaryColor);

        attributes.recycle();
    }

    public int getXBarSize()
    {
        return xBarSize;
    }

    public int getXTransitionSize()
    {
        return xTransitionSize;
    }

    /**
     * Cycles through eight segments: primary bar, primary-to-blend quarter, blend half,
     * blend-to-secondary quarter, secondary bar, then the mirror back to primary. With the 160 px
     * defaults, segments are 160, 40, 80, 40 px, so the pattern repeats every 640 px. Each segment
     * is clipped to the space left before viewWidth.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        int currentHorizontalStart = this.getPaddingLeft();

        float transition25 = (xTransitionSize / 4.00f);
        float transition50 = (xTransitionSize / 2.00f);

        int paintSelector = 0;
        Paint selectedPaint = null;

        while (currentHorizontalStart < viewWidth) {
            float boxWidth = 0.0f;

            switch (paintSelector) {
                case 0: //Primary
                    boxWidth = Math.min(xBarSize, viewWidth - currentHorizontalStart);
                    selectedPaint = paints[0];
                    break;

                case 1: //Primary - Blend
                    boxWidth = Math.min(transition25, viewWidth - currentHorizontalStart);
                    selectedPaint = paints[2];
                    if (boxWidth > 0)
                    {
                        // Gradient endpoints are in canvas x coordinates, so the shader must be
                        // rebuilt at each segment's own start.
                        selectedPaint.setShader(new LinearGradient(currentHorizontalStart, 0, currentHorizontalStart + boxWidth, 0, primaryColor, blendColor, Shader.TileMode.CLAMP));
                    }
                    break;

                case 2: //Blend - Blend
                    boxWidth = Math.min(transition50, viewWidth - currentHorizontalStart);
                    selectedPaint = paints[2];
                    if (boxWidth > 0)
                    {
                        selectedPaint.setShader(new LinearGradient(currentHorizontalStart, 0, currentHorizontalStart + boxWidth, 0, blendColor, blendColor, Shader.TileMode.CLAMP));
                    }
                    break;

                case 3: //Blend - Secondary
                    boxWidth = Math.min(transition25, viewWidth - currentHorizontalStart);
                    selectedPaint = paints[2];
                    if (boxWidth > 0) {
                        selectedPaint.setShader(new LinearGradient(currentHorizontalStart, 0, currentHorizontalStart + boxWidth, 0, blendColor, secondaryColor, Shader.TileMode.CLAMP));
                    }
                    break;

                case 4: //Secondary
                    boxWidth = Math.min(xBarSize, viewWidth - currentHorizontalStart);
                    selectedPaint = paints[1];
                    break;

                case 5: //Secondary - Blend
                    boxWidth = Math.min(transition25, viewWidth - currentHorizontalStart);
                    selectedPaint = paints[2];
                    if (boxWidth > 0) {
                        selectedPaint.setShader(new LinearGradient(currentHorizontalStart, 0, currentHorizontalStart + boxWidth, 0, secondaryColor, blendColor, Shader.TileMode.CLAMP));
                    }
                    break;

                case 6: //Blend - Blend
                    boxWidth = Math.min(transition50, viewWidth - currentHorizontalStart);
                    selectedPaint = paints[2];
                    if (boxWidth > 0) {
                        selectedPaint.setShader(new LinearGradient(currentHorizontalStart, 0, currentHorizontalStart + boxWidth, 0, blendColor, blendColor, Shader.TileMode.CLAMP));
                    }
                    break;

                case 7: //Blend - Primary
                    boxWidth = Math.min(transition25, viewWidth - currentHorizontalStart);
                    selectedPaint = paints[2];
                    if (boxWidth > 0) {
                        selectedPaint.setShader(new LinearGradient(currentHorizontalStart, 0, currentHorizontalStart + boxWidth, 0, blendColor, primaryColor, Shader.TileMode.CLAMP));
                    }
                    break;

                default:
                    // The selector is kept in 0..7 by the modulo below, so the loop never reaches
                    // this branch.
                    Assertions.fail("Unknown PaintIndex " + paintSelector);
                    selectedPaint = null;
                    boxWidth = 0.0f;
            }

            if (boxWidth > 0)
            {
                canvas.drawRect(currentHorizontalStart, this.getPaddingTop(), currentHorizontalStart + boxWidth, this.viewHeight, selectedPaint);
            }

            ++paintSelector;
            paintSelector %= 8;
            // The start is truncated to an int. With a transition of 10, a quarter of 2.5 advances
            // the start by only 2 px.
            currentHorizontalStart = (int)(currentHorizontalStart + boxWidth);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The right padding is subtracted from the full width, giving the right content edge that
        // onDraw compares against.
        viewWidth = w - this.getPaddingRight();
        viewHeight = h - this.getPaddingBottom();
    }

    /**
     * Changing a size does not request a redraw; the new size is used on the next onDraw.
     */
    public void setXBarSize(int xBarSize)
    {
        this.xBarSize = xBarSize;
    }
    public void setXTransitionSize(int xTransitionSize)
    {
        this.xTransitionSize = xTransitionSize;
    }
}
