// Stand-in for the host program's com.zentaria.model.internal.CplList (the host is not part of this project).
package com.zentaria.model.internal;

/** The coupling operators of the model: create(tag, type, geomTag). */
public class CplList extends PropFeatureList {

    public CplList(Model model) {
        super(model, model, "cpl", (list, tag, args) -> new Cpl(model, tag, args.length > 0 ? args[0] : null,
                args.length > 1 ? args[1] : null));
    }

    @Override
    public Cpl create(String tag, String... args) {
        return (Cpl) super.create(tag, args);
    }

    @Override
    public Cpl get(String tag) {
        return (Cpl) super.get(tag);
    }
}
