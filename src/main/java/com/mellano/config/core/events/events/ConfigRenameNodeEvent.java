/*
 * Event for a renamed node that keeps the node together with the name it had before, reporting the
 * RENAME type code.
 */
package com.mellano.config.core.events.events;

import com.mellano.config.CNode;

public class ConfigRenameNodeEvent extends ConfigChangeEvent {
	private String oldName;

	public ConfigRenameNodeEvent(CNode node, String oldName) {
		super(node);
		this.oldName = oldName;
	}

	public String getOldName() {
		return oldName;
	}

	public int getType() {
		return ConfigChangeEvent.RENAME;
	}
}
