/*
 * Watches every global layout of the activity's content child. When the visible window bottom
 * moves, it sets the child's height to that bottom if more than a quarter of the root view is
 * hidden, and otherwise resets it to MATCH_PARENT. It reads content's first child, so it must be
 * called after setContentView.
 */
package com.dordavia.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏 Activity 弹出软键盘时, 内容视图不会随之缩小; 这里按可见区域调整内容视图的高度
 */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        // The layout listener registered in the constructor keeps the instance alive, so the
        // result need not be stored.
        new AndroidBug5497Workaround(activity);
    }

    private final View mChildOfContent;
    private final FrameLayout.LayoutParams frameLayoutParams;
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom;
        // usableHeightPrevious starts at 0, so the first layout always applies. Layouts with an
        // unchanged bottom are skipped, so requestLayout does not set off the same work again.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // Example: a 2000 px root with the bottom at 1200 gives a difference of 800, which is
            // more than 500, so the height becomes 1200. A bottom at 1900 gives only 100, so the
            // height returns to MATCH_PARENT.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                frameLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
