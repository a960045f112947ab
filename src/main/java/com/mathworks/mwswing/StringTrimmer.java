package com.mathworks.mwswing;

import java.awt.FontMetrics;

/**
 * Shortens a string (a title, for instance) to fit a width, in a way that suits its content.
 */
public interface StringTrimmer
{
    /**
     * @return the string itself if it fits the width in the font, else a shorter form of it
     */
    String trim(String text, FontMetrics metrics, int width);
}
