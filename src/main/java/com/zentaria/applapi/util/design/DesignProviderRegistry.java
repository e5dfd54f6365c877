/*
 * Loads each DesignProvider plugin on first use and keeps them keyed by provider name for later
 * lookup.
 */
package com.zentaria.applapi.util.design;

import com.zentaria.util.logging.Logger;
import com.zentaria.util.methods.PluginUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class DesignProviderRegistry {

    private static HashMap<String, DesignProvider> providers;
    
    public DesignProviderRegistry() {
    }

    public static String[] getProviderNames() {
        if (providers == null) {
            loadProviders();
        }
        return providers.keySet().toArray(new String[0]);
    }

    public static DesignProvider getProvider(String providerName) {
        if (providers == null) {
            loadProviders();
        }
        return providers.get(providerName);
    }

    /**
     * Providers come from the extension point in plugin order. When two share a name, the first is
     * kept and the later one is only logged. Both getters run this load while the map is still
     * null.
     */
    private static void loadProviders() {
        DesignProvider[] all = (DesignProvider[]) PluginUtil.loadExtensions("com.zentaria.applapi.designitemprovider", DesignProvider.class);
        // keeps the plugin order
        providers = new LinkedHashMap<String, DesignProvider>();
        for (DesignProvider p : all) {
            if (providers.containsKey(p.getProviderName())) {
                Logger.log("Ignoring duplicate package name '" + p.getProviderName() + "'.");
            } else {
                providers.put(p.getProviderName(), p);
            }
        }
    }
}
