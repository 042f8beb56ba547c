/*
 * Event for a changed value that pairs the node with the value passed in as old, reporting the
 * CHANGE type code.
 */
package com.mellano.config.core.events.events;

import com.mellano.config.CNode;

public class ConfigChangeValueEvent extends ConfigChangeEvent {
	private String oldValue;

	public ConfigChangeValueEvent(CNode node, String oldValue) {
		super(node);
		this.oldValue = oldValue;
	}

	public String getOldValue() {
		return oldValue;
	}

	public int getType() {
		return ConfigChangeEvent.CHANGE;
	}

}
