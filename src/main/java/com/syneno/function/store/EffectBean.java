/*
 * An immutable value object: all four fields are final and set only in the constructor. Beans can
 * therefore be shared, for example through StoreManager's concurrent map, without copying.
 */
package com.syneno.function.store;

/**
 * One store item, such as a font or a sticker pack. A built-in item ships with the app; any other
 * is downloaded as a zip from its download URL.
 */
public class EffectBean {
    private final String pkgName;
    private final boolean buildin;
    private final String downloadUrl;
    private final boolean needBuy;

    public EffectBean(String pkgName, boolean buildin, String downloadUrl, boolean needBuy) {
        this.pkgName = pkgName;
        this.buildin = buildin;
        this.downloadUrl = downloadUrl;
        this.needBuy = needBuy;
    }

    public String getPkgName() {
        return pkgName;
    }

    public boolean isBuildin() {
        return buildin;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isNeedBuy() {
        return needBuy;
    }
}
