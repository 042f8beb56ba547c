/*
 * Event for a node about to be removed, reporting BEFORE_REMOVE; getNode returns the removed node.
 */
package com.mellano.config.core.events.events;

import com.mellano.config.CNode;

public class ConfigBeforeRemoveNodeEvent extends ConfigChangeEvent {
	private CNode parentdNode;

	/**
	 * The first argument is the parent and goes to getParentNode, not to getNode.
	 */
	public ConfigBeforeRemoveNodeEvent(CNode node, CNode removedNode) {
		super(removedNode);
		parentdNode = node;
	}

	public CNode getParentNode() {
		return parentdNode;
	}

	public int getType() {
		return ConfigChangeEvent.BEFORE_REMOVE;
	}

}
