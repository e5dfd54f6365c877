// Stand-in for the host program's com.zentaria.model.applapi.IVariableData (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.Material;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.Unit;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.util.MultiphysicsException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.interfaces.TreeNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The variable registry of a model, as the host reaches it ({@code model.physics().getVarData()}).
 */
public interface IVariableData {
    // Adding and evaluating variables
    void addScalarVariable(String name, String defn, Selection selection, VariableInfo vinfo);
    List<?> evaluateVariable(String name);
    Unit getUnit(String name, IUnitConverter converter);
    void evaluateModelExprs(Model model, StudyFeature studyFeature);
    void updateVariables(ModelEntity entity, boolean... silent);
    void resetVariables(ModelEntity provider);
    void resetAllVariables(Model model);
    void clearInSavePointModelAfterMultiphysics();
    void setFullMultiphysics(boolean fullMultiphysics);
    boolean isFullMultiphysics();
    void setEvaluatingModelExprs(boolean yesno);
    boolean isEvaluatingModelExprs();

    // Lookups
    IVariableContainer getVariable(String key);
    IVariableContainer getVariable(String key, String parentApplmodeName);
    IVariableContainer getScalarVariable(String key);
    Iterable<IVariableContainer> getScalarVariables();
    String[] getAllScalarVariables();
    int[] getSize(String key);
    boolean isVector(String key);
    boolean isMatrix(String key);
    String getScalarDescription(String key);
    String getDescription(String key);
    String getApplModeName(String key);
    String getProviderTag(String key);
    TreeNode getVariableTree(Iterable<IVariableContainer> preset, int edim, boolean edimIsMax);
    String[][] getTableOutput(String type, ModelEntity entity);

    // Functions and names
    void addFunctions(String signature, String applModeName);
    void removeFunction(String name);
    String[] getAllFunctions();
    boolean hasFunction(String name);
    void addFieldName(String name);
    HashMap<String, String> getModeNames();
    String getFullScalarVariableName(String shortname, String scope);
    String getFullFunctionName(String shortname, String scope);
    String replaceWithCompleteNames(String expr, String scope);
    String replaceWithCompleteTensorNames(String expr, String scope);
    String getShortVariableName(String name, String scope);
    String getShortFunctionName(String name, String scope);
    String setXmeshScopeToFunctions(String expr, String scope);
    String replaceWithShortNames(String expr, String scope);
    String replaceTensorVarWithShortNames(String expr, String scope);
    String checkRemoveRoot(String expr);

    // Materials, groups, listeners and exceptions
    void addMaterialRequest(PhysicsFeature feature, String data, IVariableContainer container);
    HashMap<String, String> getRequestedMaterialProperties(Material material);
    HashMap<Integer, Selection> getRequestedMaterialSelection(String geom);
    void addGroupPriority(String pathTag, Integer priority);
    void addGroupCategory(String parentTag, String childTag, String description);
    void updateInputListeners(Model model, boolean veryQuiet, boolean notify);
    Collection<MultiphysicsException> getExceptions();
    IVariableData addException(MultiphysicsException exception);
}
