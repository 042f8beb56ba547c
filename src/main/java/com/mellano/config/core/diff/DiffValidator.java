/*
 * Turns a diff marker into either a fixable error or an automatic acceptance of the change. The
 * marker is a subtree node whose string names the event, and its parent is the node being
 * compared. svalidate drops cases that need no report, then dispatches on the event to a handler.
 * Each handler builds a message with DiffMessagesFactory, picks a quick fix by numeric code from
 * DiffActionsProcessor, and adds both to the FixableErrorList, or logs and accepts the change. The
 * static ms_renamedNodes map is shared by every call, so a rename seen on one pass can still be
 * reported with its original path on a later pass.
 */
package com.mellano.config.core.diff;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.inheritance.InheritanceUtils;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.MergeLogger;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.FixableType;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.Validator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Validating inheritance model, handling diff error.
 */
public class DiffValidator extends MdNameValidatorPlugin
{
	/**
	 * Maps a customized node's ID to the path the node had before a rename. It is written when the
	 * node's path differs from the rename target and read back once the node already sits at that
	 * target.
	 */
	static private Map ms_renamedNodes = new HashMap();
	
	/**
	 * The node under examination is the parent of subtree, not subtree itself. Nothing is reported
	 * if the customized counterpart is detached, if the node is inherited without a physical
	 * customization, or if subtree carries no event string.
	 */
	public static void svalidate(Validator parent, CNode subtree, FixableErrorList retList, int options) throws ConfigException
	{
		MutableNode node = (MutableNode) subtree.getParent();
		node.getAllChildren();
		
		// if do not add to base diff support Modify/Remove message if do not have customized
		if(((MutableNode)subtree).hasCustomizedNode() && ((MutableNode)subtree).getCustomizedNode().getParent() == null)
			return;
			

		MutableNode customizeSubTree = (MutableNode) ((MutableNode)subtree).getCustomizedNode();
		
		
		// Inherited nodes are only reported when a physical customized counterpart exists;
		// otherwise there is nothing customized to conflict with.
		if(((MutableNode)subtree).isInherited() && 
		   (customizeSubTree == null || !customizeSubTree.isPhysical()))
			return;

		
		String event = subtree.getString();
		if (event == null) // if the node is not out of sync(does not contains a difference)
			return;
		
		// Non-null, so the handlers can call equals on it directly.
		String nodeValue = ConfigUtil.getStringNoNull(node.getString());
		
		String nodeName = ConfigUtil.getNodeNameToDisplay(node);
		
		// The first three events are matched exactly, and the rest by prefix, because they carry a
		// payload after the last "=" (for example "moveto=/a/b" yields "/a/b"). An event matching
		// none of the branches produces no error.
		if (event.equals("add"))
		{
			handleDiffAdd(subtree, retList, node, nodeName);
		}
		else if (event.equals("remove"))
		{
			handleDiffRemove(retList, node, nodeValue, nodeName);
		}
		else if (event.equals("removeinheritance"))
		{
			handleDiffRemoveInheritance(retList, node, nodeValue, nodeName);
		}
		else if (event.startsWith("oldvalue"))
		{
			handleDiffChange(subtree, retList, node, nodeValue, nodeName);
		}
		else if(event.startsWith("moveto"))
		{
			handleDiffRename(subtree, retList, node);
		}
		else if(event.startsWith("changesegment"))
		{
			handleDiffChangeSegment(subtree, retList, node, nodeName);
		}
	}

	private static void handleDiffChangeSegment(CNode subtree, FixableErrorList retList, MutableNode node,
			String nodeName) throws ConfigException
	{
		FixableType generatedError;
		String changesegment = subtree.getString();
		if (changesegment == null)
		{
			changesegment = "";
		}
		else
		{
			// lastIndexOf returns -1 when there is no "=", so the whole string is kept in that
			// case.
			changesegment = changesegment.substring(changesegment.lastIndexOf("=") + 1);
		}
		generatedError = DiffMessagesFactory.generateDiffChangeSegmentMessage(nodeName, changesegment, true);


		QuickFix quickFix = DiffActionsProcessor.getQuickFix(10, node);
		retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);

	}

	/**
	 * Reports a move or rename. The old path shown is resolved through ms_renamedNodes when the
	 * node has already been relocated. Requires node to have a customized node, whose ID keys the
	 * map.
	 */
	private static void handleDiffRename(CNode subtree, FixableErrorList retList, MutableNode node)
			throws ConfigException
	{
		String moveto = subtree.getString();
		if (moveto == null)
		{
			moveto = "";
		}
		else
		{
			moveto = moveto.substring(moveto.lastIndexOf("=") + 1);
		}
				
		String oldPath = node.getPath();
		// The node already has the target path, so its original path can only come from an earlier
		// call that stored it. If nothing was stored, the target is shown as the old path too.
		if (oldPath.equals(moveto))
		{
			oldPath = (String) ms_renamedNodes.get(((MutableNode) node.getCustomizedNode()).getID());
			if (oldPath == null)
			{
				oldPath = moveto;
			}
		}
		else
		{				
			ms_renamedNodes.put(((MutableNode) node.getCustomizedNode()).getID(), oldPath);
		}
		
		MutableNode moveToNode = null;
		MutableNode parent = (MutableNode) node.getParent();

		if (parent != null)
		{
			// The target is looked up by name among the node's siblings; a root node leaves
			// moveToNode null.
			moveToNode = (MutableNode) parent.getNode(moveto);
		}
		
		FixableType generatedError = DiffMessagesFactory.generateDiffRenameMessage(node, moveto, moveToNode, oldPath, true);

		QuickFix quickFix = getQuickFixForRename(node, moveto, moveToNode);		
		
		retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);
	}
	
	
	/**
	 * Checks are made in order: array elements get no fix; a physical node already at the target
	 * name gets change fix 20 with that name; otherwise a physical node gets fix 8 and a
	 * non-physical one fix 7. A ConfigException yields a null fix, so the error is still added,
	 * just without a fix.
	 */
	private static QuickFix getQuickFixForRename(MutableNode node, String moveToName, ExpandedNode moveToNode)
	{
		QuickFix quickFix = null;
		try
		{
			if(node.isArrayElement())
			{
				return quickFix;
			}
			else if(moveToNode != null && moveToNode.isPhysical()) // the rename name already exist
			{
				quickFix = DiffActionsProcessor.getDiffQuickFixChange(20, node, moveToName);
			}
			else if(node.isPhysical())
			{
				quickFix = DiffActionsProcessor.getQuickFix(8, node);
			}
			else 
			{
				quickFix = DiffActionsProcessor.getQuickFix(7, node);
			}
		}
		catch (ConfigException e)
		{
			quickFix = null;
		}	
		return quickFix;

	}

	/**
	 * Reports a value change when the node is physical with a raw value of its own, always with
	 * fix 6. The md:iscust and md:isreadonly flags get their own rules. Any other change is logged
	 * and accepted automatically.
	 */
	private static void handleDiffChange(CNode subtree, FixableErrorList retList, MutableNode node, String nodeValue,
			String nodeName) throws ConfigException
	{
		FixableType generatedError;
		String oldvalue = subtree.getString();
		if (oldvalue == null)
		{
			oldvalue = "";
		}
		else
		{
			oldvalue = oldvalue.substring(oldvalue.lastIndexOf("=") + 1);
		}

		generatedError = DiffMessagesFactory.generateDiffChangeMessage(node, oldvalue, nodeName, nodeValue, true);
		if (node.isPhysical() && node.getValueRaw() != null)
		{
			QuickFix quickFix = DiffActionsProcessor.getQuickFix(6, node);
			if (node.isArrayElement() && !node.getName().equals("row"))
			{
				retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);
			}
			else if(node.getName().equals("md:isgroup"))
			{
				if(oldvalue.equals("true"))
				{
					retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);					
				}
				else
				{
					retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);										
				}				
			}
			else 
			{
				retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);					
			}
		}
		else if (node.getName().equals("md:iscust"))
		{
			handleIsCustChanged(subtree, retList, generatedError.getDescription(), node, nodeValue, oldvalue, nodeName);
		}
		else if (node.getName().equals("md:isreadonly"))
		{
			handleIsReadOnlyChanged(subtree, retList, generatedError.getDescription(), generatedError.getErrorClass(),
					node, nodeValue, oldvalue, nodeName, nodeName);
		}
		else
		{
			MergeLogger.getInstance().info("config_Diffvalidator_handleDiffChange_Automatic_NodeNotPhysical",
			                               new Object[] { node.getPath(), oldvalue, nodeValue });
			DiffActionsProcessor.acceptChangeAction((MutableNode) subtree);
		}
	}
	
	/**
	 * Switching md:iscust away from an old value of "false" is accepted automatically. Otherwise
	 * an error with class 18 and fix 13 is raised only when the parent's subtree holds
	 * customization according to changeWasDoneInCust; if not, the change is accepted.
	 */
	private static void handleIsCustChanged(CNode subtree, FixableErrorList retList, String generatedMsg, MutableNode node,
			String nodeValue, String oldvalue, String nodeName) throws ConfigException
	{

		// Log messages carry the parent's path when there is one, since the flag describes its
		// parent.
		String path = node.getPath();
		CNode parent = node.getParent();
		if(parent != null)
		{
			path = parent.getPath();
		}
		
		if (oldvalue.equals("false"))
		{
			MergeLogger.getInstance().info("config_Diffvalidator_handleIsCustChanged_Automatic_CustFalse", new Object[] { path });
			DiffActionsProcessor.acceptChangeAction((MutableNode) subtree);
		}
		else
		{
			if (changeWasDoneInCust((MutableNode) node.getParent()))
			{
				QuickFix quickFix = DiffActionsProcessor.getQuickFix(13, node);
				retList.addError(generatedMsg, node, 18, quickFix);
			}
			else
			{
				MergeLogger.getInstance().info("config_Diffvalidator_handleIsCustChanged_Automatic_CustTrueChangeNotInCust", new Object[] { path });
				DiffActionsProcessor.acceptChangeAction((MutableNode) subtree);
			}
		}
	}
	
	/**
	 * An md:isreadonly change whose old value is "true" is accepted automatically. Otherwise an
	 * error with fix 13 is raised only if the parent's subtree holds customized values per
	 * changeWasDoneInValuesInCust; if not, the change is accepted.
	 */
	private static void handleIsReadOnlyChanged(CNode subtree, FixableErrorList retList, String generatedMsg,
			int errorCode, MutableNode node, String nodeValue, String oldvalue, String nodeName, String nodeName2)
			throws ConfigException
	{

		String path = node.getPath();
		CNode parent = node.getParent();
		if(parent != null)
		{
			path = parent.getPath();
		}
				
		if (oldvalue.equals("true"))
		{
			MergeLogger.getInstance().info("config_Diffvalidator_handleIsReadOnlyChanged_ReadOnlyTrue", new Object[] { path });
			DiffActionsProcessor.acceptChangeAction((MutableNode) subtree);
		}
		else
		{
			if (changeWasDoneInValuesInCust((MutableNode) node.getParent()))
			{
				QuickFix quickFix = DiffActionsProcessor.getQuickFix(13, node);
				retList.addError(generatedMsg, node, errorCode, quickFix);
			}
			else
			{
				MergeLogger.getInstance().info("config_Diffvalidator_handleIsReadOnlyChanged_Automatic_ReadOnlyFalseChangeNotInCust", new Object[] { path });
				DiffActionsProcessor.acceptChangeAction((MutableNode) subtree);
			}
		}
	}

	/**
	 * Reports a removal. Fix 3 applies when physical dependencies exist on the removed subtree,
	 * otherwise fix 2. Every inner branch adds the same error.
	 */
	private static void handleDiffRemove(FixableErrorList retList, MutableNode node, String nodeValue, String nodeName)
			throws ConfigException
	{
		FixableType generatedError = DiffMessagesFactory.generateDiffRemoveMessage(node, nodeName, nodeValue, true);

		if (!InheritanceUtils.getRootsOfPhysicalDependenciesOnSubtree(node).isEmpty())
		{
			QuickFix quickFix = DiffActionsProcessor.getQuickFix(3, node);
			if (node.isArrayElement() && (! node.getName().equals("row")))
			{
				retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);					
			}
			else 
			{
				retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);					
			}
		}
		else
		{
			QuickFix quickFix = DiffActionsProcessor.getQuickFix(2, node);
			if (nodeValue.equals(""))
			{
				if (node.getName().equals("md:validation"))
				{
					retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);
				}
				else if (node.isArrayElement() && (! node.getName().equals("row")))
				{
					retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);					
				}
				else 
				{
					retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);					
				}				
				
			}
			else if (node.isArrayElement() && (! node.getName().equals("row")))
			{
				retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);					
			}
			else if(node.getName().equals("md:isgroup"))
			{
				retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);								
				
			}
			else
			{
				retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);					
			}

			
		}
	}

	/**
	 * The message uses the node's raw name rather than the display name passed in; fix code 24
	 * applies.
	 */
	private static void handleDiffRemoveInheritance(FixableErrorList retList, MutableNode node, String nodeValue,
			String nodeName) throws ConfigException
	{
		FixableType generatedError = DiffMessagesFactory.generateDiffRemoveInheritanceMessage(node, node.getName());

		QuickFix quickFix = DiffActionsProcessor.getQuickFix(24, node);
		retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);
	}

	/**
	 * For a physical node, fix 14 applies when its type differs from the customized counterpart,
	 * otherwise fix 1. A non-physical array element other than "row" gets fix 12 if any sibling
	 * element is new, otherwise fix 11. Any other non-physical node is accepted automatically.
	 */
	private static void handleDiffAdd(CNode subtree, FixableErrorList retList, MutableNode node, String nodeName)
			throws ConfigException
	{
		FixableType generatedError = DiffMessagesFactory.generateDiffAddMessage(node, (MutableNode) node.getCustomizedNode(), nodeName, true);

		if (node.isPhysical())
		{
			if (!ConfigUtil.isSameType(node, (MutableNode) node.getCustomizedNode()))
			{
				QuickFix quickFix = DiffActionsProcessor.getQuickFix(14, node);
				retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);
			}
			else
			{
				if (node.isArrayElement() && node.getName().equals("md:validation"))
				{
					QuickFix quickFix = DiffActionsProcessor.getQuickFix(1, node);
					retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);
				}
				else
				{
					QuickFix quickFix = DiffActionsProcessor.getQuickFix(1, node);
					retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);
				}
			}
		}
		else
		{
			if (node.isArrayElement() && ! node.getName().equals("row"))
			{
				if (hasNewElement(node))    // if there are new elements
				{
					QuickFix quickFix = DiffActionsProcessor.getQuickFix(12, node);
					retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);
				}
				else // regular array, just newer in shipment
				{
					QuickFix quickFix = DiffActionsProcessor.getQuickFix(11, node);
					retList.addError(generatedError.getDescription(), node, generatedError.getErrorClass(), quickFix);
				}
			}
			else
			{
				MergeLogger.getInstance().info("config_Diffvalidator_handleDiffAdd_Automatic_NotPhysicalNode", new Object[] { node.getPath() });
				DiffActionsProcessor.acceptChangeAction((MutableNode) subtree);
			}
		}
	}

	/**
	 * Walks physical children depth-first, skipping metadata nodes, and returns true as soon as a
	 * non-metadata child has a raw value. For example, children [metadata m with a value, x
	 * without a value whose child y has a value] skips m, recurses into x, finds y, and returns
	 * true. The node's own raw value also counts, but only if no child short-circuits first.
	 */
	public static boolean changeWasDoneInValuesInCust(MutableNode node) throws ConfigException
	{
		Iterator childs = node.getAllPhysicalChildren().iterator();
		MutableNode child = null;
		boolean change = false;
		while (childs.hasNext())
		{
			child = (MutableNode) childs.next();
			if(child.isMetadata())
			{
				continue;
			}
			if (child.getValueRaw() != null)
			{
				return true;
			}
			else
			{
				change = change || changeWasDoneInValuesInCust(child);
			}
		}
		if (node.getValueRaw() != null)
		{
			change = true;
		}
		return change;
	}

	/**
	 * Returns true as soon as any physical child is metadata, has no customized node, or has a
	 * customized node that itself has none. Otherwise it recurses into each child, so a node with
	 * no physical children yields false.
	 */
	public static boolean changeWasDoneInCust(MutableNode node) throws ConfigException
	{

		Iterator childs = node.getAllPhysicalChildren().iterator();
		MutableNode child = null;
		boolean change = false;
		while (childs.hasNext())
		{
			child = (MutableNode) childs.next();
			if (child.isMetadata())
			{
				return true;
			}
			else if (!child.hasCustomizedNode())
			{
				return true;
			}			
			else if (!((MutableNode) child.getCustomizedNode()).hasCustomizedNode())
			{
				return true;
			}
			else
			{
				change = change || changeWasDoneInCust(child);
			}
		}
		return change;
	}

	/**
	 * Scans all of the parent's array elements that share this node's name, including the node
	 * itself. It returns true if any element lacks a customized counterpart or has one that is an
	 * array template. Requires a non-null parent, and the customized node must be a NodeImpl.
	 */
	public static boolean hasNewElement(MutableNode node) throws ConfigException
	{
		MutableNode parent = (MutableNode) node.getParent();
		List parentChildren = parent.getArrayElements(node.getName());
		Iterator iter = parentChildren.iterator();
		while (iter.hasNext())
		{
			MutableNode element = (MutableNode) iter.next();
			if (! element.hasCustomizedNode() || ((NodeImpl) element.getCustomizedNode()).isArrayTemplate())
			{
				return true;
			}
		}
		return false;
	}
		
		/**
		 * Plugin entry point; all of the logic is in the static svalidate so it can also be called
		 * without an instance.
		 */
		@Override
	protected void validate(Validator parent, CNode subtree, FixableErrorList retList, int options)
			throws ConfigException
	{
		DiffValidator.svalidate(parent, subtree, retList, options);
	}
	

}
