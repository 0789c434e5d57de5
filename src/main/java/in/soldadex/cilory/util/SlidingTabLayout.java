/*
 * A horizontal scroll view that holds one TabStrip, a LinearLayout with one tab view per adapter
 * page. setViewPager builds the tabs and adds a page change listener to the pager. On each page
 * selection, selectTab marks that tab, moves the indicator bar and scrolls the tab into view, and
 * then every pager event is passed on to the listener registered here. setCustomTabView and
 * setDistributeEvenly must be called before setViewPager, because tabs are inflated and sized from
 * them only when they are built.
 */
package in.soldadex.cilory.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter's page titles. Tapping a tab
 * shows its page; a bar under the tab marks the current page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the scroll view's width, so evenly distributed tabs
        // fill it when they fit.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first color is used. An empty varargs call throws
        // ArrayIndexOutOfBoundsException.
        tabStrip.indicatorPaint.setColor(colors[0]);
        tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // The field is read on every event, so this may be set before or after setViewPager.
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Removes the tabs of any earlier call, so calling again rebuilds the row instead of
        // appending to it.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        // Passing null leaves an empty strip, with no listener added and no tabs built.
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The tab is selected before the event is passed on, so the outside listener
                // already sees the new tab marked.
                selectTab(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        // The pager must already have its adapter; getCount is called on it directly.
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflating against tabStrip without attaching gives LinearLayout.LayoutParams, which
            // the cast below relies on. The layout must contain the view with tabViewTextViewId.
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView tabTitle = (TextView) tabView.findViewById(tabViewTextViewId);
            tabTitle.setText(adapter.getPageTitle(i));
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Width 0 with weight 1 splits the strip equally: three tabs on a 900 px strip get
                // 300 px each.
                lp.width = 0;
                lp.weight = 1;
            }
            // A final copy of the loop index, for the anonymous listener to capture.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setCurrentItem fires onPageSelected when the page changes, and that is what
                    // updates the tab.
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // The pager does not report its starting page as a selection, so the current page is
        // marked here.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        tabStrip.selectedPosition = position;
        tabStrip.invalidate();
        // getChildAt returns null for a position with no tab, so nothing scrolls in that case.
        View selected = tabStrip.getChildAt(position);
        if (selected != null) {
            // Scrolls so the tab's left edge lines up with the view's left edge, within the scroll
            // range.
            smoothScrollTo(selected.getLeft(), 0);
        }
    }

    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selectedPosition;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout without a background skips onDraw, so this is needed for the
            // indicator to be drawn.
            setWillNotDraw(false);
            // Three dp in pixels: a density of 2.0 gives 6 px. The cast truncates, so 2.75 gives 8
            // px.
            indicatorHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected != null) {
                // A bar as wide as the selected tab, along the strip's bottom edge.
                canvas.drawRect(selected.getLeft(), getHeight() - indicatorHeight, selected.getRight(), getHeight(), indicatorPaint);
            }
        }
    }
}
