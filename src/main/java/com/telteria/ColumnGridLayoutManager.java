/*
 * Adjusts a GridLayoutManager's column count on large screens so that each column's width comes
 * close to the screen width divided by the current count. When the RecyclerView attaches,
 * onAttachedToWindow keeps a weak reference to it and applies calcSpanCount. If the view has no
 * width yet, a global layout listener reruns the calculation once after layout and then removes
 * itself.
 */
package com.telteria;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Weak, so the manager does not keep a detached RecyclerView alive; it is cleared on detach.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  protected final int calcSpanCount(int spanCount) {
    RecyclerView recyclerView = recyclerViewRef.get();

    if (recyclerView == null) return spanCount;
    else if (recyclerView.getWidth() == 0) {
      // A width of 0 means the view has not been laid out yet; the count stays unchanged until the
      // listener recomputes it.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
              new SpanCountLayoutListener(recyclerView));
    } else {
      Context context = recyclerView.getContext();

      if (ScreenHelper.isLargeScreen(context)) {
        int width = recyclerView.getWidth();
        // The target column width is the screen width divided by the current count.
        int oneColumnMaxWidth = ScreenHelper.getScreenWidth(context) / spanCount;
        int columnMaxOffset = Integer.MAX_VALUE;
        int adjustedSpanCount = spanCount;
        int lastDeviation = Integer.MAX_VALUE;

        // Pick the column count whose column width is closest to the target width
        for (int i = 0; i < 9; i++) {
          // Tries counts from spanCount to spanCount + 8 and stops once the deviation starts
          // growing. For example, with a screen 1200 px wide, spanCount 3 (target 400) and a view
          // 2000 px wide, the deviations are 266, 100, 0 and then 67, so the loop stops and
          // returns 5.
          int calculatedCols = spanCount + i;
          int deviation = Math.abs(width / calculatedCols - oneColumnMaxWidth);

          if (deviation < columnMaxOffset) {
            columnMaxOffset = deviation;
            adjustedSpanCount = calculatedCols;
          } else if (deviation > lastDeviation) {
            // the best is over
            break;
          }

          lastDeviation = deviation;
        }

        return (adjustedSpanCount);
      } else {
        return spanCount;
      }
    }

    // Reached only from the width-0 branch, while the listener is still pending.
    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerViewRef = new WeakReference<>(view);
    setSpanCount(calcSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // Mirrors the count so that later calls to calcSpanCount start from the count applied last.
    this.spanCount = spanCount;
  }

  protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // Removes itself so it runs only once; APIs before Jelly Bean only have the older method
        // name.
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calcSpanCount(spanCount));
    }
  }
}
