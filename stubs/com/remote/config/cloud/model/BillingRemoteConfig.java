/*
 * Stand-in for the remote billing config model: a plan (texts, banner, style, billing switch, per-SKU overrides).
 * The stand-in config service never delivers one, so only its shape and "unset" defaults are here.
 */
package com.remote.config.cloud.model;

import java.util.HashMap;

public class BillingRemoteConfig {

    public static class Plan {
        private String name = "";
        private String id = "";
        private String promoText = "";
        private String videoPath = "";
        private String tipText = "";
        private int sampleLevel = -1;
        private boolean billingEnabled = true;
        private int billingStyle = -1;
        private HashMap<String, SkuConfig> skuConfigs = new HashMap<>();

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public String getPromoText() {
            return promoText;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public String getTipText() {
            return tipText;
        }

        public int getSampleLevel() {
            return sampleLevel;
        }

        public boolean isBillingEnabled() {
            return billingEnabled;
        }

        public int getBillingStyle() {
            return billingStyle;
        }

        public HashMap<String, SkuConfig> getSkuConfigs() {
            return skuConfigs;
        }
    }

    public static class SkuConfig {
        private String targetSku = "";
        private String title = "";
        private String description = "";
        private String titleTemplate = "";
        private String descTemplate = "";
        private String sku = "";

        public String getTargetSku() {
            return targetSku;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getTitleTemplate() {
            return titleTemplate;
        }

        public String getDescTemplate() {
            return descTemplate;
        }

        public String getSku() {
            return sku;
        }
    }
}
