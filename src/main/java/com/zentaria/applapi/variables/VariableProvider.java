/*
 * Turns variable names into SymbolicTensor values. resolve uses replaceParts with an
 * IndexCollector to strip trailing numeric parts of a dotted name into zero-based indexes,
 * rewrites the name within the scope when one is set, and looks it up in the VariableManager. A
 * found entry yields its stored tensor, narrowed to the collected component; an unknown name
 * becomes a new tensor with coordinate names appended. replaceParts is generic, since a
 * ReplaceCallback decides which characters belong to a name and what each part becomes.
 */
package com.zentaria.applapi.variables;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.Selection;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.util.exceptions.PhysicsAPIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Internal parser variable handling.
 */
public class VariableProvider implements VariableContext{
    VariableManager variableManager;
    /**
     * When null, resolve skips scope resolution and looks up the name as it stands after component
     * stripping.
     */
    String scope;
    AbstractDim dim;
    
    /**
     * Replacement of variables takes the form of chars being accepted as
     * part of the variable name, or making it non-matchable, based on their
     * position in the part.
     */
    public static interface ReplaceCallback {
        /**
         * Accept a char as being part of a variable name
         * @param character
         * @return true if the character is accepted as part of the name
         */
        boolean acceptChar(char character);
        /**
         * @param originalName the part name before replacement
         * @param partIndex the index of the part
         * @return the replacement text
         */
        String renderPart(String originalName, int partIndex);
        /**
         * Reset the collection internals. Called whenever a new part of 
         * a variable starts being replaced
         */
        void reset();
    }
    
    /**
     * Replace variable name strings, where the replacement text is based on 
     * acceptance of individual chraracters, and the part position.
     */
    public static class NameRenderer implements ReplaceCallback {
        /**
         * Index of the last character tested in the current part; it starts at -1, so acceptChar
         * sees 0 for the first character of a part.
         */
        private int position = -1;
        private String name;
        public NameRenderer(String name) {
            this.name = name;
        }
        @Override
        public boolean acceptChar(char chr) {
            position++;
            // Accepts letters and underscores anywhere but digits only after the first character:
            // in part 1x the 1 is rejected, while in part x1 both characters are accepted.
            if ((chr >= 'a' && chr <= 'z') || (chr >= 'A' && chr <= 'Z') || chr == '_' || ((position > 0) && (chr >= '0' && chr <= '9'))) {
                return true;
            }
            return false;
        }
        @Override
        public String renderPart(String originalName, int partIndex) {
            StringBuffer renderedName = new StringBuffer();
            // Non-first parts get their separating dot here because replaceParts writes none for
            // rendered parts; with name v, part 2 renders as .v.
            if (partIndex > 0) {
                renderedName.append('.');
            }
            if (name != null) {
                renderedName.append(name);
            } else {
                renderedName.append(originalName);
            }
            return renderedName.toString();
        }
        @Override
        public void reset() {
            position = -1;
        }
    }
    
    /*
     * Collects numeric parts as zero-based component indexes.
     */
    public static class IndexCollector implements ReplaceCallback {
        private static final Pattern DIGIT_PATTERN = Pattern.compile("[0-9]");
        protected ArrayList<Integer> indexes = new ArrayList<Integer>();
        @Override
        public boolean acceptChar(char character) {
            if (character >= '0' && character <= '9') {
                return true;
            }
            // Clearing on any non-digit drops the indexes already collected, so none survive when
            // replaceParts returns the name unchanged after a trailing non-digit.
            indexes.clear();
            return false;
        }
        @Override
        public String renderPart(String originalName, int partIndex) {
            // Parts are one-based in the name, so part 1 is stored as index 0; digits beyond int
            // range make parseInt throw NumberFormatException.
            indexes.add(Integer.parseInt(originalName) - 1);
            return "";
        }
        public int[] toIndexArray() {
            int[] indexArray = new int[indexes.size()];
            for (int i = 0; i < indexArray.length; i++) {
                indexArray[i] = indexes.get(i);
            }
            return indexArray;
        }
        @Override
        public void reset() { }

        /**
         * Appends one coordinate name per collected index: base u with components x, y, z and
         * indexes 0 and 1 gives uxy. An index at or past the component count throws
         * PhysicsAPIException naming the variable.
         */
        public String appendComponents(String baseName, String[] components) {
            StringBuilder selection = new StringBuilder(baseName);
            for (int idx : indexes) {
                if (idx >= components.length) {
                    PhysicsAPIException exc = new PhysicsAPIException("Index_out_of_range_for_component_access");
                    exc.addParameterPair("Variable", baseName);
                    throw exc;
                }
                selection.append(components[idx]);
            }
            return selection.toString();
        }

        public int count() {
            return indexes.size();
        }
        
    }
    
    /**
     * start is the first part index that gets processed and stop is the first one left untouched;
     * part 0 is the text before the first dot.
     */
    public static enum ReplaceType {
        /**
         * Covers the same range as AllFromSecond and differs only by the early return in
         * replaceParts when a rejected character follows a part that was already rendered.
         */
        TrailingSequence(1, Integer.MAX_VALUE),
        AllFromSecond(1, Integer.MAX_VALUE),
        AllFromThird(2, Integer.MAX_VALUE),
        First(0, 1),
        Second(1, 2);
        int start;
        int stop;
        ReplaceType(int start, int stop) {
            this.start = start;
            this.stop = stop;
        }
        
        
        
    }
    
    /**
     * Splits the name at dots into parts numbered from 0 and copies parts outside the type's range
     * unchanged. Inside the range, characters go to the callback until one is rejected; a fully
     * accepted part is replaced by renderPart, and any other part is kept as written. With Second
     * and a NameRenderer for v, a.b.c becomes a.v.c, but a.1b.c stays as it is.
     */
    public String replaceParts(String variable, ReplaceType type, ReplaceCallback callback) {
        StringBuffer replaced = new StringBuffer();

        boolean trailing = ReplaceType.TrailingSequence.equals(type);
        
        // Keep track of whether the part was broken by not accepted character
        boolean acceptedName = type.start == 0;
        int partIndex = 0;
        StringBuffer part = new StringBuffer();
        // Set once a part has been rendered by the callback
        boolean started = false;
        for (char c : variable.toCharArray()) {
            if (partIndex < type.stop && partIndex >= type.start) {
                if (c == '.') {
                    if (!acceptedName) {
                        if (partIndex > 0) {
                            replaced.append(c); // keep the unchanged part with its dot
                        }
                        replaced.append(part.toString());
                    } else {
                        // No dot is written for a rendered part; the callback adds its own
                        // separator if it wants one.
                        replaced.append(callback.renderPart(part.toString(), partIndex));
                        started = true;
                    }
                    callback.reset();
                    acceptedName = true;
                    
                    partIndex++;
                    part.setLength(0);
                    // The dot that closes the range is written here, since the following part goes
                    // through the out-of-range branch, which writes only the dots that come after
                    // it.
                    if (partIndex == type.stop) {
                        replaced.append(c);
                    }
                } else {
                    if (acceptedName) {
                        acceptedName = callback.acceptChar(c);
                    }
                    // Only TrailingSequence stops early: a rejected character after a rendered
                    // part means the components are not trailing, so a.1.x is returned as a.1.x.
                    if (trailing && started && !acceptedName) {
                        // Trailing invalid sequence.
                        return variable;
                    }
                    part.append(c);
                }
            } else {
                if (c == '.') {
                    partIndex++;
                    // Reaching the start index opens the range, and its dot is held back so that,
                    // as for in-range parts, it comes out through renderPart or with the
                    // unaccepted part.
                    acceptedName = type.start == partIndex;
                    callback.reset();
                    // Don't include mark now.
                    if (!acceptedName) {
                        replaced.append(c);
                    }
                } else {
                    replaced.append(c);
                }
            }
        }
        // Flushes the last part, which has no dot after it: with an IndexCollector, u.1.2 leaves u
        // with indexes 0 and 1, while u.x stays u.x.
        if (part.length() > 0) {
            if (!acceptedName) {
                replaced.append('.');
                replaced.append(part.toString());
            } else {
                replaced.append(callback.renderPart(part.toString(), partIndex));
            }
        }
        return replaced.toString();
    }
    
    
    public String normalize(String name) {
        return name;
    }
    
    public SymbolicTensor resolve(String name) {
        String resolvedName = normalize(name);
        IndexCollector collector = newCollector();
        
        VariableEntry entry = null;

        // Names with the string prefix are not looked up as variables
        if (!name.startsWith(Prefix.String.getPrefixDot())) {
            // Moves trailing numeric parts into the collector; from here on the name no longer
            // contains them.
            resolvedName = replaceParts(resolvedName, ReplaceType.TrailingSequence, collector);

            if (scope != null) {
                // Resolves the name within the scope against the base-name keys; a result that
                // starts with the root prefix is then replaced by its base key when one is
                // registered.
                resolvedName = ParseUtil.resolveInScope(resolvedName, scope, variableManager.baseNameKeys.keySet());
                if (resolvedName.startsWith(Prefix.Root.getPrefix())) {
                    String baseKey =  variableManager.baseNameKeys.get(resolvedName);
                    if (baseKey != null) {
                        resolvedName = baseKey;
                    }
                }
            }

            
            entry = (VariableEntry) variableManager.getVariable(resolvedName);
        }
        if (entry != null) {
            SymbolicTensor expr;
            expr = toExpression(entry);
            if (collector.count() > 0) {
                expr = expr.component(collector.toIndexArray());
            }
            return expr;
        } else {

            if (collector.count() > 0) {
                // For an unknown name, the components become coordinate-name suffixes taken from
                // the dimension.
                resolvedName = collector.appendComponents(resolvedName, getDim().getCoordNames());
            }
            
            return new SymbolicTensor(resolvedName);
        }
    }
    
    protected IndexCollector newCollector() {
        return new IndexCollector();
    }
    
    public SymbolicTensor evaluate(String funcName, List<SymbolicTensor> params) {
        return null;
    }
    
    private SymbolicTensor toExpression(VariableEntry entry) {
        SymbolicTensor value;
        // Shape entries may hold several containers. The first container for the current entity is
        // the default; a non-scalar value is swapped for the first container whose frame-0
        // selection at the highest space dimension meets the context selection. An empty list
        // makes get(0) throw.
        if (VariableInfo.Type.Shape.equals(entry.getType())) {
            ModelEntity ent = currentEntity();
             List<SymbolicTensor> containers = entry.getContainersFor(ent);
            value = containers.get(0);
            AbstractDim ctx = getDim();
            if (!value.isScalar() && ctx.hasSelection()) {
                int maxdim = ctx.getNSDims();
                Selection selection = ctx.getSelection(maxdim);
                for (SymbolicTensor entryValue : containers) {
                    if (!selection.intersection(entryValue.getFrame(0).getSelection(maxdim)).isEmpty()) {
                        value = entryValue;
                        break;
                    }
                }
            }
        } else {
            value = entry.getContainer();
            
        }
        return value;
    }

    /**
     * Returns null here; toExpression passes the result to getContainersFor, so an override
     * decides whose containers are used.
     */
    protected ModelEntity currentEntity() {
        return null;
    }

    public VariableProvider(VariableManager variableManager, String scope, AbstractDim dim) {
        this.variableManager = variableManager;
        this.scope = scope;
        this.dim = dim;
    }

    public AbstractDim getDim() {
        return dim;
    }

    public static enum Prefix {
        Root("root"),
        Parameter("par"),
        ModelInput("minput"),
        Material("mat"),
        DependentVariable("dep"),
        PhysicsScope("phys"),
        FeatureScope("item"),
        ModelScope("mod"),
        DeviceScope("dev"),
        Coordinate("coord"),

        MapOperator("map"),
        RotOperator("rot"),

        String("str"),
        Entity("entity"),
        ;
        private String prefix;
        private String prefixDot;
        private int len;
        /**
         * prefixDot and len include the trailing dot, so for par, prefixDot is par. and len is 4.
         */
        Prefix(String prefix) {
            this.prefix = prefix;
            prefixDot = prefix + ".";
            len = prefixDot.length();
        }

        public String getPrefix() {
            return prefix;
        }

        public String getPrefixDot() {
            return prefixDot;
        }
        public int getLength() {
            return len;
        }

        /**
         * Drops the prefix and dot without checking that the name has them: par.a becomes a, and
         * stripPrefixKeepDot gives .a.
         */
        public String stripPrefix(String name) {
            return name.substring(len);
        }

        public String stripPrefixKeepDot(String name) {
            return name.substring(len - 1);
        }

        public static Prefix fromName(String prefixName) {
            return prefixByName.get(prefixName);
        }
        /**
         * Filled by the static block below, which runs after every constant exists; enum
         * constructors cannot use this field because it is not yet initialized while constants are
         * built.
         */
        private static Map<String, Prefix> prefixByName = new HashMap<String, Prefix>();
        static {
            for (Prefix prefix : Prefix.values()) {
                prefixByName.put(prefix.getPrefix(), prefix);
            }
        }
    }
}
