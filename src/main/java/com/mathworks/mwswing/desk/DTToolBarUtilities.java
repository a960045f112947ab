/*
 * Saves toolbar configurations as XML properties in one file per desktop, with two entries per
 * toolbar key: the visible item keys and the hidden item keys, each joined by tabs.
 * saveConfiguration rereads the whole file, sets one toolbar's two entries and rewrites the file,
 * so other toolbars' entries are kept. recallConfiguration reads the entries back and reconciles
 * them with the tool set's current items.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.util.FileUtils;
import com.mathworks.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Saves and recalls toolbar configurations, per desktop, in the file
 * "&lt;desktop name&gt;ToolBars.xml" under the preferences directory.
 */
public final class DTToolBarUtilities {

    /**
     * Property names are the toolbar key plus one of these suffixes, such as "Editor.visible".
     */
    private static final String VISIBLE = ".visible";
    private static final String HIDDEN = ".hidden";
    private static final String DELIMITER = "\t";

    private DTToolBarUtilities() {
    }

    /**
     * Returns the saved configuration of the toolbar, or null if none was saved. Saved keys the
     * tool set no longer has are dropped; tool set items added since the save are shown or
     * hidden as in the default configuration.
     */
    public static DTToolBarConfiguration recallConfiguration(Desktop desktop, DTToolBarInfo info) {
        if (info == null) {
            return null;
        }
        Properties props = load(desktop);
        String visibleValue = props.getProperty(info.getKey() + VISIBLE);
        // No visible entry means this toolbar was never saved, so null lets the caller fall back
        // to its default.
        if (visibleValue == null) {
            return null;
        }
        List<String> toolSetKeys = info.getToolSet().getKeys();
        List<String> visible = new ArrayList<String>();
        List<String> hidden = new ArrayList<String>();
        for (String key: split(visibleValue)) {
            if (toolSetKeys.contains(key) || DTToolBarConfiguration.SEPARATOR_KEY.equals(key)) {
                visible.add(key);
            }
        }
        for (String key: split(props.getProperty(info.getKey() + HIDDEN, ""))) {
            if (toolSetKeys.contains(key)) {
                hidden.add(key);
            }
        }
        // Tool set keys found in neither saved list are new items. Example: tool set A, B, C;
        // saved visible "A, separator, X" and no hidden entry; default shows A and B. X is
        // dropped, B is appended as visible and C goes to hidden, giving visible A, separator, B
        // and hidden C.
        List<String> defaultVisible = info.getDefaultConfig().getVisibleItemKeys();
        for (String key: toolSetKeys) {
            if (!visible.contains(key) && !hidden.contains(key)) {
                (defaultVisible.contains(key) ? visible : hidden).add(key);
            }
        }
        return new DTToolBarConfiguration(visible, hidden);
    }

    public static void saveConfiguration(Desktop desktop, DTToolBarInfo info, DTToolBarConfiguration config) {
        Properties props = load(desktop);
        props.setProperty(info.getKey() + VISIBLE, String.join(DELIMITER, config.getVisibleItemKeys()));
        props.setProperty(info.getKey() + HIDDEN, String.join(DELIMITER, config.getHiddenItemKeys()));
        File file = getFile(desktop);
        // Creates the preferences directory on the first save if it is missing.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.storeToXML(out, null);
        } catch (IOException e) {
            Log.logException(e);
        }
    }

    private static File getFile(Desktop desktop) {
        return new File(FileUtils.getPreferencesDirectory(), desktop.getDesktopName() + "ToolBars.xml");
    }

    private static Properties load(Desktop desktop) {
        Properties props = new Properties();
        File file = getFile(desktop);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.loadFromXML(in);
            } catch (IOException e) {
                Log.logException(e);
            }
        }
        return props;
    }

    private static List<String> split(String value) {
        // Splitting "" would yield one empty key, so an empty value maps to an empty list instead.
        return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split(DELIMITER));
    }
}
