package com.mathworks.mwswing.desk;

/**
 * Describes a toolbar: its key (fixed for the application), its label, the tool set it draws its
 * items from, and its default configuration.
 */
public class DTToolBarInfo {

    private final String fKey;
    private final String fLabel;
    private final DTToolSet fToolSet;
    private final DTToolBarConfiguration fDefaultConfig;

    /**
     * @param defaultConfig the default configuration, or null to show every tool set item
     */
    public DTToolBarInfo(String key, String label, DTToolSet toolSet, DTToolBarConfiguration defaultConfig) {
        fKey = key;
        fLabel = label;
        fToolSet = toolSet;
        fDefaultConfig = defaultConfig != null ? defaultConfig : new DTToolBarConfiguration(toolSet.getKeys());
    }

    public String getKey() {
        return fKey;
    }

    public String getLabel() {
        return fLabel;
    }

    public DTToolSet getToolSet() {
        return fToolSet;
    }

    public DTToolBarConfiguration getDefaultConfig() {
        return fDefaultConfig;
    }
}
