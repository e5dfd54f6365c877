/*
 * Builds named field variables: resolves entity names, gives values, selections and expressions
 * per suffix, and derives further builders through prefix, suffix, tag, name, child and nextBase.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.variables.Expression2;
import com.zentaria.applapi.variables.ValueSelection;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.internal.Selection;

import java.util.List;

public interface NamedFieldBuilder {
    String resolve(String entity);
    List<ValueSelection<String>> getValues(String entity, int suffix, VariableManager vm);
    List<Selection> getSelections(int suffix);
    Expression2 getExpression(String entity, int suffix);
    NamedFieldBuilder withPrefix(String field);
    NamedFieldBuilder withSuffix(String field);
    NamedFieldBuilder withTag(String tag);
    String getName();
    NamedFieldBuilder withName(String name);
    NamedFieldBuilder child(String name);
    NamedFieldBuilder nextBase();
}
