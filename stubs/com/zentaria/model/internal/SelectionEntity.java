// Stand-in for the host program's com.zentaria.model.internal.SelectionEntity (the host is not part of this project).
package com.zentaria.model.internal;

/** A model entity that has a selection of its own. */
public class SelectionEntity extends ModelEntity {
    protected LocalSelection selection;

    public SelectionEntity(Model model, String tag) {
        super(model, tag);
    }

    /** Made on first use: empty, on no geometry. */
    protected LocalSelection newSelection() {
        return new LocalSelection(model);
    }

    public boolean hasSelection() {
        return selection != null;
    }

    public LocalSelection selection() {
        if (selection == null) {
            selection = newSelection();
            selection.setContainer(this);
        }
        return selection;
    }

    public LocalSelection getSelection() {
        return selection();
    }

    /** Gives the entity a selection like the given one (the entity keeps its own copy). */
    public void setSelection(LocalSelection selection) {
        LocalSelection own = selection.copy();
        own.setModelRef(model != null ? model : selection.getModel());
        own.setContainer(this);
        this.selection = own;
    }
}
