package com.android.absbase.utils;

/** Another name for {@link ToastUtils}. */
public final class ToastUtil {
    public static final ToastUtil INSTANCE = new ToastUtil();

    private ToastUtil() {
    }

    public void show(String text) {
        ToastUtils.show(text);
    }
}
