/*
 * Keeps the drawn pattern as an ordered list of cells. onTouchEvent turns touch events into cells
 * through cellAt and detectAndAddHit and tells the listener. onDraw paints the dots, rings on the
 * chosen cells and a connecting path, colored by the display mode. Stealth mode hides the path and
 * rings. In Animate mode the pattern is replayed over time by scheduling further redraws. Callers
 * can show a pattern with setPattern and reset the pad with clearPattern. The touch handling and
 * drawing share the pattern, patternInProgress, the last touch point and animatingStart.
 */
package com.zennolix.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.belnorex.privacyvault.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 pattern pad. The user draws a pattern by dragging across the dots; the listener hears
 * the start, each added cell, the finished pattern and a cancelled one.
 */
public class CLockPatternView extends View {
    /**
     * Also sets the capacity of the pattern list (nine) and the hashCode scheme of Cell.
     */
    private static final int SIZE = 3;
    /** Time each cell of a replayed (Animate) pattern stays before the next one is added. */
    private static final int ANIMATE_STEP_MILLIS = 700;

    /**
     * One dot of the pad, by row and column (0..2 each)
     */
    public static class Cell implements Parcelable {
        private final int row;
        private final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Cell)) {
                return false;
            }
            Cell other = (Cell) o;
            return row == other.row && column == other.column;
        }

        @Override
        public int hashCode() {
            // row*3+column gives each of the nine cells its own hash from 0 to 8, e.g. (1,2) gives
            // 5, which agrees with equals.
            return row * SIZE + column;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // createFromParcel reads the two ints back in this same order.
            dest.writeInt(row);
            dest.writeInt(column);
        }

        public static final Creator<Cell> CREATOR = new Creator<Cell>() {
            @Override
            public Cell createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the first int read becomes the row.
                return new Cell(in.readInt(), in.readInt());
            }

            @Override
            public Cell[] newArray(int size) {
                return new Cell[size];
            }
        };
    }

    /**
     * How the pattern is shown: Correct while drawing or when right, Animate to replay a given
     * pattern cell by cell, Wrong after a wrong pattern
     */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternUpdate(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Ordered as drawn, with no duplicates because detectAndAddHit checks contains first; it holds
     * at most nine cells.
     */
    private final List<Cell> pattern = new ArrayList<Cell>(SIZE * SIZE);
    private OnPatternListener onPatternListener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode = false;
    private boolean tactileFeedbackEnabled = true;
    /**
     * True only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL. It gates move handling and the
     * trailing line to the finger.
     */
    private boolean patternInProgress = false;
    /**
     * -1 means no touch yet; onDraw draws the trailing segment only when touchX >= 0.
     */
    private float touchX = -1;
    private float touchY = -1;
    /**
     * elapsedRealtime when Animate mode was set; onDraw counts replay steps from it.
     */
    private long animatingStart;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int correctColor;
    private final int wrongColor;

    public CLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        correctColor = getResources().getColor(R.color.alp_42447968_color_pattern_correct);
        wrongColor = getResources().getColor(R.color.alp_42447968_color_pattern_wrong);
        dotPaint.setColor(getResources().getColor(R.color.alp_42447968_color_pattern_dot));
        // Round joins and caps smooth the bends and ends of the line. Color, alpha and width are
        // set on every draw.
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        // Redraws at once so the pattern is hidden or shown right away.
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    /**
     * Sets the display mode; Animate replays the current pattern from its first cell
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        if (displayMode == DisplayMode.Animate) {
            // Restarts the replay clock, so each switch to Animate begins with one cell.
            animatingStart = SystemClock.elapsedRealtime();
        }
        invalidate();
    }

    /**
     * Shows the given pattern in the given mode; a null pattern leaves the pad as it is
     */
    public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
        if (pattern == null) {
            return;
        }
        this.pattern.clear();
        // The cells are copied, so later changes to the caller's list do not reach the pad.
        this.pattern.addAll(pattern);
        setDisplayMode(displayMode);
    }

    /**
     * @return a copy of the cells drawn so far
     */
    public List<Cell> getPattern() {
        // A fresh list, so a listener or caller cannot change the pad's pattern through it.
        return new ArrayList<Cell>(pattern);
    }

    /**
     * Clears the pattern without telling the listener
     */
    public void clearPattern() {
        pattern.clear();
        // Returns to Correct so a Wrong color from the last attempt does not carry into the next
        // drawing.
        displayMode = DisplayMode.Correct;
        patternInProgress = false;
        invalidate();
    }

    private float cellWidth() {
        // The padded width is split into thirds; e.g. width 330 with padding 15 on each side gives
        // 100 per cell.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        // E.g. padding 15 and cell width 100: column 2 has its center at 15 + 200 + 50 = 265.
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    /**
     * @return the cell whose hit area (the inner 70 % of its square) holds the point, or null
     */
    private Cell cellAt(float x, float y) {
        // The hit areas do not touch, so at most one cell matches, and a point in the gaps between
        // them returns null.
        float hitX = cellWidth() * 0.35f;
        float hitY = cellHeight() * 0.35f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                if (Math.abs(x - centerX(column)) <= hitX && Math.abs(y - centerY(row)) <= hitY) {
                    return new Cell(row, column);
                }
            }
        }
        return null;
    }

    /**
     * Adds the cell under the point, and first the cell it skipped over on a straight line
     */
    private void detectAndAddHit(float x, float y) {
        Cell cell = cellAt(x, y);
        // Misses and cells already used are ignored, so no cell is ever added twice.
        if (cell == null || pattern.contains(cell)) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            // A skipped cell exists only when each delta is 0 or ±2. E.g. from (0,0) to (2,2) the
            // middle is (1,1), and from (0,0) to (0,2) it is (0,1). A jump from (0,0) to (2,1) has
            // a column delta of 1, so nothing is inserted. The deltas cannot both be 0, because
            // the cell is not yet in the pattern.
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                Cell between = new Cell(last.getRow() + dRow / 2, last.getColumn() + dColumn / 2);
                // The middle cell is added only if unused; the end cell is added either way.
                if (!pattern.contains(between)) {
                    addCell(between);
                }
            }
        }
        addCell(cell);
    }

    private void addCell(Cell cell) {
        pattern.add(cell);
        if (tactileFeedbackEnabled) {
            // These flags make the vibration play even when view or system haptic settings are
            // off; only tactileFeedbackEnabled stops it.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                            | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (onPatternListener != null) {
            onPatternListener.onPatternUpdate(getPattern());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled pad does not consume touches.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every new touch starts an empty pattern and clears a Wrong display left from
                // before.
                clearPattern();
                patternInProgress = true;
                if (onPatternListener != null) {
                    onPatternListener.onPatternStart();
                }
                // The down point itself can hit a cell, which is then added before any move.
                detectAndAddHit(event.getX(), event.getY());
                touchX = event.getX();
                touchY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (patternInProgress) {
                    // Points batched into this move event are checked in order, so a fast swipe
                    // does not jump over cells between samples.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        detectAndAddHit(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    detectAndAddHit(event.getX(), event.getY());
                    touchX = event.getX();
                    touchY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (patternInProgress) {
                    patternInProgress = false;
                    if (onPatternListener != null) {
                        // A touch that hit no cell reports cleared, never detected with an empty
                        // list.
                        if (pattern.isEmpty()) {
                            onPatternListener.onPatternCleared();
                        } else {
                            // The pattern stays drawn after lifting, with no trailing line since
                            // patternInProgress is now false, until it is cleared or replaced.
                            onPatternListener.onPatternDetected(getPattern());
                        }
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (patternInProgress) {
                    // A cancelled drag drops its cells and the listener hears cleared.
                    clearPattern();
                    if (onPatternListener != null) {
                        onPatternListener.onPatternCleared();
                    }
                }
                return true;
        }
        // Other actions, such as a second pointer, are not consumed.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // a square pad as large as the space allows
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An unconstrained side takes the other side's size, so the square follows the constrained
        // one. E.g. width EXACTLY 600 and height UNSPECIFIED gives a side of 600; otherwise the
        // smaller side wins.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = height;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = width;
        }
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dot radius is a tenth of the smaller cell side. Rings use twice this radius and the
        // path stroke is as wide as it.
        float radius = Math.min(cellWidth(), cellHeight()) / 10f;
        int shownCells = pattern.size();
        if (displayMode == DisplayMode.Animate && !pattern.isEmpty()) {
            // add one cell per step, hold the whole pattern for one step, then start again
            long elapsed = SystemClock.elapsedRealtime() - animatingStart;
            // E.g. with 4 cells, elapsed 2200 ms is step 3, and 3 % 5 + 1 = 4 cells. At step 4 the
            // result is 5, capped to 4 (the hold), and step 5 wraps to 1.
            shownCells = (int) ((elapsed / ANIMATE_STEP_MILLIS) % (pattern.size() + 1)) + 1;
            shownCells = Math.min(shownCells, pattern.size());
            // Redraws every 175 ms, four times a step, so the replay advances without outside
            // calls. This continues while the mode stays Animate and the pattern is not empty.
            postInvalidateDelayed(ANIMATE_STEP_MILLIS / 4);
        }
        boolean showPattern = !inStealthMode;
        int color = displayMode == DisplayMode.Wrong ? wrongColor : correctColor;
        selectedPaint.setColor(color);
        pathPaint.setColor(color);
        // setColor also sets the alpha, so the half transparency must be applied after it.
        pathPaint.setAlpha(128);
        pathPaint.setStrokeWidth(radius);

        if (showPattern && shownCells > 0) {
            // rewind clears the previous frame's path before it is rebuilt.
            path.rewind();
            for (int i = 0; i < shownCells; i++) {
                Cell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.getColumn()), centerY(cell.getRow()));
                } else {
                    path.lineTo(centerX(cell.getColumn()), centerY(cell.getRow()));
                }
            }
            if (patternInProgress && touchX >= 0) {
                path.lineTo(touchX, touchY);
            }
            canvas.drawPath(path, pathPaint);
        }

        // The dots are drawn after the path so they sit on top of the line; the rings come last.
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                canvas.drawCircle(centerX(column), centerY(row), radius, dotPaint);
            }
        }
        if (showPattern) {
            for (int i = 0; i < shownCells; i++) {
                Cell cell = pattern.get(i);
                canvas.drawCircle(centerX(cell.getColumn()), centerY(cell.getRow()), radius * 2,
                        selectedPaint);
            }
        }
    }
}
