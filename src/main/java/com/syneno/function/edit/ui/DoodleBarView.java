/*
 * Doodle control bar that drives a GraffitoView: three bottom tabs (brush, size, eraser) switch
 * between a scrolling row of brush buttons and a size slider, and push brush type, color, image
 * and width into the GraffitoView. setGraffitoView must come before init, because init and its
 * helpers dereference it at once; setTopView routes the top view's undo and reset into onUndo and
 * onReset. Each draw, undo or reset reports through DoodleBarViewListener whether the canvas
 * differs from its unchanged state and refreshes the top view's step buttons. Sizes are kept in
 * slider units and turned into pixels with sizeScale.
 */
package com.syneno.function.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.android.absbase.ContextHolder;
import com.android.absbase.utils.DisplayUtils;
import com.syneno.R;
import com.syneno.function.loader.EmojiBitmapLoader;
import com.syneno.function.collage.ui.CollageSeekBar;
import com.syneno.function.graffiti.GraffitoView;
import com.syneno.ui.view.AnimatedRadioGroup;
import com.syneno.ui.view.BottomTabView;
import com.syneno.ui.view.BottomTabView.TabItem;
import com.syneno.ui.view.CustomNumSeekBar;
import com.syneno.ui.view.CustomNumSeekBarListener;
import com.syneno.ui.view.CustomRadioButton;
import com.syneno.ui.view.IndicativeHorizontalScrollView;

import java.util.ArrayList;

/**
 * 涂鸦控制栏
 *
 */
public class DoodleBarView extends LinearLayout implements View.OnClickListener,
		StickerSettingTopView.StickerTopListener {

    private BottomTabView bottomTabView;
    private LinearLayout seekBarLayout;
    //是否需要保存状态
    private boolean saveStatus = false;
    //是否首次涂鸦
    private boolean firstGraffito = true;

    private TabItem brushTab;
    private TabItem sizeTab;
    private TabItem eraserTab;

    /**
     * Order is brush, size, eraser, so index 0 passed to setChecked in resetDefaults is the brush
     * tab.
     */
    private ArrayList<TabItem> tabs;

    private CollageSeekBar sizeSeekBar;

    private IndicativeHorizontalScrollView brushesScrollView;
    private AnimatedRadioGroup brushesGroup;

    private Animation animationIn;
    private Animation animationOut;

    /**
     * Holds the "tabid" extra of the selected tab (1, 2 or 3); the slider listener uses it to
     * choose which size it edits.
     */
    private int currentTabId;

    /**
     * Last non-eraser brush type, restored when the brush or size tab replaces the eraser.
     */
    private int brushType = GraffitoView.BRUSH_COLOR;
    /**
     * Brush and eraser sizes are slider progress values, not pixels.
     */
    private int brushSize;
    private int eraserSize;

	/**
	 * Child index in brushesGroup of the checked brush, equal to that button's tag.
	 */
	private int selectedBrushIndex;

    private static int defaultBrushSize = 50;
    private static int defaultEraserSize = 50;
    /**
     * A quarter of one dp in pixels; if 1 dp is 2 px it is 0.5, so the default size 50 gives a 25
     * px brush.
     */
    public static final float sizeScale = DisplayUtils.dpToPx(ContextHolder.getContext(), 1f) * 0.25f;

    private boolean hasMosaic = true;

    private StickerSettingTopView topView;

    /**
     * Type of the last color button chosen, passed to GraffitoView.reset.
     */
    private int mosaicType;

    private GraffitoView graffitoView;

    private DoodleBarViewListener listener;

    public DoodleBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DoodleBarView(Context context, AttributeSet attr) {
        super(context, attr);
    }

	public DoodleBarView(Context context) {
		super(context);
	}

    public void setSaveStatus(boolean aFlag) {
        saveStatus = aFlag;
    }

    //是否显示马赛克
    public void setHasMosaic(boolean aFlag) {
        hasMosaic = aFlag;
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

    /**
     * 初始化菜单
     */
    public void init(){
		// Needs the inflated children and a GraffitoView from setGraffitoView already in place.
		bottomTabView = findViewById(R.id.tab_layout);
		bottomTabView.setItemLayoutId(R.layout.item_bottom_tab);
		bottomTabView.setImageViewHighlight(true);
		bottomTabView.setDividerVisibility(View.VISIBLE);
		// Tab clicks are forwarded to the private onTabSelected, which reads the item's "tabid"
		// extra.
		bottomTabView.setOnItemClickListener(new BottomTabView.OnTabSelectedListener() {
			@Override public void onTabSelected(int i, TabItem tabItem) {
				DoodleBarView.this.onTabSelected(tabItem);
			}
		});

        tabs = new ArrayList<TabItem>();

    	brushTab = new TabItem();
        brushTab.setIconResId(R.drawable.gird_icon_pen);
        brushTab.putExtra("tabid", 1);
        tabs.add(brushTab);

    	sizeTab = new TabItem();
        sizeTab.setIconResId(R.drawable.gird_icon_pen_size);
        sizeTab.putExtra("tabid", 2);
		tabs.add(sizeTab);

    	eraserTab = new TabItem();
    	eraserTab.setIconResId(R.drawable.gird_icon_eraser);
        eraserTab.putExtra("tabid", 3);
		tabs.add(eraserTab);

		bottomTabView.setData(tabs);

        // Buttons and slider must exist before resetDefaults, because onTabSelected touches both.
        initBrushes();
        initGraffito();
        graffitoView.setEnabled(true);
        graffitoView.setOnDrawGraffitoListener(new GraffitoView.OnDrawGraffitoListener() {
            @Override
            public void onDraw(View v, float x, float y) {
                // The listener hears on every draw callback, not only when the state flips.
                if (!graffitoView.isUnchanged()) {
					if (listener != null) {
						listener.onEnabledChanged(true);
					}
                } else {
					if (listener != null) {
						listener.onEnabledChanged(false);
					}
                }
                updateStepButtons();
            }

            @Override
            public void onDrawEnd(View v, float x, float y) {

            }

            @Override public void onDrawCancel() {
                setEraserPopupView(GONE);
                setBrushesPopupView(GONE);
            }
        });

        // Starts as BRUSH_COLOR, the field's initial value.
        graffitoView.setBrushType(brushType);

        resetDefaults();
    }

    private void resetDefaults(){
        brushSize = defaultBrushSize;
        eraserSize = defaultEraserSize;
	    selectedBrushIndex = 0;
	    bottomTabView.setChecked(0);
        // Applying the brush tab checks the button at selectedBrushIndex 0 and sets the width to
        // brushSize * sizeScale.
        onTabSelected(brushTab);
    }

    private void updateStepButtons(){
        // Skipped until both the top view and the GraffitoView are set.
        if(graffitoView == null || topView == null){
            return;
        }
        topView.setOriginVisibility(false);
        int step = graffitoView.getStepCount();
        // Step count maps to buttons: 0 or less hides both, 1 shows the first only, 2 or more
        // shows both.
        if(step == 1){
            topView.setOneStepBtnShow(true);
            topView.setTwoStepBtnShow(false);
        } else if(step > 1){
            topView.setOneStepBtnShow(true);
            topView.setTwoStepBtnShow(true);
        } else {
            topView.setOneStepBtnShow(false);
            topView.setTwoStepBtnShow(false);
        }

    }

	private void onTabSelected(TabItem item) {
		// Items without extras are ignored; every tab built in init carries "tabid".
		if (item.getExtras() != null) {
			int tabId = (Integer) item.getExtras().get("tabid");
			// Set before setProgress below, so any progress callback already writes to the right
			// size field.
			currentTabId = tabId;
			if (tabId == 1) {
				brushesScrollView.setVisibility(View.VISIBLE);
				seekBarLayout.setVisibility(View.GONE);
				boolean needReset = false;
				((CustomRadioButton) brushesGroup.getChildAt(selectedBrushIndex)).setChecked(true);
				//如果处于橡皮擦状态
				if (graffitoView.getBrushType() == GraffitoView.BRUSH_ERASER) {
					// Leaving the eraser restores the saved brush type.
					needReset = true;
					graffitoView.setBrushType(brushType);
				}
				if (needReset) {
					// For color type 1 the current brush color is applied again after the type
					// switch.
					if (graffitoView.getColorType() == 1) {
						graffitoView.setBrushColor(graffitoView.getBrushColor());
					}
				}
				graffitoView.setHasPopView(true);
				// Example: brushSize 50 with sizeScale 0.5 gives width 25 px.
				graffitoView.setBrushWidth(brushSize * sizeScale);
			} else if (tabId == 2) {
				brushesScrollView.setVisibility(View.GONE);
				seekBarLayout.setVisibility(View.VISIBLE);
				// The slider shows the brush size; moving it updates brushSize through the
				// listener below.
				sizeSeekBar.setProgress(brushSize);
				boolean needReset = false;

				//如果处于橡皮擦状态
				if (graffitoView.getBrushType() == GraffitoView.BRUSH_ERASER) {
					needReset = true;
					graffitoView.setBrushType(brushType);
				}
				if (needReset) {
					if (graffitoView.getColorType() == 1) {
						graffitoView.setBrushColor(graffitoView.getBrushColor());
					}
				}
				graffitoView.setHasPopView(true);
			} else if (tabId == 3) {
				brushesScrollView.setVisibility(View.GONE);
				seekBarLayout.setVisibility(View.VISIBLE);
				// The same slider shows eraserSize here, since currentTabId is now 3.
				sizeSeekBar.setProgress(eraserSize);
				if (graffitoView.getBrushType() != GraffitoView.BRUSH_ERASER) {
					graffitoView.setBrushType(GraffitoView.BRUSH_ERASER);
				}
				graffitoView.setHasPopView(true);
				// Eraser width uses the same unit conversion as the brush.
				graffitoView.setEraserWidth(eraserSize * sizeScale);
			}
		}
	}

    public void setTopView(StickerSettingTopView topView){
        this.topView = topView;
        // Showing the bar's top view hides its origin control; undo and reset buttons follow
        // updateStepButtons.
        topView.setVisibility(View.VISIBLE);
        topView.setOriginVisibility(false);
        // This bar receives the undo, reset and origin-touch callbacks of the top view.
        topView.setStickerTopTabListener(this);
    }

    public void setGraffitoView(GraffitoView graffitoView) {
        this.graffitoView = graffitoView;
    }

    public int getMosaicType() {
        return mosaicType;
    }

    private void initBrushes() {
        brushesScrollView = findViewById(R.id.brushes_scrollview);
        brushesGroup = findViewById(R.id.brushes_grop);
	    // Counts only buttons actually added, so each tag equals the button's child index; with
	    // three emojis where one bitmap fails, tags are 0 and 1, and colors start at 2.
	    int index = 0;

	    String[] doodles = getResources().getStringArray(R.array.doodle_emojis);
		// Each button is a 30 dp square with a 20 dp left margin.
		int size = DisplayUtils.dpToPx(30);
	    int margin = DisplayUtils.dpToPx(20);
	    for (String emoji : doodles) {
		    CustomRadioButton button = new CustomRadioButton(getContext());
		    button.setColorCircle(false);
		    button.setBackground(null);
		    Bitmap bitmap = EmojiBitmapLoader.load(emoji);
		    if(bitmap != null) {
				button.setColorImage(bitmap);
				// Type 0 marks an image brush, which the checked listener below tests for.
				button.setColorType(0);
				button.setTag(index);
				RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(size, size);
			    params.leftMargin = margin;
			    brushesGroup.addView(button, params);
				index++;
		    }
	    }

        int[] colors = getResources().getIntArray(R.array.colors);
        for (int color : colors) {
            CustomRadioButton customRadioButton = new CustomRadioButton(getContext());
            customRadioButton.setColorValue(color);
            customRadioButton.setBackground(null);
	        customRadioButton.setTag(index);
	        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(size, size);
	        params.leftMargin = margin;
	        brushesGroup.addView(customRadioButton, params);
	        index++;
        }

	    // The last button also gets a right margin so the row ends with the same spacing.
	    final CustomRadioButton last = (CustomRadioButton) brushesGroup.getChildAt(brushesGroup.getChildCount() - 1);
	    ((RadioGroup.LayoutParams) last.getLayoutParams()).rightMargin = margin;

        brushesGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                CustomRadioButton radioButton = group.findViewById(checkedId);
                int color = radioButton.getColor();
                int type = radioButton.getType();
                int resId = radioButton.getImage();
	            DoodleBarView.this.selectedBrushIndex = (Integer) radioButton.getTag();
                // Type 0 buttons feed an image to the GraffitoView, taking the bitmap when no
                // resource id is set (-1); other types set a color brush.
                if (type == 0) {
                    brushType = GraffitoView.BRUSH_IMAGE;
                    if (resId == -1) {
                        graffitoView.setCustomResource(radioButton.getBitmap());
                    } else {
                        graffitoView.setCustomResource(resId);
                    }
                } else {
                    brushType = GraffitoView.BRUSH_COLOR;
                    graffitoView.setBrushType(GraffitoView.BRUSH_COLOR);
                    graffitoView.setColorType(type);
                    graffitoView.setBrushColor(color);
                    // The last color type chosen, passed to reset.
                    mosaicType = type;
                }
            }
        });

        seekBarLayout = findViewById(R.id.seekbar_layout);
        sizeSeekBar = findViewById(R.id.seekbar);

        sizeSeekBar.setOnSeekBarChangeListener(new CustomNumSeekBarListener() {
            @Override
            public void onStartTrackingTouch(CustomNumSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(CustomNumSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(CustomNumSeekBar seekBar, int progress, boolean fromUser) {
                // On the brush tab the slider is hidden and progress changes are ignored.
                if (currentTabId == 2) {
                    brushSize = progress;
                    graffitoView.updateBrushWidth(progress * sizeScale, true);
                } else if (currentTabId == 3) {
                    eraserSize = progress;
                    graffitoView.updateEraserWidth(progress * sizeScale, true);
                }
            }
        });
    }

    private void initGraffito() {
        graffitoView.setContentPadding(0.0F);
    }

    private Animation getAnimationIn() {
        // Loaded once; later calls rewind the same Animation so it plays from the start.
        if (animationIn == null) {
            animationIn = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_in);
        } else {
            animationIn.reset();
        }
        return animationIn;
    }

    private Animation getAnimationOut() {
        if (animationOut == null) {
            animationOut = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_out);
        } else {
            animationOut.reset();
        }
        return animationOut;
    }

    private void clearGraffito() {
        // After detaching, a new GraffitoView must be set before methods that use it run again.
        graffitoView = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearGraffito();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The step buttons are refreshed whenever the bar becomes visible.
        if(visibility == VISIBLE){
            updateStepButtons();
        }
    }

    /**
     * 设置底图bitmap
     *
     * @param bitmap 底图bitmap
     */
    public void setGraffitiBitmap(Bitmap bitmap) {
        // Calls with no GraffitoView or a null bitmap are ignored.
        if (graffitoView == null || bitmap == null) {
            return;
        }

        // The first bitmap becomes the base via setBaseBitmap; later ones go through
        // replaceBaseBitmap.
        if (firstGraffito) {
            graffitoView.setBaseBitmap(bitmap, true);
            firstGraffito = false;
        } else {
            graffitoView.replaceBaseBitmap(bitmap);
        }
        graffitoView.setEnabled(true);
    }

	public void setDoodleBarViewListener(DoodleBarViewListener listener) {
		this.listener = listener;
	}

	@Override public void onClick(View v) {
	}

	@Override public void onOriginTouch(boolean isCancel) {
	}

	@Override public void onUndo() {
		graffitoView.undo();
		// The listener is told only when undo brings the canvas back to unchanged; it is never
		// re-enabled here.
		if (graffitoView.isUnchanged()) {
			if (listener != null) {
				listener.onEnabledChanged(false);
			}
		}
		updateStepButtons();
	}

	@Override public void onReset() {
		// Reset receives the last chosen color type.
		graffitoView.reset(mosaicType);
		if (graffitoView.isUnchanged()) {
			if (listener != null) {
				listener.onEnabledChanged(false);
			}
		}
		updateStepButtons();
	}

    public void cancel(){
        // Cancel throws away the doodle through onReset and then hides the top view; it needs
        // setTopView first.
        onReset();
        topView.setVisibility(GONE);
    }

    public void confirm(){
        // Confirm keeps the drawing and only hides the top view.
        topView.setVisibility(GONE);
    }

    public View getBrushesPopupView() {
        return null;
    }

    public View getEraserPopupView() {
        return null;
    }

    public void setBrushesPopupView(int flag) {

    }

    public void setEraserPopupView(int flag) {

    }

	public interface DoodleBarViewListener {

		/**
		 * true when the canvas differs from its unchanged state, false once undo, reset or drawing
		 * leaves it unchanged.
		 */
		void onEnabledChanged(boolean enable);
	}

}
