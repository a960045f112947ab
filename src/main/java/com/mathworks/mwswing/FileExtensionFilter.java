package com.mathworks.mwswing;

/**
 * A {@link FilePatternFilter} for one file extension, such as "txt" or ".txt" (pattern
 * "*.txt"), or for one pattern given as it is, such as "*".
 */
public class FileExtensionFilter implements FilePatternFilter
{
    private final String fDescription;
    private final String[] fPatterns;

    /**
     * @param description the text shown for the filter
     * @param extension a file extension, or a pattern when <code>isPattern</code> is true
     * @param isPattern <code>true</code> if <code>extension</code> is a pattern to use as it is
     */
    public FileExtensionFilter(String description, String extension, boolean isPattern)
    {
        fDescription = description;
        fPatterns = new String[]{ isPattern ? extension
                                  : "*." + (extension.startsWith(".") ? extension.substring(1) : extension) };
    }

    public String getDescription()
    {
        return fDescription;
    }

    public String[] getPatterns()
    {
        return fPatterns.clone();
    }
}
