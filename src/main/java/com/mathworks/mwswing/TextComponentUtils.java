package com.mathworks.mwswing;

import com.mathworks.util.Log;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class TextComponentUtils
{
    /**
     * The match is ASCII only and the first character must be a letter. isIdentifierChar is wider
     * (Unicode letters, digits, underscore), so a scanned run such as "2x" or "_a" is rejected at
     * the end and yields null.
     */
    private static final String MATLAB_IDENTIFIER_REGEXP =
            "[A-Za-z][A-Za-z0-9_]*";
    /**
     * An identifier followed by zero or more repeats of period, identifier, as in "a.b.c".
     */
    private static final String MATLAB_IDENTIFIERS_WITH_PERIODS_REGEXP =
            "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*";

    private TextComponentUtils() {}

    /**
     * Fetches the full MATLAB identifier at the caret location in the given
     * text component.
     *
     * @param text a text component.
     * @param permitPeriods <code>true</code> to allow periods as part of
     * identifiers, such that "a.b.c" is one identifier.
     * @return the identifier at the text component's caret location, or
     * <code>null</code> if no identifier could be found at the
     * caret location.
     * @throws IllegalArgumentException if <code>text</code> is
     * <code>null</code>.
     */
    public static String getIdentifierAtCaret(JTextComponent text,
                                              boolean permitPeriods)
    {
        if (text == null) {
            throw new IllegalArgumentException("'text' cannot be null");
        }
        return getIdentifierAt(text, text.getCaretPosition(), permitPeriods);
    }

    /**
     * Use the logic for identifiers to determine whether the context is
     * for a function call. If so, the name of the function is returned.
     *
     * @param text a text component.
     * @param permitPeriods <code>true</code> to allow periods as part of
     * identifiers, such that "a.b.c" is one identifier.
     * @return the identifier at the text component's caret location, or
     * <code>null</code> if no identifier could be found at the
     * caret location.
     * @throws IllegalArgumentException if <code>text</code> is
     * <code>null</code>.
     */
    public static String getFunctionAtCaret(JTextComponent text,
                                            boolean permitPeriods)
    {
        if (text == null) {
            throw new IllegalArgumentException("'text' cannot be null");
        }
        return getFunctionAt(text, text.getCaretPosition(), permitPeriods);
    }

    /**
     * Fetches the name of the function whose call contains the given location,
     * skipping back over whitespace and opening parentheses.
     *
     * @param text a text component.
     * @param caretPos the current caret position.
     * @param permitPeriods <code>true</code> to allow periods as part of
     * identifiers, such that "a.b.c(" is one function call.
     * @return the function name, or <code>null</code> if none could be found.
     */
    public static String getFunctionAt(JTextComponent text, int caretPos, boolean permitPeriods)
    {
        try {
            // At the document end getText gives the document's closing newline, so the walk below
            // runs; past the end it throws, and the exception is logged and null is returned.
            if (caretPos == 0 || isIdentifierChar(text.getText(caretPos,1).charAt(0))) {
                // if at start of file or within an identifer get the entire identifier.
                return getIdentifierAt(text, caretPos, permitPeriods);
            } else {
                // if at end of an identifier walk backwards until we leave the identifier
                for (int offset = caretPos - 1; offset >= 0; offset--) {
                    char c = text.getText(offset, 1).charAt(0);
                    // Spaces, tabs and '(' are skipped backwards, but a newline stops the walk.
                    // For example, in "foo( ;" with the caret at 5, the walk stops on 'o' at 2 and
                    // getIdentifierAt(3) gives "foo". Reaching offset 0 with nothing found gives
                    // null.
                    if ((!Character.isWhitespace(c) && c != '(') || c == '\n') {
                        return getIdentifierAt(text, offset + 1, permitPeriods);
                    }
                }
            }
        } catch (BadLocationException e) {
            Log.logException(e);
        }
        return null;
    }

    /**
     * Fetches the full MATLAB identifier at the given location in the given
     * text component.
     *
     * @param text a text component.
     * @param permitPeriods <code>true</code> to allow periods as part of
     * identifiers, such that "a.b.c" is one identifier.
     * @return the identifier at the given location, or <code>null</code>
     * if no identifier could be found at that location.
     * @throws IllegalArgumentException if <code>text</code> is
     * <code>null</code>.
     */
    public static String getIdentifierAt(JTextComponent text, int offset,
                                         boolean permitPeriods)
    {
        if (text == null) {
            throw new IllegalArgumentException("'text' cannot be null");
        }

        try {
            // lastToken records whether the previous scanned char was a period, so two periods in
            // a row end a scan. With permitPeriods false, any period ends it. The state carries
            // from the backward scan into the forward one.
            final int NONE = 0;
            final int PERIOD = 1;
            int startOffset = offset;
            int lastToken = NONE;
            char c;

            // startOffset moves only onto identifier chars, so a skipped period is kept only when
            // an identifier char lies beyond it.
            for (int cOffset = offset - 1; cOffset >= 0; cOffset--) {
                c = text.getText(cOffset, 1).charAt(0);
                if (c == '.' && permitPeriods && lastToken != PERIOD) {
                    lastToken = PERIOD;
                    continue;
                }
                if (isIdentifierChar(c)) {
                    lastToken = NONE;
                    startOffset = cOffset;
                } else {
                    break;
                }
            }

            int endOffset = offset;
            for (int cOffset = offset;
                 cOffset < text.getDocument().getLength();
                 cOffset++) {
                c = text.getText(cOffset, 1).charAt(0);
                if (c == '.' && permitPeriods && lastToken != PERIOD) {
                    lastToken = PERIOD;
                    continue;
                }
                if (isIdentifierChar(c)) {
                    lastToken = NONE;
                    endOffset = cOffset + 1;
                } else {
                    break;
                }
            }
            // For example, in "s.a = 1" at offset 2 with periods permitted, the result is "s.a".
            // Without permitPeriods the result is "a".
            String result = text.getText(
                    startOffset, endOffset-startOffset).trim();
            // Remove leading or trailing periods
            result = result.replaceAll("^\\.", "");
            result = result.replaceAll("\\.$", "");

            // verify that it is indeed an identifier
            if (result.length() > 0 &&
                    (result.matches(MATLAB_IDENTIFIER_REGEXP) ||
                     (permitPeriods &&
                     result.matches(MATLAB_IDENTIFIERS_WITH_PERIODS_REGEXP)))) {
                return result;
            } else {
                return null;
            }
        } catch (BadLocationException e) {
            // Negative or past-end offsets end here.
            Log.logException(e);
            return null;
        }
    }

    private static boolean isIdentifierChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
