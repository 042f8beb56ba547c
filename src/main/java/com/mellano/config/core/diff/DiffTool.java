/*
 * Compares two configuration trees node by node and records every difference as an info entry,
 * with an optional quick fix, in one list held by the instance. diff suspends the tree resolvers
 * and then calls compareNode on the two roots. compareNode compares the node's own value, reports
 * old children that have no match in the new tree through markAsRemove, and then walks the new
 * children. Each new child is paired with an old one by getMatchNode: a match is recursed into,
 * and reported as a rename if the names differ, while an unmatched child is reported through
 * markAsAdded. The list is created once per instance and only ever added to, so a second diff on
 * the same instance still sees the entries from the first.
 */
package com.mellano.config.core.diff;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.MutableNodeImpl;
import com.mellano.config.core.model.TreeContext;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.FixableType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jaxen.JaxenException;

/**
 * Utility Diff tool, compares two instances of the Core Tree, The both trees
 * have to be of the Core Type
 *
 */
public class DiffTool {
	
	/**
	 * Set in the constructor with the runtime class name, so a subclass logs under its own name.
	 */
	protected IConfigLogger m_logger;
	protected int m_successFlag = 0;
	/**
	 * Returned by diff when the differences list is non-empty after the comparison; protected, so
	 * subclasses may replace either return code.
	 */
	protected int m_differencesExistFlag = 0x3C;
	/**
	 * Collects every add, remove, rename and change entry; handle* methods and compareValue append
	 * to it, and getDifferencesList exposes the same object.
	 */
	private FixableErrorList m_diffrencesList = new FixableErrorList();

	public DiffTool() {
		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	}

	/**
	 * diff method entry point, compares currentCoreRoot with newCoreRoot while
	 * the tree resolvers of both trees are suspended
	 * 
	 * @param currentCoreRoot
	 * @param newCoreRoot
	 * @return m_successFlag if no differences were found, otherwise
	 *         m_differencesExistFlag
	 * @throws ConfigException
	 */
	public int diff(MutableNode currentCoreRoot, MutableNode newCoreRoot) throws ConfigException {
		// Starts true and is cleared if suspending throws, so the finally block only resumes a
		// resolver that was actually suspended.
		boolean suspendCurrent = true;
		TreeContext currentTreeContext = ((MutableNodeImpl) currentCoreRoot).getTreeContext();
		// When both roots share one TreeContext, it is suspended and resumed only once, through
		// suspendCurrent.
		boolean suspendNew = false;
		TreeContext newTreeContext = ((MutableNodeImpl) newCoreRoot).getTreeContext();
		try {
			currentTreeContext.suspendTreeResolver();
		} catch (Throwable t) {
			suspendCurrent = false;
		}
		try {
			if (newTreeContext != currentTreeContext) {
				// Set before the call, so a throw from suspendTreeResolver resets it to false in
				// the catch below.
				suspendNew = true;
				newTreeContext.suspendTreeResolver();
			}
		} catch (Throwable t) {
			suspendNew = false;
		}
		// The finally block resumes the resolvers even when compareNode throws a ConfigException.
		try {
			m_logger.info("config_DiffStart");
			compareNode(currentCoreRoot, newCoreRoot);
			m_logger.info("config_DiffFinish");
			// Checks the whole accumulated list, not only entries added by this call.
			if (m_diffrencesList.isEmpty()) {
				return m_successFlag;
			} else
				return m_differencesExistFlag;

		} finally {
			if (suspendCurrent) {
				currentTreeContext.resumeTreeResolver();
			}
			if (suspendNew) {
				newTreeContext.resumeTreeResolver();
			}
		}

	}

	/**
	 * Compare the two nodes in the tree
	 * 
	 * 
	 * 
	 * @param oldCore
	 * @param newCore
	 * @throws ConfigException
	 */
	protected void compareNode(MutableNode oldCore, MutableNode newCore) throws ConfigException {
		// compare the current Value
		compareValue(oldCore, newCore);
		// Find nodes that are to be removed from old Core Tree
		markAsRemove(oldCore, newCore);
		// find the new or Renamed Nodes
		List newCoreChildren = newCore.getAllChildren();
		// First pass: groups the new children by name into lists that keep document order.
		Iterator iter = newCoreChildren.iterator();
		
		HashMap<String, List<MutableNode>> groupedChildrenMap = new HashMap<String, List<MutableNode>>();
		while (iter.hasNext()) {
			MutableNode newChild = (MutableNode) iter.next();
			List<MutableNode> nodeWithSameNameList = groupedChildrenMap.get(newChild.getName());
			if (nodeWithSameNameList == null) {
				nodeWithSameNameList = new ArrayList<MutableNode>();
				groupedChildrenMap.put(newChild.getName(), nodeWithSameNameList);
			}
			nodeWithSameNameList.add(newChild);
		}
		
		// Second pass: walks the children in their original order and handles a whole name group
		// on its first occurrence. The key is then removed so later siblings with that name are
		// skipped; for example, children a, b, a are processed as a, a, b.
		iter = newCoreChildren.iterator();
		MutableNode newChild = null;
		MutableNode oldChild = null;
		while (iter.hasNext()) {
			newChild = (MutableNode) iter.next();
			String key = newChild.getName();
			if (groupedChildrenMap.containsKey(key)) {
				List<MutableNode> newChildList = groupedChildrenMap.get(key);
				groupedChildrenMap.remove(key);
				Iterator iterList = newChildList.iterator();
				while (iterList.hasNext()) {
					newChild = (MutableNode) iterList.next();
					newChild.getAllChildren();

					// Skips md:customize and md:diff nodes, and any node whose md:diff child holds
					// "remove"; && binds tighter than ||, so the child check is one alternative.
					if (newChild.getName().equals("md:customize") || newChild.getName().equals("md:diff")
							|| newChild.getChildNode("md:diff") != null
							&& newChild.getChildNode("md:diff").getString().equals("remove")) {
						continue;
					}

					// Matches within the old parent, which may differ from the new parent in name,
					// source ID or array position.
					oldChild = getMatchNode(oldCore, newChild);
					// A matched old node that is a removed array element counts as no match, so
					// the new child is reported as added instead.
					if (oldChild != null
							&& (!oldChild.isArrayElement() || (oldChild.isArrayElement() && !oldChild.isRemovedArrayElement()))) {
						// Names can differ because getMatchNode may match by source ID or by any
						// name for array nodes.
						if (!newChild.getName().equals(oldChild.getName())) {
							markAsRenamed(newChild, oldChild);
						}
						compareNode(oldChild, newChild);
					} else {
						// An md:display of "/" is skipped here, as it is in markAsRemove.
						if (newChild.getName().equals("md:display") && newChild.getString() != null && newChild.getString().equals("/")) {
							// No add msg
						} else {
							markAsAdded(oldCore, newChild);
						}
					}
				}

			}
		}
	}

	/**
	 * getMatchNode method, compare to node set of nodes
	 * 
	 * 
	 * @param tempParentNode
	 * @param matchToNode
	 *            node
	 * @return MutableNode returns matched node.
	 * @throws ConfigException
	 */
	protected MutableNode getMatchNode(MutableNode tempParentNode, MutableNode matchToNode) throws ConfigException {
		// Searches tempParentNode's children for the counterpart of matchToNode. Array nodes are
		// matched through MergeUtils, metadata by name only, and other nodes by source ID with a
		// fallback to name.
		MutableNode matchNode = null;
		String name = matchToNode.getName();
		MutableNode parentNode = tempParentNode;

		// An md:include is looked up under the parent's customized node. If that node's absolute
		// path starts with "/merge", the lookup goes one customized level further.
		if (name.equals("md:include")) {
			if (parentNode.hasCustomizedNode()) {
				parentNode = (MutableNode) parentNode.getCustomizedNode();
				if (parentNode.getAbsolutePath().startsWith("/merge")) {
					parentNode = (MutableNode) parentNode.getCustomizedNode();
				}
			}
		}

		// Array elements and templates are tried first by same name, then by any name. A template
		// can also fall back to the parent's array template of that name.
		if (matchToNode.isArrayElement() || matchToNode.isArrayTemplate()) {

			matchNode = (MutableNode) MergeUtils.findMatchingArrayChildWithSameName((ExpandedNodeImpl) parentNode, matchToNode);
			if (matchNode == null) {
				matchNode = (MutableNode) MergeUtils.findMatchingNodeWithAnyName((ExpandedNodeImpl) parentNode, matchToNode);
			}
			if (matchNode == null && matchToNode.isArrayTemplate()) {
				matchNode = (MutableNode) parentNode.getArrayTemplate(name);
			}
		} else {
			// Metadata children are matched by name alone and returned directly, even when the
			// result is null.
			if (matchToNode.isMetadata()) {
				return (MutableNode) parentNode.getChildNode(name);
			}
			// A child with the same source ID wins over a name match, which is what lets
			// markAsRenamed detect renamed nodes.
			matchNode = MergeUtils.findChildWithMatchingSourceID((MutableNodeImpl) parentNode, (MutableNodeImpl) matchToNode);
			if (matchNode != null) {
				return matchNode;
			}

			matchNode = (MutableNode) parentNode.getChildNode(name);

		}

		return matchNode;
	}

	/**
	 * Mark a Node as Renamed, add a message to #m_diffrencesList and add
	 * quickfix for renamed command
	 * 
	 * 
	 * @param renamedNode
	 *            - the new renamed node
	 * @param oldNode
	 *            - old node without the Renamed
	 * @throws ConfigException
	 */
	protected void markAsRenamed(MutableNode renamedNode, MutableNode oldNode) throws ConfigException {
		// The old node's display name becomes both the rename target shown in the message and the
		// argument of the quick fix.
		String moveto = ConfigUtil.getNodeNameToDisplay(oldNode);
		handleDiffRename(renamedNode, moveto);
	}

	private void handleDiffRename(MutableNode renamedNode, String moveto) throws ConfigException {
		// Builds the message from the target name and the renamed node's own display name.
		FixableType generatedError = DiffMessagesFactory.generateDiffRenameMessage(renamedNode, moveto, null, ConfigUtil.getNodeNameToDisplay(renamedNode),
				false);
		// 19 - rename command
		QuickFix quickFix = DiffActionsProcessor.getDiffQuickFixChange(19, renamedNode, moveto);
		m_diffrencesList.addInfo(generatedError.getDescription(), renamedNode, generatedError.getErrorClass(), quickFix);
	}

	/**
	 * Reports a node missing from the new tree. The entry is attached to deletedNodeParent, which
	 * markAsRemove passes as the new-tree parent, because the deleted node has no place there. The
	 * node name decides whether the removal is reported at all and whether it gets quick fix 16.
	 */
	private void handleDiffRemove(MutableNode deletedNode, String deletedNodeValue, String deletedNodeName, MutableNode deletedNodeParent)
			throws ConfigException {
		FixableType generatedError;
		QuickFix quickFix;
		// Text-like metadata is reported only when its value is non-empty.
		if (deletedNode.getName().equals("md:exclude")
				|| (deletedNode.getName().equals("md:nameexpr") || deletedNode.getName().equals("md:actionname") || deletedNode.getName().equals(
						"md:display") || deletedNode.getName().equals("md:description")) || deletedNode.getName().equals("md:comment")

		) {
			if (!ConfigUtil.isEmptyString(deletedNode.getString())) {
				generatedError = DiffMessagesFactory.generateDiffForDiffRemoveMessage(deletedNode, deletedNodeName, deletedNodeValue, deletedNodeParent);
				quickFix = null;
				// Quick fix 16 is offered only when the parent is not an implicit instance.
				if (!deletedNodeParent.isImplicitInstance(true)) {
					quickFix = DiffActionsProcessor.getDiffQuickFix(16, deletedNode);
				}
				m_diffrencesList.addInfo(generatedError.getDescription(), deletedNodeParent, generatedError.getErrorClass(), quickFix);
			}
		} else if (deletedNode.getName().equals("md:selectfrom") || deletedNode.getName().equals("md:extend")) {
			if (!ConfigUtil.isEmptyString(deletedNode.getString())) {
				generatedError = DiffMessagesFactory.generateDiffForDiffRemoveMessage(deletedNode, deletedNodeName, deletedNodeValue, deletedNodeParent);
				m_diffrencesList.addInfo(generatedError.getDescription(), deletedNodeParent, generatedError.getErrorClass(), null);
			}
		} else if (deletedNode.getName().equals("md:dispalyasenum")) {
			if (!deletedNode.getString().equals("false")) {
				generatedError = DiffMessagesFactory.generateDiffForDiffRemoveMessage(deletedNode, deletedNodeName, deletedNodeValue, deletedNodeParent);

				quickFix = null;
				if (!deletedNodeParent.isImplicitInstance(true)) {
					quickFix = DiffActionsProcessor.getDiffQuickFix(16, deletedNode);
				}
				m_diffrencesList.addInfo(generatedError.getDescription(), deletedNodeParent, generatedError.getErrorClass(), quickFix);

			}
		} else if (deletedNode.getName().equals("md:isarray")) {
			// An md:isarray removal is reported only when the node has no sibling md:arrayAsNode,
			// looked up through the relative path "../md:arrayAsNode".
			if (deletedNode.getString("../md:arrayAsNode") == null) {
				generatedError = DiffMessagesFactory.generateDiffForDiffRemoveMessage(deletedNode, deletedNodeName, deletedNodeValue, deletedNodeParent);
				m_diffrencesList.addInfo(generatedError.getDescription(), deletedNodeParent, generatedError.getErrorClass(), null);
			}
		} else if (deletedNode.getName().equals("md:type")) {
			// md:type removals under an array template are not reported.
			if (deletedNodeParent != null && !deletedNodeParent.isArrayTemplate()) {
				generatedError = DiffMessagesFactory.generateDiffForDiffRemoveMessage(deletedNode, deletedNodeName, deletedNodeValue, deletedNodeParent);
				m_diffrencesList.addInfo(generatedError.getDescription(), deletedNodeParent, generatedError.getErrorClass(), null);
			}
		} else if (deletedNode.getParent() != null && deletedNode.getParent().getName().equals("md:enum")) {
			generatedError = DiffMessagesFactory.generateDiffForDiffRemoveMessage(deletedNode, deletedNodeName, deletedNodeValue, deletedNodeParent);
			m_diffrencesList.addInfo(generatedError.getDescription(), deletedNodeParent, generatedError.getErrorClass(), null);
		} else if (deletedNode.getName().equals("md:inherit") || deletedNode.getName().equals("md:instance")
				|| deletedNode.getName().equals("md:include") || deletedNode.getName().equals("md:arrayAsNode")
				|| deletedNode.getName().equals("md:checksum") || deletedNode.getName().equals("md:childtemplate")
				|| deletedNode.getName().equals("md:dateformat") || deletedNode.getName().equals("md:enum")
				|| deletedNode.getName().equals("md:isgroup") || deletedNode.getName().equals("md:packageversion")
				|| deletedNode.getName().equals("md:childtemplate") || deletedNode.getName().equals("md:proxy")
				|| deletedNode.getName().equals("md:reference") || deletedNode.isArrayElement()) {
			generatedError = DiffMessagesFactory.generateDiffForDiffRemoveMessage(deletedNode, deletedNodeName, deletedNodeValue, deletedNodeParent);
			m_diffrencesList.addInfo(generatedError.getDescription(), deletedNodeParent, generatedError.getErrorClass(), null);
		} else {
			// Any other node gets a removal message, with quick fix 16 unless the parent is an
			// implicit instance.
			generatedError = DiffMessagesFactory.generateDiffForDiffRemoveMessage(deletedNode, deletedNodeName, deletedNodeValue, deletedNodeParent);
			quickFix = null;
			if (!deletedNodeParent.isImplicitInstance(true)) {
				quickFix = DiffActionsProcessor.getDiffQuickFix(16, deletedNode);
			}
			m_diffrencesList.addInfo(generatedError.getDescription(), deletedNodeParent, generatedError.getErrorClass(), quickFix);
		}
	}

	/**
	 * mark a node as added, add a message to #m_diffrencesList add quick fix
	 * associated with the message
	 * 
	 * 
	 * @param oldCore
	 * @param newChild
	 * @throws ConfigException
	 */
	protected void markAsAdded(MutableNode oldCore, MutableNode newChild) throws ConfigException {
		// Routes a new-tree child that has no old counterpart to a change report, to an add
		// report, or to no report, depending on its name and array state.
		String nodeName = ConfigUtil.getNodeNameToDisplay(newChild);
		String newCoreValue;
		String oldCoreValue;
		// A new md:include is reported as a change from "" rather than as an add. It is labelled
		// with the display name of oldCore's parent and is skipped when oldCore has no parent.
		if (newChild.getName().equals("md:include")) {
			MutableNode parent = (MutableNode) oldCore.getParent();
			if (parent != null) {
				handleDiffChange(newChild, newChild.getString(), ConfigUtil.getNodeNameToDisplay(parent), "");
			}
		} else if (hasDefaultValue(newChild.getName())) {
			newCoreValue = newChild.getString();
			oldCoreValue = getParentValue(newChild.getName(), oldCore);
			if (!oldCoreValue.equals("") && !newCoreValue.equals(oldCoreValue)) {
				handleDiffChange(newChild, newCoreValue, nodeName, oldCoreValue);
			}

		} else if (newChild.getName().equals("md:validation") && newChild.isArrayTemplate()) {
			// Ignore in case of validation element these are not configurable
		} else if (newChild.isArrayElement() && newChild.isRemovedArrayElement()) {
			// Array Element that is defined under arrayAsNode=True, and dosent
			// exist in the old model
			// Ignore
		} else {
			handleDiffAdd(newChild, oldCore, nodeName);
		}
	}

	/**
	 * Turns the flag accessors of oldParent into "true" or "false" strings so they can be compared
	 * with a metadata node's text. md:isarray is always "false", and names outside the six flags
	 * give "".
	 */
	protected String getParentValue(String name, MutableNode oldParent) throws ConfigException {
		if (name.equals("md:ishidden")) {
			return Boolean.toString(oldParent.isHidden());
		} else if (name.equals("md:isreadonly")) {
			return Boolean.toString(oldParent.isReadOnlyCheck());
		} else if (name.equals("md:iscust")) {
			return Boolean.toString(oldParent.isCustomizableCheck());
		} else if (name.equals("md:issystem")) {
			return Boolean.toString(oldParent.isSystem());
		} else if (name.equals("md:ismandatory")) {
			return Boolean.toString(oldParent.isMandatory());
		} else if (name.equals("md:isarray")) {
			return Boolean.toString(false);
		} else
			return "";
	}

	/**
	 * Names the six flags that getParentValue can resolve; markAsAdded and markAsRemove use it to
	 * compare against the effective value instead of reporting a plain add or remove.
	 */
	protected boolean hasDefaultValue(String name) {
		if (name.equals("md:ishidden") || name.equals("md:isreadonly") || name.equals("md:iscust") || name.equals("md:issystem")
				|| name.equals("md:ismandatory") || name.equals("md:isarray"))
			return true;
		else
			return false;
	}

	/**
	 * mark a node as remove
	 * 
	 * @param oldCore
	 * @param newCore
	 * @throws ConfigException
	 */
	protected void markAsRemove(MutableNode oldCore, MutableNode newCore) throws ConfigException {
		String nodeName;
		// Each old child is looked up in the new tree; no match, or a match that is a removed
		// array element, counts as removed.
		List oldCoreChildren = oldCore.getAllChildren();
		Iterator iter = oldCoreChildren.iterator();
		MutableNode newChild = null;
		MutableNode oldChild = null;
		String newCoreValue;
		String oldCoreValue;
		while (iter.hasNext()) {
			oldChild = (MutableNode) iter.next();
			newChild = getMatchNode(newCore, oldChild);
			if (newChild == null || newChild.isArrayElement() && newChild.isRemovedArrayElement()) {
				nodeName = ConfigUtil.getNodeNameToDisplay(oldChild);
				// md:include removals are reported only when oldCore has a parent, and they are
				// attached to newCore.
				if (oldChild.getName().equals("md:include")) {
					MutableNode parent = (MutableNode) oldCore.getParent();
					if (parent != null) {
						handleDiffRemove(oldChild, ConfigUtil.getStringNoNull(oldChild.getString()), nodeName, newCore);
					}

				} else if (oldChild.getName().equals("md:validation") && oldChild.isArrayTemplate()) {
					// ignore validation
				} else if (oldChild.isArrayElement() && oldChild.isRemovedArrayElement()) {
					// Array children that is defined under as arrayAsNode=True,
					// but dosent exist in the new config, ignore
				}
				// This MD:display with value "/" this is inserted when array
				// any is inserted
				else if (oldChild.getName().equals("md:display") && oldChild.getString() != null && oldChild.getString().equals("/")) {
					// Ignore
				} else if (hasDefaultValue(oldChild.getName())) {
					// This mirrors markAsAdded: the missing flag is compared with the new parent's
					// effective value. For example, an old md:isreadonly of "true" against an
					// isReadOnlyCheck() of false gives "false" versus "true", so the removal is
					// reported.
					newCoreValue = getParentValue(oldChild.getName(), newCore);
					oldCoreValue = oldChild.getString();
					if (!oldCoreValue.equals("") && !newCoreValue.equals(oldCoreValue)) {
						handleDiffRemove(oldChild, ConfigUtil.getStringNoNull(oldChild.getString()), nodeName, newCore);
					}
				} else {
					handleDiffRemove(oldChild, ConfigUtil.getStringNoNull(oldChild.getString()), nodeName, newCore);
				}
			}
		}
	}

	/**
	 * Records a value change on the new-tree node and, for most names, offers change quick fix 18
	 * with the old value.
	 */
	private void handleDiffChange(MutableNode newCore, String newValue, String nodeName, String oldValue) throws ConfigException {
		// The message is built before the null check below, so it receives the original oldValue,
		// while the quick fix receives "" in place of null.
		FixableType generatedError = DiffMessagesFactory.generateDiffChangeMessage(newCore, oldValue, nodeName, newValue, false);
		QuickFix quickFix;
		if (oldValue == null) {
			oldValue = "";
		}
		// Structural metadata and implicit metadata instances get no quick fix.
		if (newCore.getName().equals("md:arrayAsNode") || newCore.getName().equals("md:checksum") || newCore.getName().equals("md:include")
				|| newCore.getName().equals("md:inherit") || newCore.getName().equals("md:instance") || newCore.getName().equals("md:isarray")
				|| newCore.getName().equals("md:isgroup") || newCore.getName().equals("md:type")
				|| (newCore.isMetadata() && newCore.isImplicitInstance(false))) {
			quickFix = null;
		} else {
			// 18 - change command
			quickFix = DiffActionsProcessor.getDiffQuickFixChange(18, newCore, oldValue);
		}
		m_diffrencesList.addInfo(generatedError.getDescription(), newCore, generatedError.getErrorClass(), quickFix);
	}

	/**
	 * Compare Value between the two old/new model instances and adds a change
	 * message when the values differ
	 * 
	 * @param oldCore
	 * @param newCore
	 * @throws ConfigException
	 */
	protected void compareValue(MutableNode oldCore, MutableNode newCore) throws ConfigException {
		// Any throwable from reading or comparing the values is caught here, so expression
		// failures do not abort the whole diff.
		try {
			String newCoreValue = getValueNoExpression(newCore);
			String oldCoreValue = getValueNoExpression(oldCore);
			String nodeName = ConfigUtil.getNodeNameToDisplay(newCore);
			boolean isDiffValue = compareValue(newCoreValue, oldCoreValue);
			if (isDiffValue) {
				handleDiffChange(newCore, newCoreValue, nodeName, oldCoreValue);
			}
		} catch (Throwable e) {
			Throwable t = e;
			// Walks the cause chain, guarding against a self-referencing cause. It stops at the
			// first JaxenException, otherwise at the root cause, so a ConfigException is rethrown
			// only when it is that root.
			while (t.getCause() != null && t.getCause() != t && (!(t instanceof JaxenException))) {
				t = t.getCause();
			}
			if (t instanceof JaxenException && t.getMessage().indexOf("exit") != -1) {
				// A JaxenException whose message contains "exit" is recorded as an entry with
				// error class 18 and no quick fix. Other non-ConfigException throwables leave no
				// entry.
				m_diffrencesList.addInfo(m_logger.format("config_DiffMissingExitPoint", t.getMessage()), newCore, 18, null);
			} else if (t instanceof ConfigException)
				throw (ConfigException) t;
		}

	}

	/**
	 * A node with an expression is compared by its raw text, so two trees holding the same
	 * expression compare equal whatever the expression evaluates to.
	 */
	protected String getValueNoExpression(MutableNode newCore) throws ConfigException {
		String newCoreValue = null;
		if (newCore.getExpression() != null) {
			newCoreValue = newCore.getValueRaw();
		} else {
			newCoreValue = newCore.getString();
		}
		return newCoreValue;
	}

	/**
	 * Treats null and "" as the same value. For example, new "" with old null gives no difference,
	 * while new "" with old "a" becomes null against "a" and gives a difference.
	 */
	protected boolean compareValue(String newCoreValue, String oldCoreValue) throws ConfigException {
		if (newCoreValue != null && newCoreValue.equals("")) {
			newCoreValue = null;
		}
		boolean isDiffValue = false;
		if ((newCoreValue == null || newCoreValue.equals("")) && (oldCoreValue == null || oldCoreValue.equals(""))) {
			isDiffValue = false;
		} else {
			if (newCoreValue == null && oldCoreValue != null) {
				isDiffValue = true;
			} else if (newCoreValue != null && oldCoreValue == null) {
				isDiffValue = true;
			} else {

				// Both values are non-null and non-empty by this point, except that old may be ""
				// when new is non-empty, which is still a difference.
				if (!newCoreValue.equals(oldCoreValue)) {
					isDiffValue = true;

				}

			}
		}
		return isDiffValue;
	}

	/**
	 * Mirrors handleDiffRemove, but the entry is attached to the new node itself, the
	 * implicit-instance check uses the new node, and the add quick fix is 17.
	 */
	private void handleDiffAdd(MutableNode newNode, MutableNode oldCore, String newNodeName) throws ConfigException {
		FixableType generatedError;
		QuickFix quickFix;
		if (newNode.getName().equals("md:exclude")
				|| (newNode.getName().equals("md:nameexpr") || newNode.getName().equals("md:actionname") || newNode.getName().equals("md:display") || newNode
						.getName().equals("md:description")) || newNode.getName().equals("md:comment")

		) {
			// Text-like metadata is reported only when the added value is non-empty.
			if (!ConfigUtil.isEmptyString(newNode.getString())) {
				generatedError = DiffMessagesFactory.generateDiffAddMessage(newNode, oldCore, newNodeName, false);
				quickFix = null;
				if (!newNode.isImplicitInstance(true)) {
					quickFix = DiffActionsProcessor.getDiffQuickFix(17, newNode);
				}
				m_diffrencesList.addInfo(generatedError.getDescription(), newNode, generatedError.getErrorClass(), quickFix);
			}
		} else if (newNode.getName().equals("md:selectfrom") || newNode.getName().equals("md:extend")) {
			// Reported when non-empty, but never with a quick fix.
			if (!ConfigUtil.isEmptyString(newNode.getString())) {
				generatedError = DiffMessagesFactory.generateDiffAddMessage(newNode, oldCore, newNodeName, false);

				m_diffrencesList.addInfo(generatedError.getDescription(), newNode, generatedError.getErrorClass(), null);
			}

		} else if (newNode.getName().equals("md:dispalyasenum")) {
			// The name is matched exactly as spelled; an add is reported unless the value is
			// "false".
			if (!newNode.getString().equals("false")) {
				generatedError = DiffMessagesFactory.generateDiffAddMessage(newNode, oldCore, newNodeName, false);
				quickFix = null;
				if (!newNode.isImplicitInstance(true)) {
					quickFix = DiffActionsProcessor.getDiffQuickFix(17, newNode);
				}
				m_diffrencesList.addInfo(generatedError.getDescription(), newNode, generatedError.getErrorClass(), quickFix);
			}
		} else if (newNode.getName().equals("md:isarray")) {
			// An md:isarray add is reported only when the node has no sibling md:arrayAsNode.
			if (newNode.getString("../md:arrayAsNode") == null) {
				generatedError = DiffMessagesFactory.generateDiffAddMessage(newNode, oldCore, newNodeName, false);
				m_diffrencesList.addInfo(generatedError.getDescription(), newNode, generatedError.getErrorClass(), null);
			}

		} else if (newNode.getName().equals("md:type")) {
			// md:type adds are reported only when the node has a parent that is not an array
			// template.
			if (newNode.getParent() != null && !((MutableNode) newNode.getParent()).isArrayTemplate()) {
				generatedError = DiffMessagesFactory.generateDiffAddMessage(newNode, oldCore, newNodeName, false);
				m_diffrencesList.addInfo(generatedError.getDescription(), newNode, generatedError.getErrorClass(), null);
			}
		} else if (newNode.getParent() != null && newNode.getParent().getName().equals("md:enum")) {
			// Added enum values are reported without a quick fix.
			generatedError = DiffMessagesFactory.generateDiffAddMessage(newNode, oldCore, newNodeName, false);
			m_diffrencesList.addInfo(generatedError.getDescription(), newNode, generatedError.getErrorClass(), null);
		} else if (newNode.getName().equals("md:inherit") || newNode.getName().equals("md:instance") || newNode.getName().equals("md:include")
				|| newNode.getName().equals("md:arrayAsNode") || newNode.getName().equals("md:checksum") || newNode.getName().equals("md:childtemplate")
				|| newNode.getName().equals("md:dateformat") || newNode.getName().equals("md:enum") || newNode.getName().equals("md:isgroup")
				|| newNode.getName().equals("md:packageversion") || newNode.getName().equals("md:childtemplate") || newNode.getName().equals("md:proxy")
				|| newNode.getName().equals("md:reference")) {
			// Structural metadata is reported, always without a quick fix.
			generatedError = DiffMessagesFactory.generateDiffAddMessage(newNode, oldCore, newNodeName, false);

			m_diffrencesList.addInfo(generatedError.getDescription(), newNode, generatedError.getErrorClass(), null);
		} else {
			generatedError = DiffMessagesFactory.generateDiffAddMessage(newNode, oldCore, newNodeName, false);
			quickFix = null;
			// This branch checks isImplicitInstance with false, while the branches above pass
			// true.
			if (!newNode.isImplicitInstance(false)) {
				quickFix = DiffActionsProcessor.getDiffQuickFix(17, newNode);
			}
			m_diffrencesList.addInfo(generatedError.getDescription(), newNode, generatedError.getErrorClass(), quickFix);
		}
	}

	/**
	 * returns the list of differences found by the diff.
	 * 
	 * @return diff result
	 */
	public FixableErrorList getDifferencesList() {
		// Returns the instance's own list, so later diff calls keep adding to what the caller
		// holds.
		return m_diffrencesList;
	}


}
