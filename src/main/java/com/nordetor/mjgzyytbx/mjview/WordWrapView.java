/*
 * Lays out its children left to right in rows, moving a child to a new row when it would pass the
 * right padding, with a horizontal gap after each child and a vertical gap between rows. onMeasure
 * measures each child at its wanted size and walks the children to count rows and find the height.
 * onLayout repeats the same walk with those measured sizes to place each child, so the two loops
 * must wrap at the same children.
 */
package com.nordetor.mjgzyytbx.mjview;

import com.nordetor.mjgzyytbx.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class WordWrapView extends ViewGroup {

    /**
     * Gap in pixels after each child on a row, 20 unless the attribute sets it; it is cast to int
     * where used, so fractions are dropped.
     */
    public float horizontalSpacing = 20;
    /**
     * Gap in pixels between rows, also 20 by default and truncated to int in both passes.
     */
    public float verticalSpacing = 20;

    public WordWrapView(Context context) {
        this(context, null);
    }

    public WordWrapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WordWrapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.WordWrapView);
        // Indexes 0 and 1 of the WordWrapView styleable give the two gaps; getDimension keeps the
        // field's current value when an attribute is unset.
        horizontalSpacing = ta.getDimension(0, horizontalSpacing);
        verticalSpacing = ta.getDimension(1, verticalSpacing);
        ta.recycle();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int cCount = getChildCount();
        // Both bounds include padding here, while onMeasure counts from zero inside the padding,
        // so both passes allow the same row width.
        int width = r - l - getPaddingRight();
        int lineWidth = getPaddingLeft();
        int lineCount = 1;
        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);
            int cWidth = child.getMeasuredWidth();
            int cHeight = child.getMeasuredHeight();
            // cr is the child's right edge if it stays on this row. Example: width 300, no
            // padding, gap 20, children 100 wide: right edges 100 and 220, then 340 > 300, so the
            // third child moves to row 2 at 0..100.
            int cr = lineWidth + cWidth;
            // The test ignores whether the row is empty, so a child wider than the row starts a
            // new row even when it comes first.
            if (cr > width) {
                lineWidth = getPaddingLeft() + cWidth;
                lineCount++;
                cr = lineWidth;
            }

            int vrTop = (lineCount - 1) * (int)verticalSpacing;
            // This child's height sets the row pitch. Example: height 40, gap 20, row 2 gives
            // bottom 100 and top 60, plus top padding.
            int cb = lineCount * cHeight + vrTop + getPaddingTop();
            child.layout(cr - cWidth, cb - cHeight, cr, cb);

            lineWidth = (int)(cr + horizontalSpacing);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = width - getPaddingLeft() - getPaddingRight();
        int cCount = getChildCount();
        int lineWidth = 0;
        int height = 0;
        int lineCount = 1;
        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);
             // Both specs are 0, which is UNSPECIFIED with size 0, so each child reports its
             // wanted size whatever this view's width is.
             child.measure(0, 0);
            int cWidth = child.getMeasuredWidth();
            int cHeight = child.getMeasuredHeight();

            int sum = lineWidth + cWidth;
            if (sum > maxWidth) {
                lineWidth = cWidth;
                lineCount++;
            } else {
                lineWidth = sum;
            }
            int vrTop = (lineCount - 1) * (int)verticalSpacing;
            // Recomputed for each child, so the final height uses the last child's height; with no
            // children it stays 0 and padding is not added.
            height = lineCount * cHeight + vrTop + getPaddingTop() + getPaddingBottom();
            lineWidth = (int)(lineWidth + horizontalSpacing);
        }

        setMeasuredDimension(width, height);
    }
}
