// Stand-in for tmall's UltraViewPager: the support library's ViewPager, so the pages swipe, under a
// row of dots, one a page, the current page's in the focus colour. Horizontal paging only.
package com.tmall.ultraviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class UltraViewPager extends FrameLayout {
    public enum ScrollMode { HORIZONTAL }

    public enum Orientation { HORIZONTAL }

    private final ViewPager pager;
    private Indicator indicator;

    public UltraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (indicator != null) {
                    indicator.invalidate();
                }
            }
        });
    }

    // ViewPager only pages horizontally, the one mode the app asks for.
    public void setScrollMode(ScrollMode mode) {
    }

    public void setAdapter(PagerAdapter adapter) {
        pager.setAdapter(adapter);
        if (indicator != null) {
            indicator.invalidate();
        }
    }

    public void initIndicator() {
        if (indicator == null) {
            indicator = new Indicator(getContext());
        }
    }

    public Indicator getIndicator() {
        return indicator;
    }

    // The dots, drawn over the pages; set up by chained calls, shown by build().
    public class Indicator extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int focusColor;
        private int normalColor;
        private int radius;
        private int gravity = Gravity.CENTER | Gravity.BOTTOM;

        Indicator(Context context) {
            super(context);
        }

        // Only a horizontal row is drawn.
        public Indicator setOrientation(Orientation orientation) {
            return this;
        }

        public Indicator setFocusColor(int color) {
            focusColor = color;
            return this;
        }

        public Indicator setNormalColor(int color) {
            normalColor = color;
            return this;
        }

        public Indicator setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public Indicator setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public void build() {
            if (getParent() == null) {
                addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
            if (count == 0) {
                return;
            }
            // Dots 2 radii apart, the row kept 2 radii in from the edges.
            Rect row = new Rect();
            Gravity.apply(gravity, (4 * count - 2) * radius, 2 * radius,
                    new Rect(2 * radius, 2 * radius, getWidth() - 2 * radius, getHeight() - 2 * radius), row);
            for (int i = 0; i < count; i++) {
                paint.setColor(i == pager.getCurrentItem() ? focusColor : normalColor);
                canvas.drawCircle(row.left + radius + 4 * i * radius, row.centerY(), radius, paint);
            }
        }
    }
}
