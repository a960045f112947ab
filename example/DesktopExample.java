import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import com.mathworks.mwswing.MJStartup;
import com.mathworks.mwswing.desk.DTClientProperty;
import com.mathworks.mwswing.desk.Desktop;

/**
 * Starts a desktop with two tools and two documents in the group "Editors". Docking, layouts,
 * menus and toolbars are reached through the desktop's own menus. The tools are classes with
 * public no-argument constructors, so that the layout saved on close can bring them back.
 */
public class DesktopExample {

    public static class TreeTool extends JScrollPane {
        public TreeTool() {
            super(new JTree());
        }
    }

    public static class NotesTool extends JScrollPane {
        public NotesTool() {
            super(new JTextArea("Notes"));
        }
    }

    public static void main(String[] args) {
        MJStartup.init();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Desktop desktop = new Desktop("Example", true);
                // The previous run's layout may have brought the tools back already.
                if (!desktop.hasClient("Tree")) {
                    desktop.addClient(new TreeTool(), "Tree");
                }
                if (!desktop.hasClient("Notes")) {
                    desktop.addClient(new NotesTool(), "Notes");
                }
                for (String name : new String[] {"Document 1", "Document 2"}) {
                    JTextArea document = new JTextArea(name);
                    document.putClientProperty(DTClientProperty.MULTIPLE_INSTANCES, Boolean.TRUE);
                    document.putClientProperty(DTClientProperty.GROUP, "Editors");
                    // The text is not saved, so the layout does not bring documents back.
                    document.putClientProperty(DTClientProperty.DONT_REOPEN, Boolean.TRUE);
                    desktop.addClient(document, name);
                }
                desktop.showGroup("Editors", true);
            }
        });
    }
}
