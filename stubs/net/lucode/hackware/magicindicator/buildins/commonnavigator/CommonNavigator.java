// Stand-in for MagicIndicator's CommonNavigator (net.lucode.hackware.magicindicator, MIT, JitPack only): a scrolling row of the adapter's tabs.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class CommonNavigator extends FrameLayout implements IPagerNavigator {
    private HorizontalScrollView mScrollView;
    private LinearLayout mTitleContainer;
    private FrameLayout mIndicatorContainer;
    private IPagerIndicator mIndicator;
    private CommonNavigatorAdapter mAdapter;
    private int mCurrentIndex;
    private int mTotalCount;

    public CommonNavigator(Context context) {
        super(context);
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        // Tabs are rebuilt only when a different adapter is set. MagicIndicator's
        // CommonNavigatorAdapter also has notifyDataSetChanged, which rebuilds the tabs for the
        // same adapter; this stub has no such call.
        if (mAdapter == adapter) {
            return;
        }
        mAdapter = adapter;
        mCurrentIndex = 0;
        // Before the navigator is attached the tabs are built by onAttachToMagicIndicator.
        if (mTitleContainer != null) {
            init();
            onPageSelected(mCurrentIndex);
        }
    }

    private void init() {
        removeAllViews();
        mScrollView = new HorizontalScrollView(getContext());
        mScrollView.setHorizontalScrollBarEnabled(false);
        FrameLayout content = new FrameLayout(getContext());
        mIndicatorContainer = new FrameLayout(getContext());
        mTitleContainer = new LinearLayout(getContext());
        mTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(mIndicatorContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content.addView(mTitleContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        mScrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mTotalCount = 0;
        mIndicator = null;
        if (mAdapter == null) {
            return;
        }
        mTotalCount = mAdapter.getCount();
        for (int i = 0; i < mTotalCount; i++) {
            IPagerTitleView title = mAdapter.getTitleView(getContext(), i);
            if (title instanceof View) {
                mTitleContainer.addView((View) title,
                        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
        }
        mIndicator = mAdapter.getIndicator(getContext());
        if (mIndicator instanceof View) {
            mIndicatorContainer.addView((View) mIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onAttachToMagicIndicator() {
        init();
        onPageSelected(mCurrentIndex);
    }

    /**
     * The chosen tab gets onSelected, every other tab onDeselected, and the row scrolls the chosen
     * tab into view.
     */
    @Override
    public void onPageSelected(int position) {
        if (mTitleContainer == null || position < 0 || position >= mTotalCount) {
            return;
        }
        mCurrentIndex = position;
        for (int i = 0; i < mTitleContainer.getChildCount(); i++) {
            View child = mTitleContainer.getChildAt(i);
            if (child instanceof IPagerTitleView) {
                if (i == position) {
                    ((IPagerTitleView) child).onSelected(i, mTotalCount);
                } else {
                    ((IPagerTitleView) child).onDeselected(i, mTotalCount);
                }
            }
        }
        // The indicator only learns the selected page here. MagicIndicator's CommonNavigator also
        // hands it each tab's position (onPositionDataProvide) and the scroll offsets, and this
        // stub does neither.
        if (mIndicator != null) {
            mIndicator.onPageSelected(position);
        }
        final View selected = mTitleContainer.getChildAt(position);
        if (selected != null) {
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.smoothScrollTo(Math.max(0, selected.getLeft() - (mScrollView.getWidth() - selected.getWidth()) / 2), 0);
                }
            });
        }
    }
}
