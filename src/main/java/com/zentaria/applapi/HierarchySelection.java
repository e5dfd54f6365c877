package com.zentaria.applapi;

import com.zentaria.model.internal.Selection;

/**
 * Extends {@link OutwardNormalAssignOrZero}, but maps variable names to their
 * up- and down-values, e.g. up(root.velocity1). If another component prefix
 * starting with "root." is set, it is used instead of "root.".
 */
public class HierarchySelection extends OutwardNormalAssignOrZero {

  public HierarchySelection(BaseApplMode mode, String[] dimensionTags) {
    this(mode, selectionFor(mode, null, dimensionTags));
  }

  public HierarchySelection(BaseApplMode mode, Selection selection) {
    super(mode, selection);
  }

  @Override
  protected String getUpName(String varName) {
    // The prefix is "root." unless scope is non-null and starts with "root.", in which case scope
    // is used as-is with no dot added, so scope "root.comp1." gives root.comp1.velocity1.
    String compPrefix = "root.";
    if (scope != null && scope.startsWith("root.")) {
      compPrefix = scope;
    }
    return "up(" + compPrefix + varName + ")";
  }

  @Override
  protected String getDownName(String varName) {
    String compPrefix = "root.";
    if (scope != null && scope.startsWith("root.")) {
      compPrefix = scope;
    }
    return "down(" + compPrefix + varName + ")";
  }

  @Override
  protected String getInternalName(String varName) {
    String compPrefix = "root.";
    if (scope != null && scope.startsWith("root.")) {
      compPrefix = scope;
    }
    return compPrefix + varName;
  }

}
