package com.zentaria.applapi;

import java.util.ArrayList;

/**
 * Define the link between two types of domains to which an applfeature can be 
 * assigned.
 */
public class DomainLink {
	private DomainType source;
	private DomainType destination;
	/**
	 * Created on the first addExtraType call; null means no extra types were added.
	 */
	private ArrayList<DomainType> extraTypes;
	private boolean bidirectional = false;
	
	public DomainLink(DomainType in, DomainType out) {
		this(in, out, false);
	}
	
	public DomainLink(DomainType in, DomainType out, boolean bidirectional) {
		this.source = in;
		this.destination = out;
		this.bidirectional = bidirectional;
	}
	
	public DomainType getSource() {
		return source;
	}
	
	public DomainType getDestination() {
		return destination;
	}
	
	/**
	 * Add an extra domain type to this link
	 * @param type the domain type to add
	 */
	public void addExtraType(DomainType type) {
		if (extraTypes==null)
			extraTypes = new ArrayList<DomainType>();
		extraTypes.add(type);
	}
	
	/**
	 * Get the extra domain types of this link
	 * @return an array of DomainType objects
	 */
	public DomainType[] getExtraTypes() {
		// Returns a new array on every call, and an empty one rather than null, so callers can
		// iterate without a null check.
		return extraTypes==null?new DomainType[0]:extraTypes.toArray(new DomainType[0]);
	}
	
	public boolean isBidirectional() {
		return bidirectional;
	}

}
