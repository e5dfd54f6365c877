/*
 * Resolves a scoped variable into per-selection values, rewriting names inside a value only where
 * its selection overlaps a given selection. The constructor takes replacement pairs as alternating
 * old and new names. getValues splits each entry of the variable manager's evaluation into an
 * untouched part outside the selection and a rewritten part inside it.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.variables.ValueSelection;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.internal.Selection;
import com.zentaria.nativeutil.parser.ParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReplacingSelectionVariable extends ScopedNameBuilder {
  private Map<String, String> replacements = new HashMap<String, String>();
  private Selection sel;

  private final static Map<String, String> sharedReplacements = new HashMap<String, String>();

  public ReplacingSelectionVariable(String scope, Selection selection,
      String... replacementPairs) {
    super(scope, "");
    // Process the replacement pairs from the constructor
    // into a hash to use below
    for (int j = 0; j < replacementPairs.length - 1; j += 2)
      replacements.put(replacementPairs[j], replacementPairs[j + 1]);
    sel = new SimpleSelection(selection);
  }

  @Override
  public List<ValueSelection<String>> getValues(String name, int dim,
      VariableManager mgr) {
    String scopedName = resolve(name);
    List<ValueSelection<String>> entries = mgr.evaluateVariable(scopedName);
    int size = entries != null ? entries.size() : 0;
    List<ValueSelection<String>> result = new ArrayList<ValueSelection<String>>(2);
    for (int j = 0; j < size; j++) {
      // skip entries whose selection dimension doesn't match
      int dm = SelectionUtils.selectionDim(entries.get(j).selection);
      // An entry with a known dimension is dropped when it differs from dim or its selection is
      // empty; an unknown dimension (negative) passes.
      if (dm >= 0 && (dim != dm || entries.get(j).selection.isEmpty())) {
        continue;
      }
      // Where the selection of entry #j intersects this selection,
      // apply the replacements to its value
      Selection intersection = entries.get(j).selection.intersection(sel);
      if (!intersection.isEmpty()) {
        // e.g. an entry on {1,2,3} with this selection {2,5} keeps its value on {1,3} and gets the
        // rewritten value on {2}.
        Selection sub = entries.get(j).selection.difference(intersection);
        if (!sub.isEmpty()) {
          result.add(new ValueSelection<String>(entries.get(j).value, sub));
        }

        String s = entries.get(j).value;

        s = ParseUtil.replaceNames(s, sharedReplacements, replacements);
        result.add(new ValueSelection<String>(s, intersection));
      } else { // include this intact, it doesn't intersect this selection
        result.add(new ValueSelection<String>(entries.get(j).value, entries.get(j).selection));
      }
    }
    // When no entry was kept, the scoped name itself is returned with a null selection.
    if (result.size() == 0) {
      result.add(new ValueSelection<String>(scopedName, null));
    }
    return result;
  }
}
