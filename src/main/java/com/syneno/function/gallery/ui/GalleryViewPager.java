/*
 * ViewPager whose paging can be switched off with setCanScroll. When it is off, the pager neither
 * intercepts nor handles touches, so they stay with its children. Any exception from the
 * ViewPager's own touch handling is caught and reported as not handled.
 */
package com.syneno.function.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class GalleryViewPager extends ViewPager {

  /**
   * On by default; it is read on every touch and intercept call.
   */
  private boolean scrollable = true;

  public GalleryViewPager(Context context) {
    super(context);
  }

  public GalleryViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCanScroll(boolean scrollable) {
    this.scrollable = scrollable;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    try {
      if (scrollable) {
        return super.onTouchEvent(event);
      } else {
        return false;
      }

    } catch (Exception e) {
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    try {
      if (scrollable) {
        return super.onInterceptTouchEvent(event);
      } else {
        return false;
      }
    } catch (Exception e) {
    }

    return false;
  }
}
