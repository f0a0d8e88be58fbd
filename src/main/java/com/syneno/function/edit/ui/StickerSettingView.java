/*
 * Drives a bottom editing panel for one sticker at a time. Three tabs switch between an eraser, a
 * pen and sticker adjustment. A width bar and two brush-style labels steer painting, while
 * saturation and alpha bars steer the sticker's look, and all of these are forwarded to a
 * StickerEditor. Undo depth is counted per bean in two maps keyed by the bean's hashCode, one for
 * strokes and one for adjustments, and each change refreshes the one-step and two-step buttons on
 * a separate StickerSettingTopView. setTopView and setEditStickerView must come before undo,
 * reset, stroke or slider-drag events, since those reach topView and the current bean's counter
 * directly.
 */
package com.syneno.function.edit.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.absbase.ContextHolder;
import com.syneno.R;
import com.syneno.bean.EditEmojiBean;
import com.syneno.function.collage.ui.CollageSeekBar;
import com.syneno.function.edit.EditableItem;
import com.syneno.function.sticker.StickerEditor;
import com.syneno.function.sticker.emoji.ui.StickerEditPanel;
import com.syneno.ui.view.BottomTabView;
import com.syneno.ui.view.CustomNumSeekBar;
import com.syneno.ui.view.CustomNumSeekBarListener;
import com.syneno.utils.FontUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens to its own brush labels and seek bars, to the top view's undo, reset and origin-press
 * events, and to the editor's stroke and bean-change events.
 */
public class StickerSettingView extends LinearLayout implements View.OnClickListener,
    StickerSettingTopView.StickerTopListener, StickerEditPanel.StickerEditListener,
    CustomNumSeekBarListener {
  private StickerSettingTopView topView;
  private BottomTabView tabView;
  private ViewGroup brushLayout;
  private ViewGroup adjustLayout;
  private BottomTabView.TabItem stickerTab;
  private BottomTabView.TabItem eraserTab;
  private BottomTabView.TabItem penTab;

  private TextView stiffBrushText;
  private TextView softBrushText;

  private CollageSeekBar seekBar;
  private CollageSeekBar saturationSeekBar;
  private CollageSeekBar alphaSeekBar;

  private TextView saturationLabel;
  private TextView alphaLabel;

  private ArrayList<BottomTabView.TabItem> tabs;
  /**
   * Last tab handled by selectTab; selecting the same tab again is ignored.
   */
  private BottomTabView.TabItem selectedTab;
  // Undo step counts per bean: sticker adjustments and paint strokes
  private Map<Integer, Integer> stepCounts = new HashMap<>();
  private Map<Integer, Integer> paintStepCounts = new HashMap<>();
  private StickerEditor editor;
  /**
   * hashCode of the bean being edited, used as the key into both counter maps; set by
   * setEditStickerView, setVisibility and onBeanChanged.
   */
  private int currentBeanKey;
  // 1 = pen, 2 = eraser, 3 = sticker adjustment
  private int mode = 1;
  /**
   * Loaded in a field initializer, which runs after the LinearLayout constructor, so getResources
   * is already usable here.
   */
  private Drawable stiffIcon = getResources()
      .getDrawable(R.drawable.gird_icon_sticker_stiff);
  private Drawable softIcon;
  private final int accentColor;
  private StickerSettingListener listener;

  public StickerSettingView(Context context) {
    this(context, null);
  }

  public StickerSettingView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public StickerSettingView(Context context, AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // setCompoundDrawables draws nothing for a drawable without bounds, so both icons get their
    // minimum size once here and are reused on every brush switch.
    stiffIcon.setBounds(0, 0, stiffIcon.getMinimumWidth(), stiffIcon.getMinimumHeight());
    softIcon = getResources().getDrawable(R.drawable.gird_icon_sticker_soft);
    softIcon.setBounds(0, 0, softIcon.getMinimumWidth(), softIcon.getMinimumHeight());
    accentColor = getResources().getColor(R.color.accent_color);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    initViews();
  }

  private void initViews() {
    tabView = findViewById(R.id.tab_layout);
    tabView.setItemLayoutId(R.layout.item_bottom_tab);
    tabView.setImageViewHighlight(true);
    tabView.setDividerVisibility(VISIBLE);
    tabView.setOnItemClickListener(new BottomTabView.OnTabSelectedListener() {
      @Override
      public void onTabSelected(int position, BottomTabView.TabItem tabItem) {
        selectTab(tabItem);
      }
    });
    tabs = new ArrayList<>();
    eraserTab = new BottomTabView.TabItem();
    eraserTab.setIconResId(R.drawable.gird_icon_eraser);
    eraserTab.putExtra("", 0);
    tabs.add(eraserTab);
    penTab = new BottomTabView.TabItem();
    penTab.setIconResId(R.drawable.gird_icon_pen);
    penTab.putExtra("", 1);
    tabs.add(penTab);
    stickerTab = new BottomTabView.TabItem();
    stickerTab.setIconResId(R.drawable.gird_icon_sticker_set);
    stickerTab.putExtra("", 2);
    tabs.add(stickerTab);
    tabView.setData(tabs);
    // Position 0 is the eraser tab, matching the eraser session that resetAll selects.
    tabView.setChecked(0);

    brushLayout = findViewById(R.id.brush_layout);
    adjustLayout = findViewById(R.id.adjust_layout);
    seekBar = findViewById(R.id.seekbar);
    // One listener serves all three bars; onProgressChanged and the tracking callbacks tell them
    // apart by view id.
    seekBar.setOnSeekBarChangeListener(this);

    stiffBrushText = findViewById(R.id.stiff_brush);
    softBrushText = findViewById(R.id.soft_brush);

    saturationSeekBar = findViewById(R.id.seekbar_saturation);
    alphaSeekBar = findViewById(R.id.seekbar_alpha);
    saturationSeekBar.setBackgroundGradientColor(
        new int[] { resolveColor(R.color.sticker_saturation_color_1),
            resolveColor(R.color.sticker_saturation_color_2) });
    alphaSeekBar.setBackgroundGradientColor(
        new int[] { resolveColor(R.color.sticker_alpha_color_1),
            resolveColor(R.color.sticker_alpha_color_2) });
    saturationSeekBar.setOnSeekBarChangeListener(this);
    alphaSeekBar.setOnSeekBarChangeListener(this);

    saturationLabel = findViewById(R.id.tv_saturation);
    alphaLabel = findViewById(R.id.tv_alpha);
    saturationLabel.setText(
        getResources().getString(R.string.sticker_setting_saturation));
    alphaLabel.setText(getResources().getString(R.string.sticker_setting_alpha));

    stiffBrushText.setOnClickListener(this);
    softBrushText.setOnClickListener(this);
    FontUtils.applyFont(saturationLabel, alphaLabel, stiffBrushText, softBrushText);
    // At inflation the editor and topView are still null, so selectTab returns at once and the
    // step-button refresh is skipped; only the sliders, width bar and brush labels get their
    // defaults.
    resetAll();
  }

  private void selectTab(BottomTabView.TabItem tabItem) {
    // Tab presses before setEditStickerView are ignored, and selectedTab stays unchanged so the
    // same tab can still be applied later.
    if (editor == null) return;
    if (selectedTab == tabItem)
      return;
    this.selectedTab = tabItem;
    // showPaintStepButtons sets mode 2, and the pen branch below then overrides it with mode 1, so
    // the eraser ends on 2 and the pen on 1.
    if ((tabItem == penTab) || (tabItem == eraserTab)) {
      adjustLayout.setVisibility(GONE);
      brushLayout.setVisibility(VISIBLE);
      showPaintStepButtons();
      if (editor != null) {
        editor.setCanPaint(true);
        if (tabItem == penTab) {
          setMode(1);
        } else if (tabItem == eraserTab) {
          setMode(2);
        }
      }
    } else if (tabItem == stickerTab) {
      brushLayout.setVisibility(GONE);
      adjustLayout.setVisibility(VISIBLE);
      // Enters mode 3, after which undo and reset act on adjustments instead of strokes.
      showStickerStepButtons();
      editor.setCanPaint(false);
    }
  }

  /**
   * Maps the view's mode to the editor's paint mode: 1 (pen) sends 1, 2 (eraser) sends 0, and 3
   * sends nothing, leaving the editor's last paint mode in place.
   */
  private void setMode(int mode) {
    this.mode = mode;
    if (mode == 1) {
      if (editor != null) {
        editor.setPaintMode(1);
      }
    } else if (mode == 2) {
      if (editor != null) {
        editor.setPaintMode(0);
      }
    }
  }

  /**
   * Marks one brush label as selected by tinting its icon with the accent colour through SRC_IN
   * and clearing the other's filter. It then tells the editor: stiff sends paint style 0, soft
   * sends 1.
   */
  private void updateBrushSelection(boolean stiff) {
    if (stiff) {
      stiffBrushText.setSelected(true);
      stiffIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      stiffBrushText.setCompoundDrawables(stiffIcon, null, null, null);
      softBrushText.setSelected(false);
      softIcon.setColorFilter(null);
      softBrushText.setCompoundDrawables(softIcon, null, null, null);
      if (editor != null) {
        editor.setPaintStyle(0);
      }
    } else {
      stiffBrushText.setSelected(false);
      stiffIcon.setColorFilter(null);
      stiffBrushText.setCompoundDrawables(stiffIcon, null, null, null);
      softBrushText.setSelected(true);
      softIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      softBrushText.setCompoundDrawables(softIcon, null, null, null);
      if (editor != null) {
        editor.setPaintStyle(1);
      }
    }
  }

  /**
   * Refreshes the top buttons from the adjustment counter: 2 or more shows both step buttons, 1
   * shows only the one-step button, 0 hides both. The counter for currentBeanKey must already
   * exist.
   */
  private void showStickerStepButtons() {
    setMode(3);
    if (topView != null) {
      topView.setOriginVisibility(true);
      if (stepCounts.get(currentBeanKey) >= 2) {
        topView.setTwoStepBtnShow(true);
        topView.setOneStepBtnShow(true);
      } else if (stepCounts.get(currentBeanKey) >= 1) {
        topView.setOneStepBtnShow(true);
        topView.setTwoStepBtnShow(false);
      } else {
        topView.setOneStepBtnShow(false);
        topView.setTwoStepBtnShow(false);
      }
    }
  }

  /**
   * Same refresh from the stroke counter, but it also sets mode 2, the eraser.
   */
  private void showPaintStepButtons() {
    setMode(2);
    if (topView != null) {
      topView.setOriginVisibility(true);
      if (paintStepCounts.get(currentBeanKey) >= 2) {
        topView.setTwoStepBtnShow(true);
        topView.setOneStepBtnShow(true);
      } else if (paintStepCounts.get(currentBeanKey) >= 1) {
        topView.setOneStepBtnShow(true);
        topView.setTwoStepBtnShow(false);
      } else {
        topView.setOneStepBtnShow(false);
        topView.setTwoStepBtnShow(false);
      }
    }
  }

  /**
   * Resolves through the application context held by ContextHolder rather than this view's own
   * context.
   */
  private int resolveColor(int colorResId) {
    return ContextHolder.getContext().getResources().getColor(colorResId);
  }

  /**
   * Hides the top view, re-enables painting and calls editor.commit before notifying the listener;
   * confirm differs only in calling editor.clearAll instead.
   */
  public void cancel() {
    topView.setVisibility(GONE);
    topView.setOneStepBtnShow(false);
    topView.setTwoStepBtnShow(false);
    editor.setCanPaint(true);
    editor.commit();
    if (listener != null) {
      listener.onSettingChanged();
    }
    resetAll();
  }

  public void confirm() {
    topView.setVisibility(GONE);
    topView.setOneStepBtnShow(false);
    topView.setTwoStepBtnShow(false);
    editor.setCanPaint(true);
    editor.clearAll();
    if (listener != null) {
      listener.onSettingChanged();
    }
    resetAll();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.stiff_brush: {
        updateBrushSelection(true);
        break;
      }
      case R.id.soft_brush: {
        updateBrushSelection(false);
        break;
      }
      default: break;
    }
  }

  /**
   * Lowers the counter that the mode selects by one and refreshes the buttons from the new count.
   * In adjustment mode the sliders are re-read from the bean after undoAdjust. In paint mode,
   * reaching 0 also restores the width bar and brush to their defaults.
   */
  @Override
  public void onUndo() {
    if (mode == 3) {
      int step = stepCounts.get(currentBeanKey) - 1;
      if (step >= 2) {
        topView.setTwoStepBtnShow(true);
        topView.setOneStepBtnShow(true);
      } else if (step >= 1) {
        topView.setOneStepBtnShow(true);
        topView.setTwoStepBtnShow(false);
      } else {
        topView.setOneStepBtnShow(false);
        topView.setTwoStepBtnShow(false);
      }
      stepCounts.put(currentBeanKey, step);
      editor.undoAdjust();
      EditableItem stickerBean = editor.getCurrentBean();
      if(stickerBean != null && stickerBean instanceof EditEmojiBean) {
        EditEmojiBean bean = (EditEmojiBean)stickerBean;
        // Saturation reaches the editor as progress / 50, so a bean saturation of 1.0 gives
        // progress 50, the slider's reset value.
        saturationSeekBar.setProgress((int)(bean.getSaturation() * 50));
        // A bean alpha of 0.3 gives progress 30.
        alphaSeekBar.setProgress((int)(bean.getAlpha() * 100));
      }
    } else if (mode == 1 || mode == 2) {
      int step = paintStepCounts.get(currentBeanKey) - 1;
      if (step >= 2) {
        topView.setTwoStepBtnShow(true);
        topView.setOneStepBtnShow(true);
      } else if (step >= 1) {
        topView.setOneStepBtnShow(true);
        topView.setTwoStepBtnShow(false);
      } else {
        topView.setOneStepBtnShow(false);
        topView.setTwoStepBtnShow(false);
        resetSeekBar();
      }
      paintStepCounts.put(currentBeanKey, step);
      editor.undo();
    }
  }

  /**
   * Clears the current mode's counter to 0 and hides both step buttons. Adjustment mode also
   * restores the sliders and calls resetAdjust; paint mode restores the width bar and brush and
   * calls editor.hide.
   */
  @Override
  public void onReset() {
    if (mode == 3) {
      stepCounts.put(currentBeanKey, 0);
      topView.setOneStepBtnShow(false);
      topView.setTwoStepBtnShow(false);
      resetSliders();
      editor.resetAdjust();
    } else if (mode == 1 || mode == 2) {
      paintStepCounts.put(currentBeanKey, 0);
      topView.setOneStepBtnShow(false);
      topView.setTwoStepBtnShow(false);
      resetSeekBar();
      editor.hide();
    }
  }

  @Override
  public void onOriginTouch(boolean touch) {
    editor.setShowSrc(touch);
  }

  /**
   * The editor's current bean must not be null here, since its hashCode is taken at once. Seeds
   * both counters for that bean at 0 and registers this view for stroke and bean-change events
   * before opening the eraser tab.
   */
  public void setEditStickerView(StickerEditor editor) {
    this.editor = editor;
    currentBeanKey = this.editor.getCurrentBean().hashCode();
    stepCounts.put(currentBeanKey, 0);
    paintStepCounts.put(currentBeanKey, 0);
    this.editor.setStickerEditSettingListener(this);
    // On the first call selectedTab is still null, so this goes through; a later call while the
    // eraser is selected is ignored by selectTab.
    selectTab(eraserTab);
  }

  /**
   * Showing the panel with no current bean closes it at once, much as cancel does, but leaves the
   * origin button visible. The inner setVisibility(GONE) re-enters this method, where the VISIBLE
   * check stops further work.
   */
  @Override public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    if(visibility == View.VISIBLE && editor != null) {
      if (editor.getCurrentBean() == null) {
        setVisibility(GONE);
        topView.setOriginVisibility(true);
        topView.setOneStepBtnShow(false);
        topView.setTwoStepBtnShow(false);
        editor.setCanPaint(true);
        editor.commit();
        if (listener != null) {
          listener.onSettingChanged();
        }
        this.resetAll();
      }else {
        // Existing counters are kept, so returning to a bean restores its undo depth.
        currentBeanKey = editor.getCurrentBean().hashCode();
        if (!stepCounts.containsKey(currentBeanKey)) stepCounts.put(currentBeanKey, 0);
        if (!paintStepCounts.containsKey(currentBeanKey)) paintStepCounts.put(currentBeanKey, 0);
      }
    }
  }

  /**
   * Returns the panel to its starting state: eraser tab checked, every counter at 0, default
   * sliders, width 50 and stiff brush.
   */
  public void resetAll() {
    tabView.setChecked(0);
    selectTab(eraserTab);
    resetStepCounts();
    showPaintStepButtons();
    resetSliders();
    resetSeekBar();
  }

  /**
   * Zeroes the values but keeps the keys, so beans seen earlier still have a counter for the
   * lookups that assume one.
   */
  private void resetStepCounts() {
    for (Integer key : stepCounts.keySet()) {
      stepCounts.put(key, 0);
    }
    for (Integer key : paintStepCounts.keySet()) {
      paintStepCounts.put(key, 0);
    }
  }

  public void resetSliders() {
    // Progress 50 is a saturation factor of 1.0 in the editor; alpha goes to progress 0.
    saturationSeekBar.setProgress(50);
    alphaSeekBar.setProgress(0);
  }

  public void resetSeekBar() {
    seekBar.setProgress(50);
    // Defaults for painting are width 50 and the stiff brush.
    updateBrushSelection(true);
  }

  /**
   * Shows the top view and routes its undo, reset and origin events here; it must be set before
   * any counter change, since each one updates its buttons.
   */
  public void setTopView(StickerSettingTopView topView) {
    this.topView = topView;
    this.topView.setVisibility(VISIBLE);
    this.topView.setStickerTopTabListener(this);
  }

  public void setStickerSettingListener(StickerSettingListener listener) {
    this.listener = listener;
  }

  /**
   * Called by the editor after a stroke. It raises the current bean's stroke counter by one, so
   * after two strokes both step buttons show.
   */
  @Override
  public void onStrokeAdded() {
    int step = paintStepCounts.get(currentBeanKey) + 1;
    if (step >= 2) {
      topView.setTwoStepBtnShow(true);
      topView.setOneStepBtnShow(true);
    } else if (step >= 1) {
      topView.setOneStepBtnShow(true);
      topView.setTwoStepBtnShow(false);
    } else {
      topView.setOneStepBtnShow(false);
      topView.setTwoStepBtnShow(false);
    }
    paintStepCounts.put(currentBeanKey, step);
  }

  /**
   * Switches both counters to the new bean's key, creating zero entries for beans not seen before.
   * It then refreshes the step buttons from the current mode's counter and loads the bean's
   * saturation, alpha, brush style and width into the controls. Items that are not EditEmojiBean
   * leave everything unchanged.
   */
  @Override public void onBeanChanged(EditableItem emojiBean) {
    EditEmojiBean bean = null;
    if(emojiBean instanceof EditEmojiBean)
      bean = (EditEmojiBean)emojiBean;
    if (bean == null) return;
    currentBeanKey = bean.hashCode();
    if (!stepCounts.containsKey(currentBeanKey)) stepCounts.put(currentBeanKey, 0);
    if (!paintStepCounts.containsKey(currentBeanKey)) paintStepCounts.put(currentBeanKey, 0);
    int step;
    if (mode == 3) step = stepCounts.get(currentBeanKey);
    else step = paintStepCounts.get(currentBeanKey);
    if (step >= 2) {
      topView.setTwoStepBtnShow(true);
      topView.setOneStepBtnShow(true);
    } else if (step >= 1) {
      topView.setOneStepBtnShow(true);
      topView.setTwoStepBtnShow(false);
    } else {
      topView.setOneStepBtnShow(false);
      topView.setTwoStepBtnShow(false);
    }
    saturationSeekBar.setProgress((int)(bean.getSaturation() * 50));
    alphaSeekBar.setProgress((int)(bean.getAlpha() * 100));
    bean.syncPaint();
    // paint style 1 is the soft brush
    if (bean.getPaintStyle() == 1) {
      updateBrushSelection(false);
    }else {
      updateBrushSelection(true);
    }
    // The bean's width is used directly as progress, the same unit onProgressChanged passes to
    // setStrokeWidth.
    seekBar.setProgress(bean.getPaintWidth());
  }

  @Override public void onProgressChanged(CustomNumSeekBar seekbar,
      int progress, boolean fromUser) {
    // fromUser is not checked, so every reported change is forwarded to the editor.
    switch (seekbar.getId()) {
      case R.id.seekbar:
        if (editor != null) {
          editor.setStrokeWidth(progress);
        }
        break;
      case R.id.seekbar_saturation:
        if (editor != null) {
          // Progress 50 gives 1.0f and progress 100 gives 2.0f.
          editor.setSaturation(
              progress * 1.0f / 50);
        }
        break;
      case R.id.seekbar_alpha:
        if (editor != null) {
          // Alpha is passed as raw progress, whereas onBeanChanged derives the progress by
          // multiplying the bean's alpha by 100.
          editor.setAlpha(progress);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onStopTrackingTouch(CustomNumSeekBar seekbar) {
    if(editor == null) return;
    if(seekbar.getId() == R.id.seekbar) {
      editor.setDrawPaintWidthCircle(true);
    }
  }

  /**
   * Starting a drag on the saturation or alpha bar counts one adjustment step and calls
   * saveAdjustStep, so each drag forms one undo step. The width bar instead turns off the width
   * circle until onStopTrackingTouch turns it back on.
   */
  @Override
  public void onStartTrackingTouch(CustomNumSeekBar seekbar) {
    if(editor == null) return;
    if (seekbar.getId() == R.id.seekbar) {
      editor.setDrawPaintWidthCircle(false);
    } else {
      int step = stepCounts.get(currentBeanKey) + 1;
      if (step >= 2) {
        topView.setOneStepBtnShow(true);
        topView.setTwoStepBtnShow(true);
      } else if (step >= 1) {
        topView.setOneStepBtnShow(true);
        topView.setTwoStepBtnShow(false);
      } else {
        topView.setOneStepBtnShow(false);
        topView.setTwoStepBtnShow(false);
      }
      stepCounts.put(currentBeanKey, step);
      editor.saveAdjustStep();
    }
  }

  /**
   * Consumes every touch, so presses on the panel's empty area do not fall through to the views
   * behind it.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    return true;
  }

  /**
   * Notified after cancel, confirm or the automatic close in setVisibility.
   */
  public interface StickerSettingListener{
    void onSettingChanged();
  }
}
