/*
 * Draws a row of page dots centred in the layout, with a highlight dot placed at currentPage plus
 * pageOffset so it can slide between dots. With width 400, 5 dots and spacing 30, startX is (400 -
 * 150) / 2 = 125 and dot i is centred at 125 + 30i + 8.
 */
package com.nordetor.mjgzyytbx.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.nordetor.mjgzyytbx.R;

public class PagerIndicator extends LinearLayout {
    public Paint paint;
    public int dotCount = 5;
    public int dotSpacing = 30;
    public int currentPage = 0;
    public float pageOffset = 0.0f;

    public PagerIndicator(Context context) {
        this(context, null);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // 计算起始位置（居中）
        int startX = (getMeasuredWidth() - (dotCount * dotSpacing)) / 2;
        int centerY = 6;

        // 绘制背景圆点
        for (int i = 0; i < dotCount; i++) {
            paint.setColor(getResources().getColor(R.color.colorMidGray));
            canvas.drawCircle(startX + i * dotSpacing + 8, centerY, 7, paint);
        }

        // 绘制当前页圆点
        paint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        // A fractional offset moves the highlight between dots: page 1 with offset 0.5 puts its
        // centre at 125 + 1.5 * 30 + 8 = 178.
        canvas.drawCircle(startX + (currentPage + pageOffset) * dotSpacing + 8, centerY, 7, paint);
    }
}
