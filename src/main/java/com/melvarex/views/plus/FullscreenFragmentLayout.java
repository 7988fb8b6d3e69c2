/*
 * Stacks a toolbar above a content view: the toolbar takes the full width at its own height, and
 * the content fills exactly the remaining height. Tapping the toolbar's navigation icon forwards
 * to a back-pressed callback. That callback is held through a weak reference, so this layout does
 * not keep it alive.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.melvarex.vanlife.R;
import com.melvarex.views.widget.BackPressedCallback;

import java.lang.ref.WeakReference;

public class FullscreenFragmentLayout extends ViewGroup {

  private Toolbar toolbar;
  private View contentLayout;
  /**
   * From inflation onward this holds an empty reference, so the click handler sees null until
   * setBackPressedCallback is called. Calling that setter before onFinishInflate has no lasting
   * effect, because inflation replaces the reference.
   */
  private WeakReference<BackPressedCallback> backPressedCallbackWeakReference;

  public FullscreenFragmentLayout(Context context) {
    super(context);
  }

  public FullscreenFragmentLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FullscreenFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    toolbar = findViewById(R.id.toolbar);
    // The listener field is initialised at construction, before this method runs, so it is not
    // null here.
    toolbar.setNavigationOnClickListener(onClickListener);
    contentLayout = findViewById(R.id.content_layout);
    backPressedCallbackWeakReference = new WeakReference<>(null);
  }

  public void setBackPressedCallback(BackPressedCallback backPressedCallback) {
    backPressedCallbackWeakReference = new WeakReference<>(backPressedCallback);
  }

  public void setTitle(String title) {
    toolbar.setTitle(title);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Our width and height
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    if (toolbar.getVisibility() == View.VISIBLE) {
      toolbar.measure(
              MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    // The content gets the offered height minus the toolbar's, e.g. 1920 - 168 = 1752. A hidden
    // toolbar is not re-measured, so its last measured height is subtracted, or 0 if it was never
    // measured.
    contentLayout.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                    height - toolbar.getMeasuredHeight(),
                    MeasureSpec.EXACTLY));
    setMeasuredDimension(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (toolbar.getVisibility() == View.VISIBLE) {
      toolbar.layout(
              0,
              0,
              toolbar.getMeasuredWidth(),
              toolbar.getMeasuredHeight());
    }

    // Content starts at the toolbar's bottom edge, so it sits flush beneath it.
    top = toolbar.getBottom();
    right = contentLayout.getMeasuredWidth();
    bottom = top + contentLayout.getMeasuredHeight();
    contentLayout.layout(0, top, right, bottom);
  }

  private final View.OnClickListener onClickListener =
          v -> {
            if (backPressedCallbackWeakReference.get() != null) {
              backPressedCallbackWeakReference.get().onBackButtonPressed();
            }
          };
}
