package com.mathworks.util;

/**
 * Answers questions about the platform the program runs on, from the system properties.
 */
public final class PlatformInfo {

    private static final String sOSName = System.getProperty("os.name", "").toLowerCase();

    private PlatformInfo() {
    }

    public static boolean isWindows() {
        return sOSName.startsWith("windows");
    }

    public static boolean isWindowsVista() {
        return sOSName.equals("windows vista");
    }

    public static boolean isMacintosh() {
        return sOSName.startsWith("mac");
    }

    public static boolean isLinux() {
        return sOSName.startsWith("linux");
    }

    public static boolean isLinux64() {
        return isLinux() && System.getProperty("os.arch", "").contains("64");
    }

    public static boolean isSolaris() {
        return sOSName.startsWith("sunos") || sOSName.startsWith("solaris");
    }

    public static boolean isHpVM() {
        return sOSName.startsWith("hp-ux");
    }

    public static boolean isUnix() {
        return !isWindows() && !isMacintosh();
    }

    /**
     * @return true where AWT draws through the X Window System (Unix other than the Mac)
     */
    public static boolean isXWindows() {
        return isUnix();
    }

    /**
     * @return the major version of the running Java ("1.6.0" gives 6, "17.0.2" gives 17), or 0
     *         when the version cannot be read
     */
    public static int getVersion() {
        String version = System.getProperty("java.specification.version", "");
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        int end = 0;
        while (end < version.length() && Character.isDigit(version.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(version.substring(0, end));
    }
}
