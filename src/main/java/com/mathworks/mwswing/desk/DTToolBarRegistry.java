package com.mathworks.mwswing.desk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The toolbars of a desktop, by key, each with the registrant that owns it. The toolbar
 * customization panel reads and updates the toolbars through it.
 */
public class DTToolBarRegistry {

    /** The owner of registered toolbars */
    public interface Registrant {
        String getToolBarLabel(String key);

        DTToolBarInfo getToolBarInfo(String key);

        /** Returns the toolbar's current configuration, or null for its default one. */
        DTToolBarConfiguration getToolBarConfiguration(String key);

        void updateToolBars(String key, DTToolBarConfiguration configuration);
    }

    private final Map<String, Registrant> fRegistrants = new LinkedHashMap<String, Registrant>();

    /** Registers the toolbar key to the registrant; a later registration of a key replaces the owner. */
    public void register(String key, Registrant registrant) {
        fRegistrants.put(key, registrant);
    }

    public boolean isRegistered(String key) {
        return fRegistrants.containsKey(key);
    }

    /** Returns the registered keys, in the order they were first registered. */
    public List<String> getKeys() {
        return new ArrayList<String>(fRegistrants.keySet());
    }

    public Registrant getRegistrant(String key) {
        return fRegistrants.get(key);
    }

    public String getLabel(String key) {
        Registrant registrant = fRegistrants.get(key);
        return registrant == null ? null : registrant.getToolBarLabel(key);
    }

    public DTToolBarInfo getToolBarInfo(String key) {
        Registrant registrant = fRegistrants.get(key);
        return registrant == null ? null : registrant.getToolBarInfo(key);
    }

    public DTToolBarConfiguration getToolBarConfiguration(String key) {
        Registrant registrant = fRegistrants.get(key);
        return registrant == null ? null : registrant.getToolBarConfiguration(key);
    }
}
