// Stand-in for the host program's com.zentaria.model.internal.ExprList (the host is not part of this project).
package com.zentaria.model.internal;

/** Expression groups: create(tag) for a global group, create(tag, geomTag) for one on a geometry. */
public class ExprList extends ModelEntityList<Expr> {

    public ExprList(Model model, String tag) {
        super(model, model, tag, (list, t, args) -> {
            Expr e = new Expr(model, t);
            if (args.length > 0 && args[0] != null) {
                e.selection().geom(args[0]);
            } else {
                e.selection().global();
            }
            return e;
        });
    }
}
