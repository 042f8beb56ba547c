/*
 * Swap event pairing two nodes: the first constructor argument is stored as the base node and read
 * by getFirstNodeInOrder, the second by getSecondNodeInOrder.
 */
package com.mellano.config.core.events.events;

import com.mellano.config.CNode;

public class ConfigSwapEvent extends ConfigChangeEvent {

	CNode targetNode;

	public ConfigSwapEvent(CNode beforeNode, CNode afterNode) {
		super(beforeNode);
		this.targetNode = afterNode;
	}

	public CNode getFirstNodeInOrder() {
		return this.getNode();
	}

	public CNode getSecondNodeInOrder() {
		return targetNode;
	}

	public int getType() {
		return ConfigChangeEvent.SWAP;
	}

}
