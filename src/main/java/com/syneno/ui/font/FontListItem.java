/*
 * A font list cell that inflates its layout and shows an effect icon, a selection background and a
 * download badge with a fill progress ring. bind loads the icon, sets the checked state and logs
 * the bean's package name. Download state is set in two places: onAttachedToWindow shows or hides
 * the badge and ring from the bean's install state, and updateProgress changes them as progress
 * values arrive. bind must run before the view is attached, because onAttachedToWindow reads
 * effectBean.
 */
package com.syneno.ui.font;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.absbase.ContextHolder;
import com.syneno.R;
import com.syneno.function.effect.EffectImageLoader;
import com.syneno.function.store.EffectBean;
import com.syneno.stats.EventLogger;
import com.syneno.ui.view.CircleBgView;
import com.syneno.ui.view.CircleFillProgressView;

public class FontListItem extends RelativeLayout {
    public CircleBgView selectBg;
    public ImageView ivIcon;
    public ImageView downloadIcon;
    public CircleFillProgressView progressView;
    private int accentColor;
    public EffectBean effectBean;

    public FontListItem(Context context) {
        super(context);
        initViews();
    }


    private void initViews() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.fontlist_item, this, true);
        ivIcon = findViewById(R.id.iv_icon);
        progressView = findViewById(R.id.progress_view);
        selectBg = findViewById(R.id.sel_effect);
        // The background takes one color resource for the normal state and one for the selected
        // state.
        selectBg.setColorRes(R.color.edit_font_item_bg_normal, R.color.edit_font_item_bg_select);
        selectBg.setFillStyle(true);
        downloadIcon = findViewById(R.id.iv_download_icon);
        downloadIcon.setAlpha(0.5f);
        if (isHardwareAccelerated()) {
            // When the view is hardware accelerated, it draws into a hardware layer.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        accentColor = ContextHolder.getContext().getResources().getColor(R.color.accent_color);
    }

    public void bind(EffectBean bean, boolean isSelected) {
        effectBean = bean;
        EffectImageLoader.loadIcon(bean, ivIcon);

        if (isSelected) {
            selectBg.setChecked(true);
        } else {
            selectBg.setChecked(false);
        }
        // The event is logged on every bind, so it fires again each time a recycled cell is bound.
        reportEffectUse(bean);
    }

    private void reportEffectUse(EffectBean bean) {
        EventLogger.log("", "", bean.getPkgName());
    }

    public void setSel(boolean isSelected) {
        if (isSelected) {
            selectBg.setChecked(true);
        } else {
            selectBg.setChecked(false);
        }
    }

    public void updateProgress(int progress) {
        // A 0 is drawn as 1, and it takes the same branch it would take anyway; only negative
        // values reach the reset branch.
        if (progress == 0) {
            progress = 1;
        }
        // Negative values reset the ring to 0 and show both the ring and the badge; values from 1
        // to 99 set the ring and hide the badge; 100 and above hide both.
        if (progress < 0) {
            progressView.setProgress(0);
            progressView.setVisibility(View.VISIBLE);
            downloadIcon.setVisibility(View.VISIBLE);
        } else if (progress < 100) {
            // This branch leaves the ring's visibility as it was, so the ring shows only if
            // onAttachedToWindow or a negative call made it visible.
            progressView.setProgress(progress);
            downloadIcon.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Built-in, installed or downloaded effects need no download UI; the call throws a
        // NullPointerException if bind has not set effectBean first.
        if (effectBean.isBuildin() || EffectImageLoader.isInstalled(effectBean) || EffectImageLoader.isDownloaded(effectBean)) {
            progressView.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.VISIBLE);
            downloadIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Every child is drawn with anti-aliasing and bitmap filtering, which smooths scaled
        // icons.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        super.dispatchDraw(canvas);
    }

}
