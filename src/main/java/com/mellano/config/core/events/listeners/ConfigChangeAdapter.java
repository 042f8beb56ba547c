/*
 * Listener base whose bodies are empty for five of the six callbacks, so a subclass overrides only
 * the events it needs. nodeSwapped has no body here, so any concrete subclass must still implement
 * it.
 */
package com.mellano.config.core.events.listeners;

import com.mellano.config.core.events.events.ConfigAddNodeEvent;
import com.mellano.config.core.events.events.ConfigBeforeRemoveNodeEvent;
import com.mellano.config.core.events.events.ConfigChangeValueEvent;
import com.mellano.config.core.events.events.ConfigRemoveNodeEvent;
import com.mellano.config.core.events.events.ConfigRenameNodeEvent;

public abstract class ConfigChangeAdapter implements IConfigChangeListener {

	public void nodeAdded(ConfigAddNodeEvent e) {
	}

	public void nodeRemoved(ConfigRemoveNodeEvent e) {
	}

	public void nodeBeforeRemove(ConfigBeforeRemoveNodeEvent e) {
	}

	public void nodeRenamed(ConfigRenameNodeEvent e) {
	}

	public void valueChanged(ConfigChangeValueEvent e) {
	}

}
