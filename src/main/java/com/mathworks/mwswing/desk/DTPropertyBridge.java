/*
 * Wraps exactly one of three sources, chosen by which constructor is used, and forwards reads,
 * writes and listener registration to it. The single-argument constructors each set one field and
 * leave the other two null. Every method tests the fields in the same order (client provider, then
 * component, then group provider) and uses the first that is non-null.
 */
package com.mathworks.mwswing.desk;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * A DTPropertyProvider over a DTClientPropertyProvider, over a JComponent's client properties
 * (keyed by the DTProperty itself), or over a DTGroupPropertyProvider. Listeners are added to the
 * underlying provider, so events keep it as their source.
 */
class DTPropertyBridge implements DTPropertyProvider {
    private final DTClientPropertyProvider fClientProvider;
    private final JComponent fComponent;
    private final DTGroupPropertyProvider fGroupProvider;

    DTPropertyBridge(DTClientPropertyProvider provider) {
        this(provider, null, null);
    }

    DTPropertyBridge(JComponent component) {
        this(null, component, null);
    }

    DTPropertyBridge(DTGroupPropertyProvider provider) {
        this(null, null, provider);
    }

    private DTPropertyBridge(DTClientPropertyProvider client, JComponent component, DTGroupPropertyProvider group) {
        fClientProvider = client;
        fComponent = component;
        fGroupProvider = group;
    }

    /**
     * Returns whichever field is non-null, tested in the same order as the forwarding methods.
     */
    Object getUnderlyingProvider() {
        return fClientProvider != null ? fClientProvider : fComponent != null ? fComponent : fGroupProvider;
    }

    public Object getProperty(DTProperty property) {
        if (fClientProvider != null) {
            return fClientProvider.getClientProperty(property);
        }
        // A component's client property is looked up with the DTProperty object as the key, so a
        // value stored under the property's name string is not found.
        return fComponent != null ? fComponent.getClientProperty(property) : fGroupProvider.getGroupProperty(property);
    }

    public void putProperty(DTProperty property, Object value) {
        if (fClientProvider != null) {
            fClientProvider.putClientProperty(property, value);
        } else if (fComponent != null) {
            // JComponent.putClientProperty fires a PropertyChangeEvent named by the key's
            // toString, which matches the naming that DTPropertyProvider expects.
            fComponent.putClientProperty(property, value);
        } else {
            fGroupProvider.putGroupProperty(property, value);
        }
    }

    /**
     * Listeners are registered on the underlying object, not on this bridge. Removing one through
     * any bridge over the same object therefore finds it.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (fClientProvider != null) {
            fClientProvider.addPropertyChangeListener(listener);
        } else if (fComponent != null) {
            fComponent.addPropertyChangeListener(listener);
        } else {
            fGroupProvider.addPropertyChangeListener(listener);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (fClientProvider != null) {
            fClientProvider.removePropertyChangeListener(listener);
        } else if (fComponent != null) {
            fComponent.removePropertyChangeListener(listener);
        } else {
            fGroupProvider.removePropertyChangeListener(listener);
        }
    }
}
