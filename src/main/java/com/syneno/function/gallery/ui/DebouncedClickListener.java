/*
 * Click listener that passes a click to onDebouncedClick only when 500 ms or more have passed
 * since the last click it let through; faster clicks are dropped.
 */
package com.syneno.function.gallery.ui;

import android.view.View;

/**
 * 解决 View 的多次点击问题
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

  private long lastClickTime = 0;

  @Override
  public synchronized void onClick(View v) {
    long currentClickTime = System.currentTimeMillis();
    if (currentClickTime - lastClickTime < 500) {
      return;
    } else {
      lastClickTime = currentClickTime;
      onDebouncedClick(v);
    }
  }

  public abstract void onDebouncedClick(View v);
}
