/*
 * Callback contract for changes to the configuration tree, with one method per event class.
 * ChangeListenersManager calls the matching method once per listener, each time with a newly built
 * event. Both removal callbacks receive the parent and the removed node in the same way.
 */
package com.mellano.config.core.events.listeners;

import com.mellano.config.core.events.events.ConfigAddNodeEvent;
import com.mellano.config.core.events.events.ConfigBeforeRemoveNodeEvent;
import com.mellano.config.core.events.events.ConfigChangeValueEvent;
import com.mellano.config.core.events.events.ConfigRemoveNodeEvent;
import com.mellano.config.core.events.events.ConfigRenameNodeEvent;
import com.mellano.config.core.events.events.ConfigSwapEvent;

public interface IConfigChangeListener {

	public void nodeAdded(ConfigAddNodeEvent e);

	public void nodeRemoved(ConfigRemoveNodeEvent e);

	public void nodeBeforeRemove(ConfigBeforeRemoveNodeEvent e);

	public void nodeRenamed(ConfigRenameNodeEvent e);

	public void valueChanged(ConfigChangeValueEvent e);

	public void nodeSwapped(ConfigSwapEvent e);

}
