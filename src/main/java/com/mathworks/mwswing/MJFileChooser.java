package com.mathworks.mwswing;

import java.io.File;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * The file chooser class to use in place of <code>JFileChooser</code>. An {@link ApproveListener}
 * can veto the approval; save dialogs can add the chosen filter's extension to a bare file name
 * and ask before replacing an existing file.
 */
public class MJFileChooser extends JFileChooser
{
    /** Asked before the chooser accepts the selection. */
    public interface ApproveListener
    {
        /** @return <code>false</code> to keep the dialog open */
        boolean approveSelection();
    }

    private ApproveListener fApproveListener;
    private boolean fIncludeFilterExtension = false;
    private boolean fShowOverwriteDialog = true;

    public MJFileChooser(File currentDirectory)
    {
        super(currentDirectory);
    }

    public MJFileChooser(String currentDirectoryPath)
    {
        super(currentDirectoryPath);
    }

    public void setApproveListener(ApproveListener listener)
    {
        fApproveListener = listener;
    }

    /**
     * Sets whether a save dialog adds the extension of the chosen filter to a file name the
     * filter does not accept, as "data" gives "data.txt" under "*.txt". Off by default.
     */
    public void setIncludeFilterExtension(boolean include)
    {
        fIncludeFilterExtension = include;
    }

    /** Sets whether a save dialog asks before an existing file is chosen. On by default. */
    public void setShowOverwriteDialog(boolean show)
    {
        fShowOverwriteDialog = show;
    }

    @Override
    public void approveSelection()
    {
        if (fApproveListener != null && !fApproveListener.approveSelection()) {
            return;
        }
        File file = getSelectedFile();
        if (getDialogType() == SAVE_DIALOG && file != null) {
            if (fIncludeFilterExtension) {
                file = addFilterExtension(file);
                setSelectedFile(file);
            }
            if (fShowOverwriteDialog && file.exists() && MJOptionPane.showConfirmDialog(this,
                    MessageFormat.format(MJUtilities.intlString("mjfilechooser.overwrite"), file.getAbsolutePath()),
                    getDialogTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
        }
        super.approveSelection();
    }

    private File addFilterExtension(File file)
    {
        FileFilter filter = getFileFilter();
        if (filter instanceof MJFileChooserPerPlatform.PatternBasedFilter && !filter.accept(file)) {
            String pattern = ((MJFileChooserPerPlatform.PatternBasedFilter) filter).getOriginalFilter().getPatterns()[0];
            if (pattern.matches("\\*\\.[^*?]+")) {
                return new File(file.getPath() + pattern.substring(1));
            }
        }
        return file;
    }
}
