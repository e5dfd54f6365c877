/*
 * Keeps a value and a selection together in two final fields; the text form shows only the value,
 * so a null value makes toString throw.
 */
package com.zentaria.applapi.variables;

import com.zentaria.model.internal.Selection;

/**
 * Pairs a value with a selection.
 */
public class ValueSelection<T> {
    public final T value;
    public final Selection selection;
    public ValueSelection(T value, Selection selection) {
        this.value = value;
        this.selection = selection;
    }
    @Override
    public String toString() {
        return value.toString();
    }
}
