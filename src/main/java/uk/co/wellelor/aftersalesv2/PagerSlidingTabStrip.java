/*
 * Builds a horizontally scrolling row of TextView tabs from a ViewPager's adapter, and draws an
 * underline, a sliding indicator and dividers over them. setViewPager fills tabsContainer and
 * attaches the one pageListener. The listener's callbacks then keep currentPosition and
 * currentPositionOffset in step with the pager, scroll the strip through scrollToTab and call
 * invalidate so that onDraw repaints the indicator. The constructor sets defaults in dp, which
 * styled attributes can override. No tabs exist, and a tab click has no pager to call, until
 * setViewPager has run.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

/**
 * A row of text tabs for a ViewPager, one per page titled by the adapter's getPageTitle. Tapping a
 * tab shows its page; an indicator under the current tab follows the pager while it is swiped.
 * Colours and sizes come from the pstsXxx attributes of the PagerSlidingTabStrip styleable.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The only child of this scroll view, holding one tab per adapter page. Child index equals
     * page position, so getChildAt(position) maps a page straight to its tab.
     */
    private final LinearLayout tabsContainer;
    /**
     * Shared by the underline and the indicator; onDraw sets its colour just before each drawRect.
     */
    private final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager pager;
    /**
     * The page the indicator starts from, and the fraction from 0 to 1 of the way to the next tab.
     * The listener and setViewPager write them; onDraw reads them.
     */
    private int currentPosition = 0;
    private float currentPositionOffset = 0f;
    /**
     * Tracked so that onPageSelected can tell a settled jump from a selection made during a drag.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * Last x given to scrollTo, letting scrollToTab skip a call when the target has not moved.
     */
    private int lastScrollX = 0;

    /**
     * ARGB defaults, replaced by the pstsXxx colour attributes when they are set.
     */
    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int dividerColor = 0x1A000000;
    /**
     * Pixel sizes, first computed from dp defaults and then possibly replaced by attributes in the
     * constructor.
     */
    private int indicatorHeight;
    private int underlineHeight;
    private int dividerPadding;
    private int tabPadding;
    private int scrollOffset;
    private int tabBackgroundResId = R.drawable.background_tab;
    /**
     * When true, every tab gets an equal share of the width instead of wrapping its text.
     */
    private boolean shouldExpand = false;
    private boolean textAllCaps = true;

    /**
     * Kept as one instance so that it can be added to a pager only once, however often
     * setViewPager is called for it (DashboardActivity calls it on every resume).
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // LinearLayout.getChildAt returns null past the last child, so without this guard
            // getWidth would throw when the pager reports a page with no tab.
            if (position >= tabsContainer.getChildCount()) {
                return;
            }
            currentPosition = position;
            currentPositionOffset = positionOffset;
            // The scroll follows the swipe in pixels. For example, positionOffset 0.5 on a tab 200
            // px wide scrolls 100 px past that tab's left edge.
            scrollToTab(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            // A jump without scrolling gives no onPageScrolled, so the indicator is moved here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                // A zero offset makes onDraw place the indicator exactly under the selected tab.
                currentPosition = position;
                currentPositionOffset = 0f;
                scrollToTab(position, 0);
                invalidate();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored first, so that onPageSelected during a drag sees a non-idle state and leaves
            // the indicator to onPageScrolled.
            scrollState = state;
            if (state == ViewPager.SCROLL_STATE_IDLE && pager != null) {
                // Once scrolling settles, the strip snaps to the current tab with no fractional
                // offset.
                scrollToTab(pager.getCurrentItem(), 0);
            }
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stretches tabsContainer to the full width when the tabs are narrower, which the weighted
        // tabs need in order to spread out.
        setFillViewport(true);
        // ViewGroups skip onDraw by default, and the underline, indicator and dividers are all
        // drawn there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        // Defaults in dp converted to pixels. For example, at density 2.0 the indicator is 6 px
        // and scrollOffset is 104 px.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        indicatorHeight = dp(3, dm);
        underlineHeight = dp(2, dm);
        dividerPadding = dp(12, dm);
        tabPadding = dp(24, dm);
        scrollOffset = dp(52, dm);

        // Each read falls back to the default computed above. recycle must come after the last
        // read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip, defStyle, 0);
        dividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, dividerColor);
        dividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dividerPadding);
        indicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, indicatorColor);
        indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, indicatorHeight);
        scrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, scrollOffset);
        shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, shouldExpand);
        tabBackgroundResId = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, tabBackgroundResId);
        tabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, tabPadding);
        textAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, textAllCaps);
        underlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, underlineColor);
        underlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, underlineHeight);
        a.recycle();

        rectPaint.setStyle(Paint.Style.FILL);
        // Set after the attributes are read so that pstsDividerColor takes effect.
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStrokeWidth(dp(1, dm));

        // Added last as the single child a HorizontalScrollView allows.
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
    }

    /**
     * The float result is truncated. For example, 3 dp at density 1.5 gives 4.5, which becomes 4.
     */
    private static int dp(int value, DisplayMetrics dm) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, dm);
    }

    /**
     * Rebuilds the tabs from the pager's adapter and starts on the pager's current page. The
     * page listener is added to a given pager only once.
     */
    public void setViewPager(ViewPager pager) {
        // Checked before any state changes, so a failing call leaves the previous pager and tabs
        // as they were.
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have an adapter.");
        }
        // The identity test means a repeat call with the same pager adds no second listener, and a
        // new pager takes the listener away from the old one.
        if (this.pager != pager) {
            if (this.pager != null) {
                this.pager.removeOnPageChangeListener(pageListener);
            }
            pager.addOnPageChangeListener(pageListener);
            this.pager = pager;
        }

        // Tabs are cleared before they are re-added, so child index and page position still match.
        tabsContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i, adapter.getPageTitle(i));
        }

        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0f;
        // Reset so that the next scrollToTab call compares against a fresh value.
        lastScrollX = 0;
        // Tab positions are known only after layout.
        post(new Runnable() {
            @Override
            public void run() {
                // Reads currentPosition when the posted task runs, so any page change that arrived
                // in the meantime wins.
                scrollToTab(currentPosition, 0);
            }
        });
        invalidate();
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        // Upper-cased here rather than with setAllCaps, which setSingleLine would undo.
        tab.setText(textAllCaps && title != null ? title.toString().toUpperCase(Locale.getDefault()) : title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // A fixed text colour; no attribute changes it.
        tab.setTextColor(0xFF666666);
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        tab.setBackgroundResource(tabBackgroundResId);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only changes the pager's item. The listener callbacks that follow move
                // the indicator and scroll the strip.
                pager.setCurrentItem(position);
            }
        });
        // Width 0 with weight 1 splits the container's width evenly; otherwise each tab wraps its
        // text.
        LinearLayout.LayoutParams params = shouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        tabsContainer.addView(tab, params);
    }

    /**
     * Scrolls so that the tab, plus any swipe offset, sits scrollOffset pixels in from the left
     * edge.
     */
    private void scrollToTab(int position, int offset) {
        if (position < 0 || position >= tabsContainer.getChildCount()) {
            return;
        }
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        // Only the very start stays flush. For example, tab left 300 with scrollOffset 104 gives
        // 196, while page 0 with no offset gives 0.
        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // Nothing is drawn in the layout editor or before any tab exists.
        if (isInEditMode() || count == 0) {
            return;
        }
        int height = getHeight();

        rectPaint.setColor(underlineColor);
        // The underline runs across the whole container, not just the visible width.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

        // While swiping, the indicator slides between the current tab and the next one.
        View tab = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
        // Interpolates both edges toward the next tab. For example, a current tab at 0–100, a next
        // tab at 100–250 and offset 0.4 give an indicator at 40–160.
        float left = tab.getLeft();
        float right = tab.getRight();
        if (currentPositionOffset > 0f && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += (next.getLeft() - left) * currentPositionOffset;
            right += (next.getRight() - right) * currentPositionOffset;
        }
        rectPaint.setColor(indicatorColor);
        // Drawn after the underline so that it paints over it.
        canvas.drawRect(left, height - indicatorHeight, right, height, rectPaint);

        // The loop draws count − 1 dividers, one at the right edge of every tab but the last,
        // inset by dividerPadding at top and bottom.
        for (int i = 0; i < count - 1; i++) {
            float x = tabsContainer.getChildAt(i).getRight();
            canvas.drawLine(x, dividerPadding, x, height - dividerPadding, dividerPaint);
        }
    }
}
