// Stand-in for the host program's com.zentaria.model.internal.Expr (the host is not part of this project).
package com.zentaria.model.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/** A group of named expressions (variables, parameters) on a selection, in the order they were set. */
public class Expr extends ModelEntity {
    protected final Map<String, Expression> expressions = new LinkedHashMap<String, Expression>();
    protected LocalSelection selection;

    public Expr(Model model, String tag) {
        super(model, tag);
    }

    @Override
    public Expr set(String name, String value) {
        return set(name, value, expressions.containsKey(name) ? expressions.get(name).getDescr() : "");
    }

    public Expr set(String name, String value, String descr) {
        Expression e = expressions.get(name);
        if (e == null) {
            expressions.put(name, new Expression(name, value, descr));
        } else {
            e.setValue(value);
            e.setDescr(descr);
        }
        return this;
    }

    @Override
    public String getString(String name) {
        Expression e = expressions.get(name);
        return e != null ? e.getValue() : null;
    }

    public String[] varnames() {
        return expressions.keySet().toArray(new String[expressions.size()]);
    }

    public String descr(String name) {
        Expression e = expressions.get(name);
        return e != null ? e.getDescr() : "";
    }

    public Map<String, Expression> getExpressions() {
        return expressions;
    }

    public LocalSelection selection() {
        if (selection == null) {
            selection = new LocalSelection(model);
            selection.setContainer(this);
        }
        return selection;
    }
}
