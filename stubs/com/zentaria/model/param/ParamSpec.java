// Stand-in for the host program's com.zentaria.model.param.ParamSpec (the host is not part of this project).
package com.zentaria.model.param;

import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IDynamicDefaultProvider;
import com.zentaria.model.applapi.IValidValueProvider;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.nativeutil.properties.AnnotationEditor;
import com.zentaria.nativeutil.properties.AnnotationFactory;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.util.license.LicenseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Specification of one parameter: description, symbol, dimensions, defaults, valid values and
 * their providers, dynamic default, licence needs per value, activators and annotations.
 */
public class ParamSpec implements ActiveSpec, Cloneable {
    private String descr;
    private String symbol;
    private int[] dims;
    private IPhysicalQuantity physicalIdentifier;
    private String[][] defaultValue = new String[][]{{""}};
    private IDynamicDefaultProvider dynamicDefault;
    private List<String> validValues = new ArrayList<String>();
    private List<String> validValueDescrs = new ArrayList<String>();
    private boolean hasValidValues;
    private List<IValidValueProvider> validValueProviders = new ArrayList<IValidValueProvider>();
    private Map<String, LicenseType[][]> licenseRequirements = new LinkedHashMap<String, LicenseType[][]>();
    private List<ParamActivator> activators = new ArrayList<ParamActivator>();
    private List<String> groups = new ArrayList<String>();
    private IAnnotation annotations;
    private String image;
    private String unit = "1";
    private boolean showFull;

    protected ParamSpec(String descr, String symbol, int[] dims) {
        this.descr = descr;
        this.symbol = symbol;
        this.dims = dims;
    }

    /** A copy of this spec (of the same kind) with its own lists of valid values, licences, activators and groups. */
    @Override
    public ParamSpec clone() {
        try {
            ParamSpec copy = (ParamSpec) super.clone();
            copy.dims = dims.clone();
            copy.validValues = new ArrayList<String>(validValues);
            copy.validValueDescrs = new ArrayList<String>(validValueDescrs);
            copy.validValueProviders = new ArrayList<IValidValueProvider>(validValueProviders);
            copy.licenseRequirements = new LinkedHashMap<String, LicenseType[][]>(licenseRequirements);
            copy.activators = new ArrayList<ParamActivator>();
            for (ParamActivator activator : activators) {
                copy.activators.add(activator.copy());
            }
            copy.groups = new ArrayList<String>(groups);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /** Dimensions of the value (level 1), or of one entry of it (level 2). */
    public int[] getDims(int level) {
        return level == 1 ? dims.clone() : new int[]{1, 1};
    }

    public void setDimension(int[] dims) {
        this.dims = dims.clone();
    }

    public IPhysicalQuantity getPhysicalIdentifier() {
        return physicalIdentifier;
    }

    public void setPhysicalIdentifier(IPhysicalQuantity quantity) {
        this.physicalIdentifier = quantity;
    }

    public String getUnit(ModelEntity entity) {
        return unit;
    }

    public String getUnit(GeomSequence geom) {
        return unit;
    }

    public boolean getShowFull() {
        return showFull;
    }

    // defaults
    public void setDefault(String value) {
        this.defaultValue = new String[][]{{value}};
    }

    public void setDefault(String[] values) {
        this.defaultValue = new String[][]{values.clone()};
    }

    public void setDefault(String[][] values) {
        this.defaultValue = values.clone();
    }

    public String[][] getDefault() {
        return defaultValue;
    }

    public void setDynamicDefault(IDynamicDefaultProvider provider) {
        this.dynamicDefault = provider;
    }

    /** The default in the given container: the dynamic default if there is one, else the static one. */
    public String[][] getDefault(ParameterContainer container) {
        return dynamicDefault != null ? dynamicDefault.getDynamicDefault(container) : defaultValue;
    }

    // valid values
    /** Adds valid values: {@code values[0]} the names, {@code values[1]} (optional) their descriptions. */
    public void addValidValues(String name, String[][] values) {
        hasValidValues = true;
        for (int i = 0; i < values[0].length; i++) {
            if (!validValues.contains(values[0][i])) {
                validValues.add(values[0][i]);
                validValueDescrs.add(values.length > 1 ? values[1][i] : values[0][i]);
            }
        }
    }

    public void setValidValues(String name, String[][] values) {
        validValues.clear();
        validValueDescrs.clear();
        addValidValues(name, values);
    }

    public void addValidValueProviders(IValidValueProvider[] providers) {
        hasValidValues = true;
        validValueProviders.addAll(Arrays.asList(providers));
    }

    public void resetValidValues() {
        validValues.clear();
        validValueDescrs.clear();
        validValueProviders.clear();
        hasValidValues = false;
    }

    /** The valid values in the given container, or null when any value is valid. */
    public String[] getValidValues(ParameterContainer container) {
        if (!hasValidValues) {
            return null;
        }
        List<String> all = new ArrayList<String>(validValues);
        for (IValidValueProvider provider : validValueProviders) {
            String[] provided = provider.getValidValues(container);
            if (provided != null) {
                all.addAll(Arrays.asList(provided));
            }
        }
        return all.toArray(new String[0]);
    }

    public String[] getValidValueDescrs(ParameterContainer container) {
        if (!hasValidValues) {
            return null;
        }
        List<String> all = new ArrayList<String>(validValueDescrs);
        for (IValidValueProvider provider : validValueProviders) {
            String[] provided = provider.getValidValueDescrs(container);
            if (provided != null) {
                all.addAll(Arrays.asList(provided));
            }
        }
        return all.toArray(new String[0]);
    }

    // licences
    /** Sets the licences needed for each of the given values (each row of {@code requirements} is one set of licences). */
    public void setLicenseRequirements(String[] valueNames, LicenseType[][] requirements) {
        for (String valueName : valueNames) {
            licenseRequirements.put(valueName, requirements);
        }
    }

    /** The licences needed for the given value, or null when none. */
    public LicenseType[][] getLicenseRequirements(String value) {
        return licenseRequirements.get(value);
    }

    // activation
    public void setActivatedBy(IApplMode mode, ParamActivator activator, boolean alwaysVisible, Map<String, ParamSpec> specs) {
        for (ParamActivator existing : activators) {
            if (existing.getClass() == activator.getClass() && existing.getParamName().length() > 0
                    && existing.getParamName().equals(activator.getParamName())
                    && existing.getPropName().equals(activator.getPropName())) {
                existing.addValues(activator.getParamValues());
                return;
            }
        }
        activators.add(activator);
    }

    public ParamActivator[] getActivatedBy() {
        return activators.toArray(new ParamActivator[0]);
    }

    public void clearActivators() {
        activators.clear();
    }

    /** Whether the parameter shows while inactive; nothing here reads it back, so it is not kept. */
    @Override
    public void setAlwaysVisible(boolean alwaysVisible) {
    }

    /** Whether another spec can stand for this one (same kind and dimensions). */
    public boolean compatibleWith(ParamSpec other) {
        return other != null && other.getClass() == getClass() && Arrays.equals(other.dims, dims);
    }

    // groups and annotations
    @Override
    public void addGroup(String group) {
        groups.add(group);
    }

    public String[] getGroups() {
        return groups.toArray(new String[0]);
    }

    @Override
    public AnnotationEditor annotate() {
        if (annotations == null) {
            annotations = AnnotationFactory.create();
        }
        return (AnnotationEditor) annotations;
    }

    @Override
    public ActiveSpec setImage(String imageFile) {
        this.image = imageFile;
        return this;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public ActiveSpec singleCard() {
        annotate().setWidgetType(IAnnotation.WidgetType.CARD);
        return this;
    }
}
