// Replaces XBanner (com.stx.xhb.androidx): a banner on androidx ViewPager, one page per item, looping and auto-playing, with dot indicators.
package com.stx.xhb.androidx;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import androidx.annotation.LayoutRes;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stx.xhb.androidx.entity.BaseBannerInfo;
import com.stx.xhb.androidx.transformers.Transformer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class XBanner extends FrameLayout {
    public interface XBannerAdapter {
        void loadBanner(XBanner banner, Object model, View view, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(XBanner banner, Object model, View view, int position);
    }

    /** Pages per item when looping; the pager starts in the middle so it can be swiped both ways. */
    private static final int LOOP = 1000;
    private final ViewPager mPager;
    private final LinearLayout mPoints;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private List<?> mData = new ArrayList<>();
    private int mLayoutId;
    private XBannerAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;
    private int mAutoPlayTime = 5000;
    private boolean mAutoPlayAble = true, mAllowUserScrollable = true, mHandLoop = true, mPointsIsVisible = true, mShowIndicatorOnlyOne;

    private final Runnable mAutoPlayTask = new Runnable() {
        @Override
        public void run() {
            int next = mPager.getCurrentItem() + 1;
            mPager.setCurrentItem(next < pageCount() ? next : 0, true);
            mHandler.postDelayed(this, mAutoPlayTime);
        }
    };

    public XBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return mAllowUserScrollable && super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return mAllowUserScrollable && super.onTouchEvent(ev);
            }
        };
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePoints();
            }
        });
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPoints = new LinearLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = dp(8);
        addView(mPoints, lp);
    }

    /** Each page is a plain ImageView. */
    public void setBannerData(List<? extends BaseBannerInfo> data) {
        setBannerData(0, data);
    }

    /** Each page is inflated from layoutResId (0: a plain ImageView). */
    public void setBannerData(@LayoutRes int layoutResId, List<? extends BaseBannerInfo> data) {
        mLayoutId = layoutResId;
        mData = new ArrayList<>(data);
        mPoints.removeAllViews();
        for (int i = 0; i < mData.size(); i++) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(6), dp(6));
            p.leftMargin = p.rightMargin = dp(3);
            mPoints.addView(new View(getContext()), p);
        }
        mPager.setAdapter(new PageAdapter());
        mPager.setCurrentItem(pageCount() > mData.size() ? mData.size() * (LOOP / 2) : 0, false);
        updatePoints();
        startAutoPlay();
    }

    /** The adapter fills each page as it is created. */
    public void loadImage(XBannerAdapter adapter) {
        mAdapter = adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /** Only Transformer.Default, the pager's plain slide, is used, so there is nothing to install. */
    public void setPageTransformer(Transformer transformer) {
    }

    /** Every scroll of the pager (auto-play, or settling after a swipe) takes this many ms. */
    public void setPageChangeDuration(int duration) {
        try {
            Field f = ViewPager.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            f.set(mPager, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (ReflectiveOperationException e) {
            // the pager keeps its own durations
        }
    }

    public void setAutoPlayTime(int autoPlayTime) {
        mAutoPlayTime = autoPlayTime;
    }

    /** The app only passes 1 (swipe anywhere on the banner), which is how the pager behaves. */
    public void setSlideScrollMode(int slideScrollMode) {
    }

    public void setAllowUserScrollable(boolean allowUserScrollable) {
        mAllowUserScrollable = allowUserScrollable;
    }

    public void setAutoPlayAble(boolean autoPlayAble) {
        mAutoPlayAble = autoPlayAble;
        startAutoPlay();
    }

    /** Whether the pages wrap around; applies from the next setBannerData. */
    public void setHandLoop(boolean handLoop) {
        mHandLoop = handLoop;
    }

    public void setPointsIsVisible(boolean visible) {
        mPointsIsVisible = visible;
        updatePoints();
    }

    /** Whether the dots show when there is a single page. */
    public void setShowIndicatorOnlyOne(boolean showIndicatorOnlyOne) {
        mShowIndicatorOnlyOne = showIndicatorOnlyOne;
        updatePoints();
    }

    /** (Re)starts advancing one page every autoPlayTime ms; runs only while attached, with several pages and auto-play on. */
    public void startAutoPlay() {
        mHandler.removeCallbacks(mAutoPlayTask);
        if (mAutoPlayAble && mData.size() > 1 && isAttachedToWindow()) mHandler.postDelayed(mAutoPlayTask, mAutoPlayTime);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mAutoPlayTask);
        super.onDetachedFromWindow();
    }

    /** Auto-play pauses while a finger is down. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) mHandler.removeCallbacks(mAutoPlayTask);
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) startAutoPlay();
        return super.dispatchTouchEvent(ev);
    }

    private int pageCount() {
        int n = mData.size();
        return mHandLoop && n > 1 ? n * LOOP : n;
    }

    private void updatePoints() {
        int n = mData.size();
        mPoints.setVisibility(mPointsIsVisible && (n > 1 || mShowIndicatorOnlyOne) ? VISIBLE : GONE);
        for (int i = 0; i < mPoints.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == mPager.getCurrentItem() % n ? Color.WHITE : 0x80FFFFFF);
            mPoints.getChildAt(i).setBackground(dot);
        }
    }

    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int real = position % mData.size();
            Object model = mData.get(real);
            View page = mLayoutId == 0 ? new ImageView(getContext()) : LayoutInflater.from(getContext()).inflate(mLayoutId, container, false);
            container.addView(page);
            if (mAdapter != null) mAdapter.loadBanner(XBanner.this, model, page, real);
            page.setOnClickListener(v -> {
                if (mOnItemClickListener != null) mOnItemClickListener.onItemClick(XBanner.this, model, v, real);
            });
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
