/*
 * Tracks which data provider is active as one of NONE, FREEWAY or DATAFLEX, starting at NONE.
 * getInstance returns an eagerly built shared instance, though the public constructor allows
 * separate ones.
 */
package com.meltario.vpn;

public class ProviderManager {

    public enum ProviderType {
        NONE, FREEWAY, DATAFLEX
    }

    private static final ProviderManager instance;

    static {
        instance = new ProviderManager();
    }

    public static ProviderManager getInstance() {
        return instance;
    }

    private final ProviderType[] providers;

    private ProviderType current;

    public ProviderManager() {
        this.providers = ProviderType.values();
        this.current = ProviderType.NONE;
    }

    public void setProviderByName(String name) {
        current = parseProvider(name);
    }

    public boolean isDataFlex() {
        return current == ProviderType.DATAFLEX;
    }

    public boolean isFreeway() {
        return current == ProviderType.FREEWAY;
    }

    /**
     * Matches the enum name ignoring case, e.g. "dataflex" gives DATAFLEX. Null, empty or unknown
     * names give NONE, so setProviderByName with such a name clears the current provider.
     */
    public ProviderType parseProvider(String name) {
        ProviderType provider = ProviderType.NONE;
        if (ProviderType.DATAFLEX.name().equalsIgnoreCase(name)) {
            provider = ProviderType.DATAFLEX;
        } else if (ProviderType.FREEWAY.name().equalsIgnoreCase(name)) {
            provider = ProviderType.FREEWAY;
        }
        return provider;
    }
}
