package com.mathworks.mwswing.desk;

import com.mathworks.util.FileUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The layouts a desktop can restore: first the factory layouts, then the user layouts in name
 * order. User layouts are the XML files in the folder "&lt;desktop name&gt;Layouts" under the
 * preferences directory, named after the layout. The folder is read once; a layout whose file has
 * since been deleted or renamed drops out of the library.
 */
public class DTLayoutLibrary {

    static final String EXTENSION = ".xml";

    private final File fFolder;
    private final List<String> fFactoryNames = new ArrayList<String>();
    private final List<URL> fFactoryURLs = new ArrayList<URL>();
    private final List<String> fUserNames = new ArrayList<String>();

    public DTLayoutLibrary(Desktop desktop) {
        fFolder = new File(FileUtils.getPreferencesDirectory(), desktop.getDesktopName() + "Layouts");
        File[] files = fFolder.listFiles();
        if (files != null) {
            for (File file: files) {
                String name = file.getName();
                if (file.isFile() && name.toLowerCase().endsWith(EXTENSION)) {
                    fUserNames.add(name.substring(0, name.length() - EXTENSION.length()));
                }
            }
        }
        Collections.sort(fUserNames, String.CASE_INSENSITIVE_ORDER);
    }

    /** Adds a factory layout; for subclasses that ship layouts. */
    protected void addFactoryLayout(String name, URL url) {
        fFactoryNames.add(name);
        fFactoryURLs.add(url);
    }

    public int layoutCount() {
        return fFactoryNames.size() + users().size();
    }

    public int factoryLayoutCount() {
        return fFactoryNames.size();
    }

    public int userLayoutCount() {
        return users().size();
    }

    public boolean isUserLayout(int index) {
        return index >= fFactoryNames.size() && index < layoutCount();
    }

    /** Returns the name of a layout by its index among all layouts. */
    public String getLayoutName(int index) {
        return index < fFactoryNames.size() ? fFactoryNames.get(index) : getUserLayoutName(index - fFactoryNames.size());
    }

    /** Returns the name of a user layout by its index among the user layouts. */
    public String getUserLayoutName(int index) {
        return users().get(index);
    }

    public boolean hasUserLayoutName(String name) {
        return users().contains(name);
    }

    /** Returns the index of the layout with this name (factory layouts first), or -1. */
    public int indexOf(String name) {
        int index = fFactoryNames.indexOf(name);
        if (index < 0 && users().contains(name)) {
            index = fFactoryNames.size() + fUserNames.indexOf(name);
        }
        return index;
    }

    /** Returns the URL of the layout at the index, or null if there is none. */
    public URL getLayoutURL(int index) {
        if (index < 0 || index >= layoutCount()) {
            return null;
        }
        if (index < fFactoryURLs.size()) {
            return fFactoryURLs.get(index);
        }
        try {
            return getUserFile(getLayoutName(index)).toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** Returns the file of the user layout with this name, creating the folder if needed. */
    public File getUserFile(String name) {
        fFolder.mkdirs();
        return new File(fFolder, name + EXTENSION);
    }

    /** Returns the user layout names, without those whose file is gone. */
    private List<String> users() {
        for (Iterator<String> i = fUserNames.iterator(); i.hasNext();) {
            if (!new File(fFolder, i.next() + EXTENSION).isFile()) {
                i.remove();
            }
        }
        return fUserNames;
    }

    /** Adds the name to the user layouts, after its file has been written. */
    public void addUserLayout(String name) {
        if (!fUserNames.contains(name)) {
            fUserNames.add(name);
            Collections.sort(fUserNames, String.CASE_INSENSITIVE_ORDER);
        }
    }
}
