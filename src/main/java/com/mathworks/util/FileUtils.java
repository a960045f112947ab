package com.mathworks.util;

import java.io.File;
import java.util.regex.Pattern;

/**
 * File helpers: the per-user preferences folder and file name patterns.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the user's preferences folder, {@code <user.home>/.mwswing}, created when missing
     */
    public static File getPreferencesDirectory() {
        File dir = new File(System.getProperty("user.home"), ".mwswing");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * Tests a file's name against a pattern in the style of a directory listing, where
     * {@code *} stands for any characters and {@code ?} for one; case is ignored on Windows
     * and the Mac.
     */
    public static boolean matchesDirStylePattern(File file, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = PlatformInfo.isUnix() ? 0 : Pattern.CASE_INSENSITIVE;
        return Pattern.compile(regex.toString(), flags).matcher(file.getName()).matches();
    }
}
