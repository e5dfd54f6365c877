/*
 * Holds a symbolic expression as an ordered list of terms, each either plain text or text bound to
 * a NamedFieldBuilder that resolves or expands it. The append methods build the expression until
 * freezeText makes it read-only and assigned. assembleText produces the text, which toString and
 * isZero may simplify with ExpressionEvaluator. evaluateTerms expands every function term into its
 * alternative values, each paired with a Selection, and merges equal results. splitSelections and
 * split apply the same expansion to selections and yield one expression per selection, linked
 * through a baseRef map from each function to its chosen alternative per selection.
 */
package com.zentaria.applapi.variables;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.model.internal.Selection;
import com.zentaria.nativeutil.ExpressionEvaluator;
import com.zentaria.util.logging.Logger;
import com.zentaria.util.classes.IndexSet;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Expression2
{
    /**
     * The append methods merge new plain text into a trailing plain-text term where they can; a
     * term with a function stays separate.
     */
    protected ArrayList<Term> terms = new ArrayList<Term>(3);
    /**
     * readOnly blocks clear, the append methods and setTerm; assigned blocks the append methods
     * and setTerm and marks the text as already evaluated.
     */
    protected boolean readOnly = false;
    private boolean assigned = false;

    /**
     * Set while evaluateTerms runs, so a re-entrant evaluation of this same object is reported as
     * a circular dependency.
     */
    private boolean evaluating = false;

    protected static class Term {

        // Text can be marked for somehow being expanded on split evaluation.
        // Generally the expansion is done symbolically using a function field.
        StringBuffer text;
        /**
         * Null for plain text; otherwise it resolves or expands text.
         */
        NamedFieldBuilder function;
    }

    static final Pattern dotPattern = Pattern.compile("\\.");
    static final Pattern identifierPattern = Pattern.compile("[a-zA-Z]\\w*");

    public Expression2 appendText(String expression)
    {
        if (isReadOnly() || isAssigned()) throw new RuntimeException("Cannot append a read-only or assigned expression");
        int n = terms.size();
        // For example, appending *2 after plain a gives one term a*2, while after a function term
        // it starts a new term.
        if (n > 0 && terms.get(n-1).function == null) {
            terms.get(n-1).text.append(expression);
        } else {
            Term t = new Term();
            terms.add(t);
            t.text = new StringBuffer(expression);
            t.function = null;

        }
        return this;
    }
    public Expression2 appendExpression(Expression2 expr)
    {
        if (isReadOnly() || isAssigned()) throw new RuntimeException("Cannot append a read-only or assigned expression");

        String[] texts = expr.getTexts();
        NamedFieldBuilder[] fcns = expr.getFunctions();
        // An assigned expression without terms must evaluate to exactly one value, which becomes
        // one plain term; any other count throws.
        if (expr.isAssigned() && texts.length == 0) {
            List xs = expr.evaluate(null, 0);
            if (xs.size() != 1) throw new RuntimeException("Assigned split expressions cannot be concatenated to another expression");
            texts = new String[]{ (String) ((ValueSelection) xs.get(0)).value };
            fcns = new NamedFieldBuilder[1];
        }

        int n = terms.size();
        int i;
        // The first incoming plain text joins a trailing plain term. Remaining texts become new
        // terms with fresh buffers, while their functions are shared with expr.
        if (n > 0 && terms.get(n-1).function == null && texts.length > 0 && fcns[0] == null) {
            terms.get(n-1).text.append(texts[0]);
            i = 1;
        } else {
            i = 0;
        }
        while (i<texts.length) {
            Term t = new Term();
            t.text = new StringBuffer(texts[i]);
            t.function = fcns[i];
            terms.add(t);
            i++;
        }
        return this;
    }
    public Expression2 appendTerm(String expression, NamedFieldBuilder function)
    {
        if (isReadOnly() || isAssigned()) throw new RuntimeException("Cannot append a read-only or assigned expression");
        // Without a function this is appendText, which may merge; with one, a new term is always
        // added.
        if (function == null)
            return appendText(expression);

        Term t = new Term();
        terms.add(t);
        t.text = new StringBuffer(expression);
        t.function = function;
        return this;
    }
    public Expression2 clear()
    {
        // Allowed on an assigned expression and resets assigned, but refused once read-only.
        if (isReadOnly()) throw new RuntimeException("Cannot clear a read-only expression");
        terms.clear();
        assigned = false;
        return this;
    }
    public Expression2 freezeText()
    {
        Term t = new Term();
        // toString runs before the terms are dropped and before assigned is set, so the stored
        // text is the evaluated form.
        t.text = new StringBuffer(toString());
        t.function = null;
        terms.clear();
        terms.add(t);
        setReadOnly(true);
        assigned = true;
        return this;
    }
    public boolean isAssigned()
    {
        return assigned;
    }
    public boolean isReadOnly()
    {
        return readOnly;
    }
    public Expression2 setReadOnly(boolean flag)
    {
        readOnly = flag;
        if (flag) {
            terms.trimToSize();
            for (Term t : terms)
                t.text.trimToSize();
        }
        return this;
    }
    public final List<ValueSelection<String>> evaluate(VariableManager varmgr, int dim)
    {
        return evaluateTerms(varmgr, dim);
    }

    public final boolean isZero() {
        // Uses the raw term texts without resolving functions. If the expression is assigned or
        // evaluation fails, the fallback compares toString, which uses the resolved text.
        StringBuffer sb = new StringBuffer();
        for (Term t : terms)
            sb.append(t.text);
        if (!isAssigned()) {
            try {
                String result = ExpressionEvaluator.evaluate(sb.toString());
                return result.equals("0");

            } catch (FlException e) {
                // Go below
            }
        }
        return toString().equals("0");
    }

    public boolean isEmpty()
    {
        if (terms.size() == 0)
            return true;
        return false;
    }

    public boolean hasUnit()
    {
        return assembleText().contains("[");
    }

    public final boolean isIdentifier()
    {
        // Each dot-separated segment must be a letter followed by word characters, so root.u
        // passes and u+1 fails; "." splits into no segments and returns false.
        String[] ids = dotPattern.split(assembleText());

        if (ids.length == 0)
            return false;
        for (String id : ids)
            if (!identifierPattern.matcher(id).matches())
                return false;

        return true;
    }
    public final boolean isSameAs(Expression2 expr)
    {
        // Compares toString results, so the evaluated forms are compared wherever evaluation
        // succeeds.
        return toString().equals(expr.toString());
    }

    @Override
    public final String toString()
    {
        String result = assembleText();
        // If the expression has already been assigned, it is already evaluated
        if (isAssigned())
            return result;

        try {
            // On evaluation failure the assembled text is returned unchanged.
            result = ExpressionEvaluator.evaluate(result);
        } catch (FlException e) {
            // No need to do anything. Return the unevaluated string.
        }
        return result;
    }

    /**
     * Returns the expression text as a string.
     */
    public String assembleText()
    {
        StringBuffer result = new StringBuffer();
        for (Term t : terms) {
            if (t.function == null)
                result.append(t.text);
            else
                result.append(t.function.resolve(t.text.toString()));
        }
        return result.toString();
    }

    String[] getTexts()
    {
        // getTexts and getFunctions are parallel by index, and a null function marks plain text.
        String[] result = new String[terms.size()];

        int i = 0;
        for (Term t : terms)
            result[i++] = t.text.toString();
        return result;
    }
    NamedFieldBuilder[] getFunctions()
    {
        NamedFieldBuilder[] result = new NamedFieldBuilder[terms.size()];
        int i = 0;
        for (Term t : terms)
            result[i++] = t.function;
        return result;
    }
    Expression2 setTerm(int index, String text, NamedFieldBuilder function)
    {
        if (isReadOnly() || isAssigned()) throw new RuntimeException("Accessing read-only or assigned expressions not allowed");
        // index must name an existing term.
        terms.get(index).text = new StringBuffer(text);
        terms.get(index).function = function;
        return this;
    }

    Expression2 copy()
    {
        // Going through createEmpty keeps the runtime type where a subclass overrides it; texts
        // are copied into new buffers.
        return createEmpty().appendExpression(this);
    }
    Expression2 createEmpty()
    {
        return new Expression2();
    }
    List<ValueSelection<String>> evaluateTerms(VariableManager varmgr, int dim)
    {
        List<ValueSelection<String>> result = new ArrayList<ValueSelection<String>>(3);
        // An assigned expression yields one value with a null selection, or nothing when it has no
        // terms.
        if (isAssigned()) {
            if (terms.size() > 0) {
                Logger.warn("Second call to evaluate should not happen");
                result.add(new ValueSelection<String>(assembleText(), null));
            }
        } else {
            // Re-entry on this object fails here; finally clears the flag even after an exception.
            if (evaluating) throw new FlException("Circular_variable_dependency_detected: "+assembleText());
            try {
                evaluating = true;
                if (terms.size() > 0) {
                    // The arguments are string buffers since the first is repeatedly extended
                    List<ValueSelection<StringBuffer>> strings = new ArrayList<ValueSelection<StringBuffer>>(3);

                    // Starts with one empty alternative whose null selection means unrestricted.
                    strings.add(new ValueSelection<StringBuffer>(new StringBuffer(), null));

                    // text is the plain text after the last function term; mergeTerms appends it.
                    StringBuffer text = expandTerms(varmgr, strings, dim);

                    HashMap<String, Selection> sels = mergeTerms(strings, text);

                    for (Map.Entry e : sels.entrySet()) {
                        result.add(new ValueSelection<String>((String) e.getKey(), (Selection) e.getValue()));
                    }
                }
            } finally {
                evaluating = false;
            }
        }
        return result;
    }

    /**
     * Appends the trailing text to each alternative and evaluates it, keeping the raw text on
     * failure. Equal results are grouped, with the union of their selections.
     */
    private HashMap<String, Selection> mergeTerms(List<ValueSelection<StringBuffer>> strings, StringBuffer text) {
        HashMap<String, Selection> sels = new HashMap<String, Selection>();
        for (int i=0; i < strings.size(); i++) {
            String res;
            try {
                // append mutates the buffer first, so the raw fallback also includes the trailing
                // text.
                res = ExpressionEvaluator.evaluate(strings.get(i).value.append(text).toString());
            } catch (FlException e) {
                res = strings.get(i).value.toString();
            }
            Selection sel = sels.get(res);
            if (sel == null) {
                sel = strings.get(i).selection;
            } else {
                sel = sel.union(strings.get(i).selection);
            }
            sels.put(res, sel);
        }
        return sels;
    }

    /**
     * Walks the terms while keeping a list of alternatives. Plain text waits in text until the
     * next function term, which multiplies the list: each alternative is paired with each value of
     * the function, selections are intersected and empty intersections are dropped. For example, 2
     * alternatives and 3 values give up to 6. A null selection counts as unrestricted and is kept.
     */
    private StringBuffer expandTerms(VariableManager varmgr, List<ValueSelection<StringBuffer>> strings, int dim) {
        StringBuffer text = new StringBuffer();
        // Stops early once every combination has been dropped.
        for (int j=0; j < terms.size() && strings.size() > 0; j++) {
            if (terms.get(j).function != null) {

                String s = terms.get(j).text.toString();
                List<ValueSelection<String>> vals = terms.get(j).function.getValues(s, dim, varmgr);
                List<ValueSelection<StringBuffer>> stringsNew = new ArrayList<ValueSelection<StringBuffer>>(strings.size()+2);
                for (int i=0; i < strings.size(); i++) {
                    for (int k=0; k < vals.size(); k++) {
                        Selection sel;
                        if (strings.get(i).selection == null) {
                            sel = vals.get(k).selection;
                        } else {
                            sel = strings.get(i).selection.intersection(vals.get(k).selection);
                        }
                        if (sel == null || !sel.isEmpty()) {
                            StringBuffer tmp = new StringBuffer().append(strings.get(i).value).append(text).append(vals.get(k).value);
                            stringsNew.add(new ValueSelection<StringBuffer>(tmp, sel));
                        }
                    }
                }
                // The pending text now sits in each new prefix, so it restarts empty.
                text = new StringBuffer();
                strings.clear();
                strings.addAll(stringsNew);
            } else {
                text.append(terms.get(j).text);
            }
        }
        return text;
    }

    /**
     * Refines entities by the selections of each function term not yet in baseRef, as expandTerms
     * does but without building text. After each refinement, every existing baseRef array is
     * remapped so that entry j refers to the new selection j, and the new function gets its pick
     * index per selection. For example, one selection and two nonempty picks yield two selections,
     * and the new function maps to {0, 1}.
     */
    List<Selection> splitSelections(Selection entities, HashMap<NamedFieldBuilder, int[]> baseRef)
    {
        List<Selection> selsOld = new ArrayList<Selection>();
        List<Selection> selsNew = selsOld;
        selsOld.add(entities);
        int dim = SelectionUtils.selectionDim(entities);

        for (int i = 0; i < terms.size(); i++) {
            if (terms.get(i).function != null) {
                NamedFieldBuilder fcn = terms.get(i).function;
                // Functions already in baseRef, or those returning null picks, leave the list
                // unchanged.
                if (!baseRef.containsKey(fcn)) {
                    List<Selection> picks = fcn.getSelections(dim);
                    if (picks != null) {
                        selsNew = new ArrayList<Selection>(selsOld.size()+2);
                        IndexSet curAlt = new IndexSet(selsOld.size()+2);
                        IndexSet newAlt = new IndexSet(selsOld.size()+2);
                        for (int j=0; j < selsOld.size(); j++) {
                            for (int k=0; k < picks.size(); k++) {
                                Selection sel;
                                if (selsOld.get(j) == null) {
                                    sel = picks.get(k);
                                } else {
                                    sel = selsOld.get(j).intersection(picks.get(k));
                                }
                                if (sel == null || !sel.isEmpty()) {
                                    selsNew.add(sel);
                                    // curAlt and newAlt are filled in step with selsNew: the
                                    // source selection index and the pick index of each kept
                                    // selection.
                                    curAlt.add(j);
                                    newAlt.add(k);
                                }
                            }
                        }
                        selsOld = selsNew;

                        // Adjust the old entries for this new field
                        for (Map.Entry x : baseRef.entrySet()) {
                            int[] aOld = (int[]) x.getValue();
                            int[] aNew = new int[selsNew.size()];
                            for (int j=0; j < selsNew.size(); j++) {
                                aNew[j] = aOld[curAlt.get(j)];
                            }
                            x.setValue(aNew);
                        }
                        baseRef.put(fcn, newAlt.toArray());
                    }
                }
            }
        }
        // With no refinement this is the one-element list holding entities.
        return selsNew;
    }

    /**
     * Produces one expression per selection: in part i, each referenced function term is replaced
     * by the function's expression for alternative picks[i], and all other terms are copied into
     * every part in order. An empty baseRef returns this expression itself.
     */
    Expression2[] split(HashMap<NamedFieldBuilder, int[]> baseRef, int nsel)
    {
        if (baseRef.size() == 0)
            return new Expression2[]{this};

        Expression2[] parts = new Expression2[nsel];
        for (int i=0; i < nsel; i++)
            parts[i] = createEmpty();

        Expression2 tmp = createEmpty();
        for (int j = 0; j < terms.size(); j++) {
            int[] picks = baseRef.get(terms.get(j).function);
            if (picks != null) {
                // Every referenced function must have exactly one pick per part.
                if (nsel != picks.length) throw new RuntimeException("Internal error in variable splitting");
                for (int i=0; i < picks.length; i++) {
                    // Pending unreferenced terms are flushed into each part before the function's
                    // expression, which keeps the term order.
                    if (tmp.terms.size() > 0)
                        parts[i].appendExpression(tmp);
                    String text = terms.get(j).text.toString();
                    parts[i].appendExpression(terms.get(j).function.getExpression(text, picks[i]));
                }
                tmp.clear();
            } else {
                // The Term object is added directly, bypassing the append checks; appendExpression
                // later copies its text into each part.
                tmp.terms.add(terms.get(j));
            }
        }
        if (tmp.terms.size() > 0) {
            for (int i=0; i < parts.length; i++) {
                parts[i].appendExpression(tmp);
            }
        }
        return parts;
    }
}
