/*
 * Event for a removed node: getNode returns the removed node, getParentNode returns the parent
 * given first, and the type is REMOVE.
 */
package com.mellano.config.core.events.events;

import com.mellano.config.CNode;

public class ConfigRemoveNodeEvent extends ConfigChangeEvent {
	private CNode parentdNode;

	public ConfigRemoveNodeEvent(CNode node, CNode removedNode) {
		super(removedNode);
		parentdNode = node;
	}

	public CNode getParentNode() {
		return parentdNode;
	}

	public int getType() {
		return ConfigChangeEvent.REMOVE;
	}

}
