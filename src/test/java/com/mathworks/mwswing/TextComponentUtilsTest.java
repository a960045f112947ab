/*
 * Checks TextComponentUtils' lookup of the identifier or function name around a text field's
 * caret, with and without periods allowed in identifiers. The helper at builds a field with the
 * given text and caret, so each assertion is a single call.
 */
package com.mathworks.mwswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.swing.JTextField;

import org.junit.Test;

public class TextComponentUtilsTest
{
    private static JTextField at(String text, int caret)
    {
        JTextField field = new JTextField(text);
        field.setCaretPosition(caret);
        return field;
    }

    /** The identifier and the function at the caret. */
    @Test
    public void identifierAndFunctionAtCaret()
    {
        // Caret 2 sits between "." and "a": with periods allowed the whole "s.a" comes back,
        // without them only "a".
        assertEquals("s.a", TextComponentUtils.getIdentifierAtCaret(at("s.a = 1", 2), true));
        assertEquals("a", TextComponentUtils.getIdentifierAtCaret(at("s.a = 1", 2), false));
        // In "x = foo( ;" caret 9 is just before ";", after an unclosed call; in "x = foo(1)"
        // caret 5 is inside the name. Both give "foo".
        assertEquals("foo", TextComponentUtils.getFunctionAtCaret(at("x = foo( ;", 9), false));
        assertEquals("foo", TextComponentUtils.getFunctionAtCaret(at("x = foo(1)", 5), false));
        // Caret 5 falls inside "2b", which begins with a digit; no identifier is found and the
        // result is null.
        assertNull(TextComponentUtils.getIdentifierAtCaret(at("x = 2b", 5), false));
    }

    /** With periods permitted, "a.b.c" is one identifier, as the Javadoc promises. */
    @Test
    public void identifierWithSeveralPeriods()
    {
        assertEquals("a.b.c", TextComponentUtils.getIdentifierAtCaret(at("x = a.b.c;", 5), true));
        assertEquals("a.b.c.d", TextComponentUtils.getIdentifierAtCaret(at("a.b.c.d", 0), true));
        // Two periods in a row end the identifier after "a".
        assertEquals("a", TextComponentUtils.getIdentifierAtCaret(at("a..b", 0), true));
    }
}
