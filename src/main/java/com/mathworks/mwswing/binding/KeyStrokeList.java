package com.mathworks.mwswing.binding;

import java.util.List;

import javax.swing.KeyStroke;

/**
 * One key binding: a single keystroke or a sequence of keystrokes pressed one after the other.
 * Two lists are equal when they hold the same keystrokes in the same order.
 */
public final class KeyStrokeList {
    private final List<KeyStroke> fKeyStrokes;

    public KeyStrokeList(KeyStroke... keyStrokes) {
        fKeyStrokes = List.of(keyStrokes);
    }

    /** @return the keystrokes, read-only */
    public List<KeyStroke> getKeyStrokes() {
        return fKeyStrokes;
    }

    public boolean isMultiStroke() {
        return fKeyStrokes.size() > 1;
    }

    public KeyStroke[] toKeyStrokeArray() {
        return fKeyStrokes.toArray(new KeyStroke[0]);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof KeyStrokeList && ((KeyStrokeList) object).fKeyStrokes.equals(fKeyStrokes);
    }

    @Override
    public int hashCode() {
        return fKeyStrokes.hashCode();
    }
}
