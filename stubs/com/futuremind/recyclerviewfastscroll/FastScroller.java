/*
 * Stand-in for futuremind's recyclerview fast scroll (not served by any registry): a plain view
 * beside a RecyclerView. Its handle follows the list; dragging it scrolls the list to the same
 * fraction and shows a bubble with the section title of the item reached.
 */
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The handle and bubble are painted on this view's own canvas, and the bubble appears and
 * disappears at once, whereas the library builds them from child views inside a LinearLayout and
 * animates the bubble's visibility.
 */
public class FastScroller extends View {
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint handlePaint = new Paint();
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    private float fraction;
    private String title;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setColor(Color.GRAY);
        bubblePaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (title == null) {
                    int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
                    fraction = range > 0 ? view.computeVerticalScrollOffset() / (float) range : 0;
                    invalidate();
                }
            }
        });
    }

    public void setBubbleColor(int color) {
        bubblePaint.setColor(color);
        invalidate();
    }

    public void setBubbleTextAppearance(int textAppearance) {
        TypedArray a = getContext().obtainStyledAttributes(textAppearance,
                new int[]{android.R.attr.textSize, android.R.attr.textColor});
        textPaint.setTextSize(a.getDimension(0, textPaint.getTextSize()));
        textPaint.setColor(a.getColor(1, textPaint.getColor()));
        a.recycle();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (64 * density), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            title = null;
        } else {
            fraction = Math.max(0, Math.min(1, event.getY() / getHeight()));
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            int count = adapter.getItemCount();
            if (count > 0) {
                int position = Math.min(count - 1, (int) (fraction * count));
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                title = adapter instanceof SectionTitleProvider
                        ? ((SectionTitleProvider) adapter).getSectionTitle(position) : "";
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float handleWidth = 6 * density;
        float handleHeight = 48 * density;
        float top = fraction * (getHeight() - handleHeight);
        canvas.drawRect(getWidth() - handleWidth, top, getWidth(), top + handleHeight, handlePaint);
        if (title != null) {
            float radius = Math.min(24 * density, (getWidth() - handleWidth) / 2);
            float cy = Math.max(radius, Math.min(getHeight() - radius, top + handleHeight / 2));
            float cx = getWidth() - handleWidth - radius;
            canvas.drawCircle(cx, cy, radius, bubblePaint);
            canvas.drawText(title, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
