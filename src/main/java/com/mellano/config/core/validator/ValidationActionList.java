/*
 * Indexes validation actions by the node they target and answers which apply to a given node,
 * unwrapping WrapperNode chains first and falling back to actions the parent declares for a
 * subnode of that name.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

class ValidationActionList {
	public ValidationActionList(List options) {
		Iterator iter = options.iterator();
		while (iter.hasNext()) {
			ValidationAction action = (ValidationAction) iter.next();
			CNode node = action.getNode();
			// Actions without a node are printed and skipped.
			if (node == null) {
				System.out.println("ignored for actions: " + action);
				continue;
			}
			ArrayList list = (ArrayList) fullActionsList.get(node);
			if (list == null) {
				list = new ArrayList();
				fullActionsList.put(node, list);
			}
			list.add(action);
		}
	}

	/**
	 * Keyed by node identity, so only the exact instance an action holds will find its list.
	 */
	IdentityHashMap fullActionsList = new IdentityHashMap();

	List getActionsFor(CNode node) {
		while (node instanceof WrapperNode) {
			node = ((WrapperNode) node).node;
		}
		List ret = (List) fullActionsList.get(node);
		/*
		 * search for matching subnode items which apply for this node
		 */
		if (ret == null) {
			// This fallback runs only when the node has no direct actions. A parent action with
			// subnode port becomes, for a child named port, a new action on that child. These
			// actions are built on each call and never stored, and null means none apply.
			CNode parent;
			try {
				parent = node.getParent();
			} catch (ConfigException e) {
				throw new RuntimeException(e);
			}
			String name = node.getName();
			if (parent != null) {
				List parentList = (List) fullActionsList.get(parent);
				if (parentList != null) {
					Iterator iter = parentList.iterator();
					while (iter.hasNext()) {
						ValidationAction parentAction = (ValidationAction) iter
								.next();
						if (parentAction.getSubnode() != null
								&& parentAction.getSubnode().equals(name)) {
							ValidationAction myAction = new ValidationAction(
									node, null, parentAction.getAction(),
									parentAction.getTargetValue());
							if (ret == null) {
								ret = new ArrayList();
							}
							ret.add(myAction);
						}
					}
				}
			}
		}
		return ret;
	}

}
