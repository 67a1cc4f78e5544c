package com.belnorex.privacyvault.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker of strings. It shows the selected row with `offset` rows above and below it,
 * and after a scroll it settles on the nearest row.
 */
public class WheelView extends ScrollView {
    private static final int SETTLE_CHECK_MS = 50;

    private LinearLayout rows;
    private final List<String> items = new ArrayList<String>();
    private int offset = 1;
    private int selectedIndex = 0;
    private int rowHeight;
    private int lastScrollY;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setVerticalScrollBarEnabled(false);
        rowHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    public void setOffset(int offset) {
        this.offset = offset;
        fillRows();
    }

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        fillRows();
    }

    public void setSelection(int index) {
        selectedIndex = index;
        markSelected();
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, selectedIndex * rowHeight);
            }
        });
    }

    public String getSelectedItem() {
        return items.get(selectedIndex);
    }

    private void fillRows() {
        rows.removeAllViews();
        for (int i = 0; i < offset; i++) {
            addRow("");
        }
        for (String item : items) {
            addRow(item);
        }
        for (int i = 0; i < offset; i++) {
            addRow("");
        }
        markSelected();
        requestLayout();
    }

    private void addRow(String text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setGravity(Gravity.CENTER);
        row.setSingleLine(true);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rows.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
    }

    private void markSelected() {
        for (int i = 0; i < items.size(); i++) {
            TextView row = (TextView) rows.getChildAt(offset + i);
            if (row != null) {
                row.setTextColor(i == selectedIndex ? Color.BLACK : Color.GRAY);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(rowHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int index = Math.round((float) t / rowHeight);
        index = Math.max(0, Math.min(items.size() - 1, index));
        if (index != selectedIndex) {
            selectedIndex = index;
            markSelected();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            lastScrollY = getScrollY();
            postDelayed(settle, SETTLE_CHECK_MS);
        }
        return super.onTouchEvent(event);
    }

    /** Waits until a fling has stopped, then scrolls to the selected row. */
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() != lastScrollY) {
                lastScrollY = getScrollY();
                postDelayed(settle, SETTLE_CHECK_MS);
            } else {
                smoothScrollTo(0, selectedIndex * rowHeight);
            }
        }
    };
}
