// Stand-in for the host program's com.zentaria.model.internal.Init (the host is not part of this project).
package com.zentaria.model.internal;

/** Initial values of the solver: a value per variable (set by name) on a selection. */
public class Init extends ModelEntity {
    protected LocalSelection selection;

    public Init(Model model, String tag) {
        super(model, tag);
    }

    public LocalSelection selection() {
        return selection != null ? selection : (selection = ownSelection());
    }
}
