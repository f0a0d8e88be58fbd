package com.syneno.function.sticker;

import com.syneno.function.edit.EditableItem;
import com.syneno.function.sticker.emoji.ui.StickerEditPanel;

/**
 * Operations a sticker editing view offers its panel: edit history (undo, resetAdjust,
 * undoAdjust, commit), settings for the current item, and paint settings.
 */
public interface StickerEditor {



    void setStickerEditSettingListener(StickerEditPanel.StickerEditListener listener);

    void undo();

    void resetAdjust();

    void undoAdjust();

    void commit();

    void setShowSrc(boolean show);

    void setRotation(float degree);

    /**
     * Transparency of the current item in percent, 0 (opaque) to 100.
     */
    void setAlpha(int alpha);

    /**
     * Saturation of the current item; 1 leaves its colours as they are.
     */
    void setSaturation(float saturation);

    /**
     * Records the current item's saturation and transparency as an undo point.
     */
    void saveAdjustStep();

    EditableItem getCurrentBean();


    void setPaintMode(int paintMode);

    void setPaintStyle(int paintStyle);

    void setStrokeWidth(float strokeWidth);

    void setDrawPaintWidthCircle(boolean drawPaintWidthCircle);

    void clearAll();

    void show();

    void hide();

    void setCanPaint(boolean canPaint);
}
