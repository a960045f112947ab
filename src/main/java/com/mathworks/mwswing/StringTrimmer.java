package com.mathworks.mwswing;

/**
 * Shortens a string (a title, for instance) to fit a width, in a way that suits its content; a
 * client gives one as its TITLE_TRIMMER property.
 */
public interface StringTrimmer
{
}
