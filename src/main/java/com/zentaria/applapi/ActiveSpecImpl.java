package com.zentaria.applapi;

import com.zentaria.model.applapi.IApplEquationProvider;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IApplProp;
import com.zentaria.model.param.ActiveSpec;
import com.zentaria.model.param.ParamActivator;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.nativeutil.properties.AnnotationEditor;
import com.zentaria.nativeutil.properties.AnnotationFactory;
import com.zentaria.nativeutil.properties.AnnotationView;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ActiveSpecImpl implements ActiveSpec {
    private List<String> targetParams = new ArrayList<String>();
    /**
     * Created lazily; while it is null, getActivatedBy returns an empty array.
     */
    private List<ParamActivator> activators;
    private boolean alwaysVisible;
    private FlStringList groups;
    private IAnnotation annotations;
    private String label;
    private IApplEquationProvider equationProvider;
    private String image;

    public ActiveSpecImpl(String owner, String[] effectedParams) {
        super();
        this.targetParams.addAll(Arrays.asList(effectedParams));
    }

    public void addTargetParam(String param)
    {
        targetParams.add(param);
    }
    public String[] getTargetParams() { return this.targetParams.toArray(new String[0]); }

    public void activate(BaseApplMode appl, ParamActivator activator, boolean alwaysVisibleActivator, Map<String, ParamSpec> specs,
    		Map<String, ActiveSpecImpl> activeSpecs) {
        if (this.activators == null) {
            this.activators = new ArrayList<ParamActivator>(4);
        }
        
        boolean sameProp = false;
        ArrayList<ParamActivator> activatorsToRemove = new ArrayList<ParamActivator>();
        
        // For each existing activator, the existing one is first trimmed against the activators of
        // the new one's parameter, then the new one is trimmed against the existing one's. If the
        // new activator is fully covered, sameProp becomes true and it is not added. Removals are
        // collected and applied after the loop, because removing inside it would break the
        // iteration.
        for (final ParamActivator curr : this.activators) {
            refineActivators(curr, activator, appl, specs, activatorsToRemove);
            sameProp |= refineActivators(activator, curr, appl, specs, activatorsToRemove);
        }
        activators.removeAll(activatorsToRemove);
        
        // The new activator is merged into an existing one on the same parameter name. For
        // example, an existing "type" activator with {"a"} and a new one with {"b"} leave the
        // existing one holding {"a","b"}, and the new one is not added.
        if (!sameProp) {
            for (ParamActivator curr : activators) {
                if (curr.getParamName().equals(activator.getParamName())) {
                    curr.addValues(activator.getParamValues());
                    sameProp = true;
                    break;
                }
            }
        }
        
        if (!sameProp) {
            this.activators.add(activator);
        }
        // The last call wins and overwrites any earlier visibility.
        this.alwaysVisible = alwaysVisibleActivator;
        // Each target gets its own copy. A name missing from specs is looked up in activeSpecs and
        // activated recursively; a name in neither map throws NullPointerException.
        for (String tp : targetParams) {
            if (specs.get(tp) != null) {
                specs.get(tp).setActivatedBy(appl, activator.copy(), alwaysVisibleActivator, specs);
            } else {
                activeSpecs.get(tp).activate(appl, activator.copy(), alwaysVisibleActivator, specs, activeSpecs);
            }
        }
    }

    /**
     * Compares activator1 with the activators of the parameter that activator2 refers to.
     * Values already covered there are removed from activator1; if all of its values match,
     * activator1 is marked for removal.
     *
     * @return true if activator1 was marked for removal
     */
    private boolean refineActivators(
    		ParamActivator activator1, 
    		ParamActivator activator2, 
    		IApplMode appl, 
    		Map<String, ParamSpec> specs,
    		List<ParamActivator> activatorsToRemove) {
    	// Existing activators come from the property's spec when activator2 is activated by a
    	// property, and otherwise from the local specs map. Values are matched one activator at a
    	// time, and the loop continues after a partial match. For example, activator1 {"a","b"}
    	// against an existing {"b","c"} becomes {"a"}, while an identical value set marks it for
    	// removal.
    	ParamActivator[] existingActivators = null;
    	if (activator2.getActiveByProp()) {
    		IApplProp prop = appl.getProp(activator2.getPropName());
    		ParamSpec ps = prop.getSpec(activator2.getParamName());
    		existingActivators = ps.getActivatedBy();
    	} else {
    		ParamSpec ps = specs.get(activator2.getParamName());
    		existingActivators = ps.getActivatedBy();
    	}
        for (final ParamActivator pa : existingActivators) {
            if (activator1.getParamName().equals(pa.getParamName())) {
                String[] values1 = activator1.getParamValues();
                String[] values2 = pa.getParamValues();
                if (StringUtil.sameValues(values1, values2)) {
                	activatorsToRemove.add(activator1);
                	return true;
                }
                for (String v: values1) {
                    if (StringUtil.contains(values2, v)) {
                    	activator1.removeParamValue(v);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Empties the list but keeps it allocated.
     */
    public final void clearActivators() {
        if (this.activators != null) {
            this.activators.clear();
        }
    }
    
    /**
     * Returns an array of parameter activators
     */
    public final ParamActivator[] getActivatedBy() {
        if (this.activators == null) {
            return new ParamActivator[0];
        }
        return this.activators.toArray(new ParamActivator[0]);
    }

    @Override
    public void setAlwaysVisible(boolean alwaysVisibleActivator) {
        this.alwaysVisible = alwaysVisibleActivator;
    }

    public final boolean getAlwaysVisible() {
        return this.alwaysVisible;
    }

    public void addGroup(String group) {
        if (this.groups == null) {
            this.groups = new FlStringList(3);
        }
        this.groups.add(group);
    }

    /**
     * Returns an array of the groups this parameter takes part in. 
     * @return array of groups
     */
    public String[] getGroups() {
        if (this.groups == null) {
            return new String[0];
        }
        return this.groups.toArray();
    }

    public AnnotationView getAnnotations() {
        // Reading never allocates; without annotations it returns the factory's empty view.
        return this.annotations == null ? AnnotationFactory.empty() : (AnnotationView) this.annotations;
    }

    public AnnotationEditor annotate() {
        return this.annotations == null ? (AnnotationEditor) (this.annotations = AnnotationFactory.create()) : (AnnotationEditor) this.annotations;
    }

    /**
     * Each as* or with* call overwrites the widget type, so the last call decides it.
     */
    public ActiveSpecImpl asSection() {
        this.annotate().setWidgetType(IAnnotation.WidgetType.SECTION);
        return this;
    }

    public ActiveSpecImpl withEditField(int wKey) {
        this.annotate().setWidgetType(IAnnotation.WidgetType.EDIT_FIELD).editField().setKey(wKey);
        return this;
    }

    public ActiveSpecImpl withVectorEditField(PropAnnotationInfo.EditFieldInfo.VectorComps comps) {
        this.annotate().setWidgetType(IAnnotation.WidgetType.EDIT_FIELD).editField().setVectorComps(comps);
        return this;
    }

    public ActiveSpecImpl withVectorEditFieldIndexed(int wKey, PropAnnotationInfo.EditFieldInfo.VectorComps comps) {
        this.annotate().setWidgetType(IAnnotation.WidgetType.EDIT_FIELD).editField().setVectorComps(comps).setKey(wKey);
        return this;
    }

    public ActiveSpecImpl asTab() {
        this.annotate().setWidgetType(IAnnotation.WidgetType.TAB);
        return this;
    }

    public ActiveSpecImpl asGroupBox() {
        this.annotate().setWidgetType(IAnnotation.WidgetType.GROUP_BOX);
        return this;
    }

    public ActiveSpecImpl asPanel() {
        this.annotate().setWidgetType(IAnnotation.WidgetType.PANEL);
        return this;
    }

    public ActiveSpecImpl asCard() {
        this.annotate().setWidgetType(IAnnotation.WidgetType.CARD);
        return this;
    }

    public ActiveSpecImpl setLabel(String labelName) {
        this.label = labelName;
        return this;
    }

    public String getLabel() {
        return this.label;
    }

    public ActiveSpec setEquationProvider(IApplEquationProvider equationProvider) {
        this.equationProvider = equationProvider;
        return this;
    }
    
    public IApplEquationProvider getEquationProvider() {
        return equationProvider;
    }

    @Override
    public ActiveSpec setImage(String imgFile) {
        this.image = imgFile;
        return this;
    }

    @Override
    public String getImage() {
        return this.image;
    }

    @Override
    public ActiveSpec singleCard() {
        return asCard();
    }
}
