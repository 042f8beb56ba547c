/*
 * Event for an added node that carries only that node and reports the ADD type code.
 */
package com.mellano.config.core.events.events;

import com.mellano.config.CNode;

public class ConfigAddNodeEvent extends ConfigChangeEvent {

	public ConfigAddNodeEvent(CNode node) {
		super(node);
	}

	public int getType() {
		return ConfigChangeEvent.ADD;
	}

}
