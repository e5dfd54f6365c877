// Stand-in for the host program's com.zentaria.model.applapi.VariableInfo (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.util.MultiphysicsUtil;
import com.zentaria.util.exceptions.FlException;

/**
 * The kind of a variable contribution and every flag set on it. The setters are chainable; each
 * getter gives back what was set. The factories take the providing entity.
 */
public class VariableInfo implements Cloneable {
    public enum Type {
        Expression, Shape, Weak, Constraint, Integration, XMesh, Summation
    }

    private Type type;
    private ModelEntity provider;
    private int order;
    private String frameTag;
    private String shape;
    private String description;
    private String[] descriptions;
    private String group;
    private String unit;
    private IPhysicalQuantity id;
    private String subApp;
    private String operator;
    private String materialParam;
    private String announceTag;
    private boolean doPlot = true;
    private boolean hide;
    private boolean add;
    private boolean mul;
    private boolean slit;
    private boolean noEval;
    private boolean announce;
    private boolean useConditional = true;
    private boolean src2dst;
    private boolean useWeak;
    private boolean constrVar;
    private boolean doPlotDerivatives;
    private boolean realValueType;
    private boolean rightHandSide;
    private boolean addSpatialDerivatives = true;
    private boolean addPublicTimeDerivatives = true;
    private boolean constantDVol;
    private boolean useIOmega;
    private boolean useFullScope;
    private boolean encrypt;
    private boolean doMultigrid = true;
    private boolean useSum;

    protected VariableInfo(Type type, ModelEntity provider) {
        this.type = type;
        this.provider = provider;
    }

    public static VariableInfo expression(ModelEntity provider) {
        return new VariableInfo(Type.Expression, provider);
    }

    public static VariableInfo xmesh(ModelEntity provider) {
        return new VariableInfo(Type.XMesh, provider);
    }

    public static VariableInfo shape(int order, ModelEntity provider) {
        return new VariableInfo(Type.Shape, provider).order(order);
    }

    public static VariableInfo weak(int order, String frameTag, ModelEntity provider) {
        VariableInfo vi = new VariableInfo(Type.Weak, provider).order(order);
        vi.frameTag = frameTag;
        return vi;
    }

    public static VariableInfo integration(int order, Frame frame, ModelEntity provider) {
        VariableInfo vi = new VariableInfo(Type.Integration, provider).order(order);
        vi.frameTag = frame == null ? null : frame.tag();
        return vi;
    }

    public static VariableInfo constraint(String shape, ModelEntity provider) {
        VariableInfo vi = new VariableInfo(Type.Constraint, provider);
        vi.shape = shape;
        return vi;
    }

    public VariableInfo copy() {
        try {
            return (VariableInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new FlException(e);
        }
    }

    /** Joins the settings of another contribution to the same variable into this one. */
    public VariableInfo merge(VariableInfo other) {
        if (other.type != type) {
            FlException e = new FlException("Variable_types_differ");
            e.addParameterPair("Type", type.name());
            e.addParameterPair("Other_type", other.type.name());
            throw e;
        }
        if (description == null) description = other.description;
        if (descriptions == null) descriptions = other.descriptions;
        if (group == null) group = other.group;
        if (unit == null) unit = other.unit;
        if (id == null) id = other.id;
        if (subApp == null) subApp = other.subApp;
        if (frameTag == null) frameTag = other.frameTag;
        if (shape == null) shape = other.shape;
        if (announceTag == null) announceTag = other.announceTag;
        announce |= other.announce;
        doPlot |= other.doPlot;
        return this;
    }

    public Type type() { return type; }
    public ModelEntity getProvider() { return provider; }
    public Physics getModelApplMode() { return provider == null ? null : MultiphysicsUtil.getContainingPhysics(provider); }

    public int order() { return order; }
    public VariableInfo order(int order) { this.order = order; return this; }
    public String frameTag() { return frameTag; }
    public String shape() { return shape; }

    public String description() { return description; }
    public VariableInfo description(String description) { this.description = description; return this; }
    public String[] descriptions() { return descriptions; }
    public VariableInfo descriptions(String[] descriptions) { this.descriptions = descriptions; return this; }
    public String group() { return group; }
    public VariableInfo group(String group) { this.group = group; return this; }
    public String unit() { return unit; }
    public VariableInfo unit(String unit) { this.unit = unit; return this; }
    public IPhysicalQuantity id() { return id; }
    public VariableInfo id(IPhysicalQuantity id) { this.id = id; return this; }
    public String subApp() { return subApp; }
    public VariableInfo subApp(String subApp) { this.subApp = subApp; return this; }
    /** The operator that combines contributions; an additive variable adds them unless another is set. */
    public String operator() { return operator != null || !add ? operator : "+"; }
    public VariableInfo operator(String operator) { this.operator = operator; return this; }
    public String materialParam() { return materialParam; }
    public VariableInfo materialParam(String materialParam) { this.materialParam = materialParam; return this; }

    public boolean announce() { return announce; }
    public VariableInfo announce(boolean announce) { this.announce = announce; return this; }
    public String announceTag() { return announceTag; }
    public VariableInfo announce(String tag) { this.announceTag = tag; return this; }

    public boolean doPlot() { return doPlot; }
    public VariableInfo doPlot(boolean doPlot) { this.doPlot = doPlot; return this; }
    public boolean hide() { return hide; }
    public VariableInfo setHide(boolean hide) { this.hide = hide; return this; }
    public boolean add() { return add; }
    public VariableInfo add(boolean add) { this.add = add; return this; }
    public boolean mul() { return mul; }
    public boolean isSlit() { return slit; }
    public boolean noEval() { return noEval; }
    public VariableInfo noEval(boolean noEval) { this.noEval = noEval; return this; }
    public boolean useConditional() { return useConditional; }
    public VariableInfo useConditional(boolean useConditional) { this.useConditional = useConditional; return this; }
    public boolean src2dst() { return src2dst; }
    public VariableInfo src2dst(boolean src2dst) { this.src2dst = src2dst; return this; }
    public boolean useWeak() { return useWeak; }
    public VariableInfo useWeak(boolean useWeak) { this.useWeak = useWeak; return this; }
    public boolean isConstrVar() { return constrVar; }
    public VariableInfo isConstrVar(boolean constrVar) { this.constrVar = constrVar; return this; }
    public boolean doPlotDerivatives() { return doPlotDerivatives; }
    public VariableInfo doPlotDerivatives(boolean doPlotDerivatives) { this.doPlotDerivatives = doPlotDerivatives; return this; }
    public boolean realValueType() { return realValueType; }
    public VariableInfo realValueType(boolean realValueType) { this.realValueType = realValueType; return this; }
    public boolean rightHandSide() { return rightHandSide; }
    public boolean addSpatialDerivatives() { return addSpatialDerivatives; }
    public VariableInfo addSpatialDerivatives(boolean add) { this.addSpatialDerivatives = add; return this; }
    public boolean addPublicTimeDerivatives() { return addPublicTimeDerivatives; }
    public VariableInfo addPublicTimeDerivatives(boolean add) { this.addPublicTimeDerivatives = add; return this; }
    public boolean constantDVol() { return constantDVol; }
    public boolean useIOmega() { return useIOmega; }
    public boolean useFullScope() { return useFullScope; }
    public boolean encrypt() { return encrypt; }
    public boolean doMultigrid() { return doMultigrid; }
    public boolean useSum() { return useSum; }
}
