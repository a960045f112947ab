package com.mathworks.mwswing;

/**
 * A file filter described by a text and a list of patterns such as <code>*.txt</code>, usable by
 * native and Swing file choosers alike (see {@link MJFileChooserPerPlatform}).
 */
public interface FilePatternFilter
{
    String getDescription();

    String[] getPatterns();
}
