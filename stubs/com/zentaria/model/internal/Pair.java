// Stand-in for the host program's com.zentaria.model.internal.Pair (the host is not part of this project).
package com.zentaria.model.internal;

/** A pair of the model: a source and a destination selection of one type (identity or contact pair). */
public class Pair extends ModelEntity {
    protected final String type;
    protected final LocalSelection source;
    protected final LocalSelection destination;

    public Pair(Model model, String tag, String type) {
        super(model, tag);
        this.type = type != null ? type : "Identity";
        this.source = ownSelection();
        this.destination = ownSelection();
    }

    public String type() {
        return type;
    }

    public LocalSelection source() {
        return source;
    }

    public LocalSelection destination() {
        return destination;
    }

    /** The name (in the pair's scope) of its mapping operator: source to destination when the destination is given. */
    public String opName(boolean destIsGiven) {
        return destIsGiven ? "src2dst" : "dst2src";
    }

    public String mphOpName(boolean destIsGiven) {
        return destIsGiven ? "src2dst_mph" : "dst2src_mph";
    }

    public String gapName(boolean destIsGiven) {
        return destIsGiven ? "gap_src" : "gap_dst";
    }

    /** The entity opens a namespace of its own. */
    @Override
    protected String scopeName() {
        return tag;
    }
}
