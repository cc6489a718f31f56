/*
 * Groups an ad config with an AIDL service handle. The constructor creates a ConfigBridge that
 * receives this holder before service has been assigned.
 */
package app.service;

import bridge.ConfigBridge;

import config.AdConfig;

import com.digitalturbine.ignite.cl.aidl.IIgniteServiceAPI;

public final class AdServiceHolder {
    public AdConfig config;
    public ConfigBridge bridge;
    public IIgniteServiceAPI service;

    public AdServiceHolder(IIgniteServiceAPI ignited,AdConfig cfg){
        config = cfg;
        bridge = new ConfigBridge(this);
        service = ignited;
    }
}
