/*
 * Configures process-wide AWT and Swing settings once per JVM. These cover assistive technology
 * loading, the look and feel, an optional threading-check repaint manager, heavyweight popups,
 * tooltip timing, a global key dispatcher and JIDE setup. The static block runs init when the
 * class loads, and later calls to init or the constructor hit the sInitialized guard and return.
 * On older Windows versions a paint listener keeps resetting the repaint manager, reinstalling the
 * threading checker when checks are enabled.
 */
package com.mathworks.mwswing;

import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;
import com.jgoodies.looks.plastic.PlasticTheme;
import com.mathworks.mwswing.plaf.PlafUtils;
import com.mathworks.util.PlatformInfo;

import java.awt.AWTError;
import java.awt.AWTEvent;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.PaintEvent;
import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JPopupMenu;
import javax.swing.RepaintManager;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class MJStartup
{
    /**
     * Set to true only as the last step of init, so if any earlier step throws, the flag stays
     * false and a later call runs every step again.
     */
    private static boolean sInitialized = false;

    // Whether the threading-violation repaint manager also checks invisible components
    private static final boolean THREAD_CHECK_INVISIBLE = "true".equals(
                   System.getProperty("mathworks.WarnIfNotVisible"));
    
    /**
     * By the time a constructor can run, the static block has finished init and set the flag, so
     * this call returns at once.
     */
    public MJStartup()
    {
        init();
    }

    /**
     * Static initializers run in textual order, so both fields above are already set when init
     * reads them; moving this block above THREAD_CHECK_INVISIBLE would make init read false.
     */
    static
    {
        init();
    }

    /**
     * Initializes the static Swing settings used by MATLAB's Java code.
     * Runs only once; later calls return immediately.
     */
    public static void init()
    {
        if (sInitialized)
        {
            return;
        }

        // Pull in the assistive technologies, if any
        if (PlatformInfo.isWindows())
        {
            // Must run before any step that can fail on other platforms; an AWTError thrown here
            // escapes init before the flag is set.
            loadAssistiveTechnologies();
            MouseWheelRedirector.setEnabled(true);
        }

        System.setProperty("sun.awt.noerasebackground", "true");

        // Turn off dynamic layout during window resizing,
        // except on the Mac and when headless
        if(!PlatformInfo.isMacintosh() &&
            !GraphicsEnvironment.isHeadless())
        {
            Toolkit.getDefaultToolkit().setDynamicLayout(false);
        }

        // An absent property leaves the MJUtilities default alone; any value other than "true",
        // ignoring case, disables the checks, so "TRUE" enables and "yes" disables.
        String wwt = System.getProperty("mathworks.WarnIfWrongThread");
        if (wwt != null)
        {
            MJUtilities.setThreadingChecksEnabled(wwt.equalsIgnoreCase("true"));
        }

        // Add a repaint manager to help us find threading violations
        if (MJUtilities.threadingChecksEnabled())
        {
        	RepaintManager.setCurrentManager(new CheckThreadViolationRepaintManager(THREAD_CHECK_INVISIBLE));
        }

        setLookAndFeel();
        doDisplayModeLeakWorkaround();

        //This is to help us identify components that are accidentally
        //constructed with the bare Swing classes, instead of the MJ-
        //extended classes
        BareSwingDetector.init();

        // Install the global key event dispatcher.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new MKeyEventDispatcher());

        // force heavyweight popups
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        // The delay is in milliseconds.
        ToolTipManager.sharedInstance().setDismissDelay(10000); // ten seconds

        // Initialize JIDE properties and settings.
        MJUtilities.initJIDE();

        sInitialized = true;
    }

    /**
     * Look-and-feel failures are only printed and never rethrown, so init continues and
     * PlafUtils.correctPlatformLookAndFeel runs in every case where no unchecked exception
     * escapes.
     */
    private static void setLookAndFeel()
    {
        try
        {
            // X Windows takes the Plastic path and every other platform takes the system look and
            // feel.
            if (PlatformInfo.isXWindows())
            {
                setUnixLookAndFeel();
            }
            else
            {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
        }
        catch (UnsupportedLookAndFeelException e)
        {
            System.out.println("Platform specific Look & Feel not supported.");
        }
        catch (IllegalAccessException e)
        {
            System.out.println("Platform Specific Look & Feel could not be accessed.");
        }
        catch (ClassNotFoundException e)
        {
            System.out.println("Platform Specific Look & Feel could not be found.");
        }
        catch (InstantiationException e)
        {
            System.out.println("Platform Specific Look & Feel could not be instantiated.");
        }
        PlafUtils.correctPlatformLookAndFeel();
    }

    /**
     * Set Unix Look And Feel.
     */
    private static void setUnixLookAndFeel() throws ClassNotFoundException,
                                                    InstantiationException,
                                                    IllegalAccessException,
                                                    UnsupportedLookAndFeelException
    {
        // When headless, nothing is installed and the current look and feel stays in place.
        if (!GraphicsEnvironment.isHeadless())
        {
            Options.setUseNarrowButtons(false);
            // The theme class is loaded by name and cast, so a class that is not a PlasticTheme
            // throws ClassCastException, which the catches in setLookAndFeel do not handle. The
            // theme is set first so it is in place when the look and feel is installed.
            Plastic3DLookAndFeel.setPlasticTheme((PlasticTheme)Class.forName("com.mathworks.mwswing.JGoodiesTheme").newInstance());
            UIManager.setLookAndFeel("com.jgoodies.looks.plastic.Plastic3DLookAndFeel");
        }
    }

    /**
     * For assistive technologies.
     * Reads a file named "accessibility.properties" in the current
     * working directory. Within this file is
     *      assistive_technologies=<comma separated class names>
     *
     */
    private static void loadAssistiveTechnologies()
    {
        // Stays empty if the file is missing or unreadable, because the catch below swallows every
        // load failure.
        final Properties properties = new Properties();
        AccessController.doPrivileged(
                new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    // A relative path, resolved against the process working directory.
                    File propertiesFile = new File("accessibility.properties");
                    try (FileInputStream inputStream = new FileInputStream(propertiesFile))
                    {
                        properties.load(inputStream);
                    }
                }
                catch (Exception e)
                {
                }

                // Copy the screen magnifier setting to the system property unless already set.
                if (System.getProperty("javax.accessibility.screen_magnifier_present") == null)
                {
                    // Only copied when the system property was not already set, so a value from
                    // the command line wins over the file.
                    String screenMagProp = properties.getProperty("screen_magnifier_present", null);
                    if (screenMagProp != null)
                    {
                        System.setProperty("javax.accessibility.screen_magnifier_present", screenMagProp);
                    }
                }

                return null;
            }
        });

        // With no such key, nothing is loaded.
        String at = properties.getProperty("assistive_technologies", null);
        // If there is no system class loader, Class.forName is used instead.
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        if (at != null)
        {
            // Spaces and commas both split names, and empty tokens are skipped, so "a.B, c.D"
            // yields two class names.
            StringTokenizer st = new StringTokenizer(at, " ,");
            while (st.hasMoreTokens())
            {
                String cn = st.nextToken();
                try
                {
                    Class<?> c;

                    if (cl != null)
                    {
                        c = cl.loadClass(cn);
                    }
                    else
                    {
                        c = Class.forName(cn);
                    }

                    // The new instance is discarded; only the side effects of its constructor
                    // matter.
                    c.newInstance();

                }
                catch (ClassNotFoundException cnfe)
                {
                    // Any failure stops the loop, so later class names are never loaded, and the
                    // AWTError propagates out of init.
                    throw new AWTError("Assistive Technology not found: " + cn);

                }
                catch (InstantiationException ie)
                {
                    throw new AWTError("Could not instantiate Assistive" + " Technology: " + cn);

                }
                catch (IllegalAccessException iae)
                {
                    throw new AWTError("Could not access Assistive" + " Technology: " + cn);
                }
                catch (Exception e)
                {
                    throw new AWTError("Error trying to install Assistive" + " Technology: " + cn + " " + e);
                }
            }
        }
    }

    /**
     * Workaround for a leak in Windows' handling of display mode changes.
     * On Windows versions up to 6, a listener on window paint events resets
     * the current repaint manager at most once every ten seconds.
     */
    private static void doDisplayModeLeakWorkaround()
    {
    if (PlatformInfo.isWindows())
    {
            // Only versions 6 and below get the listener.
            int version = PlatformInfo.getVersion();
            if (version <= 6)
            {
                        Toolkit.getDefaultToolkit().addAWTEventListener(new PaintListener(), AWTEvent.PAINT_EVENT_MASK);
            }
    }
    }
    
    private static class PaintListener implements AWTEventListener
    {
        /**
         * Starts at zero, so the first window paint always passes the ten-second check and
         * triggers a reset.
         */
        private long iLastUpdateTime;
        public void eventDispatched(AWTEvent event)
        {
            if ((event.getSource() instanceof Window) && (event.getID() == PaintEvent.PAINT))
            {
                long time = System.currentTimeMillis();
                // If a reset happens at time 50000, a paint at 58000 (8000 apart) is skipped,
                // while one at 61000 (11000 apart) resets again.
                if ((time - iLastUpdateTime) > 10000)
                {
                    // Discards the current manager, and the time is recorded so the next ten
                    // seconds of paints are ignored.
                    RepaintManager.setCurrentManager(null);
                    iLastUpdateTime = time;
                    // Reinstalls the checking manager so the reset does not drop the threading
                    // checks that init installed.
                    if (MJUtilities.threadingChecksEnabled())
                    {
                        RepaintManager.setCurrentManager(new CheckThreadViolationRepaintManager(THREAD_CHECK_INVISIBLE));
                    }
                }
            }
        }

    }
}
