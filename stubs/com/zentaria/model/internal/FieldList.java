// Stand-in for the host program's com.zentaria.model.internal.FieldList (the host is not part of this project).
package com.zentaria.model.internal;

/** The solver fields of the model: create(tag, fieldName). */
public class FieldList extends ModelEntityList<Field> {

    public FieldList(Model model) {
        super(model, model, "field", (list, tag, args) -> new Field(model, tag, args.length > 0 ? args[0] : tag));
    }
}
