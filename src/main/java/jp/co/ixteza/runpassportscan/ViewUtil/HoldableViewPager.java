/*
 * A ViewPager that ignores touch input, so pages change only through setCurrentItem, which also
 * tells page fragments about the switch. Leaving the QR and DC top pages pauses the QR scanner,
 * entering QR refreshes its title, and entering history refreshes its list. It assumes its adapter
 * is a FrameActivity.SectionsPagerAdapter.
 */
package jp.co.ixteza.runpassportscan.ViewUtil;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import jp.co.ixteza.runpassportscan.Fragment.ViewHistoryFragment;
import jp.co.ixteza.runpassportscan.Fragment.ViewQrFragment;
import jp.co.ixteza.runpassportscan.FrameActivity;

public class HoldableViewPager extends ViewPager {
    public static final int VIEW_PAGE_DC_TOP = 0;
    public static final int VIEW_PAGE_QR = 1;
    public static final int VIEW_PAGE_HISTORY = 2;
    public static final int VIEW_PAGE_RESULT = 3;
    public static final int VIEW_PAGE_DIRECT_INPUT = 4;

    public HoldableViewPager(Context context) {
        super(context);
    }
    public HoldableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // -1 matches no page index, so the first setCurrentItem call goes through.
        mSelectedItem = -1;
    }

    /**
     * スワイプさせないように、イベントを殺す。
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here and in onTouchEvent keeps swipe gestures from moving the pager.
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    private int mSelectedItem;
    @Override
    public void setCurrentItem(int page) {
        // Repeated calls for the current page return early, so fragments are not paused or
        // refreshed again.
        if (mSelectedItem == page) {
            return;
        }

        mSelectedItem = page;

        super.setCurrentItem(page);

        FrameActivity.SectionsPagerAdapter adapter = ((FrameActivity.SectionsPagerAdapter)getAdapter());
        if (page != VIEW_PAGE_QR && page != VIEW_PAGE_DC_TOP) {
            ViewQrFragment qf = (ViewQrFragment)adapter.findFragmentByPosition(this, VIEW_PAGE_QR);
            // The fragment may not exist yet, so each lookup is null-checked.
            if (qf != null) {
                qf.PauseScan();
            }
        }

        switch (page) {
            case VIEW_PAGE_QR: {
                ViewQrFragment qf = (ViewQrFragment)adapter.findFragmentByPosition(this, VIEW_PAGE_QR);
                if (qf != null) {
                    qf.refreshTitle();
                }
                break;
            }
            case VIEW_PAGE_HISTORY: {
                ViewHistoryFragment hf = (ViewHistoryFragment)adapter.findFragmentByPosition(this, VIEW_PAGE_HISTORY);
                if (hf != null) {
                    hf.refreshList();
                }
                break;
            }
        }
    }
}
