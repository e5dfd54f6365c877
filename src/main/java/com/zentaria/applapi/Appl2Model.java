package com.zentaria.applapi;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.MaterialResourceVariable;
import com.zentaria.applapi.util.PhysicalQuantityInput;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Coeff;
import com.zentaria.model.internal.CoeffFeature;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.Init;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalConstantID;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.param.ParamSpec;

import java.util.List;

public interface Appl2Model {

    String resolveName(String dependentQuantity);

    String createMinimumOperator(String operation, String... lbls);

    String createMaximumOperator(String operation, String... lbls);

    String createTableFunction(String op, String interpolant, boolean isAbsoluteVariableName);

    String createGeneralExtrusion(String op, FrameType srcFrame, String[] dstMap, boolean isAbsoluteVariableName, String method);

    String createAverageOperator(String op, FrameType srcFrame, boolean isAbsoluteVariableName);

    Ode getOde(String name, boolean global);

    Ode[] getOdes();

    void addOdeVariables(Ode ode, String[] names, List<SymbolicTensor> variables);

    void addOdeVariables(Ode ode, List<SymbolicTensor> variables);

    void addGlobalConstraint(SymbolicTensor expression, SymbolicTensor force);

    Init getInit();

    String getGeomTag();

    int getIntegrationOrder();

    int getDefaultShapeOrder();

    int getIndex(String frame);

    String getDiscretizationLevel(IDiscretizationInfo info);

    ShapedVariable getQuantityVariable(IPhysicalQuantity quantity, String... frames);

    ShapedVariable getVariableByName(String name);

    ShapedVariable[] getQuantityVariables(IPhysicalQuantity quantity);

    ShapedVariable[] getVariablesByName(String name);

    SymbolicTensor createVariable(VariableDataBase variableData);

    SymbolicTensor createVariable(VariableDataBase variableDataBase, AbstractDim abstractDim);

    /**
     * Create a physical constant variable for the given physical constant argument.
     *
     * @param pconst The physical constant
     * @return A new symbolic tensor
     */
    SymbolicTensor createConstantVariable(PhysicalConstantID pconst);

    SymbolicTensor createSelectedVariable(VariableDataBase variableData, String name, Selection selection);

    SymbolicTensor createParamVariable(String name, ParameterContainer container);

    SymbolicTensor createParamVariable(String space, ParameterContainer container, AbstractDim valueSpec, AbstractDim refSpec);

    SymbolicTensor createVariableWithNames(VariableDataBase variableData, String[] names);

    VariableInfo getVariableInfo();

    VariableInfo getVariableInfo(int expectedSize);

    VariableInfo getDefaultVariableInfo();

    VariableInfo getVariableInfo(int expectedSize, FrameType frameType);

    VariableInfo getParamVariableInfo(ParamSpec paramSpec, VariableInfo fallback);

    /**
     * Add the given variable for the variable data.
     *
     * @param variableData the variable data description
     * @param variable variable to add
     * @param assigns assignment modifiers
     * @return a new SymbolicTensor containing the variable
     * @see VarAssign
     */
    SymbolicTensor addVariable(VariableDataBase variableData, SymbolicTensor variable, VarAssign... assigns);

    /**
     * Add the given variable for the variable data.
     *
     * @param variableData the variable data description
     * @param variable variable to add
     * @param variableInfo variable information
     * @return a new SymbolicTensor containing the variable
     */
    SymbolicTensor addVariable(VariableDataBase variableData, SymbolicTensor variable, VariableInfo variableInfo);

    /**
     * This overload takes the variable before the name, while the four-argument overload below
     * takes the name before the variable.
     */
    SymbolicTensor addNamedVariable(VariableDataBase variableData, SymbolicTensor variable, String name, VarAssign... assigns);

    /**
     * Add the given variable for the variable data under the given name.
     *
     * @param variableData the variable data description
     * @param variable variable to add
     * @param name variable name, e.g. index name for indexed variables
     * @param variableInfo variable information
     *
     * @return a new SymbolicTensor containing the variable
     */
    SymbolicTensor addNamedVariable(VariableDataBase variableData, String name, SymbolicTensor variable, VariableInfo variableInfo);

    void createPhysicsArrays(String[] baseNames, String[] updateNames);

    void addBoundConstraints(String[] baseNames, String[] updateNames, String[] joinStrings);

    /**
     * A bare null as the fourth argument matches both this and the VariableInfo overload, so the
     * call does not compile; cast the null to pick one.
     */
    SymbolicTensor createSelectedVariable(VariableDataBase variableData, SymbolicTensor variable, Selection selection, VarAssign... assigns);

    SymbolicTensor createNamedSelectedVariable(VariableDataBase variableData, String name, SymbolicTensor variable, Selection selection, VariableInfo... complements);

    SymbolicTensor createNamedSelectedVariable(VariableDataBase variableData, String name, SymbolicTensor variable, Selection selection, AbstractDim valueDim, VariableInfo... complements);

    SymbolicTensor createSelectedVariable(VariableDataBase variableData, SymbolicTensor variable, Selection selection, AbstractDim valueSpec, VariableInfo complement);

    SymbolicTensor createSelectedVariable(VariableDataBase variableData, SymbolicTensor variable, Selection selection, VariableInfo variableInfo);

    ShapedVariable createSubVariable(IPhysicalQuantity quantity, ShapedVariable variable, String subName, Selection selection, VarAssign... assigns);

    /**
     * @param variable variable to apply the sub-variables for
     * @param selection the target selection
     * @param refSpec ref spec of sub-variables
     * @param complement complementary variable spec
     * @return a new shaped variable containing the sub-variable
     */
    ShapedVariable createSubVariable(ShapedVariable variable, Selection selection, AbstractDim refSpec, VariableInfo complement);

    /**
     * @param variable variable to apply the sub-variables for
     * @param selection the target selection
     * @param complement complementary variable spec
     * @return a new shaped variable containing the sub-variable
     */
    ShapedVariable createSubVariable(ShapedVariable variable, Selection selection, VariableInfo complement);

    SymbolicTensor createReferenceVariable(VariableDataBase variableData, PhysicsFeature physicsFeature, VariableInfo variableInfo);

    /**
     * The flags may be omitted. A bare null as the third argument matches all three applySelection
     * overloads and does not compile.
     */
    void applySelection(SymbolicTensor symbTensor, Selection selection, boolean... forcedUseIntersect);

    void applySelection(SymbolicTensor symbTensor, Selection selection, AbstractDim spec);

    void applySelection(SymbolicTensor symbTensor, Selection selection, VariableInfo complement);

    void addConstraint(SymbolicTensor var, Selection selection, VariableInfo vi);

    boolean isEnabled();

    void linkVariables(SymbolicTensor symbTensor1, SymbolicTensor symbTensor2, Selection s, VariableInfo proxy);

    void addWeakConstraint(SymbolicTensor src, SymbolicTensor dst, Selection selection, VariableInfo vi);

    void addMeshInteriorWeak(SymbolicTensor var, Selection selection, VariableInfo vi);

    SymbolicTensor createIntegrationVariable(VariableDataBase variableData, String prefix, SymbolicTensor symbTensor, Selection selection, Frame frame, VarAssign... assigns);

    SymbolicTensor createIntegrationVariable(VariableDataBase variableData, String prefix, SymbolicTensor symbTensor, Selection selection, int integrationOrder, Frame frame, VarAssign... assigns);

    /**
     * Create a variable for the given physics feature.
     *
     * @param name name of the variable
     * @param physicsFeature the physics feature of the variable
     * @param variableInfo variable info
     * @return a new symbolic tensor for the given physics variable
     */
    SymbolicTensor createFeatureParamVariable(String name, PhysicsFeature physicsFeature, VariableInfo variableInfo);

    SymbolicTensor createFeatureParamVariable(String name, PhysicsFeature physicsFeature, AbstractDim valueSpec, VariableInfo variableInfo);

    SymbolicTensor createIndexedVariable(String name, int indexed, String indexName, PhysicsFeature physicsFeature, VariableInfo... complement);

    SymbolicTensor createIndexedVariable(String name, int indexed, String indexName, PhysicsFeature physicsFeature, AbstractDim dim, VariableInfo... complement);

    SymbolicTensor createNamedPhysicsVariable(String name, String indexName, PhysicsFeature physicsFeature, VariableInfo... complement);

    String getVariableName(VariableDataBase variableData);

    SymbolicTensor createMaterialVariable(MaterialResourceVariable mrv, PhysicsFeature physicsFeature, VariableInfo variableInfo);

    SymbolicTensor createMaterialVariable(MaterialResourceVariable materialResourceVariable, PhysicsFeature physicsFeature, AbstractDim refSpec, VariableInfo variableInfo);

    SymbolicTensor createMaterialParamVariable(String name, String rvType, MaterialResourceVariable materialResourceVariable, PhysicsFeature physicsFeature, AbstractDim valueSpec, VariableInfo variableInfo);

    SymbolicTensor createMaterialVariableForDims(MaterialResourceVariable materialResourceVariable, PhysicsFeature physicsFeature, AbstractDim refSpec);

    /**
     * createPhysicsVariableAlt takes exactly the same parameters, so the two cannot be overloads
     * of one name.
     */
    SymbolicTensor createPhysicsVariable(VariableDataBase variableData, PhysicsFeature physicsFeature, VarAssign... assigns);

    /**
     * Create new variable instance for the given physics feature, variable data and
     * variable assignments.
     *
     * @param variableData the variable data description
     * @param physicsFeature the physics feature of the variable
     * @param assigns assignment modifiers
     * @return the new variable
     */
    SymbolicTensor createPhysicsVariableAlt(VariableDataBase variableData, PhysicsFeature physicsFeature, VarAssign... assigns);

    /**
     * createTensorVariableAlt takes exactly the same parameters, so the two cannot be overloads of
     * one name.
     */
    SymbolicTensor createTensorVariable(PhysicalQuantityInput v, ParameterContainer paramContainer);

    /**
     * Create a new variable instance for the given parameter container
     *
     * @param variableData the physical quantity input
     * @param paramContainer the parameter container
     * @return a new variable
     */
    SymbolicTensor createTensorVariableAlt(PhysicalQuantityInput variableData, ParameterContainer paramContainer);

    SymbolicTensor createTensorVariable(PhysicalQuantityInput v, ParameterContainer paramContainer, AbstractDim valueSpec, boolean createReference);

    FrameType getFrameType();

    AbstractDim getCurrentValueSpec();

    AbstractDim[] getValueSpecs();

    AbstractDim getValueSpec(FrameType frameType);

    AbstractDim getValueSpecAlt(FrameType frameType);

    void setValueSpec(AbstractDim valueSpec);

    Model getModel();

    VariableManager getVariableRegistry();

    Selection getSelection();

    StudyFeature getStudyFeature();

    boolean isAnalysisSupported(AnalysisID... analysisId);

    boolean hasGeometricNonlinearity();

    String getScope();

    String getComponentScope();

    Physics getPhysics();

    ModelEntity getModelEntity();

    String getFieldId(String fieldName);

    /**
     * Deprecated, yet still abstract, so every implementation must still provide it.
     */
    @Deprecated
    CoeffFeature getCoeffFeature(Coeff coeff);

    /**
     * Deprecated, yet still abstract, so every implementation must still provide it.
     */
    @Deprecated
    Coeff createCoeff(String[] variables, int[] resolution, Frame variablesLocation);

    enum VarAssign {
        /**
         * Replace an existing variable.
         */
        REPLACE,
        /**
         * Announce new variable assignment
         */
        ANNOUNCE,
        /**
         * No announcing
         */
        NOANNOUNCE,

        /**
         * Add rather than replacing.
         */
        ADD,
        NOEVALUATE,
        NOPLOT,
    }
}
