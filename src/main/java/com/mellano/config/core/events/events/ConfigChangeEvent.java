/*
 * Base change event that holds the affected node. Every subclass overrides getType with one of the
 * constants below, and a plain instance reports GENERAL.
 */
package com.mellano.config.core.events.events;

import com.mellano.config.CNode;

public class ConfigChangeEvent {
	
	/**
	 * Type codes returned by getType, one for each event subclass.
	 */
	public static final int GENERAL = 0;
	public static final int CHANGE = 1;
	public static final int ADD = 2;
	public static final int REMOVE = 3;
	public static final int RENAME = 4;
	public static final int SWAP = 5;
	public static final int BEFORE_REMOVE = 6;
	
	private CNode node;
	
	public ConfigChangeEvent(CNode node) {
		this.node = node;
	}
	
	public CNode getNode() {
		return node;
	}

	public int getType(){
		return GENERAL;
	}
}
