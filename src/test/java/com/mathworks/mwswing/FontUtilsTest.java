/*
 * Checks FontUtils style names in both directions, the font list filtered by the bad-fonts file,
 * and width-based text shortening. The test writes to the real preferences folder and puts it back
 * afterwards.
 */
package com.mathworks.mwswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mathworks.util.FileUtils;

import java.awt.Font;
import java.awt.FontMetrics;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;

import org.junit.Test;

public class FontUtilsTest
{
    /** Styles to and from strings, the font list without the bad fonts, shortenString. */
    @Test
    public void stylesFontListAndShortening() throws Exception
    {
        // Covers all four style combinations, each of which must survive a round trip through its
        // name.
        for (int style : new int[]{ Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC }) {
            String name = FontUtils.styleToString(new Font("Dialog", style, 12));
            assertTrue(FontUtils.getFontStyles().contains(name));
            assertEquals(style, FontUtils.stringToStyle(name));
        }
        // An unknown name falls back to PLAIN instead of failing.
        assertEquals(Font.PLAIN, FontUtils.stringToStyle("unknown"));

        File badFonts = new File(FileUtils.getPreferencesDirectory(), "badfonts.txt");
        // Existing contents are kept so the finally block can restore the user's file, or delete
        // the file if the test created it.
        byte[] saved = badFonts.exists() ? Files.readAllBytes(badFonts.toPath()) : null;
        try {
            Files.write(badFonts.toPath(), Arrays.asList("Serif"));
            List<String> fonts = Arrays.asList(FontUtils.getFontList());
            assertFalse(fonts.contains("Serif"));
            assertTrue(fonts.contains("SansSerif"));
        } finally {
            if (saved == null) {
                badFonts.delete();
            } else {
                Files.write(badFonts.toPath(), saved);
            }
        }

        FontMetrics metrics = new JLabel().getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
        String text = "a rather long piece of text";
        // At exactly the text's own width, the text comes back unchanged.
        assertEquals(text, FontUtils.shortenString(text, metrics, metrics.stringWidth(text)));
        String shortened = FontUtils.shortenString(text, metrics, metrics.stringWidth(text) / 2);
        // The shortened string is a prefix of the original followed by three dots. Its whole
        // width, dots included, stays within half the original width.
        assertTrue(shortened.endsWith("...") && text.startsWith(shortened.substring(0, shortened.length() - 3)));
        assertTrue(metrics.stringWidth(shortened) <= metrics.stringWidth(text) / 2);
    }
}
