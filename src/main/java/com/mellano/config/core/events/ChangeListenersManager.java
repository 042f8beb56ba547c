/*
 * Keeps an ordered list of change listeners and broadcasts configuration tree changes to them.
 * Each fire method walks the list in registration order and builds a fresh event object for each
 * listener before calling the matching callback, so listeners never share an event instance. An
 * exception thrown by one listener ends the loop, and the listeners after it are not notified of
 * that change.
 */
package com.mellano.config.core.events;

import com.mellano.config.CNode;
import com.mellano.config.core.events.events.ConfigAddNodeEvent;
import com.mellano.config.core.events.events.ConfigBeforeRemoveNodeEvent;
import com.mellano.config.core.events.events.ConfigChangeValueEvent;
import com.mellano.config.core.events.events.ConfigRemoveNodeEvent;
import com.mellano.config.core.events.events.ConfigRenameNodeEvent;
import com.mellano.config.core.events.events.ConfigSwapEvent;
import com.mellano.config.core.events.listeners.IConfigChangeListener;

import java.util.ArrayList;
import java.util.List;

public class ChangeListenersManager {

	/**
	 * The list is not synchronized and keeps duplicates, so a listener registered twice receives
	 * every event twice.
	 */
	List<IConfigChangeListener> listeners = new ArrayList<IConfigChangeListener>();

	public void addChangeListener(IConfigChangeListener changeListener) {
		listeners.add(changeListener);
	}

	public void fireNodeRemoved(CNode parent, CNode removedNode) {
		// A listener must not register another listener from inside a callback, because the
		// ArrayList iterator behind this loop would then throw ConcurrentModificationException.
		for (IConfigChangeListener listener : listeners) {
			// The parent comes first here, but the event stores the removed node as its main node,
			// returned by getNode, and keeps the parent for getParentNode.
			ConfigRemoveNodeEvent event = new ConfigRemoveNodeEvent(parent,
					removedNode);
			listener.nodeRemoved(event);
		}
	}
	
	public void fireNodeBeforeRemove(CNode parent, CNode removedNode) {
		for (IConfigChangeListener listener : listeners) {
			ConfigBeforeRemoveNodeEvent event = new ConfigBeforeRemoveNodeEvent(parent,
					removedNode);
			listener.nodeBeforeRemove(event);
		}
	}


	public void fireNodeAdded(CNode node) {
		for (IConfigChangeListener listener : listeners) {
			ConfigAddNodeEvent event = new ConfigAddNodeEvent(node);
			listener.nodeAdded(event);
		}
	}
	
	public void fireNodeRenamed(CNode node, String oldName) {
		for (IConfigChangeListener listener : listeners) {
			ConfigRenameNodeEvent event = new ConfigRenameNodeEvent(node, oldName);
			listener.nodeRenamed(event);
		}
	}
	
	public void fireValueChanged(CNode node, String oldValue) {
		for (IConfigChangeListener listener : listeners) {
			ConfigChangeValueEvent event = new ConfigChangeValueEvent(node, oldValue);
			listener.valueChanged(event);
		}
	}
	
	/**
	 * The first argument becomes the event's main node, read back through getFirstNodeInOrder, and
	 * the second is read through getSecondNodeInOrder.
	 */
	public void fireNodeSwap(CNode beforeNode, CNode afterNode){
		for (IConfigChangeListener listener : listeners) {
			
			ConfigSwapEvent event = new ConfigSwapEvent(beforeNode, afterNode);
			listener.nodeSwapped(event);
		}
		
		
	}

}
