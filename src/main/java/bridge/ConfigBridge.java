/*
 * Holds one AdServiceHolder, fixed at construction and readable through a public final field.
 */
package bridge;

import app.service.AdServiceHolder;

/**
 * Links an AdServiceHolder's config with its Ignite service.
 */
public class ConfigBridge {
    public final AdServiceHolder holder;

    public ConfigBridge(AdServiceHolder holder) {
        this.holder = holder;
    }
}
