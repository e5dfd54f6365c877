package com.zentaria.applapi.fieldvars;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.IValidValueProvider;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.operations.CoordsysID;
import com.zentaria.model.param.ScalarSpec;
import com.zentaria.model.util.MultiphysicsUtil;

import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A {@code ApplModeListener} class that creates and registers a resource for coordinate system
 * selection.
 * The default selection is the <b>Global System</b> option
 *
 */
public class CoordSysDef implements ApplModeListener, EventListener
{
	/**
	 * Both the parameter name and the group entry of the selection come from this resource.
	 */
	protected static final ResourceDataBase coordSysResource = ApiRes.coordinateSystem;
	protected int boundaryLevel;
	private boolean includeBoundaries = true;
	private int[] levels;

	/**
	 * Uses boundary level {@code -2} and includes boundary systems.
	 */
	public CoordSysDef()
	{
		// Level -2 lists the boundary systems whose geometry dimension minus one equals the space
		// dimension count of the physics.
		this(-2, true);
	}

	/**
	 * Uses the given boundary level and includes boundary systems.
	 *
	 * @param level allows specification of boundary levels
	 */
	public CoordSysDef(int level)
	{
		this(level, true);
	}

	/**
	 * @param level is the level of boundary systems to include in the coordinate system list:
	 *        {@code -1} for all, {@code -2} for those whose geometry dimension minus one
	 *        equals the space dimension count of the physics, otherwise the geometry
	 *        dimension minus one
	 * @param includeBoundaries whether boundary systems are listed at all
	 */
	public CoordSysDef(int level, boolean includeBoundaries)
	{
		this.includeBoundaries = includeBoundaries;
		boundaryLevel = level;
	}

	/**
	 * Lists the boundary systems that match any of the given levels (the
	 * entity dimensions of a feature), see {@link #CoordSysDef(int, boolean)}.
	 */
	public CoordSysDef(int[] levels)
	{
		// boundaryLevel stays -2, not -1, so isLevelMatch goes on to the levels list instead of
		// accepting every boundary system.
		this(-2, true);
		this.levels = levels;
	}

	public void onCreate(ParamRegistry reg, BaseApplMode apply)
	{
		// Whenever a containing physics is found, the global system is the first valid value, so
		// this default is always in the list.
		reg.setDefault2(coordSysResource.name(),
				ApiRes.GlobalSystem.name());
	}

	public void onStart(ParamRegistry reg, BaseApplMode apply)
	{
		reg.addSpec(coordSysResource.name(), new ScalarSpec(
				coordSysResource.descr())).annotate().mark();
	}

	public void onStop(ParamRegistry reg, BaseApplMode apply)
	{
		reg.addGroup2(ApiRes.CoordinateSystemSelection.descr(), new String[]{
				coordSysResource.name()});
	}

	public void onRemove(ParamRegistry reg, BaseApplMode apply)
	{}

	public void onUpdate(ParamRegistry reg, BaseApplMode apply)
	{
		// A new provider is made on each update. It reads boundaryLevel and levels from this
		// instance when the values are requested.
		reg.addValidValueProviders2(coordSysResource.name(),
				new CoordSysValueProvider(includeBoundaries));
	}

	/**
	 * Provides the valid values and value descriptions: the global system
	 * first, then the tag of each allowed coordinate system of the model,
	 * described by its display string prefixed with {@code #}.
	 */
	protected class CoordSysValueProvider implements IValidValueProvider
	{
		private boolean includeBoundaryCoords;

		protected CoordSysValueProvider(boolean includeBoundaryCoords)
		{
			this.includeBoundaryCoords = includeBoundaryCoords;
		}

		public String[] getValidValueDescrs(ParameterContainer context)
		{
			Collection<String> systemNames = getSystemsMap(context).values();
			return systemNames.toArray(new String[systemNames.size()]);
		}

		public String[] getValidValues(ParameterContainer context)
		{
			Collection<String> systemTags = getSystemsMap(context).keySet();
			return systemTags.toArray(new String[systemTags.size()]);
		}

		protected HashMap<String, String> getSystemsMap(ParameterContainer context)
		{
			// LinkedHashMap keeps insertion order, so the global system comes first and values
			// line up with descriptions. Each getter rebuilds the map, so the two lists only match
			// while the model does not change between the calls.
			HashMap<String, String> systems = new LinkedHashMap<String, String>();
			// Without a model entity inside a physics the list is empty, with no global system
			// either.
			if (context == null || !(context instanceof ModelEntity))
				return systems;
			Physics physics = MultiphysicsUtil
					.getContainingPhysics((ModelEntity) context);
			if (physics == null)
				return systems;

			systems.put(ApiRes.GlobalSystem.name(),
				ApiRes.GlobalSystem.descr());

			for (Iterator it = physics.getModel().coordSystem()
					.iterator(); it.hasNext();)
			{
				// Every entry of coordSystem is cast to Coordsys, and any other type throws
				// ClassCastException.
				PropFeature prop = (PropFeature) it.next();
				if (!isCoordSysAllowed((Coordsys) prop, physics))
					continue;
				systems.put(prop.tag(), "#"
						+ prop.getStyledDisplayString().getText());
			}
			return systems;
		}

		/**
		 * A coordinate system is allowed when it is not derived, belongs to
		 * the geometry of the physics, is not a scaling, PML or infinite
		 * element system and matches the boundary level. Boundary systems
		 * are rejected when they are excluded.
		 */
		private boolean isCoordSysAllowed(Coordsys system, Physics physics)
		{
			BaseApplMode physMode = (BaseApplMode) physics.getApp();
			// When boundary systems are excluded, they are rejected before the other checks.
			if (system.getOperationID().equals(CoordsysID.Boundary.id())
					&& !includeBoundaryCoords)
				return false;
			return (system.getDerivedFrom() == null
					&& system.geom().equals(physics.geom())
					&& !system.getOperationID()
							.equals(CoordsysID.Scaling.id())
					&& !system.getOperationID().equals(CoordsysID.PML.id())
					&& !system.getOperationID()
							.equals(CoordsysID.InfiniteElement
									.id()) && isLevelMatch(boundaryLevel, system,
							physMode.getNSDims()));
		}

		private boolean isLevelMatch(int code, Coordsys system, int pdim)
		{
			// -1 accepts every system.
			if (code == -1)
				return true;

			// The level rules apply only to boundary systems; all other systems pass.
			if (!system.getOperationID().equals(CoordsysID.Boundary.id()))
				return true;

			// A levels list overrides boundaryLevel completely. Example: levels {2} accepts
			// boundary systems on a 3D geometry, since 3 - 1 = 2.
			if (levels != null)
			{
				for (int level : levels)
					if (level == system.getGeom().getSdim() - 1)
						return true;
				return false;
			}

			// With -2, a boundary system on a 3D geometry matches a physics with two space
			// dimensions. Any other code is compared with the geometry dimension minus one.
			if (code == -2 && system.getGeom().getSdim() - 1 == pdim)
				return true;
			else if (code == system.getGeom().getSdim() - 1)
				return true;
			return false;
		}

		@Override
		public IValidValueProvider clone()
		{
			try
			{
				// The shallow copy keeps includeBoundaryCoords and the link to the enclosing
				// CoordSysDef.
				return (IValidValueProvider) super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				return null;
			}
		}
	}
}
