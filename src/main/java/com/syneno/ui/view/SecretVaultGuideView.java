/*
 * Builds a centred, padded text hint with the guide colors entirely in code. It removes itself
 * from its parent when tapped, and dismiss may also be called directly.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syneno.R;

/**
 * A hint laid over the gallery after the vault settings: how to reveal the hidden secret vault.
 * A tap on it dismisses it.
 */
public class SecretVaultGuideView extends TextView {
    public SecretVaultGuideView(Context context) {
        super(context);
        setText(R.string.secret_vault_guide_tip);
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.gallery_guide_text_color));
        setBackgroundColor(getResources().getColor(R.color.gallery_guide_bg_color));
        int padding = getResources().getDimensionPixelSize(R.dimen.default_margin);
        setPadding(padding, padding, padding, padding);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void dismiss() {
        // A second call finds no parent and does nothing, as does a call on a view that was never
        // added.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
