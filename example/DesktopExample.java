import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import com.mathworks.mwswing.MJStartup;
import com.mathworks.mwswing.desk.DTClientProperty;
import com.mathworks.mwswing.desk.Desktop;

/**
 * Starts a desktop with two tools and two documents in the group "Editors". Docking, layouts,
 * menus and toolbars are reached through the desktop's own menus.
 */
public class DesktopExample {

    public static void main(String[] args) {
        MJStartup.init();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Desktop desktop = new Desktop("Example", true);
                desktop.addClient(new JScrollPane(new JTree()), "Tree");
                desktop.addClient(new JScrollPane(new JTextArea("Notes")), "Notes");
                for (String name : new String[] {"Document 1", "Document 2"}) {
                    JTextArea document = new JTextArea(name);
                    document.putClientProperty(DTClientProperty.MULTIPLE_INSTANCES, Boolean.TRUE);
                    document.putClientProperty(DTClientProperty.GROUP, "Editors");
                    desktop.addClient(document, name);
                }
                desktop.showGroup("Editors", true);
            }
        });
    }
}
