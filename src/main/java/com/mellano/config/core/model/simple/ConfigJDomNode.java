/*
 * Holds one element of a configuration tree in memory: its name, trimmed text, a fixed set of five
 * attributes (ID, overrideid, removed, closest, version) and an ordered list of child elements.
 * Each element is paired with a CNode that is set after construction, and that CNode's monitor is
 * the lock for the child list. Children gain a parent link when added through addContent and lose
 * it through remove. The filtering getters build a new list on each call, leaving out removed
 * array elements, metadata or array templates as each one requires.
 */
package com.mellano.config.core.model.simple;

import com.mellano.config.CNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;
import com.mellano.config.core.util.ConfigUtil;
import org.jdom.Verifier;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

@SuppressWarnings("rawtypes")
public final class ConfigJDomNode implements IConfigJDomNode {

	private String name;

	/**
	 * Paired model node; must be set through setCNode before any method that synchronizes on it or
	 * asks children for their CNode.
	 */
	private CNode node;

	private IConfigJDomNode parent;

	/**
	 * Keeps every child, including removed array elements, metadata and array templates; the
	 * filtered views are built from it on each call.
	 */
	private List<IConfigJDomNode> children;

	/**
	 * Starts as an empty string but can become null through setNewValue(null).
	 */
	private String text;

	private String id;

	private String overrideID;

	/**
	 * Tracks whether the "removed" attribute is present; its value is ignored.
	 */
	private boolean removed;

	/**
	 * Three states: null means the "closest" attribute is absent, otherwise it holds the parsed
	 * flag.
	 */
	private Boolean isClose;

	private String version;

	public ConfigJDomNode(String name) {
		this.name = name;
		children = new LinkedList<>();
		text = "";
		id = null;
		overrideID = null;
		removed = false;
		isClose = null;
		version = null;
	}

	/**
	 * Only the "removed" attribute's presence counts, so removed="false" still marks the element
	 * removed. Boolean.valueOf yields true only for a case-insensitive "true", so closest="yes"
	 * becomes false.
	 */
	public ConfigJDomNode(Element e) {
		this(e.getNodeName());
		if (e.hasAttribute("ID")) {
			id = e.getAttribute("ID");
		}
		if (e.hasAttribute("overrideid")) {
			overrideID = e.getAttribute("overrideid");
		}
		removed = e.hasAttribute("removed");

		if (e.hasAttribute("closest")) {
			isClose = Boolean.valueOf(e.getAttribute("closest"));
		}
		if (e.hasAttribute("version")) {
			version = e.getAttribute("version");
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies the fields shallowly; the child list is copied so adding to one
		// element does not touch the other, but the child objects are shared and their parent
		// field still names this element. The CNode is cloned with the new element passed in.
		synchronized (node) {
			ConfigJDomNode cloned = (ConfigJDomNode) super.clone();
			cloned.children = new LinkedList<>(this.children);
			CNode clonedNode = (CNode) ((NodeImpl) node).clone(cloned);
			cloned.node = clonedNode;
			return cloned;
		}
	}

	/**
	 * Only ConfigJDomNode children get a parent link; other implementations are added without one.
	 */
	private void updateParent(IConfigJDomNode child) {
		if (child instanceof ConfigJDomNode) {
			((ConfigJDomNode) child).setNodeParent(this);
		}
	}

	private void removeChild(IConfigJDomNode child) {
		synchronized (node) {
			children.remove(child);
		}
	}

	@Override
	public void addContent(IConfigJDomNode child) {
		// A null child is ignored without error.
		synchronized (node) {
			if (child != null) {
				children.add(child);
				updateParent(child);
			}
		}
	}

	@Override
	public void addContent(int index, IConfigJDomNode child) {
		synchronized (node) {
			if (child != null) {
				// The index counts positions in the full child list, hidden children included, and
				// follows List.add bounds rules.
				children.add(index, child);
				updateParent(child);
			}
		}
	}

	@Override
	public void addID() {
		this.id = ConfigUtil.generateUid();
	}

	@Override
	public void setID(String id) {
		this.id = id;
	}

	/**
	 * Reading the ID has a side effect: when ConfigUtil reports it empty, a generated one is
	 * stored and returned.
	 */
	@Override
	public String getID() {
		if (ConfigUtil.isEmptyString(id)) {
			addID();
		}
		return id;
	}

	@Override
	public List getAllChildren() {
		// Returns the live list, not a copy and without taking the lock.
		return children;
	}

	@Override
	public List getChildren() {
		synchronized (node) {
			List<IConfigJDomNode> filtered = new LinkedList<IConfigJDomNode>();
			for (IConfigJDomNode node : children) {
				// Each child must already have its CNode set, because metadata and template checks
				// go through it.
				if (!node.isRemovedArrayElement() && !(node.getCNode().isMetadata()) && !node.getCNode().isArrayTemplate()) {
					filtered.add(node);
				}
			}
			return filtered;
		}
	}

	@Override
	public List getAllChildrenNoArrayTemplates() {
		synchronized (node) {
			List<IConfigJDomNode> filtered = new LinkedList<IConfigJDomNode>();
			for (IConfigJDomNode node : children) {
				if (!node.isRemovedArrayElement() && !node.getCNode().isArrayTemplate()) {
					filtered.add(node);
				}
			}
			return filtered;
		}
	}

	@Override
	public List getAllChildrenNoMetaData() {
		List<IConfigJDomNode> filtered = new LinkedList<IConfigJDomNode>();
		synchronized (node) {
			for (IConfigJDomNode node : children) {
				if (!node.isRemovedArrayElement() && !(node.getCNode().isMetadata())) {
					filtered.add(node);
				}
			}
		}
		return filtered;
	}

	@Override
	public List getAllChildrenWithComments() {
		return getAllChildren();
	}

	@Override
	public List getAllChildrenWithCommentsWithText() {
		return getAllChildren();
	}

	@Override
	public IConfigJDomNode getArrayTemplateChild(String nodeName) {
		if (nodeName == null) {
			return null;
		}

		synchronized (node) {
			for (final IConfigJDomNode node : children) {
				if (node.getCNode().isArrayTemplate() && node.getName().equals(nodeName)) {
					return node;
				}
			}
		}
		return null;
	}

	@Override
	public List getChildren(String nodeName) {
		if (nodeName == null) {
			return Collections.EMPTY_LIST;
		}
		synchronized (node) {
			// The prefix picks which side of the metadata split is searched: asking for "md:x"
			// returns only children whose CNode is metadata and whose name is "md:x"; asking for
			// "x" returns only non-metadata children named "x".
			boolean returnMetadata = nodeName.startsWith("md:");
			List<IConfigJDomNode> matches = new LinkedList<IConfigJDomNode>();
			for (IConfigJDomNode node : children) {
				if (!node.isRemovedArrayElement() && !node.getCNode().isArrayTemplate()) {
					if (returnMetadata){
						if (node.getCNode().isMetadata() && node.getName().equals(nodeName)) {
							matches.add(node);
						}
					}
					else{
						if (!node.getCNode().isMetadata() && node.getName().equals(nodeName)) {
							matches.add(node);
						}
					}
				}
			}
			return matches;
		}
	}

	@Override
	public List getChildrenNoFilter(String nodeName) {
		if (nodeName == null) {
			return Collections.EMPTY_LIST;
		}
		synchronized (node) {
			List<IConfigJDomNode> matches = new LinkedList<IConfigJDomNode>();
			for (IConfigJDomNode node : children) {
				if (node.getName().equals(nodeName)) {
					matches.add(node);
				}
			}
			return matches;
		}
	}

	@Override
	public List getArrayTemplatesChildren() {
		synchronized (node) {
			List<IConfigJDomNode> matches = new LinkedList<IConfigJDomNode>();
			for (IConfigJDomNode node : children) {
				if (node.getCNode().isArrayTemplate()) {
					matches.add(node);
				}
			}
			return matches;
		}
	}

	@Override
	public CNode getCNode() {
		return node;
	}

	@Override
	public boolean hasClosestInheritanceAttribute() {
		return isClose != null;
	}

	@Override
	public boolean getClosestInheritanceAttribute() {
		// An absent attribute reads as false.
		return isClose != null && isClose;
	}

	private void setNodeParent(IConfigJDomNode parent) {
		this.parent = parent;
	}

	@Override
	public IConfigJDomNode getNodeParent() {
		return parent;
	}

	@Override
	public void setOverrideID(String id) {
		this.overrideID = id;
	}

	@Override
	public String getOverrideID() {
		return overrideID;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getQualifiedName() {
		return name;
	}

	@Override
	public void setNewValue(String newValue) {
		// Null is stored as is; any other value has its surrounding whitespace stripped.
		this.text = newValue;
		if (text != null) {
			this.text = text.trim();
		}
	}

	@Override
	public void setEmptyValue() {
		this.text = "&#x2400;";
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public boolean isMetadata() {
		// Decided by the name prefix, while the child filters ask the CNode instead.
		return name.startsWith("md:");
	}

	@Override
	public boolean isRemovedArrayElement() {
		return removed;
	}

	@Override
	public void markElementAsRemoved() {
		removed = true;
	}

	/**
	 * Removes node from tree parent
	 */
	@Override
	public void remove() {
		// Takes this CNode's lock and then, inside removeChild, the parent's, so two locks are
		// held at once. With no parent this does nothing.
		synchronized (node) {
			if (parent != null) {
				if (parent instanceof ConfigJDomNode) {
					((ConfigJDomNode) parent).removeChild(this);
					parent = null;
				} else {
					throw new IllegalStateException("Parent class is unsupported: " + parent.getClass().getCanonicalName());
				}
			}
		}
	}

	@Override
	public void detachNode() {
		remove();
	}

	/**
	 * "removed" reads as an empty string when set and null when not, matching attribute presence;
	 * any name other than the five known ones throws.
	 */
	@Override
	public String getAttributeValue(String name) {
		if ("ID".equals(name))
			return id;
		if ("overrideid".equals(name))
			return overrideID;
		if ("removed".equals(name))
			return removed ? "" : null;
		if ("closest".equals(name))
			return isClose != null ? isClose.toString() : null;
		if ("version".equals(name))
			return version;
		throw new IllegalArgumentException("Attribute '" + name + "' doesn't supported");
	}

	@Override
	public void setAttributeValue(String name, String value) {
		if ("ID".equals(name))
			id = value;
		else if ("overrideid".equals(name))
			overrideID = value;
		else if ("removed".equals(name))
			removed = value != null;
		else if ("closest".equals(name))
			isClose = value != null ? Boolean.parseBoolean(value) : false;
		else if ("version".equals(name))
			version = value;
		else
			throw new IllegalArgumentException("Attribute '" + name + "' doesn't supported");
	}

	@Override
	public boolean removeAttribute(String name) {
		if ("ID".equals(name))
			id = null;
		else if ("overrideid".equals(name))
			overrideID = null;
		else if ("removed".equals(name))
			removed = false;
		else if ("closest".equals(name))
			isClose = null;
		else if ("version".equals(name))
			version = null;
		else
			throw new IllegalArgumentException("Attribute '" + name + "' doesn't supported");

		// Always true; an unknown name throws instead of returning false.
		return true;
	}

	@Override
	public List removeContent() {
		List old;
		synchronized (node) {
			// Returns a snapshot of the old children; their parent fields still name this element.
			old = new LinkedList<IConfigJDomNode>(children);
			children.clear();
		}
		return old;
	}

	@Override
	public void rename(String newName) {
		String reason;
		// Verifier.checkXMLName returns null for a valid XML name and otherwise a reason, which
		// becomes part of the exception message.
		if ((reason = Verifier.checkXMLName(newName)) != null) {
			throw new IllegalArgumentException("Rename <" + name + "> to <" + newName + "> failed: " + reason);
		}

		name = newName;
	}

	@Override
	public void resetId() {
		// The next getID call will generate a fresh ID.
		synchronized (node) {
			this.id = null;
		}
	}

	@Override
	public void setCNode(CNode node) {
		this.node = node;
	}

	@Override
	public void setClosestInheritanceAttribute(boolean isClosest) {
		this.isClose = isClosest;
	}

	@Override
	public String toString() {
		return name;
	}
}
