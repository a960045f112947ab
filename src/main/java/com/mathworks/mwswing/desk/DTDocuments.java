/*
 * Wraps a document container it creates, with no group of its own, in an internal frame built on
 * first use. Selection runs both ways: setSelected pushes the state to the container and the
 * frame, and the container's item events update the frame and are forwarded as a SELECTED_PROPERTY
 * change. Close and undock act on every document in the container, while dock, minimize and
 * maximize are disabled. The frame passes the DTContainer operations on to the container.
 */
package com.mathworks.mwswing.desk;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;

/**
 * Occupant of the main frame holding the document container that the groups share when the
 * document containment is PER_FRAME. It is selected along with its container, and its actions
 * close or undock all the shared documents.
 */
class DTDocuments extends DTOccupant implements ItemListener {

    /**
     * Created in the constructor with null for its group; this occupant registers for its item
     * events.
     */
    private DTDocumentContainer fContainer;

    DTDocuments(Desktop desktop, DTFrame frame, Object savedState) {
        super(desktop);
        fTitle = "Documents";
        fName = "SharedDocuments";
        fContainer = new DTDocumentContainer(desktop, frame, null, savedState);
        fContainer.addItemListener(this);
    }

    DTDocumentContainer getDocumentContainer() {
        return fContainer;
    }

    DTInternalFrame getInternalFrame() {
        // Built lazily, so isSelected reports false until the frame exists.
        if (fInternalFrame == null) {
            fInternalFrame = new DocumentsFrame();
        }
        return fInternalFrame;
    }

    boolean isSingleton() {
        return false;
    }

    /**
     * raiseWindow is ignored; the container is set first, then the frame.
     */
    void setSelected(boolean selected, boolean raiseWindow) {
        fContainer.setSelected(selected);
        getInternalFrame().setSelected(selected);
    }

    public boolean isSelected() {
        return fInternalFrame != null && fInternalFrame.isSelected();
    }

    void requestFocus() {
        fContainer.requestFocus();
    }

    /** Closing is left to the documents, which are closers of their own. */
    public void close() {
    }

    public void itemStateChanged(ItemEvent e) {
        // The old value is simply the negation of the new one.
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;
        getInternalFrame().setSelected(selected);
        forwardPropertyChange(new PropertyChangeEvent(this, SELECTED_PROPERTY, !selected, selected));
    }

    protected OccupantAction createCloseAction() {
        return new CloseAction() {
            public void actionPerformed(ActionEvent e) {
                // Closing starts the container's close-all transaction instead of closing this
                // occupant.
                fContainer.getCloseAllTransaction().start();
            }
        };
    }

    /** The shared documents are always docked. */
    protected OccupantAction createDockAction() {
        return disabled(new DockAction() {
            public void actionPerformed(ActionEvent e) {
            }
        });
    }

    protected OccupantAction createUndockAction() {
        return new UndockAction() {
            public void actionPerformed(ActionEvent e) {
                fContainer.undockAll();
            }
        };
    }

    /** The document area is neither minimized nor maximized as a whole. */
    protected OccupantAction createMinimizeAction() {
        return disabled(new MinimizeAction() {
            public void actionPerformed(ActionEvent e) {
            }
        });
    }

    protected OccupantAction createMaximizeAction() {
        return disabled(new MaximizeAction() {
            public void actionPerformed(ActionEvent e) {
            }
        });
    }

    /**
     * Returns the same action disabled, so creators can wrap and return it in one step.
     */
    private static OccupantAction disabled(OccupantAction action) {
        action.setEnabled(false);
        return action;
    }

    protected OccupantAction createSelectAction() {
        return new SelectAction() {
            public void actionPerformed(ActionEvent e) {
                // Select and toggle both only ever select, never deselect.
                DTDocuments.this.setSelected(true);
            }
        };
    }

    protected OccupantAction createToggleAction() {
        return new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                DTDocuments.this.setSelected(true);
            }
        };
    }

    /**
     * Internal frame around the shared document container.
     */
    private class DocumentsFrame extends DTInternalFrame {
        DocumentsFrame() {
            setName("SharedDocumentsFrame");
            setBorderType(false);
            // No border and no title bar close.
            fTitleBarCloseAllowed = false;
            fContentPane.add(fContainer, BorderLayout.CENTER);
        }

        DTOccupant getOccupant() {
            return DTDocuments.this;
        }

        public void add(DTOccupant occupant, DTLocation location) {
            fContainer.add(occupant, location);
        }

        public void remove(DTOccupant occupant) {
            // A request to remove this occupant itself is ignored; any other occupant goes to the
            // container.
            if (occupant != DTDocuments.this) {
                fContainer.remove(occupant);
            }
        }

        public DTSelectable getNext(DTSelectable selectable, boolean inside) {
            return fContainer.getNext(selectable, inside);
        }

        public DTSelectable getPrevious(DTSelectable selectable, boolean inside) {
            return fContainer.getPrevious(selectable, inside);
        }

        public void replaceChild(Component oldChild, Component newChild) {
            fContainer.replaceChild(oldChild, newChild);
        }

        public void toFront(DTOccupant occupant, DTContainer.Scope scope) {
            fContainer.toFront(occupant, scope);
        }
    }
}
