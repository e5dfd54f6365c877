/*
 * Lets users enter global ordinary differential equations as rows of a table, and turns each row
 * with a non-empty name into a model state variable. The listener callbacks declare five parallel
 * vector parameters plus a value type, set one-row defaults and lay the rows out as an editable
 * table. applyModel creates an ODE tagged "ODE" holding all named states, and updateModel fills
 * the model's first ODE with equations, descriptions and initial values. applyConstraint adds an
 * OdeVariable per name, and getGlobalPostExprs offers each scoped name. Empty names are skipped
 * throughout.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ActiveSpecImpl;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.OdeVariable;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.IApplEquationProvider;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IApplPostInfoProvider;
import com.zentaria.model.internal.Init;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.ParamValue;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.operations.ExpressionInfo;
import com.zentaria.model.param.ScalarSpec;
import com.zentaria.model.param.VectorSpec;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.util.license.LicenseType;

import java.util.ArrayList;
import java.util.List;

public class GlobalEquationsFeature extends ApplFeatureBase implements ModelContributor, ApplModeListener, PairConstraint, IApplPostInfoProvider{

    public GlobalEquationsFeature(BaseApplMode applMode) {
        super(ApiRes.GlobalEquations, applMode);
    }
    
    @Override
    protected ApplModeListener[] createDefaultFeatures() {
		// The feature is its own only listener, so the registry callbacks below define all of its
		// parameters.
		return new ApplModeListener[] {this};
	}
    
	@Override
	public LicenseType[] licenseRequirements() {
		return new LicenseType[]{};
	}

	public void onRemove(ParamRegistry reg, BaseApplMode appl) {}

    /**
     * Every column defaults to one row: an empty name, an empty equation and description, and 0
     * for both initial values. A new feature therefore shows one blank row, which updateModel
     * skips until a name is typed.
     */
    public void onCreate(ParamRegistry reg, BaseApplMode appl) {        
        // name
        reg.setDefaultArray(ApiRes.name.name(), new String[]{""});
        // equation
        reg.setDefaultArray(ApiRes.equation.name(), new String[]{""});
        // initial values
        reg.setDefaultArray(ApiRes.initialValueU.name(), new String[]{"0"});
        reg.setDefaultArray(ApiRes.initialValueUt.name(), new String[]{"0"});

        // description
        reg.setDefaultArray(ApiRes.description.name(), new String[]{""});
        // Defaults to "complex", one of the two values onUpdate allows.
        reg.setDefault2(ApiRes.valueType.name(), "complex");
    }

    public void onStop(ParamRegistry reg, BaseApplMode appl) {
        // A group with no parameters that only shows the LaTeX form of the equation and its
        // initial conditions through its equation provider.
        ActiveSpecImpl g = reg.addGroup2("Equation", new String[0]);
        g.setEquationProvider(new IApplEquationProvider() {
            public String[] getEquations(ParameterContainer container) {
                return new String[] {"\\[ f(u,u_t , u_{tt} ,t)=0, \\quad u(t_0)=u_0 \\quad u_t (t_0) = u_{t0} \\]"};
            }
        });
        // The table columns follow this parameter order, which must match the order of the
        // descriptions and the column indices in the annotation below.
        g = reg.addGroup2(
                ApiRes.GlobalEquations.name(),
                new String[]{
                        ApiRes.name.name(),
                        ApiRes.equation.name(),
                        ApiRes.initialValueU.name(),
                        ApiRes.initialValueUt.name(),
                        ApiRes.description.name(),
                });
        g  = g.asPanel();
        PropAnnotationInfo.TableInfo tann = new PropAnnotationInfo.TableInfo(new String[]{
                ApiRes.name.descr(),
                ApiRes.equation.descr(),
                ApiRes.initialValueU.descr(),
                ApiRes.initialValueUt.descr(),
                ApiRes.description.descr(),
        });
        // Column 0 (name) is the key and must be unique, columns 1 to 3 (the equation and both
        // initial values) are expressions, all five columns are editable, and rows can be added,
        // removed and reordered.
        tann.keyColumn(0).
            columnWidths(new int[]{50,100,70,70,100}).
            height(200).
            uniqueColumns(new int[]{0}).
            expressionColumns(new int[]{1, 2,3}).
            editableColumns(new int[]{0,1,2,3,4}).
            addRemoveButtons().
            moveButtons();
        g.annotate().table(tann). 
                label().text("");


        // This section nests the equation display group and the table group by their names, so the
        // literal "Equation" here must match the first group's name.
        g = reg.addGroup2(ApiRes.GlobalEquations.descr(), new String[]{"Equation",ApiRes.GlobalEquations.name()})
            .asSection();

        // The value type sits in its own collapsed section, marked as advanced discretization.
        g = reg.addGroup2(ApiRes.Discretization.descr(), new String[]{ApiRes.valueType.name()})
            .asSection();
        g.annotate().
            section().
            expanded(false).
            advanced(IAnnotation.AdvancedType.DISCRETIZATION);
    }

    /**
     * Each column is a VectorSpec built with 0 as its first argument; the keys match those given
     * defaults in onCreate and grouped in onStop.
     */
    public void onStart(ParamRegistry reg, BaseApplMode appl) {
        VectorSpec n;
        // name
        n = new VectorSpec(0, ApiRes.name.descr());
        reg.addSpec(ApiRes.name.name(), n);
        // equation
        n = new VectorSpec(0, ApiRes.equation.descr());
        reg.addSpec(ApiRes.equation.name(), n);
        // initial values
        n = new VectorSpec(0, ApiRes.initialValueU.descr());
        reg.addSpec(ApiRes.initialValueU.name(), n);
        n = new VectorSpec(0, ApiRes.initialValueUt.descr());
        reg.addSpec(ApiRes.initialValueUt.name(), n);

        // description
        n = new VectorSpec(0, ApiRes.description.descr());
        reg.addSpec(ApiRes.description.name(), n);
        reg.addSpec(ApiRes.valueType.name(), new ScalarSpec("Value_type_when_using_splitting_of_complex_variables"));
    }

    public void onUpdate(ParamRegistry reg, BaseApplMode appl) {
        reg.addValidValues2(ApiRes.valueType.name(), new String[][]{{"real","complex"},{"Real","Complex"}});
    }

    public void updateModel(Appl2Model model, BaseApplMode appl, PhysicsFeature container) {
        // The five columns are read as parallel arrays indexed by row; only the name array sets
        // the row count, so each other column is bounds-checked below.
        ParamValue ename = container.getParamValue(ApiRes.name.name());
        ParamValue eequation =  container.getParamValue(ApiRes.equation.name());
        ParamValue einitialvalu =  container.getParamValue(ApiRes.initialValueU.name());
        ParamValue einitialvalut =  container.getParamValue(ApiRes.initialValueUt.name());
        ParamValue edescription = container.getParamValue(ApiRes.description.name());

        Ode[] ode = model.getOdes();
        // With no ODE there is nothing to fill; applyModel only creates one when at least one name
        // is non-empty.
        if (ode.length == 0)
            return;
        String vt = container.getParamValue(ApiRes.valueType.name()).get();
        // The value type applies to the whole first ODE, not to single rows.
        ode[0].valueType(vt);

        Init init = model.getInit();
        init.selection().global();

        for (int i =0; i < ename.length(); i++){
            String n = ename.get(i);
            if (n.length() == 0)
                continue;
            // A missing or blank cell falls back to 0 for the equation and for both initial
            // values. For example, names ["x",""] with equations ["x-1"] and no initial values
            // give ode x = "x-1", x = 0 and xt = 0, and the second row is skipped.
            String eq = "0";
            if (eequation.length() >  i  && eequation.get(i).length() > 0)
                eq= eequation.get(i);
            String initv = "0";
            if (einitialvalu.length() >  i  && einitialvalu.get(i).length() > 0)
                initv= einitialvalu.get(i);
            String initvt = "0";
            if (einitialvalut.length() >  i  && einitialvalut.get(i).length() > 0)
                initvt= einitialvalut.get(i);
            // The description defaults to the state variable text joined to the name with "#"; a
            // user description replaces it with "#" followed by that text.
            String descr = VariableDB.ApiRes.StateVariable.descr() +"#"+ n;
            if (edescription.length() >  i  && edescription.get(i).length() > 0)
                descr = "#" + edescription.get(i);

            ode[0].ode(n, eq);
            if (descr.length() > 0)
                ode[0].descr(n, descr);
            else
                descr = "";
            init.set(n, initv);
            // The time-derivative initial value is stored under the name with "t" appended, so the
            // name "x" sets both "x" and "xt".
            init.set(n +"t", initvt);
        }
    }

    /**
     * Collects the non-empty names in row order and, if there are any, sets them as the states of
     * the model ODE tagged "ODE"; with no names, this method adds no ODE.
     */
    public void applyModel(Appl2Model model, BaseApplMode appl, PhysicsFeature container) {
        ParamValue ename = container.getParamValue(ApiRes.name.name());
        List<String> l = new ArrayList<String>();
         for (int i =0; i < ename.length(); i++){
            if (ename.get(i).length() > 0 )
                l.add(ename.get(i));
         }
         if (l.size() > 0){
             Ode ode = model.getOde("ODE", true);
             ode.state(l.toArray(new String[l.size()]));
         }
    }

    @Override
    public IApplFeature.Type getType() {
        return IApplFeature.Type.CONTRIBUTING;
    }

    /**
     * Creates one OdeVariable per non-empty name on the model's selection, using the same
     * description rule as updateModel.
     */
    public void applyConstraint(Appl2Model model, BaseApplMode appl, PhysicsFeature container) {
        ParamValue ename = container.getParamValue(ApiRes.name.name());
        ParamValue edescription = container.getParamValue(ApiRes.description.name());
         for (int i =0; i < ename.length(); i++){
            String n = ename.get(i);
            String descr = VariableDB.ApiRes.StateVariable.descr() + "#"+ n;
            if (edescription.length() >  i  && edescription.get(i).length() > 0)
                descr = "#" + edescription.get(i);
            if (n.length() > 0){
                model.createSubVariable(null, new OdeVariable(n) , descr , model.getSelection());
            }
         }
    }

    @Override
    public PairConstraint[] getVariableContributions(PhysicsFeature feature,
            BaseApplMode appl) {
        // The feature is its own constraint and shape contributor, so applyConstraint, updateModel
        // and applyModel above supply its model content.
        return new PairConstraint[]{this};
    }

    @Override
    public boolean isCustomFeature() {
        return true;
    }
    
   @Override
    public ModelContributor[] getShapeContributions(PhysicsFeature feature, BaseApplMode appl) {  
        return new ModelContributor[]{this};
   }

    @Override
    public int[] computeEDims(BaseApplMode mode, int shapeIndex) {
        int[] res = new int[1];
        res[0] = -1;
        return res;
    }
    
    /**
     * There are no domain expressions; the states are offered only through getGlobalPostExprs.
     */
    @Override
    public ExpressionInfo.Data[] getVectorDomainPostExprs(IApplMode mode, PhysicsFeature feature, int dim) {
        return new ExpressionInfo.Data[]{};
    }

    @Override
    public ExpressionInfo.Data[] getScalarDomainPostExprs(IApplMode mode, PhysicsFeature feature, int dim) {
        return new ExpressionInfo.Data[]{};    
    }

    @Override
    public ExpressionInfo.Data[] getGlobalPostExprs(IApplMode mode, PhysicsFeature feature) {
        // Each non-empty name becomes one expression, prefixed with the feature's short scope
        // through ParseUtil.prependScope and given an empty description. An all-empty table yields
        // an empty array.
        ArrayList<ExpressionInfo.Data> res = new ArrayList<ExpressionInfo.Data>();
        ParamValue names = feature.getParamValue(VariableDB.ApiRes.name.name());
        for (int i = 0 ; i < names.length(); i++){
            String n = names.get(i);
            if (n.length() > 0 )
                res.add(new ExpressionInfo.Data(ParseUtil.prependScope(n, feature.shortScopeDot()), ""));
        }
        return res.toArray(new ExpressionInfo.Data[0]);
    }

}
