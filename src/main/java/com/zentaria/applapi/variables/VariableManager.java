package com.zentaria.applapi.variables;

import com.zentaria.applapi.AbstractApplFeature;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DomainFeature;
import com.zentaria.applapi.DomainType;
import com.zentaria.applapi.MultiphysicsMode;
import com.zentaria.applapi.PhysicsFeatureAccessor;
import com.zentaria.applapi.VariableBuilder;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.MaterialResourceVariable;
import com.zentaria.applapi.util.MaterialSelectionVar;
import com.zentaria.applapi.util.PhysicsUtil;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.model.applapi.FeatureInputEvent;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IVariableContainer;
import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.applapi.VariableInfo.Type;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.Material;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.MultiphysicsContributor;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.SelectionEntity;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.Unit;
import com.zentaria.model.internal.events.MultiphysicsEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.simulation.components.Component;
import com.zentaria.model.simulation.components.InstContext;
import com.zentaria.model.simulation.components.Repository;
import com.zentaria.model.simulation.components.SimClass;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.model.util.MultiphysicsException;
import com.zentaria.model.util.MultiphysicsUtil;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.PhysicsAPIException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.interfaces.TreeNode;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EObject;

public class VariableManager implements IVariableData {
	/**
	 * Reset to false at the start of evaluateModelExprs; otherwise changed only through
	 * setEvaluatingModelExprs.
	 */
	boolean evaluatingModelExprs = false;
	/**
	 * When true, addVariableForKey (Expression type) and addWeakVariable pass their pieces through
	 * splitContributions; addConstraintVariable ignores it.
	 */
	boolean fullMultiphysics = false;
	
	/**
	 * Keyed by each non-zero component's assembled text, and also by base names listed in
	 * invalidKeys; one entry can sit under several keys. putVariable rejects keys here that lack
	 * the "root." prefix.
	 */
	private HashMap<String,IVariableContainer> scalarVariables = new LinkedHashMap<String, IVariableContainer>();
	/**
	 * One entry per tensor, keyed by its base name.
	 */
	private HashMap<String,IVariableContainer> variables = new LinkedHashMap<String, IVariableContainer>();
	/**
	 * Keyed by generated tags of the form scope + "weak$" + n, one entry per contribution piece.
	 */
	private HashMap<String,IVariableContainer> weakVariables = new LinkedHashMap<String, IVariableContainer>();
	/**
	 * Keyed by generated tags of the form scope + "constr$" + n; each entry holds a primal and a
	 * dual contribution.
	 */
	private HashMap<String,IVariableContainer> constrVariables = new LinkedHashMap<String, IVariableContainer>();
	/**
	 * Function signature to scope name; addFunctions requires both to start with "root.", and the
	 * scope may be null.
	 */
	private HashMap<String,String> functions = new HashMap<String, String>();
	
	/**
	 * Maps each registration key to its tensor's base name; the entry is written before the null
	 * check on the base name, and its key set drives the tensor-name translation methods.
	 */
	Map<String,String> baseNameKeys = new HashMap<String, String>();
	/**
	 * Base names whose new contribution had a different size from the registered entry; these
	 * names are looked up in scalarVariables when the provider is removed.
	 */
	private Set<String> invalidKeys = new HashSet<String>();
	/**
	 * Request string to every container that asked for it; a container can appear more than once,
	 * and removeMaterialRequest drops the key once its list is empty.
	 */
	HashMap<String,Collection<IVariableContainer>> materialRequests = new LinkedHashMap<String, Collection<IVariableContainer>>();
	/**
	 * Only the key set is read; values are always null.
	 */
	private Map<String,Object> fieldNames = new HashMap<String,Object>();
	private HashMap<String,String> modeNames = new HashMap<String, String>();
	
	/**
	 * Top-level group categories; nested categories hang under each one's children map.
	 */
	private HashMap<String,GroupCategory> groupCategories = new HashMap<String, VariableManager.GroupCategory>();
	
	/**
	 * Created on demand by getRepository and dropped by resetRepository; evaluateModelExprs and
	 * findComponent read this field directly instead of calling getRepository.
	 */
	private Repository repository;
	private FeatureInputRegistry inputListeners = new FeatureInputRegistry();
	/**
	 * Exposed only through getIntRuleCache; clearAll does not empty it.
	 */
	private Map<String,String> intRuleCache = new HashMap<String, String>();
	/**
	 * Insertion-ordered by MultiphysicsException.getKey(); recordException keeps the first
	 * exception for each key.
	 */
	private HashMap<String, MultiphysicsException> exceptions = new LinkedHashMap<String, MultiphysicsException>();
	
	public VariableManager() {
	}

//	** Variable interface **

	public void addScalarVariable(String name, String defn, Selection selection, VariableInfo vinfo) {
		// The name tensor doubles as the value for XMesh variables, while Expression variables
		// parse defn into their own tensor; any other type is rejected before anything is stored.
		SymbolicTensor st = new SymbolicTensor(name);
		SymbolicTensor val;
		if (vinfo.type().equals(Type.XMesh)) {
			val = st;
		} else if (vinfo.type().equals(Type.Expression)) {
			val = new SymbolicTensor(defn);
		} else {
			throw new RuntimeException("Can only add XMesh variables without definition");
		}
		
		// An inheriting selection is split into one SimpleSelection per dimension holding only
		// that dimension's entities, so each addVariable call sees a single dimension.
		if (selection.isInheriting()) {
			for (int dim : selection.dimension()) {
				SimpleSelection sel = new SimpleSelection(selection.getModel(), selection.geom(), dim);
				sel.set(selection.entities(dim));
				this.addVariable(st, val, sel, vinfo);
			}
		} else {
			this.addVariable(st, val, selection, vinfo);
		}
	}

	/**
	 * Uses the tensor's own name as the registration key, so baseNameKeys maps the name to itself.
	 */
	public void addVariable(SymbolicTensor st, SymbolicTensor value, Selection sel, VariableInfo vinfo) {
		addVariableForKey(st.getName(), st, value, sel, vinfo);
	}

	public void addVariableForKey(String key, SymbolicTensor name, SymbolicTensor value, Selection sel, VariableInfo vinfo) {
		// The announce and id changes made further down are applied to the object returned by
		// copy().
		vinfo = vinfo.copy();
		String baseName = name.getName();
		baseNameKeys.put(key, baseName);
		
		if (baseName == null) {
			return;
		}

		// An existing entry whose size differs from the new value is handled in one of three ways
		// before the normal path runs.
		VariableEntry container = (VariableEntry) variables.get(baseName);
		if (container != null && !Arrays.equals(container.getSize(), value.getDims())) {
			// A scalar entry is replaced: the base name is marked invalid and removed from
			// variables, so a new entry with the new size is created below.
			if (container.getContainer().isScalar()) {
				invalidKeys.add(baseName);
				variables.remove(baseName);
				container = null;
			} else if (value.isScalar() && !value.getComponent(0).isZero()){ 
				container = (VariableEntry) scalarVariables.get(baseName);
				if (container == null) {
					container =  new VariableEntry(key, name);
					putVariable(baseName, container, scalarVariables);
					invalidKeys.add(baseName);
				}
			}
		}
		// Records whether the entry still has to be registered; the registration happens only
		// after the first contribution has been added.
		boolean created = container == null;
		if (container == null) {
			container = new VariableEntry(key, name);
			// Compares component counts against whatever variables still holds under this base
			// name; after a scalar entry was removed above there is nothing to compare.
			checkCompatible(baseName, name);
			if (vinfo.mul() && !name.isSquare()) {
				throw new PhysicsAPIException("Matrix-multiply_between_variable_contributions_only_works_for_square_matrices");
			}
		}
		Selection newSel = null;
		// Checked after the new entry is built but before anything is registered; the baseNameKeys
		// entry written above stays.
		if (sel == null) {
			throw new RuntimeException("Passed null selection");
		}
		VariableInfo info = vinfo;
		// newSel stays null only when sel is the very same object as the provider's own selection
		// (identity, not equality); a null newSel is later treated as the provider's selection.
		if (info.getProvider() != null) {
			if (sel != SelectionUtils.selectionOf((ModelEntity)info.getProvider())) { 
				newSel = new SimpleSelection(sel);
			}
		} else {
			newSel = new SimpleSelection(sel);
		}

		// Only contributions with exactly the entry's dimensions are accepted; everything else
		// ends in the incompatibility exception.
		if (Arrays.equals(container.getSize(), value.getDims())) {
			// An Expression contribution may become one or two conditional pieces, and in full
			// multiphysics mode further per-selection pieces; each piece is added with its own
			// selection and info.
			if (vinfo.type().equals(Type.Expression)) {
				List<SymbolicTensor> values = new ArrayList<SymbolicTensor>();
				List<VariableInfo> prelims = new ArrayList<VariableInfo>();
				List<Selection> prelimsSel = collectContributions(Arrays.asList(value), values, newSel, info, prelims);
				if (fullMultiphysics) {
					splitContributions(values, prelimsSel, prelims);
				}
				for (int i = 0; i < prelimsSel.size(); i++) {
					container.addEntry(values.get(i), prelimsSel.get(i), prelims.get(i), this);
				}
			} else {
				container.addEntry(value, newSel, vinfo, this);
			}	
			// a new variable is registered with its first contribution: one whose contribution failed leaves no empty entry
			if (created) {
				// Every non-zero component name is published as a scalar variable, and putVariable
				// throws if one lacks the "root." prefix.
				for (Expression2 name2 : name.components) {
					if (!name2.isZero()) {
						putVariable(name2.assembleText(), container, scalarVariables);
					}
				}
				putVariable(baseName, container, variables);
			}
			// A contribution that does not announce inherits announcement and tag from the entry's
			// current info, and a missing id is taken from it, so all contributions to an
			// announced variable report under one id.
			VariableInfo lastInfo = container.getInfo();
			if (lastInfo.announce() && !vinfo.announce()) {
				vinfo.announce(true).announce(lastInfo.announceTag());
			}
			if (vinfo.id() == null && vinfo.announce()) {
				vinfo.id(lastInfo.id());
			}
			// Queues an input event only when the info now has both an id and announce set.
			announceInput(name, sel, vinfo);
			// For non-slit Shape variables, a companion scalar key + _fld_act is kept: "0" on all
			// entities of the selection's geometry (added only once) and "1" on the inheriting
			// selection, so it is 1 where the field is defined and 0 elsewhere.
			if (vinfo.type().equals(Type.Shape) && !vinfo.isSlit()) {
				String shapeTag = key + VariableDB.ApiRes._fld_act.name();
				VariableInfo shapeinfo = VariableInfo.expression(vinfo.getProvider());
				shapeinfo.add(true).doPlot(false).setHide(true).description(vinfo.description());	
				
				if (!variables.containsKey(shapeTag)) {
					addScalarVariable(shapeTag, "0", SelectionUtils.allEntitiesCopy(sel), shapeinfo);
				}
				addScalarVariable(shapeTag, "1", new SimpleSelection(sel).inherit(true), shapeinfo);
			}
		} else {
			// Reports both the stored tensor and the rejected value as parameters.
			PhysicsAPIException exc = new PhysicsAPIException("The_variable_is_not_compatible_with_a_previously_added_variable_with_the_same_name_X#" + key);
			exc.addParameterPair("Previous_variable", container.getContainer().toString());
			exc.addParameterPair("New_variable", value.toString());
			throw exc;
		}
	}

	/**
	 * Reads baseNameKeys with the argument as the lookup key; for names added through addVariable
	 * the key and the base name are the same string.
	 */
	public String baseNameToKey(String baseName) {
		return baseNameKeys.get(baseName);
	}

	/**
	 * The "root." prefix is enforced only for the scalarVariables map; any existing mapping for
	 * the key is overwritten.
	 */
	private void putVariable(String key, VariableEntry container2, HashMap<String, IVariableContainer> scalarvariables2) {
		if (scalarvariables2 == scalarVariables && !key.startsWith("root.")) {
			PhysicsAPIException pae = new PhysicsAPIException("Illegal_variable_name");
			pae.addParameterPair("Variable", key);
			throw pae;
		}
		scalarvariables2.put(key, container2);  
	}

	public void addWeakVariable(SymbolicTensor value, VariableInfo vinfo, Selection sel) {
		vinfo = vinfo.copy();
		// A sub-app id narrows the selection to that sub-app's fields before any pieces are
		// formed.
		if (vinfo.subApp() != null) {
			sel = applySubAppFilter(vinfo.getProvider(), sel, vinfo);
		}
		Selection newSel = null;
		if (sel != SelectionUtils.selectionOf((ModelEntity)vinfo.getProvider())) { 
			newSel = new SimpleSelection(sel);
		}
		List<SymbolicTensor> values = new ArrayList<SymbolicTensor>();
		List<VariableInfo> prelims = new ArrayList<VariableInfo>();
		// collectContributions gets a one-element list, so values holds exactly one tensor per
		// selection piece.
		List<Selection> prelimsSel = collectContributions(Arrays.asList(value), values, newSel, vinfo, prelims);
		if (fullMultiphysics) {
			splitContributions(values, prelimsSel, prelims);
		}
		
		// The scalar check comes after the pieces are built but before anything is stored, so a
		// non-scalar weak term leaves no entries.
		if (!value.isScalar()) {
			PhysicsAPIException pae = new PhysicsAPIException("Weak_expression_can_only_be_scalar");
			pae.addParameterPair("Expression", value.toString());
			throw pae;
		}
	
		String scopeName = PhysicsUtil.scopeName(vinfo.getProvider());
		String tagRoot = scopeName + "weak";
		
		// Each piece gets a fresh tag from uniqueName, for example scope + "weak$1" and then scope
		// + "weak$2", with plotting turned off.
		for (int i = 0; i < values.size(); i++) {
			String tag = uniqueName(weakVariables, tagRoot, "$");
			VariableEntry container = new VariableEntry(tag, new SymbolicTensor(tag));
			SymbolicTensor contribution = values.get(i);
			container.addEntry(contribution, prelimsSel.get(i), prelims.get(i).doPlot(false), this);
			weakVariables.put(tag, container);
		}
	}

	public void addConstraintVariable(SymbolicTensor primal, SymbolicTensor dual, VariableInfo vinfo, Selection sel) {
		vinfo = vinfo.copy();
		if (vinfo.subApp() != null) {
			sel = applySubAppFilter(vinfo.getProvider(), sel, vinfo);
		}
		Selection newSel = null;
		if (sel != SelectionUtils.selectionOf((ModelEntity)vinfo.getProvider())) {
			newSel =  new SimpleSelection(sel);
		}
		List<SymbolicTensor> values = new ArrayList<SymbolicTensor>();
		List<VariableInfo> prelims = new ArrayList<VariableInfo>();
		// Primal and dual are passed together, so values holds them in pairs per selection piece:
		// with two pieces the list is [p0, d0, p1, d1], which is why 2*i and 2*i+1 are read below.
		List<Selection> prelimsSel = collectContributions(Arrays.asList(primal, dual), values, newSel, vinfo, prelims);
		String scopeName = PhysicsUtil.scopeName(vinfo.getProvider());
		String tagRoot = scopeName + "constr";
		
		for (int i = 0; i < prelimsSel.size(); i++) {
			String tag = uniqueName(constrVariables, tagRoot, "$");
			// The entry's tensor takes primal's frames and dimensions but the generated tag as its
			// name.
			VariableEntry container = new VariableEntry(tag, new SymbolicTensor(primal.getFrames(), null, tag, primal.getDims()));
			SymbolicTensor contribution = values.get(2*i);
			container.addEntry(contribution, prelimsSel.get(i), prelims.get(i).doPlot(false), this);
			contribution = values.get(2*i+1);
			container.addEntry(contribution, prelimsSel.get(i), prelims.get(i).doPlot(false), this);
			constrVariables.put(tag, container);
		}
	}

	/**
	 * Only PhysicsFeature providers are filtered, and the containing app must be a
	 * MultiphysicsMode. An unknown sub-app id returns the selection unchanged; otherwise a copy
	 * gets a DomainFeature filter built from the sub-app's field IDs.
	 */
	private Selection applySubAppFilter(ModelEntity provider, Selection sel, VariableInfo vinfo) {
		if (provider instanceof PhysicsFeature) {
			PhysicsFeature feat = (PhysicsFeature) provider;
			MultiphysicsMode app = (MultiphysicsMode) feat.getApplmode().getApp();
			String id = vinfo.subApp();
			BaseApplMode subApp = app.getSubAppByID(id);
			if (subApp != null ) { 
				sel = (Selection) sel.copy();
				DomainFeature filter = new DomainFeature(feat.getApplmode(), feat, subApp.getFieldIDs());
				sel.setSelectionFilter(filter);
			}
		}
		return sel;
	}

	/**
	 * Looks the name up among scalar component names only; returns null for an unknown name.
	 */
	public List<ValueSelection<String>> evaluateVariable(String sign) {
		VariableEntry container = (VariableEntry)scalarVariables.get(sign);
		return container != null ? container.getValues(sign, this) : null;
	}

	/**
	 * Unknown scalar names give null; otherwise the entry works out the unit with the given
	 * converter.
	 */
	public Unit getUnit(String sign, IUnitConverter converter) {
		IVariableContainer cont = scalarVariables.get(sign);
		return cont != null ? ((VariableEntry)cont).resolveUnit(converter, this) : null;
	}

	public void evaluateModelExprs(Model model, StudyFeature studyFeat) {
		evaluatingModelExprs = false;
		
		Iterator<IVariableContainer> it;
		// One builder with no physics receives all entries; weak, then constraint, then ordinary
		// variables are applied in that order.
		VariableBuilder vb = new VariableBuilder(model, studyFeat, (Physics)null);
		it = weakVariables.values().iterator();
		while (it.hasNext()) {
			((VariableEntry) it.next()).apply(vb, this);
		}
		it = constrVariables.values().iterator();
		while (it.hasNext()) {
			((VariableEntry) it.next()).apply(vb, this);
		}
		it = variables.values().iterator();
		while (it.hasNext()) {
			((VariableEntry) it.next()).apply(vb, this);
		}
		
		// Skipped until a repository has been created. Only active physics with a class in the
		// repository get equations.
		if (this.repository != null) {
			for (Physics phys: model.physics()) {
				if (phys.isActive() && repository.getClass(phys.tag()) != null) {
					try {
						this.repository.createEquations(phys.tag(), "").addToModel(phys, true);
					} catch (FlException fle) {
						// A failure is recorded only when the study activates that physics; for
						// inactive physics, or with no study, it is dropped.
						if (studyFeat != null && studyFeat.activate(phys.tag())) {
							MultiphysicsException m2pe = new MultiphysicsException(fle);
							recordException(m2pe);
						}
					}
				}
			}
		}
	}
	
	public void setFullMultiphysics(boolean fullMultiphysics) {
		this.fullMultiphysics = fullMultiphysics;
	}

	public boolean isFullMultiphysics() {
		return fullMultiphysics;
	}

	/**
	 * Empties every table and the repository, then has VariableUtils add the definition variables
	 * again.
	 */
	public void resetAllVariables(Model model) {
		clearAll();
		com.zentaria.applapi.util.VariableUtils.addDefinitionVariables(this, model);
	}

	/**
	 * Does not touch intRuleCache or the fullMultiphysics and evaluatingModelExprs flags.
	 */
	private void clearAll() {
		this.scalarVariables.clear();
		this.invalidKeys.clear();
		this.variables.clear();
		this.baseNameKeys.clear();
		this.weakVariables.clear();
		this.constrVariables.clear();
		this.modeNames.clear();
		this.inputListeners.clearEvents();
		exceptions.clear();
		this.functions.clear();
		this.groupCategories.clear();
		materialRequests.clear();
		this.fieldNames.clear();

		resetRepository();
	}

	/**
	 * Keeps the ordinary and scalar entries but resets their components, and drops weak and
	 * constraint terms, invalid keys, material requests and mode names. Base-name keys, functions,
	 * field names, groups and exceptions stay.
	 */
	public void clearInSavePointModelAfterMultiphysics() {
		for (IVariableContainer cont2 : this.scalarVariables.values()) {
			((VariableEntry) cont2).resetComponents();
		}
		for (IVariableContainer cont : this.variables.values()) {
			((VariableEntry) cont).resetComponents();
		}
		
		this.weakVariables.clear();
		this.constrVariables.clear();
		invalidKeys.clear();
		materialRequests.clear();
		
		modeNames.clear();
	}

	/**
	 * Replaces any earlier scope for the same signature.
	 */
	public void addFunctions(String signature, String applModeName) {
		if (!signature.startsWith("root.")) {
			throw new RuntimeException("Illegal function/operator name detected.");
		}
		if (applModeName != null && !applModeName.startsWith("root.")) {
			throw new RuntimeException("Illegal function scope detected.");
		}
		functions.put(signature, applModeName);
	}

	public void removeFunction(String name) {
		if (!name.startsWith("root.")) {
			throw new RuntimeException("Illegal function/operator name detected.");
		}
		functions.remove(name);
	}

	public HashMap<String, String> getModeNames() {
		return modeNames;
	}

	/**
	 * A null provider changes nothing; otherwise stale input events are dropped first and the
	 * provider's entries are removed from the ordinary, weak and constraint maps.
	 */
	public void resetVariables(ModelEntity prov) {
		if (prov != null) {
			this.inputListeners.removeInvalidEvents();
			removeMatchingVariables(prov, this.variables);
			removeMatchingVariables(prov, weakVariables);
			removeMatchingVariables(prov, constrVariables);
		}
	}

	/**
	 * Keys are collected while iterating and removed afterwards, so the map is not changed during
	 * its own iteration; the returned set lists the removed keys.
	 */
	private HashSet<String> removeMatchingVariables(ModelEntity prov, HashMap<String, IVariableContainer> variables2) {
		HashSet<String> toBeDeleted = new HashSet<String>();
		for (Map.Entry<String, IVariableContainer> entry : variables2.entrySet()) {
			VariableEntry container = (VariableEntry) entry.getValue();
			if (container.removeEntriesFor(prov, this)) {
				toBeDeleted.add(entry.getKey());
			}
		}
	
		// For the ordinary map, the invalid-key entries in scalarVariables also lose this
		// provider's contributions; the loop runs over an array copy because it removes from
		// invalidKeys.
		if (variables2.equals(this.variables)) {
			for (String key : this.invalidKeys.toArray(new String[0])) {
				VariableEntry cont = (VariableEntry) this.scalarVariables.get(key);
				if (cont.removeEntriesFor(prov, this)) {
					this.scalarVariables.remove(key);
					this.invalidKeys.remove(key);
				}
			}
		}
		
		
		// The converter comes from the provider and is used only for the ordinary map's cleanup.
		UnitConverter converter = (UnitConverter) prov.getConverter();
		for (String key : toBeDeleted) {
			VariableEntry container = (VariableEntry) variables2.remove(key);

			// For each removed tensor, its baseNameKeys entry and every component's scalar name,
			// preferred unit, hashed variable and input event are also removed; events are matched
			// with the first frame, or null for scalars.
			if (container != null && variables2.equals(variables)) {
				baseNameKeys.remove(container.getBaseName());
				
				SymbolicTensor st = container.getContainer();
				AbstractDim dim = st.isScalar() ? null : st.getFrame(0);
				for (Expression2 ee : st.components) {
					String component = ee.assembleText();
					this.scalarVariables.remove(component);
					converter.removePreferredUnit(component);
					converter.removeHashedVariable(component);
					this.inputListeners.removeEvent(component, dim);
				}
			}
		}
		return toBeDeleted;
	}

	/**
	 * The flags are read by position: [0] muted skips license checkout and the PREMULTIPHYSICS
	 * event, [1] suppresses every event, [2] forces a sequential listener flush, [3] disables the
	 * notifier. Missing flags default to false.
	 */
	public void updateVariables(ModelEntity entity, boolean... silent) {
		if (!(entity instanceof MultiphysicsContributor)) {
			throw new RuntimeException("Illegal multiphysics provider");
		}
		MultiphysicsContributor provider = (MultiphysicsContributor)entity;
		// A muted provider returns before anything is cleared or removed.
		if (provider.muteMultiphysics()) {
			return;
		}
		boolean isMuted = silent.length > 0 ? silent[0] : false;
		boolean veryQuiet =  silent.length > 1 ? silent[1] : false;
		boolean forceSequentialUpdate = silent.length > 2 ? silent[2] : false;
		boolean ignoreNotifier = silent.length > 3 ? silent[3] : false;
		
		// Exceptions are cleared here and again in the finally block, so getExceptions shows them
		// only while this call is running.
		exceptions.clear();
		
		resetVariables(entity);

		Model model = entity.getModel();

		// Copies taken before the labeled items are removed, so the change event can report old
		// and new field and ode lists.
		ModelEntityList geom_old = (ModelEntityList) model.field().copy();
		ModelEntityList phys_old = (ModelEntityList) model.ode().copy();

		ModelInternalUtil.removeLabeledItems(model, entity);
		
		//Tell listeners that feature is starting multiphysics calculation
		if (!veryQuiet && !isMuted) {
			model.getModelEventManager().fireMultiphysicsEvent(new MultiphysicsEvent(MultiphysicsEvent.EventType.PREMULTIPHYSICS, entity));
		}
		if (!veryQuiet) {
			model.getModelEventManager().fireMultiphysicsEvent(new MultiphysicsEvent(MultiphysicsEvent.EventType.STARTEDMULTIPHYSICS));		
		}
		try {
			if (!isMuted) {
				// The selection cache is enabled only on the unmuted path, but it is always
				// disabled in the finally block.
				model.enableSelectionCache(true);
				// The double cast through a raw List lets EVAL.VALUES be iterated as EVAL. For
				// each value, the containing physics' own requirements (when it is not the entity
				// itself) and the provider's multiphysics requirements are checked out together.
				for (EVAL eval : (List<EVAL>) (List) EVAL.VALUES) {
					Physics phys = MultiphysicsUtil.getContainingPhysics(entity);
					List<LicenseType[]> licenses = new ArrayList<LicenseType[]>();
					if (phys != null && phys != entity) {
						BaseApplMode app = (BaseApplMode) phys.getApp();
						for (LicenseType[] checkOut: app.getLicenseRequirements(null, SDimType.settingsToType(app.getNSDims(), app.isAxisymmetric()))) {
							licenses.add(checkOut);
						}
					}
					for (LicenseType[] lisenses : provider.multiphysics(null, eval)) {
						licenses.add(lisenses);
					}
					LicenseType[][] licPerFeat = (LicenseType[][]) ArrayUtils.toArray(licenses, LicenseType.class);
					MultiphysicsUtil.checkOutRequiredLicenses(licPerFeat);
				}
			}
			// The last two arguments are the force-sequential flag and the negated ignore-notifier
			// flag.
			updateInputListeners(model, forceSequentialUpdate, !ignoreNotifier); 
			if (!veryQuiet) {
				model.getModelEventManager().fireMultiphysicsEvent(new MultiphysicsEvent(null, geom_old, phys_old, model.field(), model.ode()));
			}
		} finally {
			model.enableSelectionCache(false);
			if (!veryQuiet) {
				model.getModelEventManager().fireMultiphysicsEvent(new MultiphysicsEvent(MultiphysicsEvent.EventType.POSTMULTIPHYSICS));
			}
			exceptions.clear();
		}
	}

	@Deprecated
	public HashMap<String, String> getMaterialParams(PhysicsFeature feat2, Material mat) {
		HashMap<String, String> requests = new LinkedHashMap<String, String>();
		AbstractApplFeature feat = (AbstractApplFeature) feat2.getApplfeature();
		Selection intersection = new SimpleSelection(mat.selection()).intersection(feat2.selection());
		for (MaterialResourceVariable shapeMat : feat.getFeaturesOfType(MaterialResourceVariable.class, true)) {
			String materialSet = null;
			if (feat2.isActive(shapeMat.getMaterialListName())) {
				materialSet = feat2.getString(shapeMat.getMaterialListName());
			} else {
				materialSet = VariableDB.ApiRes.dommat.name();
			}
			if ( (!intersection.isEmpty() && materialSet.equals(VariableDB.ApiRes.dommat.name())) || materialSet.equals(mat.tag()) ) { 
				if (feat2.isActive(shapeMat.sourceVarName()) && !feat2.isActive(shapeMat.varName())) {
					if (shapeMat instanceof MaterialSelectionVar) {
						// Selection variables map their display name to the resolved material;
						// other variables are requested by field name with an empty value only
						// when their source is set to from_mat.
						requests.put(((MaterialSelectionVar)shapeMat).getDisplayName(), ((MaterialSelectionVar)shapeMat).resolveMaterial(feat2));
						continue;
					} else if (feat2.getString(shapeMat.sourceVarName()).equals(VariableDB.ApiRes.from_mat.name())) {
						requests.put(shapeMat.getQuantity().fieldName(), "");
					}
				}
			}
		}
	
		return requests;
	}

	/**
	 * A null request string is ignored; duplicate containers are kept.
	 */
	public void addMaterialRequest(PhysicsFeature feat, String data, IVariableContainer container) {
		if (data != null) {
			Collection<IVariableContainer> requestList = this.materialRequests.get(data);
			if (requestList == null) {
				requestList = new ArrayList<IVariableContainer>();
				this.materialRequests.put(data, requestList);
			}
			requestList.add(container);
		}
	}
	
	/**
	 * Removes one occurrence of the container and drops the key once no requester is left.
	 */
	void removeMaterialRequest(String entry, IVariableContainer container) {
		Collection<IVariableContainer> requestList = this.materialRequests.get(entry);
		if (requestList != null) {
			requestList.remove(container);
			if (requestList.size() == 0) {
				this.materialRequests.remove(entry);
			}
		}
	}	

	/**
	 * Splits each request key with Expression2.dotPattern: parts [mat1, def, k] give parent mat1,
	 * remainder def and property k, and with two parts the remainder is empty. A request applies
	 * when the parent is mat's tag, or when it is the dommat name and any requester's domain
	 * material selection overlaps mat's selection.
	 */
	public HashMap<String, String> getRequestedMaterialProperties(Material mat) {
		HashMap<String, String> requests = new LinkedHashMap<String, String>();
		Selection intersection = new SimpleSelection(mat.selection());
		
		for (Map.Entry<String, Collection<IVariableContainer>> data : this.materialRequests.entrySet()) {
			String[] splitted = Expression2.dotPattern.split(data.getKey());
			String parent = splitted[0];
			String varName = splitted[splitted.length-1];
			String remainder = "";
			if (splitted.length > 2) {
				remainder = splitted[1];
			}
			boolean hasAllAsReference = VariableDB.ApiRes.dommat.name().equals(parent);
			boolean isProcessed = !hasAllAsReference && parent.equals(mat.tag());
			if (hasAllAsReference && !isProcessed) {
				for (IVariableContainer container : data.getValue()) {
					for (Selection containerSel : ((VariableEntry)container).getDomainMaterialSelections()) {
						if (containerSel != null) {
							isProcessed |= !intersection.intersection(containerSel).isEmpty();
							if (isProcessed) {
								break;
							}
						}
					}
					if (isProcessed) {
						break;
					}
				}
			}
			if (isProcessed) {
				// A later key with the same property name overwrites the earlier remainder.
				requests.put(varName, remainder);
			}
		}
		return requests;
	}
	
	/**
	 * Merges the requesters' domain material selections on the given geometry into one union per
	 * entity dimension.
	 */
	public HashMap<Integer, Selection> getRequestedMaterialSelection(String geom) {		
		HashMap<Integer, Selection> sels = new HashMap<Integer, Selection>();
		
		for (Map.Entry<String, Collection<IVariableContainer>> data : this.materialRequests.entrySet()) {
			for (IVariableContainer container : data.getValue()) {
				for (Selection containerSel : ((VariableEntry)container).getDomainMaterialSelections()) {
					if (containerSel != null && geom.equals(containerSel.geom())) {
						int ddim = ArrayUtils.dimensionOf(containerSel.dimension());
						if (!sels.containsKey(ddim)) {
							sels.put(ddim, containerSel);
						} else {
							sels.put(ddim, sels.get(ddim).union(containerSel));
						}
					}
				}
			}
		}

		return sels;
	}

	// ** IVariableData 

	public String getScalarDescription(String key) {
		VariableEntry cont = (VariableEntry) getScalarVariable(key);
		return cont == null ? null : cont.getDescription(key);
	}

	public String getDescription(String key) {
		VariableEntry cont = (VariableEntry) getVariable(key);
		return cont == null ? null : cont.getDescription();
	}

	/**
	 * Checks the ordinary tensor map first and falls back to scalar names.
	 */
	public String getApplModeName(String key) {
		IVariableContainer cont = getVariable(key);
		if (cont == null) {
			cont = getScalarVariable(key);
		}
		if (cont != null && cont.getModelApplMode() != null) {
			return cont.getModelApplMode().tag();
		}
		return null;
	}

	/**
	 * Returns the common provider tag when all providers share it; if they differ, the physics tag
	 * when known, otherwise the first provider's tag. For example, providers f1 and f2 under
	 * physics m give m, and no providers gives null.
	 */
	public String getProviderTag(String key) {
		IVariableContainer cont = getVariable(key);
		if (cont == null) {
			cont = getScalarVariable(key);
		}
		if (cont == null) {
			return null;
		}
		String tag = null;
		Physics applMode = cont.getModelApplMode();
		for (ModelEntity prov : cont.getProviders()) {
			if (tag == null) {
				tag = prov.tag();
			} else if (!tag.equals(prov.tag())) {
				if (applMode != null) {
					return applMode.tag();
				} else {
					return tag;	
				}
			}
		}
		return tag;
	}

	/**
	 * Returns the first unused suffix from 1 upward; the post-increment re-checks the current name
	 * once, so with p$1 and p$2 taken the checks run p$1, p$1, p$2, p$3 and return p$3.
	 */
	String uniqueName(HashMap<String, IVariableContainer> vars, String prefix, String sep) {
		int i = 1;
		String checking = prefix + sep + i;
		while (vars.containsKey(checking)) {
			checking = prefix + sep + (i++);
		}
		return checking;
	}
	
	public IVariableContainer getVariable(String key) {
		return variables.get(key);
	}

	/**
	 * Keys without "root." are searched from the innermost scope outward: parent "root.comp1.ht"
	 * and key "T" try root.comp1.ht.T, then root.comp1.T, then root.T.
	 */
	public IVariableContainer getVariable(String key, String parentApplmodeName) {
		if (key.startsWith("root.")) {
			return getVariable(key);
		}
		String[] scopes = parentApplmodeName.split("\\.");
		IVariableContainer ff;
		for (int i = scopes.length - 1; i >= 0; i--) {
			StringBuffer ref = new StringBuffer(scopes[0]).append(".");
			for (int j = 1; j <= i; j++) {
				ref.append(scopes[j]).append(".");
			}
			ref.append(key);
			ff = getVariable(ref.toString());
			if (ff != null) {
				return ff;
			}
		}
		
		return null;
	}

	/**
	 * Only dotted names are accepted. On a selection entity whose dimension lies strictly between
	 * 0 and the geometry's space dimension, curl tensors are replaced by their tangential form, so
	 * a 3D boundary (dimension 2) gets it but a domain (dimension 3) does not.
	 */
	public ShapedVariable findShapedVariable(String key, ModelEntity me) { 
		if (!key.contains(".")) {
			throw new RuntimeException("Illegal field name found");
		}
		
		VariableEntry container = (VariableEntry) variables.get(key);
		if (container != null) {
			for (SymbolicTensor shapeSt : container.getContainersFor(me)) {
				if (shapeSt instanceof CurlVariable && me instanceof SelectionEntity) {
					Selection sel = ((SelectionEntity) me).selection();
					int geomDim = me.getModel().geom(sel.geom()).getSdim();
					int edim = SelectionUtils.selectionDim(sel);
					if (edim > 0 && edim < geomDim) {
						shapeSt = ((CurlVariable) shapeSt).asTangential();
					}
				}
				if (shapeSt instanceof ShapedVariable) {
					return (ShapedVariable) shapeSt;
				}
				// This fallback sits inside the loop, so it applies only when the entry holds at
				// least one tensor for me.
				if (container.getContainer() instanceof ShapedVariable) {
					return (ShapedVariable) container.getContainer();
				}
			}
		}
		return null;
	}

	public IVariableContainer getScalarVariable(String key) {
		return scalarVariables.get(key);
	}

	public Iterable<IVariableContainer> getScalarVariables() {
		return scalarVariables.values();
	}

	/**
	 * The visited set stops an entry listed under several scalar keys from being added twice. Each
	 * entry hangs under Shared_variables, its physics group, its group, or its own key, in that
	 * order of preference.
	 */
	public TreeNode getVariableTree(Iterable<IVariableContainer> preset, int edim, boolean edimIsMax) {
		TreeNode root = new TreeNode("root", null);
		HashSet<IVariableContainer> visited = new HashSet<IVariableContainer>();
		for (IVariableContainer cont : preset) {
			if (cont.hasEdim(edim, edimIsMax) && cont.showInPlotList() && !visited.contains(cont)) {
				if (cont.isSharedPhysicsVariabel()) {
					addTreeNode(root, "Shared_variables", "root", cont);
				} else if (cont.getPhysicsGroup() != null) {
					addTreeNode(root, cont.getPhysicsGroup(), "root", cont);
				} else if (cont.getGroup() != null) {
					addTreeNode(root, cont.getGroup(), "root", cont);
				} else {
					addTreeNode(root, cont.getKey(), "root", cont);
				}
				visited.add(cont);
			}
		}
		return root;
	}

	static Pattern slashPattern = Pattern.compile("/");

	/**
	 * Walks or creates one node per slash-separated part of tag, following the nested
	 * groupCategories so the descriptions and priorities of nested categories apply; unknown parts
	 * use the part itself as description, and a priority below 0 sets no sort attribute.
	 */
	private void addTreeNode(TreeNode parent, String tag, String baseTag, IVariableContainer container) {
		String[] tagSplit = slashPattern.split(tag);
		TreeNode current = parent;
		TreeNode[] leaf= null;
		HashMap<String, GroupCategory> groups = groupCategories;
		
		for (String nodeTag : tagSplit) {
			leaf = current.getChildren(nodeTag);
			GroupCategory cat = groups.get(nodeTag);
			if (leaf.length == 0) {
				leaf = new TreeNode[] {new TreeNode(nodeTag, current)};
				if (cat != null) {
					leaf[0].setAttribute("description", cat.description);
				} else {
					leaf[0].setAttribute("description", nodeTag);
				}
				current.addChild(leaf[0]);
			}
			current = leaf[0];
			if (cat != null) {
				if (cat.priority >= 0) {
					leaf[0].setAttribute("sort", Integer.toString(cat.priority));
				}
				groups = cat.children;
			}
		}
		
		// fullTag accumulates the path so that recursion can avoid reusing a tag already on it.
		String fullTag = baseTag + "/" + tag;
		String[] baseTagSplit = slashPattern.split(baseTag);
		// Group nodes, scalar names and scalar entries take this branch; a tensor base name not
		// yet on the path takes the else branch and gets one child per non-zero component.
		if (StringUtil.contains(baseTagSplit,tag) || !variables.containsKey(tag) || Arrays.equals(container.getSize(), SymbolicTensor.SCALAR_DIMS)) {
			// A scalar component name is a leaf and receives the entry's description, plot and
			// summation attributes.
			if (scalarVariables.containsKey(tag)) {
				leaf[0].setAttribute("description", container.getDescription(tag));
				leaf[0].setAttribute("plot", container.showInPlotList() ? "true" : "false");
				leaf[0].setAttribute("summation", container.getInfo().useSum() ? "true" : "false");
			} else {
				// A physics-group node takes the physics description, with the sort priority
				// registered under the physics tag.
				if (container.getPhysicsGroup() != null && tag.equals(container.getPhysicsGroup())) {
					leaf[0].setAttribute("description", container.getPhysicsDescr());
					GroupCategory cat = groupCategories.get(container.getModelApplMode().tag());
					if (cat != null && cat.priority >= 0) {
						leaf[0].setAttribute("sort", Integer.toString(cat.priority));
					}
				} else {
					// Any other group node must already carry a description, set either when it
					// was created or by its category.
					if (leaf[0].getAttribute("description") == null) {
						throw new RuntimeException("Internal error: Description must be defined");
					}
				}
				// Falls back to the entry's key when it has no group or the group is already on
				// the path, which ends the recursion at the variable itself.
				String tagPoint = container.getGroup();
				if (tagPoint == null || StringUtil.contains(baseTagSplit, tagPoint) || tag.equals(tagPoint)) {
					tagPoint = container.getKey();
				}
				addTreeNode(leaf[0], tagPoint, fullTag, container);
			}
		} else {
			leaf[0].setAttribute("description", container.getDescription());
			leaf[0].setAttribute("plot", container.showInPlotList() ? "true" : "false");
			leaf[0].setAttribute("summation", container.getInfo().useSum() ? "true" : "false");
		
			for (Expression2 expr : ((VariableEntry) container).getContainer().getComponents()) {
				if (!expr.isZero()) {
					addTreeNode(leaf[0], expr.assembleText(), fullTag, container);
				}
			}
		}
	}

	/**
	 * Compares with SymbolicTensor.VECTOR_DIMS exactly.
	 */
	public boolean isVector(String key) {
		return Arrays.equals(getSize(key), SymbolicTensor.VECTOR_DIMS);
	}

	/**
	 * Both dimensions must exceed 1: {3,3} is a matrix, while {3,1} and {1,1} are not.
	 */
	public boolean isMatrix(String key) {
		int[] s = getSize(key);
		if (s != null && s.length == 2 && s[0] > 1 && s[1] > 1) {
			return true;
		}
		return false;
	}

	/**
	 * A name known only as a scalar component reports {1,1}; an unknown name gives null.
	 */
	public int[] getSize(String key) {
		IVariableContainer var = getVariable(key);
		if (var != null) {
			return var.getSize();
		}
		IVariableContainer cont = getScalarVariable(key);
		return cont != null ? new int[] {1, 1} : null;
	}

//	** Multiphysics **	

	public FeatureInputRegistry getInputListeners() {
		return inputListeners;
	}

	public Map<String,String> getIntRuleCache() {
		return intRuleCache;
	}

	public Repository getRepository() {
		if (this.repository == null) {
			this.repository = new Repository();
		}
		return this.repository;
	}

	public VariableManager resetRepository() {
		this.repository = null;
		return this;
	}

	/**
	 * Climbs from the feature to the first non-feature ancestor, pushing tags as it goes (two
	 * container hops per level), then descends from that ancestor's component by popping them. For
	 * F2 inside F1 inside physics P, the lookup is P, then F1, then F2.
	 */
	public Component findComponent(ModelEntity me) {
		Stack<Object> compTags = new Stack<Object>();
		while(me instanceof PhysicsFeature) {
			compTags.add(((PhysicsFeature)me).tag());
			me = ((ModelEntity) me.getContainer().getContainer());
		}
		
		SimClass sc = repository.getClass(me.tag());
		Component c = null;
		if (sc instanceof Component) {
			c = (Component) sc;
			while (!compTags.isEmpty()) {
				c = c.getSubcomponent(new InstContext(repository, c, ""), (String)compTags.pop());
			}
		}
		return c;
	}

	/**
	 * The event dimension comes from the selection; non-scalar tensors also pass their first
	 * frame, which removeMatchingVariables uses later to remove the same event.
	 */
	private boolean announceInput(SymbolicTensor st, Selection sel, VariableInfo vinfo) {
		if (vinfo.id() != null && vinfo.announce()) {
			FeatureInputEvent e = null;
			if (st.isScalar()) {
				e = new FeatureInputEvent(st, vinfo, SelectionUtils.selectionDim(sel));
			} else {
				e = new FeatureInputEvent(st, vinfo, SelectionUtils.selectionDim(sel), st.getFrame(0));
			}
			inputListeners.addEvent(e);
			return true;
		}
		return false;
	}
//	** Listeners **

	public void updateInputListeners(Model model, boolean veryQuiet, boolean veryQuiet2) {
		inputListeners.flushPending(model, veryQuiet, veryQuiet2);
	}




//	** Exceptions **

	public VariableManager recordException(MultiphysicsException e2pe) {
		if (!this.exceptions.containsKey(e2pe.getKey())) {
			exceptions.put(e2pe.getKey(), e2pe);
		}
		return this;
	}

	public Collection<MultiphysicsException> getExceptions() {
		return exceptions.values();
	}
	
	
//	** Misc 

	public void addGroupPriority(String pathTag, Integer priority) {
		GroupCategory category = groupCategories.get(pathTag);
		if (category == null && pathTag != null) {
			category = new GroupCategory(pathTag);
			groupCategories.put(pathTag, category);
		}
		category.priority = priority;
	}

	/**
	 * A priority of -1 means no sort attribute; the description defaults to the name, and child
	 * categories are keyed by their tag.
	 */
	static class GroupCategory {
		int priority = -1;
		String parentTag = null;
		String name;
		String description;
		private HashMap<String, GroupCategory> children = new HashMap<String, GroupCategory>();
		
		public GroupCategory(String name) {
			this.name = name;
			this.description = name;
		}
	}

	/**
	 * A null parent puts the child at top level. A parent tag is looked up at top level first; a
	 * slash path is walked through the nested children, and each part must exist, or
	 * PhysicsAPIException is thrown. An existing child keeps its priority but gets the new parent
	 * tag and description.
	 */
	public void addGroupCategory(String parentTag, String childTag, String description) {
		HashMap<String, GroupCategory> parent; 
		if (parentTag == null) {
			parent = groupCategories;
		} else if (!groupCategories.containsKey(parentTag)) {
			if (parentTag.contains("/")) {
				String[] compTags = slashPattern.split(parentTag);
				HashMap<String, GroupCategory> curr = groupCategories;
				for (String comp : compTags) {
					if (!curr.containsKey(comp)) {
						throw new PhysicsAPIException("No_parent_with_tag_X_was_found_among_the_group_categories#" + parentTag);
					}
					curr = curr.get(comp).children;
				}
				parent = curr;
			} else {
				throw new PhysicsAPIException("No_parent_with_tag_X_was_found_among_the_group_categories#" + parentTag);
			}
		} else {
			parent = groupCategories.get(parentTag).children;
		}
		GroupCategory category = parent.get(childTag);
		if (category == null && childTag != null) {
			category = new GroupCategory(childTag);
			parent.put(childTag, category);
		}
		category.parentTag = parentTag;
		category.description = description;
	}

	public String[][] getTableOutput(String type, ModelEntity me) {
		// The type name is parsed with Type.valueOf, so an unknown name throws
		// IllegalArgumentException. Expression and Shape both read the ordinary map, and
		// unsupported types give an empty table.
		switch (Type.valueOf(type)) {
		case Expression:
		case Shape:
			return getTableRows(variables, me, Type.valueOf(type));
		case Weak: 
			return getTableRows(weakVariables, me, Type.valueOf(type));
		case Constraint: 
			return getTableRows(constrVariables, me, Type.valueOf(type));
		default: return new String[0][];
		}
	}

	/**
	 * Each entry of the requested type adds its plot rows once, even when it is listed under
	 * several keys.
	 */
	private String[][] getTableRows(HashMap<String, IVariableContainer> vars, ModelEntity me, Type type) {
		HashSet<IVariableContainer> visited = new HashSet<IVariableContainer>(vars.size());
		List<String[]> rows = new ArrayList<String[]>();
		for (IVariableContainer v : vars.values()) {
			if (!visited.contains(v) && ((VariableEntry) v).getType().equals(type)) {
				rows.addAll(((VariableEntry) v).getPlotData(me));
				visited.add(v);
			} 
		}
		return rows.toArray(new String[rows.size()][]);
	}


	/**
	 * Only component counts are compared, so 2x2 and 4x1 pass here; the exact dimension check
	 * comes later in addVariableForKey.
	 */
	private void checkCompatible(String base, SymbolicTensor tensor) {
		VariableEntry cont = (VariableEntry) getVariable(base);
		if (cont != null && cont.getContainer().components.length != tensor.components.length) {
			throw new PhysicsAPIException("The_variable_is_not_compatible_with_a_previously_added_variable_with_the_same_name_X#" + tensor);
		}
	}


//	** Name list access **
	
	public String getFullScalarVariableName(String shortname, String scope) {
		// The scope must be rooted; the short name is resolved against the scalar component names.
		if (!scope.startsWith("root.")) {
			throw new RuntimeException("Illegal scope detected");
		}
		return ParseUtil.getFullName(shortname, scope, scalarVariables.keySet());
	}

	public String getFullFunctionName(String shortname, String scope) {
		if (!scope.startsWith("root.")) {
			throw new RuntimeException("Illegal scope detected");
		}
		return ParseUtil.getFullName(shortname, scope, functions.keySet());
	}

	public String replaceWithCompleteNames(String expr, String id) {
		if (!id.startsWith("root.")) {
			throw new RuntimeException("Illegal scope detected");
		}
		// Scalar names, functions and field names are used together; the tensor variant below uses
		// registration keys instead of scalar names.
		return ParseUtil.replaceWithCompleteNames(expr, id, scalarVariables.keySet(), functions, fieldNames.keySet());
	}

	public String replaceWithCompleteTensorNames(String expr, String id) {
		if (!id.startsWith("root.")) {
			throw new RuntimeException("Illegal scope detected");
		}
		return ParseUtil.replaceWithCompleteNames(expr, id, baseNameKeys.keySet(), functions, fieldNames.keySet());
	}


	public String getShortVariableName(String name, String id) {
		return ParseUtil.getShortName(name, id, scalarVariables.keySet());
	}

	public String getShortFunctionName(String name, String id) {
		return ParseUtil.getShortName(name, id, functions.keySet());
	}
	
	public String setXmeshScopeToFunctions(String expr, String id) {
		return ParseUtil.setScopeToFunctions(expr, id, functions);
	}


	public String replaceWithShortNames(String expr, String id) {
		return ParseUtil.replaceWithShortNames(expr, id, scalarVariables.keySet(), functions, fieldNames.keySet());
	}

	public String replaceTensorVarWithShortNames(String expr, String id) {
		return ParseUtil.replaceWithShortNames(expr, id, baseNameKeys.keySet(), functions, fieldNames.keySet());
	}

	/**
	 * Every identifier in both groups returned by findIdentifiers has its root removed, and the
	 * stripped names are substituted back in the order replaceIdentifiers expects.
	 */
	public String checkRemoveRoot(String expr) {
		String[][] ids = ParseUtil.findIdentifiers(expr);
		String[][] shortIds = new String[2][];
		shortIds[0] = new String[ids[0].length];
		shortIds[1] = new String[ids[1].length];
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < ids[i].length; j++) {
				shortIds[i][j] = StringUtil.removeRoot(ids[i][j]);
			}
		}
		return ParseUtil.replaceIdentifiers(expr, ids[1], shortIds[1], ids[0], shortIds[0]);
	}

	public String[] getAllFunctions() {
		return functions.keySet().toArray(new String[0]);
	}

	public boolean hasFunction(String name) {
		return functions.containsKey(name);
	}

	public String[] getAllScalarVariables() {
		return scalarVariables.keySet().toArray(new String[0]);
	}

	public void setEvaluatingModelExprs(boolean yesno) {
		evaluatingModelExprs = yesno;
	}

	public boolean isEvaluatingModelExprs() {
		return evaluatingModelExprs;
	}

	// Splits each contribution into one contribution per selection found by the first component.
	private void splitContributions(List<SymbolicTensor> values, List<Selection> prelimsSel, List<VariableInfo> prelims) {
		int size = values.size();
		HashMap operFilter = new HashMap();
		
		for (int i = 0; i < size; i++) {
			SymbolicTensor contr = values.get(i);
			Selection sel = prelimsSel.get(i);
			if (sel == null) {
				sel = new SimpleSelection(SelectionUtils.selectionOf((ModelEntity)prelims.get(i).getProvider()));
			}
			List<Selection> filteredSelection = contr.components[0].splitSelections(sel, operFilter);
			
			if (operFilter.size() > 0 && filteredSelection.size() > 0) {
				// idx is the last index before appending, so piece l lands at idx + l: with two
				// values, splitting slot 0 into three puts pieces 1 and 2 at indexes 2 and 3.
				int idx = values.size()-1;
				// Slot i gets the result of copyWith before its components are overwritten below.
				values.set(i, contr.copyWith(contr.frames, contr.dims));
				prelimsSel.set(i, filteredSelection.get(0));
				
				for (int j = 1; j < filteredSelection.size(); j++) {
					values.add(contr.copyWith(contr.frames, contr.dims));
					prelimsSel.add(filteredSelection.get(j));
					prelims.add(prelims.get(i));
				}
				
				for (int k = 0; k < contr.components.length; k++) {
					Expression2[] assebles = contr.components[k].split(operFilter, filteredSelection.size());
					values.get(i).components[k] = assebles[0];
					for (int l = 1; l < assebles.length; l++) {
						values.get(idx + l).components[k] = assebles[l];
					}
				}
			}
			operFilter.clear();
		}
	}

	/**
	 * Fills result with the tensors of original for each returned selection and rprelims with one
	 * info per selection. The contribution stays whole when no condition is used, when there is no
	 * master and no accessor, or when the selection is global.
	 */
	private List<Selection> collectContributions(List<SymbolicTensor> original, List<SymbolicTensor> result, Selection sel, VariableInfo vinfo, List<VariableInfo> rprelims) {
		ModelEntity provider = vinfo.getProvider();
		PhysicsFeature master = findMasterFeature(provider);
		PhysicsFeatureAccessor accessor = getVariableApplFeature(provider);
		boolean isSlave = accessor != null;
		List<Selection> result2 = new ArrayList<Selection>();
		
		if (!vinfo.useConditional() || (master == null && !isSlave) || (sel != null && sel.isGlobal())) {
			for (SymbolicTensor v : original) {
				result.add(v);
			}
			rprelims.add(vinfo);
			result2.add(sel);
			return result2;
		}
		// A slave feature under a master yields two pieces from the master, one for each
		// direction, both on the non-domain side.
		if (master != null) {
			rprelims.add(vinfo.copy());
			result2.add(selectionForContribution(master, original, result, sel, true, false, rprelims.get(0)));
			rprelims.add(vinfo.copy());
			result2.add(selectionForContribution(master, original, result, sel, false, false, rprelims.get(1)));
		} else {
			rprelims.add(vinfo.copy());
			// An accessor feature yields a domain piece in its src2dst direction, plus the
			// opposite direction for non-weak expressions or for constraints that are not
			// unidirectional.
			result2.add(selectionForContribution(provider, original, result, sel, vinfo.src2dst(), true, rprelims.get(0)));
			if ((!vinfo.useWeak() && vinfo.type().equals(Type.Expression)) || !PhysicsUtil.isUnidirectionalConstraint(provider)) {
				rprelims.add(vinfo.copy());
				result2.add(selectionForContribution(provider, original, result, sel, !vinfo.src2dst(), true, rprelims.get(0)));
			}
		}
		return result2;
	}

	/**
	 * Takes effect only for a PhysicsFeature with an accessor whose dimension matches the
	 * selection, or when there is no selection; otherwise the values are copied and sel is
	 * returned unchanged, possibly null.
	 */
	private Selection selectionForContribution(ModelEntity feat, List<SymbolicTensor> src, List<SymbolicTensor> target, Selection sel, boolean from, boolean dom, VariableInfo vinfo) {
		boolean doCopyValue = true;
		if (feat instanceof PhysicsFeature) {
			PhysicsFeature master = (PhysicsFeature)feat;
			
			PhysicsFeatureAccessor slaveAccess = getVariableApplFeature(feat);
			if (slaveAccess != null) {
				if (sel == null || master.getEdim() == SelectionUtils.selectionDim(sel)) {
					boolean scalar = vinfo.type().equals(Type.Expression) && !vinfo.useWeak();
					SymbolicTensor cTensor = slaveAccess.makeVariableExpression(master, from, dom);
					// Non-scalar or operator-bearing values are wrapped as if(condition, value,
					// 0). A plain scalar expression keeps its value, and on the non-domain side
					// the condition is stored in the info's operator instead.
					if (!scalar || vinfo.operator() != null) {
						// Wrap each contribution in a conditional on the condition tensor
						for (SymbolicTensor s : src) {
							SymbolicTensor value = com.zentaria.applapi.util.VariableUtils.applyFunction("if", cTensor, s, new SymbolicTensor("0"));
							target.add(value);
						}
						doCopyValue = false;
					} else if (!dom) {
						vinfo.operator("if("+cTensor.getComponent(0).toString()+")");
					}
					if (sel == null) {
						sel = new SimpleSelection(SelectionUtils.selectionOf((ModelEntity)vinfo.getProvider()));
					}
					// A null selection is first resolved to the provider's selection, then
					// narrowed to the destination side for domain pieces or the source side
					// otherwise.
					sel = sel.intersection(dom ? slaveAccess.getDestinationSelection(master) : slaveAccess.getSourceSelection(master));	
				}
			}
		}
		if (doCopyValue) {
			for (SymbolicTensor v : src) {
				target.add(v);
			}
		}
		return sel;
	}
	
	/**
	 * A feature counts as a slave when any of its computed domain types derives from MASTERSLAVE;
	 * the master is then the nearest feature ancestor whose appl feature is a
	 * PhysicsFeatureAccessor, and null if there is none.
	 */
	private PhysicsFeature findMasterFeature(EObject feature) {
		if (!(feature instanceof PhysicsFeature)) {
			return null;
		}
		PhysicsFeature feat = (PhysicsFeature) feature;
		BaseApplMode appl = (BaseApplMode) feat.getApplmode().getApp();
		ApplFeatureBase featAppl = (ApplFeatureBase)feat.getApplfeature();
		boolean isSlave = false;
		for (DomainType type : featAppl.computeDomainTypes(feat.getEdim(), appl)) {
			isSlave |= appl.getDomainClassifier().derivesFrom(type, DomainType.MASTERSLAVE, feat.getEdim());
		}
		if (!isSlave) {
			return null;
		}
		PrimitiveModelEntity cont = feat.getContainer().getContainer();
		while (cont instanceof PhysicsFeature) {
			PhysicsFeature feat2= (PhysicsFeature) cont;
			if (getVariableApplFeature(feat2) != null) {
				return feat2;
			}
			cont = cont.getContainer().getContainer();
		}
		return null;
	}

	private PhysicsFeatureAccessor getVariableApplFeature(ModelEntity feat) {
		PhysicsFeatureAccessor slaveAccess = null;
		if (feat instanceof PhysicsFeature) {
			IApplFeature applFeat = ((PhysicsFeature)feat).getApplfeature();
			if (applFeat instanceof PhysicsFeatureAccessor) {
				slaveAccess = (PhysicsFeatureAccessor)applFeat;
			}
		}
		return slaveAccess;
	}

	/**
	 * Names must be non-null and rooted; the name is stored as a key with a null value.
	 */
	public void addFieldName(String name) {
		if (name != null && name.startsWith("root.")) {
			fieldNames.put(name, null);
		} else {
			throw new RuntimeException("Illegal field name.");
		}
	}

	/**
	 * Same as recordException, returned through the IVariableData interface.
	 */
	public IVariableData addException(MultiphysicsException e2pe) {
		return recordException(e2pe);
	}

	

	
}
