/*
 * Binds each registered action's accelerator in the WHEN_IN_FOCUSED_WINDOW input map of a frame's
 * root pane, with the action object itself as the ActionMap key. addAction and removeAction apply
 * one action to every frame the desktop reports at that moment. addActionsToFrame and
 * removeActionsFromFrame apply the whole list to one frame, so a frame made later gets the
 * bindings only when it is passed to addActionsToFrame.
 */
package com.mathworks.mwswing.desk;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

/**
 * Keeps the desktop-wide actions: the accelerator of each one works in every frame of the
 * desktop, including frames created later.
 */
public class DTActionManager {

    private final Desktop fDesktop;
    private final List<Action> fActions = new ArrayList<Action>();

    public DTActionManager(Desktop desktop) {
        fDesktop = desktop;
    }

    public void addAction(Action action) {
        // A repeated add is ignored, so an action is bound at most once per frame.
        if (!fActions.contains(action)) {
            fActions.add(action);
            for (DTFrame frame: fDesktop.getFrames()) {
                bind(frame, action, true);
            }
        }
    }

    public void removeAction(Action action) {
        // Only an action that was registered is unbound from the frames.
        if (fActions.remove(action)) {
            for (DTFrame frame: fDesktop.getFrames()) {
                bind(frame, action, false);
            }
        }
    }

    public void addActionsToFrame(DTFrame frame) {
        for (Action action: fActions) {
            bind(frame, action, true);
        }
    }

    public void removeActionsFromFrame(DTFrame frame) {
        for (Action action: fActions) {
            bind(frame, action, false);
        }
    }

    /** Binds or unbinds the action's accelerator in the frame's root pane. */
    private static void bind(DTFrame frame, Action action, boolean add) {
        // The accelerator is read each time bind runs, not stored when the action is added.
        Object key = action.getValue(Action.ACCELERATOR_KEY);
        // Frames that are not RootPaneContainers, and actions whose accelerator is not a
        // KeyStroke, are skipped without error.
        if (!(frame instanceof RootPaneContainer) || !(key instanceof KeyStroke)) {
            return;
        }
        JRootPane rootPane = ((RootPaneContainer) frame).getRootPane();
        if (add) {
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) key, action);
            rootPane.getActionMap().put(action, action);
        } else {
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove((KeyStroke) key);
            rootPane.getActionMap().remove(action);
        }
    }
}
