package com.syneno.function.gallery.ui;

import android.view.View;

/**
 * 双击事件
 */
public abstract class MultiClickListener implements View.OnClickListener {

  private long lastClickTime = 0;
  private int clickCount = 0;
  private int requiredClicks = 2;

  @Override
  public synchronized void onClick(View v) {
    long pressTime = System.currentTimeMillis();
    // A click within 500 ms of the previous one adds to the count, and a slower click starts a
    // new count as its first click. Two counted clicks fire onMultiClick and reset the count.
    if (clickCount < requiredClicks && pressTime - lastClickTime < 500) {
      clickCount++;
      if (clickCount == requiredClicks) {
        onMultiClick(v);
        clickCount = 0;
      }
    } else {
      clickCount = 1;
    }
    lastClickTime = pressTime;
  }

  public abstract void onMultiClick(View v);
}
