/*
 * Stand-in for the remote config service. It holds no configs: getConfigs answers null, so callers keep their
 * defaults, and no config ever changes, so registered listeners are never called.
 */
package com.remote.config.cloud;

import java.util.ArrayList;
import java.util.List;

public final class CloudConfigManager {

    public interface ConfigListener {
        void refreshConfig();
    }

    private static final CloudConfigManager INSTANCE = new CloudConfigManager();
    private final List<ConfigListener> listeners = new ArrayList<>();

    private CloudConfigManager() {
    }

    public static CloudConfigManager getInstance() {
        return INSTANCE;
    }

    public void registerListener(int configId, ConfigListener listener) {
        listeners.add(listener);
    }

    public <T> List<T> getConfigs(int configId, Class<T> type) {
        return null;
    }
}
