/*
 * Exercises the variable registry of a fresh model: each test builds one geometry, a spatial frame
 * and the registry in setUp, adds variables on domain selections and reads them back as ordered
 * (value, selection) pieces. The tests cover overlapping contributions combined with or without an
 * operator, the variable tree, the table output, and writing the registry into the model's
 * expression groups. They also cover rejected names, shapes and definitions, and updates in which
 * a multiphysics provider adds one variable per stage and reports licences.
 */
package com.zentaria.applapi.variables;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.Expr;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.MultiphysicsContributor;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.util.exceptions.LicenseException;
import com.zentaria.util.exceptions.PhysicsAPIException;
import com.zentaria.util.interfaces.TreeNode;
import com.zentaria.util.license.LicenseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J7: the variable registry as the host reaches it through {@code model.physics().getVarData()}. */
class VariableRegistryTest {

    /**
     * Made anew before every test, so no registry state carries over between tests.
     */
    private Model model;
    private VariableManager vm;

    @BeforeEach
    void setUp() {
        model = new Model("mod1");
        // The geometry must exist before domains() builds selections on "geom1", and the frame
        // "spatial1" is named by the weak variable in the rejection test.
        model.geom().create("geom1", "2").setNEntities(4, 4, 2);
        model.frame().create("spatial1", "geom1");
        // The cast gives the tests the registry's own methods, such as addScalarVariable and
        // updateVariables.
        vm = (VariableManager) model.physics().getVarData();
    }

    /**
     * Entities of dimension 2 on geom1; domains(1, 2) reads back as [1, 2] through entities(2).
     */
    private Selection domains(int... entities) {
        return new Selection(model, "geom1", 2).set(entities);
    }

    /** Each (value, selection) piece as "value@[entities]". */
    private List<String> pieces(String variable) {
        // Keeps the order that evaluateVariable returns, which the assertions depend on, e.g.
        // "7@[2]" before "5@[1]".
        List<String> result = new ArrayList<>();
        for (ValueSelection<String> piece : vm.evaluateVariable(variable)) {
            result.add(piece.value + "@" + Arrays.toString(piece.selection.entities(2)));
        }
        return result;
    }

    @Test
    void j7_addEvaluateTreeTableAndWriteTheModel() {
        // The reset comes first because the two lookups below read variables that it adds.
        vm.resetAllVariables(model);
        // VariableUtils.addDefinitionVariables: the physical constants and the definition variables
        assertEquals("9.80665[m/s^2]", vm.evaluateVariable("root.g_const").get(0).value);
        assertEquals("0", vm.evaluateVariable("root.isRHS").get(0).value);

        vm.addScalarVariable("root.c.x", "2*y", domains(1, 2), VariableInfo.expression(model).description("X_variable"));
        assertEquals(List.of("2*y@[1, 2]"), pieces("root.c.x"));
        // A scalar variable reports the size {1, 1}.
        assertArrayEquals(new int[]{1, 1}, vm.getSize("root.c.x"));
        // the tree: ungrouped variables at the top, grouped ones below their group's node
        vm.addScalarVariable("root.c.g", "1", domains(1), VariableInfo.expression(model).description("G").group("Definitions"));
        TreeNode tree = vm.getVariableTree(vm.getScalarVariables(), 2, false);
        assertEquals("X_variable", tree.getChildren("root.c.x")[0].getAttribute("description"));
        assertEquals("G", tree.getChildren("Definitions")[0].getChildren("root.c.g")[0].getAttribute("description"));
        String[][] rows = vm.getTableOutput("Expression", model);
        String[] row = null;
        // Column 1 holds the name without its "root." prefix; the last matching row wins, and if
        // none matches, row stays null and the array assertion fails.
        for (String[] r : rows) {
            if (r[1].equals("c.x")) {
                row = r;
            }
        }
        // The selection column renders the geometry and its dimension-2 entities as "geom1:{2=[1,
        // 2]}".
        assertArrayEquals(new String[]{null, "c.x", "2*y", "", "X_variable", "geom1:{2=[1, 2]}", "", "0"}, row);

        // Writes the registry into the model's expression groups, which the loop below scans.
        vm.evaluateModelExprs(model, null);
        List<String> written = new ArrayList<>();
        // Every group is searched, since the test fixes only the name, value, description and
        // entities of the result.
        for (Expr group : model.variable()) {
            for (String name : group.varnames()) {
                if (name.equals("c.x")) {
                    written.add(name + "=" + group.getString(name) + " " + group.descr(name) + " on "
                            + Arrays.toString(group.selection().entities(2)));
                }
            }
        }
        // the short name in the group's scope, the value with its names completed
        assertEquals(List.of("c.x=2*root.y X_variable on [1, 2]"), written);
    }

    @Test
    void j7_variableEntryCombinesOverlappingContributions() {
        // no operator: the later contribution overrides on the overlap
        vm.addScalarVariable("root.c.z", "5", domains(1, 2), VariableInfo.expression(model).description("Z"));
        // Domain 2 lies in both selections, so it takes "7" and domain 1 keeps "5"; the newer
        // piece is listed first.
        vm.addScalarVariable("root.c.z", "7", domains(2), VariableInfo.expression(model).description("Z"));
        assertEquals(List.of("7@[2]", "5@[1]"), pieces("root.c.z"));

        // an operator joins old and new on the overlap only
        vm.addScalarVariable("root.c.x", "2*y", domains(1, 2), VariableInfo.expression(model).description("X"));
        // With add(true) and "+", both values are parenthesised and joined on the overlap only:
        // (2*y)+(3) on domain 2, while domain 1 keeps 2*y.
        vm.addScalarVariable("root.c.x", "3", domains(2), VariableInfo.expression(model).description("X").add(true).operator("+"));
        assertEquals(List.of("(2*y)+(3)@[2]", "2*y@[1]"), pieces("root.c.x"));

        // if(cond): the new value where cond holds, else the old one
        vm.addScalarVariable("root.c.k", "1", domains(1, 2), VariableInfo.expression(model).description("K"));
        // The old value becomes the else branch: if(t>0,2,1) on domain 2.
        vm.addScalarVariable("root.c.k", "2", domains(2), VariableInfo.expression(model).description("K").operator("if(t>0)"));
        assertEquals(List.of("if(t>0,2,1)@[2]", "1@[1]"), pieces("root.c.k"));
    }

    @Test
    void j7_registryRejectsIllegalNamesShapesAndDefinitions() {
        VariableInfo info = VariableInfo.expression(model).description("X");
        // A name without the "root." prefix is refused with the message key
        // "Illegal_variable_name".
        PhysicsAPIException noRoot = assertThrows(PhysicsAPIException.class,
                () -> vm.addScalarVariable("c.x", "1", domains(1), info));
        assertEquals("Illegal_variable_name", noRoot.getMessage());

        SymbolicTensor vectorName = new SymbolicTensor(new NDimCoordsys(2), null, "root.c.v", new int[]{2, 1});
        SymbolicTensor vectorValue = new SymbolicTensor(new NDimCoordsys(2), null, new String[]{"a", "b"});
        SymbolicTensor threeValues = new SymbolicTensor(new NDimCoordsys(3), null, new String[]{"a", "b", "c"});
        // The first contribution of the 2-by-1 vector succeeds on domain 1 and fixes its shape.
        vm.addVariable(vectorName, vectorValue, domains(1), info);
        // Three values in a 3D coordinate system do not fit that shape, so the second contribution
        // is refused.
        assertThrows(PhysicsAPIException.class, () -> vm.addVariable(vectorName, threeValues, domains(2), info));

        // With a shape info and a null definition, the message is the one asserted here.
        assertEquals("Can only add XMesh variables without definition", assertThrows(RuntimeException.class,
                () -> vm.addScalarVariable("root.c.y", null, domains(1), VariableInfo.shape(2, model))).getMessage());
        PhysicsAPIException notScalar = assertThrows(PhysicsAPIException.class,
                () -> vm.addWeakVariable(vectorValue, VariableInfo.weak(4, "spatial1", model), domains(1)));
        assertEquals("Weak_expression_can_only_be_scalar", notScalar.getMessage());
        // a variable rejected on its first contribution leaves no empty entry: the model is still written
        vm.evaluateModelExprs(model, null);
        // The accepted vector's first component, root.c.v1, holds "a" on domain 1.
        assertEquals(List.of("a@[1]"), pieces("root.c.v1"));
    }

    /** A model entity that defines a variable in each multiphysics stage and reports the given licences. */
    static class Provider extends ModelEntity implements MultiphysicsContributor {
        /**
         * Returned unchanged from every multiphysics call.
         */
        private final LicenseType[][] licenses;
        /**
         * Counts the calls and names the variable of each stage, so stage n adds root.mod1.qn.
         */
        int stages;

        Provider(Model model, String tag, LicenseType[][] licenses) {
            super(model, tag);
            this.licenses = licenses;
        }

        @Override
        public LicenseType[][] multiphysics(StudyFeature study, EVAL eval) {
            // The increment comes before the name is built, so the first stage adds q1.
            stages++;
            VariableManager vm = (VariableManager) getModel().physics().getVarData();
            vm.addScalarVariable("root.mod1.q" + stages, "4*x", new Selection(getModel(), "geom1", 2).set(new int[]{1}),
                    VariableInfo.expression(this).description("Q"));
            return licenses;
        }

        @Override
        public boolean muteMultiphysics() {
            return false;
        }
    }

    @Test
    void j7_updateVariablesRunsTheProviderAndChecksOutItsLicences() {
        // An empty licence array, so no checkout can refuse this provider.
        Provider free = new Provider(model, "prov1", new LicenseType[0][]);
        vm.updateVariables(free);
        // One multiphysics call per EVAL value; the last stage's variable holds 4*x on domain 1.
        assertEquals(EVAL.VALUES.size(), free.stages);
        assertEquals(List.of("4*x@[1]"), pieces("root.mod1.q" + EVAL.VALUES.size()));
        // a variable that no entity provides stays when the provider's variables are made anew
        vm.addScalarVariable("root.c.n", "1", domains(1), VariableInfo.expression(null).description("N"));
        vm.updateVariables(free);
        assertEquals(List.of("1@[1]"), pieces("root.c.n"));

        // the licence stand-in refuses every licence named: the first stage already ends the update
        Provider licensed = new Provider(model, "prov2", new LicenseType[][]{{new LicenseType("PML_MODULE")}});
        // The first stage adds q1 and returns the licence, and the refusal then ends the update.
        LicenseException refused = assertThrows(LicenseException.class, () -> vm.updateVariables(licensed));
        assertEquals("Could_not_obtain_license_for#PML_MODULE", refused.getMessage());
        // Only one stage ran before the exception.
        assertEquals(1, licensed.stages);
        // a silent update skips the multiphysics stages and with them the checkout
        vm.updateVariables(licensed, true);
        // The count stays at 1 because the silent update made no further multiphysics call.
        assertEquals(1, licensed.stages);
    }
}
