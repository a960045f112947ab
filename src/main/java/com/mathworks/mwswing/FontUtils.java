package com.mathworks.mwswing;

import com.mathworks.util.FileUtils;
import com.mathworks.util.LanguageUtils;
import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FilterReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.UIManager;

/**
 * This class provides general Font utility operations.
 */
public final class FontUtils
{
    private FontUtils()
    {
    }

    private static String[] sFontListFull = null;

    /**
     * Portable Java names. The per-platform name arrays and the encoding arrays are read by the
     * same index, so all of them must keep this order and length.
     */
    private static final String[] FONT_NAMES =
        new String[] {
            "dialog",
            "dialoginput",
            "serif",
            "sansserif",
            "monospaced"
        };

    private static final String[] FONT_NAMES_GLNX =
        new String[] {
            "lucida",
            "lucidatypewriter",
            "lucidabright",
            "lucida",
            "lucidatypewriter"
        };

    private static final String[] FONT_NAMES_HPUX =
        new String[] {
            "helvetica",
            "courier",
            "times",
            "helvetica",
            "courier"
        };

    private static final String[] FONT_NAMES_SOL2 =
        new String[] {
            "helvetica",
            "courier",
            "times",
            "helvetica",
            "courier"
        };

    private static final String[] FONT_NAMES_MAC =
        new String[] {
            "helvetica",
            "courier",
            "times",
            "helvetica",
            "courier"
        };

    private static final String[] FONT_NAMES_WIN_ENGLISH =
        new String[] {
            "Arial",
            "Courier New",
            "Times New Roman",
            "Arial",
            "Courier New"
        };

    /**
     * Differs from the English list only in the last slot, the name used for "monospaced".
     */
    private static final String[] FONT_NAMES_WIN_JAPANESE =
        new String[] {
            "Arial",
            "Courier New",
            "Times New Roman",
            "Arial",
            "\uff2d\uff33 \u30b4\u30b7\u30c3\u30af",
        };

    private static final String[] FONT_ENCODINGS_ENGLISH =
        new String[] {
            "ANSI_CHARSET",
            "ANSI_CHARSET",
            "ANSI_CHARSET",
            "ANSI_CHARSET",
            "ANSI_CHARSET"
        };

    private static final String[] FONT_ENCODINGS_JAPANESE =
        new String[] {
            "ANSI_CHARSET",
            "ANSI_CHARSET",
            "ANSI_CHARSET",
            "ANSI_CHARSET",
            "SHIFTJIS_CHARSET"
        };

    /**
     * Index 0 ("dialog") is the fallback when a name is unknown: its encoding in
     * getOSFontEncoding, and its OS name when escapesToUnicode gets null.
     */
    private static final int REFERENCE_FONT_INDEX = 0;

    private static String[] sDefaultFontNames = null;
    private static String[] sDefaultFontEncodings = null;
    private static final File SKIP_FONTS_FILE = new File( FileUtils.getPreferencesDirectory(), "badfonts.txt" );

    /** List of available fonts, as Font Family names */
    private static final Collection<String> sFonts;
    /**
     * Runs once at class load. The family list is never refreshed, so fonts installed later are
     * unseen by getFontList and validateFont.
     */
    static
    {
        final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        final String[] fonts = env.getAvailableFontFamilyNames();
        sFonts = Arrays.asList( fonts );
    }
    
    public static Font getSystemUIFont()
    {
        // Get the system font from which to draw the tool bar font.
        final Font systemFont;
        // Mac and other platforms take the base font from different UIManager keys.
        if ( PlatformInfo.isMacintosh() ) {
            systemFont = UIManager.getFont("ToolBar.font");
        }
        else {
            systemFont = UIManager.getFont("OptionPane.font");
        }        
        return getProportionalFont(systemFont);
    }

    /**
     * Returns a font which contains a default reading set.
     * @return Default reading font.
     */
    public static Font getDefaultReadingFont()
    {
        return getProportionalFont(new Font("SansSerif", Font.PLAIN, 13));
    }

    /**
     * Takes the given font and returns a proportional font.  On Japanese Windows the menu font size is
     * used with "MS UI Gothic"; on X Windows a plain 13pt SansSerif font is used; on the Mac a new font
     * with the same name, style and size is created; otherwise the font is derived with its own style.
     *
     * @param font Font to be converted to proportional
     * @return Proportional font
     */
    private static Font getProportionalFont(final Font font)
    {
        final Font result;

        // On Japanese Windows and on X Windows the font passed in is ignored; the result depends
        // only on the platform.
        if (PlatformInfo.isWindows() && LanguageUtils.isJapanese()) {
            // Pick the menu item font for reference size.
            final Font systemFont = UIManager.getFont("Menu.font");
            // An 11pt menu font is bumped up to 12pt
            int menuFontSize = (systemFont.getSize() == 11) ? 12 : systemFont.getSize();
            result = new Font("MS UI Gothic", systemFont.getStyle(), menuFontSize);
        } else if (PlatformInfo.isXWindows()) {
            result = new Font("SansSerif", Font.PLAIN, 13);
        } else if (PlatformInfo.isMacintosh()) {
            result = new Font(font.getName(), font.getStyle(), font.getSize());
        } else {
            result = font.deriveFont(font.getStyle());
        }

        assert result != null;
        return result;
    }

    /**
     * Returns a List of Strings representing the font styles.
     */
    public static List<String> getFontStyles()
    {
        final String[] fontStyles = {
                MJUtilities.intlString("font.style.plain"),
                MJUtilities.intlString("font.style.bold"),
                MJUtilities.intlString("font.style.italic"),
                MJUtilities.intlString("font.style.bolditalic")};
        return Arrays.asList(fontStyles);
    }

    /**
     * Return a locale-specific String representing the style of
     * the given font object
     */
    public static String styleToString(final Font font)
    {
        if(font == null) {
            throw new IllegalArgumentException("'font' cannot be null");
        }

        String style;

        // Only the exact values PLAIN, ITALIC and BOLD are matched; any other style value,
        // including BOLD|ITALIC, is reported as bold italic.
        if(font.getStyle() == Font.PLAIN) {
            style = MJUtilities.intlString("font.style.plain");
        }
        else if(font.getStyle() == Font.ITALIC) {
            style = MJUtilities.intlString("font.style.italic");
        }
        else if(font.getStyle() == Font.BOLD) {
            style = MJUtilities.intlString("font.style.bold");
        }
        else {
            style = MJUtilities.intlString("font.style.bolditalic");
        }
        return style;
    }

    public static int stringToStyle(final String style)
    {
        final int result;
        // Inverse of styleToString. A null or unrecognised string gives PLAIN, and BOLD + ITALIC
        // equals BOLD | ITALIC because the flags are separate bits.
        if ( MJUtilities.intlString("font.style.italic").equals( style ) ) {
            result = Font.ITALIC;
        } else if ( MJUtilities.intlString("font.style.bold").equals( style ) ) {
            result = Font.BOLD;
        } else if ( MJUtilities.intlString("font.style.bolditalic").equals( style ) ) {
            result = Font.BOLD + Font.ITALIC;
        } else {
            result = Font.PLAIN;
        }
        return result;
    }

    /*
     *
     * Font Toolkit Methods /////////////////////////////////////////////////
     *
     */

    /**
     * Method which returns a list of the available Font Family Names.
     *
     * @return A list of the names of all font families in the local
     * GraphicsEnvironment.
     */
    public static List<String> getFontNames()
    {
        // A read-only view, but it wraps the cached array that getFontList returns to every
        // caller.
        return Collections.unmodifiableList( Arrays.asList( getFontList() ) );
    }

    /**
     * Returns the valid font family names, excluding those listed in the
     * skip-fonts file. The list is computed once and cached.
     */
    public static synchronized String[] getFontList()
    {
        // Computed once under the class lock; every later call returns the same array instance, so
        // callers must not modify it.
        if ( sFontListFull == null ) {
            // Raw list of lines from the skip file. A name is skipped only when a whole line
            // equals it exactly, including case and spaces.
            List skipFonts = Collections.emptyList();
            try {
                if ( SKIP_FONTS_FILE.exists() ) {
                    skipFonts = org.apache.commons.io.FileUtils.readLines( SKIP_FONTS_FILE );
                }
            } catch ( IOException e ) {
                // A file that cannot be read is logged and treated as empty, so no fonts are
                // skipped.
                Log.logException( e );
            }

            final List<String> fontList = new ArrayList<String>( sFonts.size() );
            for (final String fontName : sFonts) {
                if ( fontName != null && fontName.length() != 0 ) {
                    if ( !skipFonts.contains( fontName ) ) {
                        // Only the name and the sample characters matter
                        // here, so the size makes no difference.
                        if ( validateFont( new Font( fontName, Font.PLAIN, 10 ) ) ) {
                            fontList.add( fontName );
                        }
                    }
                }
            }
            sFontListFull = fontList.toArray( new String[ fontList.size() ] );
        }
        return sFontListFull;
    }

    /**
     * getOSFontName()
     * Given a pure Java font title, return the Font name needed by the underlying operating system.
     *
     * @param fontName a font name like serif, sansserif, dialog, dialoginput, and monospaced
     * @return the font name for the OS, maybe the same as the fontName given
     */
    public static String getOSFontName( final String fontName )
    {
        final String retString;
        // Matching ignores case. A name with no mapping comes back unchanged, not null. fontName
        // must not be null.
        final String osName = translatePureJavaToOS( fontName );

        if ( osName != null ) {
            retString = escapesToUnicode( osName );
        } else {
            retString = fontName;
        }

        return retString;
    }

    /**
     * getOSFontEncoding()
     * Given a pure Java font title, return the Font encoding needed by the underlying operating system.
     *
     * @param fontName a font name like serif, sansserif, dialog, dialoginput, and monospaced
     * @return the font encoding for the OS
     *         on non-Windows machines, we return null since the encoding is implied by
     *         the OS name
     */
    public static synchronized String getOSFontEncoding( final String fontName )
    {
        final String retString;

        if ( !PlatformInfo.isWindows() ) {
            retString = null;
        } else {
            // Only sDefaultFontNames is tested, but initFontValues sets both arrays on Windows, so
            // the encoding array is set here too.
            if ( sDefaultFontNames == null ) {
                initFontValues();
            }
            // An unrecognised name gets the encoding of the reference font.
            String encoding = sDefaultFontEncodings[ REFERENCE_FONT_INDEX ];
            for ( int i = 0; i < FONT_NAMES.length; i++ ) {
                if ( fontName.equalsIgnoreCase( FONT_NAMES[ i ] ) ) {
                    encoding = sDefaultFontEncodings[ i ];
                    break;
                }
            }
            retString = encoding;
        }
        return retString;
    }

    // get the OS specific default font name associated with the given J2SE font name
    private static synchronized String translatePureJavaToOS( final String fontName )
    {
        if ( sDefaultFontNames == null ) {
            initFontValues();
        }
        String retString = null;
        for ( int i = 0; i < FONT_NAMES.length; i++ ) {
            if ( fontName.equalsIgnoreCase( FONT_NAMES[i] ) ) {
                retString = sDefaultFontNames[i];
                break;
            }
        }
        return retString;
    }

    private static synchronized void initFontValues()
    {
        // Later checks overwrite earlier ones, so if several platform tests are true, the last
        // match wins.
        if ( PlatformInfo.isWindows() ) {
            if ( LanguageUtils.isJapanese() ) {
                sDefaultFontNames = FONT_NAMES_WIN_JAPANESE;
                sDefaultFontEncodings = FONT_ENCODINGS_JAPANESE;
            } else {
                sDefaultFontNames = FONT_NAMES_WIN_ENGLISH;
                sDefaultFontEncodings = FONT_ENCODINGS_ENGLISH;
            }
        }

        if ( PlatformInfo.isLinux() ) {
            sDefaultFontNames = FONT_NAMES_GLNX;
        }

        if ( PlatformInfo.isSolaris() ) {
            sDefaultFontNames = FONT_NAMES_SOL2;
        }

        if ( PlatformInfo.isHpVM() ) {
            sDefaultFontNames = FONT_NAMES_HPUX;
        }

        if ( PlatformInfo.isMacintosh() ) {
            sDefaultFontNames = FONT_NAMES_MAC;
        }

        // An unrecognised platform uses the Solaris names. Encodings stay null off Windows, which
        // is fine because getOSFontEncoding returns null there before reading them.
        if ( sDefaultFontNames == null ) {
            sDefaultFontNames = FONT_NAMES_SOL2;
        }
    }

    private static String escapesToUnicode( String string )
    {
        StringBuilder sb = new StringBuilder(64);

        if ( string == null ) {
            string = translatePureJavaToOS( FONT_NAMES[ REFERENCE_FONT_INDEX ] );
        }

        // If decoding throws, the exception is swallowed and only the characters decoded so far
        // are returned.
        EscapeHandler reader = new EscapeHandler( new StringReader( string ) );
        try {
            for ( int read = reader.read(); read != -1; read = reader.read() ) {
                sb.append( (char) read );
            }
        } catch ( IOException ioe ) {
            // do nothing
        }

        return sb.toString();
    }

    private static class EscapeHandler extends FilterReader
    {
        EscapeHandler( StringReader reader )
        {
            super( reader );
        }

        public int read() throws IOException
        {
            int readChar = in.read();

            if ( readChar != '\\' ) {
                return readChar;
            }

            // Marks the position so the character after a lone backslash can be read again;
            // StringReader supports mark and reset.
            in.mark( 1 );

            if ( in.read() != 'u' ) {
                in.reset();
                return readChar;
            }

            StringBuilder unicodeString = new StringBuilder();

            // There are 4 characters in a Unicode escape sequence
            readChar = in.read();
            unicodeString.append( (char) readChar );
            readChar = in.read();
            unicodeString.append( (char) readChar );
            readChar = in.read();
            unicodeString.append( (char) readChar );
            readChar = in.read();
            unicodeString.append( (char) readChar );

            String number = unicodeString.toString();
            try {
                readChar = Integer.valueOf( number, 16 );
            } catch ( NumberFormatException nfe ) {
                throw new IOException( "Bad Unicode escape" );
            }

            return readChar;
        }

        public int read ( char[] buffer, int offset, int length ) throws IOException
        {
            int read = 0;

            for ( int i = offset; i < (offset + length); i++ ) {
                int readChar = in.read();

                if ( readChar == -1 ) {
                    break;
                } else {
                    buffer[i] = (char) readChar;
                    ++read;
                }
            }

            return read;
        }

        public long skip ( long numChars ) throws IOException
        {
            return read( new char[ (int) numChars ] );
        }
    }

    public static boolean validateFont( final Font font )
    {
        // A font counts as valid only if its name is an installed family and it can draw the Latin
        // letters and digits sampled here.
        return sFonts.contains( font.getName() ) &&
            font.canDisplay( 'a' )  &&
            font.canDisplay( 'z' )  &&
            font.canDisplay( 'A' )  &&
            font.canDisplay( 'Z' )  &&
            font.canDisplay( '0' )  &&
            font.canDisplay( '1' );
    }
    
    public static String shortenString( final String string,
                                        final FontMetrics fontMetrics,
                                        final int width )
    {
        if ( fontMetrics.stringWidth( string ) <= width ) {
            return string;
        }

        final int initialLength = string.length();
        final char[] charArray = new char[ initialLength ];
        string.getChars( 0, initialLength, charArray, 0 );

        // The result is the longest prefix that getFitCount allows, followed by "...". If even one
        // character does not fit, it may be just "...".
        return string.substring( 0, getFitCount( charArray, fontMetrics, width ) ) + "...";
    }

    /**
     * Returns how many leading characters to keep. If the whole array fits it returns the full
     * length; otherwise it leaves room for "... ".
     */
    public static int getFitCount( final char[] charArray, final FontMetrics fontMetrics, final int width )
    {
        final int startWidth = fontMetrics.charsWidth( charArray, 0, charArray.length );
        if ( startWidth <= width ) {
            return charArray.length;
        }

        int currentWidth = startWidth;
        int count = charArray.length;
        // For example, width 100 with "... " measuring 20 leaves 80. Characters are dropped from
        // the end until the prefix width is 80 or less, or until the count reaches 0.
        final int objectWidth = width - fontMetrics.stringWidth( "... " );

        while ( currentWidth > objectWidth && count > 0 ) {
            currentWidth = fontMetrics.charsWidth( charArray, 0, --count );
        }

        return count;
    }
}
