/*
 * Builds the up and down names of a hierarchy selection rooted at "root.", using the current scope
 * when it already starts there.
 */
package com.zentaria.applapi;

public class RootScopeSpec  extends HierarchySelection {
  public RootScopeSpec(BaseApplMode bam, String[] scopeList) {
    super(bam, selectionFor(bam, null, scopeList));
  }

  @Override
  protected String getUpName(String cand) {
    String rtn = "root.";
    if (scope != null && scope.startsWith("root."))
      rtn = scope;

    // The up name wraps in down(...), e.g. scope "root.a." and cand "x" give "down(root.a.x)".
    return "down(" + rtn + cand + ")";
  }

  @Override
  protected String getDownName(String cand) {
    String rtn = "root.";
    if (scope != null && scope.startsWith("root."))
      rtn = scope;

    return "up(" + rtn + cand + ")"; //$NON-NLS-2$ //$NON-NLS-1$
  }
}
