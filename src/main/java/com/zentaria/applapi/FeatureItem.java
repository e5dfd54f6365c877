package com.zentaria.applapi;

/**
 * One line of an equation summary (LaTeX text).
 */
public class FeatureItem {
  private final StringBuilder text = new StringBuilder();

  public FeatureItem() {
  }

  /** Appends plain text, set upright. */
  public FeatureItem appendText(String t) {
    // \textrm keeps words upright inside math mode.
    text.append("\\textrm{").append(t).append("}");
    return this;
  }

  /** Appends LaTeX as it is. */
  public FeatureItem append(String latex) {
    text.append(latex);
    return this;
  }

  /** Appends LaTeX with every occurrence of {@code from} replaced by {@code to}. */
  public FeatureItem appendSubstituted(String latex, String from, String to) {
    // String.replace replaces literal text, not a pattern, at every occurrence.
    text.append(latex.replace(from, to));
    return this;
  }

  /** Ends the line. */
  public FeatureItem endLine() {
    // The Java literal is two backslashes, the LaTeX line break.
    text.append("\\\\");
    return this;
  }

  /** The field with a source or destination index, bold for vector fields. */
  public static String fieldTerm(BaseApplMode mode, String var, boolean isVector, String side) {
    // The mode is not read. For example, fieldTerm(mode, "u", false, "src") gives
    // u_{\textrm{src}}, and with isVector true it gives \mathbf{u}_{\textrm{src}}.
    String field = isVector ? "\\mathbf{" + var + "}" : var;
    return field + "_{\\textrm{" + side + "}}";
  }

  public String getName() {
    return text.toString();
  }
}
