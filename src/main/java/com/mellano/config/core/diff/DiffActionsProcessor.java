/*
 * Builds the quick-fix choices offered for conflicts found when a customized configuration layer
 * is merged with its core, and carries out the chosen resolutions on the node trees. A caller
 * passes a conflict case code and a node to one of the getQuickFix/getDiffQuickFix factories. The
 * factory returns a QuickFix whose QuickFixAction entries are tagged with action codes and carry
 * localized descriptions, or null when there is no choice to make. The action methods then edit
 * the merge-layer and customized nodes and resolve the node's md:diff marker. Most of them finish
 * by calling removeMergeLayerIfNeeded, which drops the "merge" child of the absolute root and ends
 * diff-merge mode once no md:diff node remains under it.
 */
package com.mellano.config.core.diff;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.DependenceMap;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.MutableNodeImpl;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.quickfix.QuickFixAction;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.validator.Fixable;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Configuration Manager - Core Processor.
 */
public class DiffActionsProcessor
{

    
    /**
     * Action codes tag each QuickFixAction so the handler knows which resolution was picked. They
     * share numeric values with the case codes below (RESET_TO_CORE and ADD_NONE are both 0), so a
     * number means something only together with the set it was taken from.
     */
    public static final int RESET_TO_CORE = 0;
    public static final int KEEP_MY_CHANGES = 1;
    public static final int RESET_TO_CORE_VALUE = 2;    
    public static final int RECREATE_CORE_DELETION = 4;
    public static final int ACCEPT_CORE = 5;    
    public static final int ACCEPT_CORE_VALUE = 6;    
    public static final int ACCEPT_RENAME_FROM_CORE = 7;
    public static final int ACCEPT_CORE_AND_FIX = 8;
    public static final int KEEP_CORE_ELEMENT = 9;
    public static final int ACCEPT_REMOVE_RENAME_FROM_CORE = 10;
    public static final int REMOVE_PRIME = 11;
    public static final int ACCEPT_NEW = 12;
    public static final int RECREATE_CORE_DELETION_NEW = 13;
    public static final int ACCEPT_UNRESOLVE_DEP_NEW = 14;
    
    //Conflicts on cust diff in merge
    public static final int ADD_NONE = 0;
    /**
     * Case codes pick a branch in the quick-fix factories. DIFF_CHANGE, DIFF_RENAME, DIFF_ADD,
     * DIFF_REMOVE, REMOVE_UNDER_PARAM and REMOVE_PRIME_MD are also reused as the action codes of
     * the actions those branches build.
     */
    public static final int ADD_ADD = 1;
    public static final int REMOVE_NONE = 2;
    public static final int REMOVE_CHANGED = 3;
    public static final int REMOVE_REMOVE = 4;
    public static final int CHANGE_NONE = 5;    
    public static final int CHANGE_CHANGE = 6;
    public static final int RENAME_NONE = 7;
    public static final int RENAME_CHANGE = 8;
    public static final int CUST_TO_FALSE = 9;
    public static final int CHANGE_SEGMENT = 10;
    public static final int ADD_ELEMENT_NONE = 11;
    public static final int ADD_ELEMENT_ADD = 12;
    public static final int CHANGE_CUST_AND_FIX = 13;
    public static final int ADD_ADD_NOT_SAME_TYPE = 14;
    public static final int READONLY_TO_TRUE = 15;
    public static final int DIFF_ADD = 16;
    public static final int DIFF_REMOVE = 17;
    public static final int DIFF_CHANGE = 18;    
    public static final int DIFF_RENAME = 19;
    public static final int RENAME_EXIST = 20;
    public static final int REMOVE_UNDER_PARAM = 21;
    public static final int REMOVE_INHERITANCE = 24;
    /**
     * Not referenced in this class; it is the only negative code, so it cannot clash with any
     * other case code.
     */
    public static final int EXTERNAL_VALIDATION_FIX = -1;
    public static final int REMOVE_PRIME_MD = 25;
    
    /**
     * Builds the fix for a value change or rename found by the diff validator. diffNodeValue plays
     * a different role per case: the old value for DIFF_CHANGE, the destination for DIFF_RENAME,
     * and the renamed node's name for RENAME_EXIST. The DIFF_CHANGE and DIFF_RENAME branches cast
     * origNode to MutableNode, so it must be one there. Any other case code yields null.
     */
    public static QuickFix getDiffQuickFixChange(int caseType, ExpandedNode origNode,
            String diffNodeValue) throws ConfigException   
        {
        
            IConfigLogger logger = ConfigLogManager.getInstance().getLogger("com.mellano.config.core.diff.validator");

            QuickFix quickFix = null;
            // A fresh map is made on every call, so the parameters attached to one action never
            // show up in another quick fix.
            HashMap parameters = new HashMap();                
            
            switch (caseType) {
            case DIFF_CHANGE:
                quickFix = new QuickFix(2, DIFF_CHANGE);
                
                // The handler reads the previous value back under "oldvalue". In the message, a
                // null current string is replaced by an empty string so the text never reads
                // "null".
                parameters.put("oldvalue", diffNodeValue);
                quickFix.addAction(new QuickFixAction(DIFF_CHANGE,
                        logger.format("config_diffValidatorChangeNodeValue",
                                new Object[] {
                                        ConfigUtil.getNodeNameToDisplay((MutableNode)origNode),origNode.getString() != null ? origNode.getString() : "",
                                        diffNodeValue }),
                        origNode, parameters));

            	return quickFix;                
                
            case DIFF_RENAME:
                quickFix = new QuickFix(2, DIFF_RENAME);
                
                // The handler finds the rename destination under "moveto", and the action is bound
                // to origNode.
                parameters.put("moveto", diffNodeValue);
                quickFix.addAction(new QuickFixAction(DIFF_RENAME,
                        logger.format("config_diffValidatorRenameNode",
                                new Object[] {
                                        ConfigUtil.getNodeNameToDisplay((MutableNode)origNode),
                                        diffNodeValue }),
                        origNode, parameters));

                return quickFix;                

            // Offers two choices with no node or parameters attached: drop the renamed node named
            // by diffNodeValue, or drop the old node named after origNode.
            case RENAME_EXIST:
                quickFix = new QuickFix(2, RENAME_EXIST);

                quickFix.addAction(new QuickFixAction(ACCEPT_REMOVE_RENAME_FROM_CORE,
                        logger.format("config_diffValidatorRemoveRenamedFromCust",
                                new Object[] {diffNodeValue})));

                quickFix.addAction(new QuickFixAction(ACCEPT_RENAME_FROM_CORE,
                        logger.format("config_diffValidatorRemoveOldNodeFromCust",
                                new Object[] {origNode.getName() })));

                return quickFix;                                

            default:
                return null;
            }       
        }   

    
    
    
    /**
     * Maps a merge conflict case to the choices offered to the user. A CNode that is not a
     * MutableNode yields null. So do ADD_NONE, REMOVE_REMOVE, CHANGE_NONE and any code without a
     * branch, including the DIFF_* codes. CUST_TO_FALSE, REMOVE_UNDER_PARAM and REMOVE_PRIME_MD
     * also yield null when the node is not prime.
     */
    public static QuickFix getQuickFix(int caseType, CNode cNode) throws ConfigException   
    {
        IConfigLogger logger = ConfigLogManager.getInstance().getLogger(
        "com.mellano.config.core.diff.validator");
        QuickFix quickFix = null;

        if (!( cNode instanceof MutableNode)) {
            return null;
        }
        MutableNode node = (MutableNode)cNode;

        switch (caseType) {
        case ADD_NONE:
            return null;
        
        // Both sides added the node: accepting the core's version maps to RESET_TO_CORE, and the
        // alternative keeps the customization.
        case ADD_ADD:
            quickFix = new QuickFix(2, ADD_ADD);
            quickFix.addAction(new QuickFixAction(RESET_TO_CORE,
                    logger.format("config_diffValidatorAcceptAddedFromCore"        			
                                    , new Object[] {})));
            
            quickFix.addAction(new QuickFixAction(KEEP_MY_CHANGES,
                            logger.format("config_diffValidatorIgnoreCoreChanges")));

            return quickFix;

        // Cases with a single action offer only acceptance of the core change; here the core
        // removal is accepted through ACCEPT_NEW.
        case REMOVE_NONE:
            quickFix = new QuickFix(1, REMOVE_NONE);
            quickFix.addAction(new QuickFixAction(ACCEPT_NEW,
                    logger.format("config_diffValidatorAcceptCoreChanges")));                        
            return quickFix;

        // The core deleted a node that the customization changed: accept the deletion or recreate
        // the node, with both messages naming the node.
        case REMOVE_CHANGED:
            quickFix = new QuickFix(2, REMOVE_CHANGED);
            
            quickFix.addAction(new QuickFixAction(ACCEPT_NEW,
                    logger.format("config_diffValidatorAcceptDeletedFromCore"
                                    , new Object[] {node.getName()})));
            
            quickFix.addAction(new QuickFixAction(RECREATE_CORE_DELETION_NEW,
                          logger.format("config_diffValidatorRecreateFromCore"
                                  , new Object[] {node.getName()})));                                           

      	return quickFix;               

        case REMOVE_REMOVE:
        case CHANGE_NONE:
            return null;
            
        // The message shows the node's own string and the string of its customized node, so
        // getCustomizedNode must not be null for this case.
        case CHANGE_CHANGE:
            quickFix = new QuickFix(2, CHANGE_CHANGE);
            
            quickFix.addAction(new QuickFixAction(RESET_TO_CORE_VALUE,
                    logger.format("config_diffValidatorAcceptChangedValueFromCore"
                                    , new Object[] {node.getString(),
                            node.getCustomizedNode().getString()})));
            
            quickFix.addAction(new QuickFixAction(KEEP_MY_CHANGES,
                            logger.format("config_diffValidatorIgnoreCoreChanges")));

            return quickFix;            

        case RENAME_NONE:
            quickFix = new QuickFix(1, RENAME_NONE);
            quickFix.addAction(new QuickFixAction(ACCEPT_RENAME_FROM_CORE,
                    logger.format("config_diffValidatorAcceptCoreChanges")));                        
            return quickFix;

        case RENAME_CHANGE:
            quickFix = new QuickFix(1, RENAME_CHANGE);
            
            quickFix.addAction(new QuickFixAction(ACCEPT_RENAME_FROM_CORE,
                    logger.format("config_diffValidatorAcceptCoreChanges")));         
            
          return quickFix;            

        // Only a prime node gets this fix. The message uses the display name of the parent, so the
        // parent must be a MutableNode.
        case CUST_TO_FALSE:
            if (node.isPrime()){
                
                quickFix = new QuickFix(1, CUST_TO_FALSE);
                
                quickFix.addAction(new QuickFixAction(REMOVE_PRIME,
                        logger.format("config_diffValidatorRemoveAllCustChanges"
                                        , new Object[] {
                                ConfigUtil.getNodeNameToDisplay((MutableNode)node.getParent()) })));                                           
                
                return quickFix;           
            }
            else {
                return null;
            }

        // CHANGE_SEGMENT and ADD_ELEMENT_NONE both resolve by taking the core value through
        // ACCEPT_CORE_VALUE.
        case CHANGE_SEGMENT:
            quickFix = new QuickFix(1, CHANGE_SEGMENT);
            quickFix.addAction(new QuickFixAction(ACCEPT_CORE_VALUE,
                    logger.format("config_diffValidatorAcceptCoreChanges")));                        
            return quickFix;        

        case ADD_ELEMENT_NONE:
            quickFix = new QuickFix(1, ADD_ELEMENT_NONE);
            quickFix.addAction(new QuickFixAction(ACCEPT_CORE_VALUE,
                    logger.format("config_diffValidatorAcceptCoreChanges")));                        
            return quickFix;        

        // Both sides added array elements: keep the core element, or keep both the core and the
        // customized elements.
        case ADD_ELEMENT_ADD:
            quickFix = new QuickFix(2, ADD_ELEMENT_ADD);
            
            quickFix.addAction(new QuickFixAction(KEEP_CORE_ELEMENT,
                    logger.format("config_diffValidatorAcceptAddedArrayElementFromCore"
                                    , new Object[] {})));
            
            quickFix.addAction(new QuickFixAction(KEEP_MY_CHANGES,
                    logger.format("config_diffValidatorAcceptBothAddedArrayElementFromCoreAndCust")));
            return quickFix;
            
        // Choose the core change outright, or keep the customized change and run the follow-up
        // tree fix through ACCEPT_CORE_AND_FIX.
        case CHANGE_CUST_AND_FIX:
            quickFix = new QuickFix(2, CHANGE_CUST_AND_FIX);
            
            quickFix.addAction(new QuickFixAction(RESET_TO_CORE,
                    logger.format("config_diffValidatorAcceptCoreChanges")));

            quickFix.addAction(new QuickFixAction(ACCEPT_CORE_AND_FIX,
                    logger.format("config_diffValidatorAcceptCustChangeAndFixTree")));                                           
            
            return quickFix;

        case ADD_ADD_NOT_SAME_TYPE:
          quickFix = new QuickFix(1, ADD_ADD_NOT_SAME_TYPE);
          
          quickFix.addAction(new QuickFixAction(ACCEPT_CORE,
                  logger.format("config_diffValidatorAcceptCoreChanges")));                                           
            
            return quickFix;
            
        // The read-only flag turned true in core: the only option resets the node to the core
        // value.
        case READONLY_TO_TRUE:
            quickFix = new QuickFix(1, READONLY_TO_TRUE);
            
            quickFix.addAction(new QuickFixAction(RESET_TO_CORE_VALUE,
                    logger.format("config_diffValidatorAcceptAddedFromCore")));
			return quickFix;            

        // The action carries the node itself, because the handler (see removeUnderParam) needs to
        // know whose children to delete. Non-prime nodes get no fix.
        case REMOVE_UNDER_PARAM:
            if (node.isPrime()){
                
                quickFix = new QuickFix(1, REMOVE_UNDER_PARAM);
                
                quickFix.addAction(new QuickFixAction(REMOVE_UNDER_PARAM,
                        logger.format("config_diffValidatorRemoveNodesUnderParameter"
                                        , new Object[] {
                                						node.getName() }),node));                                           
                
                return quickFix;           
            }
            else {
                return null;
            }

        // Accepting the core change here uses ACCEPT_UNRESOLVE_DEP_NEW, so dependent nodes are
        // unresolved as well (see acceptCore's flag).
        case REMOVE_INHERITANCE:
            quickFix = new QuickFix(1, REMOVE_INHERITANCE);
            quickFix.addAction(new QuickFixAction(ACCEPT_UNRESOLVE_DEP_NEW,
                    logger.format("config_diffValidatorAcceptCoreChanges")));                        
            return quickFix;        

        // The action carries the node for removePrimeMD, which deletes it only if it is metadata.
        // Non-prime nodes get no fix.
        case REMOVE_PRIME_MD:
            if (node.isPrime()){
                
                quickFix = new QuickFix(1, REMOVE_PRIME_MD);
                
                quickFix.addAction(new QuickFixAction(REMOVE_PRIME_MD,
                        logger.format("config_diffValidatorRemovePrimeMD"
                                        , new Object[] {node.getName()}),node));                                           
                
                return quickFix;           
            }
            else {
                return null;
            }

        default:
            return null;
        }

    }
    
    /**
     * Variant of getQuickFix for expanded nodes. CUST_TO_FALSE is offered regardless of prime
     * status and with a different message, and the DIFF_ADD and DIFF_REMOVE cases are added, with
     * actions bound to the node. The rename, segment, read-only, parameter, inheritance and
     * metadata cases are not handled and fall through to null.
     */
    public static QuickFix getDiffQuickFix(int caseType, ExpandedNode node)
    throws ConfigException {

		IConfigLogger logger = ConfigLogManager.getInstance().getLogger(
		        "com.mellano.config.core.diff.validator");
		
		QuickFix quickFix = null;

		if (!( node instanceof MutableNode)) {
		    return null;
		}
		
		switch (caseType) {
	    case ADD_NONE:
	        return null; 

		case ADD_ADD:
			quickFix = new QuickFix(2, ADD_ADD);
			quickFix.addAction(new QuickFixAction(RESET_TO_CORE,
					logger.format("config_diffValidatorAcceptAddedFromCore"
									, new Object[] {})));
			
			quickFix.addAction(new QuickFixAction(KEEP_MY_CHANGES,
			        logger.format("config_diffValidatorIgnoreCoreChanges")));
	
			return quickFix;

	    case REMOVE_NONE:
			quickFix = new QuickFix(1, REMOVE_NONE);
			quickFix.addAction(new QuickFixAction(ACCEPT_NEW,
					logger.format("config_diffValidatorAcceptCoreChanges")));
			return quickFix;

	    case REMOVE_CHANGED:
			quickFix = new QuickFix(2, REMOVE_CHANGED);
			
			quickFix.addAction(new QuickFixAction(ACCEPT_NEW,
					logger.format("config_diffValidatorAcceptDeletedFromCore"
									, new Object[] {node.getName()})));
			
			quickFix.addAction(new QuickFixAction(RECREATE_CORE_DELETION_NEW,
					logger.format("config_diffValidatorRecreateFromCore"
									, new Object[] {node.getName()})));
			return quickFix;
	
	    case REMOVE_REMOVE:
	    case CHANGE_NONE:
	        return null;

	    case CHANGE_CHANGE:
			quickFix = new QuickFix(2, CHANGE_CHANGE);
			// The instanceof check above makes the cast to MutableNode valid here.
			quickFix.addAction(new QuickFixAction(RESET_TO_CORE_VALUE,
					logger.format("config_diffValidatorAcceptChangedValueFromCore"
	                				, new Object[] {node.getString(),
	                				((MutableNode)node).getCustomizedNode().getString()})));
	        
			quickFix.addAction(new QuickFixAction(KEEP_MY_CHANGES,
	                logger.format("config_diffValidatorIgnoreCoreChanges")));
	
			return quickFix;
			
		case CUST_TO_FALSE:
            quickFix = new QuickFix(1, CUST_TO_FALSE);
            
            quickFix.addAction(new QuickFixAction(REMOVE_PRIME,
                    logger.format("config_diffValidatorAcceptAddedFromCore")));                        
            return quickFix;

	    case ADD_ELEMENT_NONE:
			quickFix = new QuickFix(1, ADD_ELEMENT_NONE);
			quickFix.addAction(new QuickFixAction(ACCEPT_CORE_VALUE,
					logger.format("config_diffValidatorAcceptCoreChanges")));
			return quickFix;
            
		case ADD_ELEMENT_ADD:
			quickFix = new QuickFix(2, ADD_ELEMENT_ADD);
			
			quickFix.addAction(new QuickFixAction(KEEP_CORE_ELEMENT,
					logger.format("config_diffValidatorAcceptAddedArrayElementFromCore"
	                				, new Object[] {})));
			
			quickFix.addAction(new QuickFixAction(KEEP_MY_CHANGES,
					logger.format("config_diffValidatorAcceptBothAddedArrayElementFromCoreAndCust")));
			return quickFix;

	    case ADD_ADD_NOT_SAME_TYPE:
	        quickFix = new QuickFix(1, ADD_ADD_NOT_SAME_TYPE);
	        quickFix.addAction(new QuickFixAction(ACCEPT_CORE,
	                            logger.format("config_diffValidatorAcceptCoreChanges")));
	        return quickFix;
			
		// The node was removed on one side; the action, bound to the node, offers to add it back.
		case DIFF_ADD:
			quickFix = new QuickFix(2, DIFF_ADD);
	    
	        quickFix.addAction(new QuickFixAction(DIFF_ADD,
	                logger.format("config_diffValidatorAddTheRemovedNode",
	                        new Object[] {
	                	ConfigUtil.getNodeNameToDisplay((MutableNode)node) }),node));
	            
	        return quickFix;
	        
		// The node was added on one side; the action, bound to the node, offers to delete it.
		case DIFF_REMOVE:
			quickFix = new QuickFix(2, DIFF_REMOVE);
	    
	        quickFix.addAction(new QuickFixAction(DIFF_REMOVE,
	                logger.format("config_diffValidatorDeleteTheAddedNode",
	                        new Object[] {
	                	ConfigUtil.getNodeNameToDisplay((MutableNode)node) }),node));
	            
	        return quickFix;
	
	    default:
	        return null;
	    }

	}
    

    /**
     * Deletion fix where the message names the deleted node but the action is bound to its parent,
     * so the handler works from deletedNodeParent. No MutableNode check is made here, and every
     * case other than DIFF_REMOVE returns null.
     */
    public static QuickFix getDiffQuickFix(int caseType, ExpandedNode deletedNode,
            ExpandedNode deletedNodeParent) throws ConfigException {
        IConfigLogger logger = ConfigLogManager.getInstance().getLogger(
                "com.mellano.config.core.diff.validator");
        QuickFix quickFix = null;

        switch (caseType) {
        case DIFF_REMOVE:
            quickFix = new QuickFix(2, DIFF_REMOVE);
            
            quickFix.addAction(new QuickFixAction(DIFF_REMOVE,
                            logger.format("config_diffValidatorDeleteNode", new Object[] {
                                    deletedNode.getName() }),deletedNodeParent));

            return quickFix;

        default:
            return null;
        }

    }

    
    /**
     * Same deletion fix as above, except that node must be a MutableNode (otherwise null) and the
     * action is bound to otherNode.
     */
    public static QuickFix getQuickFix(int caseType, ExpandedNode node, ExpandedNode otherNode)
    throws ConfigException 
    {
        if (!( node instanceof MutableNode)) {
        return null;
    }

    IConfigLogger logger = ConfigLogManager.getInstance().getLogger("com.mellano.config.core.diff.validator");

    QuickFix quickFix = null;

    switch (caseType) {

    case DIFF_REMOVE:
        quickFix = new QuickFix(2, DIFF_REMOVE);
        
        quickFix.addAction(new QuickFixAction(DIFF_REMOVE,
                        logger.format("config_diffValidatorDeleteNode", new Object[] {
                                node.getName() }),otherNode));

        return quickFix;
    default:
        return null;
    }
}


    /**
     * Resolves one conflict. It unresolves inheritance on the md:diff node, removes that node's
     * merge-layer counterpart, then checks whether the whole merge layer can go. A null argument
     * returns true at once, so callers can pass the result of getChildNode("md:diff") without
     * checking it. Every path that does not throw returns true.
     */
    public static boolean acceptChangeAction(MutableNode mddiffNode) throws ConfigException
    {
      
        if (mddiffNode == null){
            return true;
        }
        
        ((ExpandedNodeImpl)mddiffNode).unresolveInheritance();
       
        // The counterpart and its absolute root are read before removeMergeLayer runs on the
        // counterpart; the root's "merge" child is what gets checked afterwards.
        MutableNode mdDiffFromMergeLayerNode = (MutableNode)mddiffNode.getCustomizedNode();
        
        MutableNode rootNode = (MutableNode)mdDiffFromMergeLayerNode.getAbsoluteRoot();
        
        ((MutableNodeImpl)mdDiffFromMergeLayerNode).removeMergeLayer();

        MutableNode mergeNode = (MutableNode)rootNode.getChildNode("merge");
        MutableNode currentNode = (MutableNode)MutableConfigManager.getInstance().getRoot();

        removeMergeLayerIfNeeded(mergeNode, currentNode);  
        
        return true;
        
    }

    
    /**
     * Handles a rename whose destination already holds a physical node. The md:diff value is cut
     * to its last path segment. For example, "/cfg/x/newName" gives lastIndexOf("/") = 6, leaving
     * "newName". A value with no slash gives -1 + 1 = 0 and stays whole. Returns true on every
     * path that does not throw.
     */
    public static boolean removePhysicalRenamedAndRenameOld(MutableNode mddiffNode) throws ConfigException
    {
    	ExpandedNodeImpl mdDiffFromMergeLayerNode = (ExpandedNodeImpl)mddiffNode.getCustomizedNode();

    	MutableNode diffNode = (MutableNode)mddiffNode.getChildNode("md:diff");
    	
    	//get last part of moveto
    	String moveto = diffNode.getString();
    	moveto = moveto.substring(moveto.lastIndexOf("/")+1);

    	ExpandedNodeImpl parent = (ExpandedNodeImpl)mddiffNode.getParent();
    	ExpandedNodeImpl mergeParent = (ExpandedNodeImpl)mdDiffFromMergeLayerNode.getParent();

    	ExpandedNodeImpl nodeFromCust =  (ExpandedNodeImpl)parent.getChildNode(moveto);

    	// Only when a physical node sits at the destination under the same parent: delete it,
    	// delete the source node in the merge layer, rename this node to the destination name,
    	// then reset inheritance on both parents so their views recompute. If no such node exists,
    	// only the merge-layer check below runs.
    	if (nodeFromCust != null && nodeFromCust.isPhysical()){
    		//remove node in destination location
			nodeFromCust.removeRaw();
			
			//remove node in source location
			mdDiffFromMergeLayerNode.removeRaw();
			
			//rename meta-data node to destination location
			mddiffNode.forceRename(moveto);
			mergeParent.resetInheritance();
			parent.resetInheritance();
    	}

        MutableNode rootNode = (MutableNode)parent.getAbsoluteRoot();

        MutableNode mergeNode = (MutableNode)rootNode.getChildNode("merge");
        MutableNode currentNode = (MutableNode)MutableConfigManager.getInstance().getRoot();

        removeMergeLayerIfNeeded(mergeNode, currentNode);    

       
    	return true;
    }
    
    /**
     * Accepting a core removal: only the metadata of the core node is copied under the parent, an
     * array element's override ID is dropped, and the node's md:diff, if present, is resolved
     * last.
     */
    public static void acceptChangesWhenRemove(MutableNode duplicateNode) throws ConfigException  {
        
        MutableNode parent = (MutableNode)duplicateNode.getParent();
        MutableNode coreNode = (MutableNode)duplicateNode.getCustomizedNode();
        ConfigUtil.copyRAWTreeOnlyMetadata(coreNode, parent);
        
        removeOverrideIDIfWasDeletedFromCore(duplicateNode);
        
        MutableNode mdDiffNode = (MutableNode)duplicateNode.getChildNode("md:diff"); 
                
        if (mdDiffNode != null){
            acceptChangeAction(mdDiffNode);
        }
    }

    /**
     * A no-op unless the node is an array element that carries an override ID.
     */
    private static void removeOverrideIDIfWasDeletedFromCore(MutableNode duplicateNode) throws ConfigException {
        if (!duplicateNode.isArrayElement() || duplicateNode.getOverrideID() == null) {
            return;
        }
        duplicateNode.removeOverrideID();
    }
    
    
    /**
     * Drops the merge layer once it is conflict-free. Nothing happens when mergeNode is null, when
     * any md:diff remains below it, or when it has no md:customize child. Otherwise md:customize's
     * value becomes currentNode's customized-from source, read before the layer is removed.
     * Diff-merge mode is then switched off and currentNode's inheritance is reset.
     */
    public static void removeMergeLayerIfNeeded(MutableNode mergeNode, MutableNode currentNode) throws ConfigException {
        
        if (mergeNode == null){
            return;
        }
        
        boolean canRemove = canRemove(mergeNode);       
        if (canRemove){
            
            MutableNode mdCustomizeNode = (MutableNode)mergeNode.getChildNode("md:customize");
            if (mdCustomizeNode == null){
                return;
            }
            
            String mdCustomizeNodeValue = mdCustomizeNode.getString();
            currentNode.setCustomizedFrom(mdCustomizeNodeValue);
            ((MutableNodeImpl)mergeNode).removeMergeLayer(true);
                       
            mergeNode.getConfigManager().setDuringDiffMerge(false);
            
            ((ExpandedNodeImpl)currentNode).resetInheritance();
        }
    }

    
    /**
     * Check if this layer in merge can be removed.
     * If in entire subtree there aren't md:diff nodes, this means that we haven't have conflicts.
     * @param node
     * @return <code>true</code> if merge layer can be removed. 
     * <code>false</code> in other case.
     * @throws ConfigException
     */
     public static boolean canRemove(MutableNode node) throws ConfigException  {
         // "descendant-or-self" means an md:diff node passed in as the argument also counts as an
         // open conflict.
         List mdDiffList = ConfigXPathEng.selectNodeListWithinEffRootAllChildren(node, "descendant-or-self::md:diff", false);
         if (mdDiffList.isEmpty()){
           return true;
         }
         return false;
     }
     

    /**
     * The merge-layer counterpart is captured before acceptChangeAction runs and then has its
     * merge layer removed. The result is acceptChangeAction's, which is true on every path that
     * does not throw.
     */
    public static boolean acceptElementChangeFromCoreAction(MutableNode duplicateNode) throws ConfigException
    {

        MutableNode nodeFromMergeLayerNode = (MutableNode)duplicateNode.getCustomizedNode();
        
        MutableNode mdDiffNode = (MutableNode)duplicateNode.getChildNode("md:diff"); 
        boolean success = acceptChangeAction(mdDiffNode);
        ((MutableNodeImpl)nodeFromMergeLayerNode).removeMergeLayer();  
    	return success;        
    }
    
    /**
     * Keeps only non-physical array elements. For elements [A not physical, B physical, C
     * physical] under this name, B and C are removed and A stays. Physical elements are gathered
     * first and removed in a second loop, so removal never happens while arrayElements is being
     * iterated. The array template is dereferenced, so one must exist.
     */
    public static boolean keepCoreElementAndRemoveCurrent(MutableNode duplicateNode) throws ConfigException
    {
        MutableNode parentOfArray= (MutableNode)duplicateNode.getParent();
        List arrayElements = parentOfArray.getArrayElements(duplicateNode.getName());
        List removeElems = new ArrayList();
        Iterator iter = arrayElements.iterator();
        while (iter.hasNext()) {
            MutableNode element = (MutableNode)iter.next();
            if (element.isPhysical()) {
                removeElems.add(element);
            }
        }
        for (int i=0; i< removeElems.size(); i++) {
            MutableNode element = (MutableNode)removeElems.get(i);
            element.forceRemove();
        }
        MutableNode arrayTemplate = (MutableNode)parentOfArray.getArrayTemplate(duplicateNode.getName());
        // A physical md:validation template is also reset to its inherited state.
        if (arrayTemplate.isPhysical() && arrayTemplate.getName().equals("md:validation")) {
            arrayTemplate.getResetHandler().resetAll(false);
        }
        MutableNode mdDiffNode = (MutableNode)duplicateNode.getChildNode("md:diff");
        return acceptChangeAction(mdDiffNode);
        
    }

    /**
     * Reverts a node to core. The md:diff is resolved first. An md:validation node is removed
     * outright, and its parent's "validation" template goes too once the parent has no validations
     * left. The node is then fully reset, the counterpart's merge layer is removed, and the
     * parent's inheritance is reset.
     */
    public static boolean resetToCoreAction(MutableNode duplicateNode) throws ConfigException
    {
        MutableNode nodeFromMergeLayerNode = (MutableNode)duplicateNode.getCustomizedNode();
        
        
        MutableNode mdDiffNode = (MutableNode)duplicateNode.getChildNode("md:diff"); 
        boolean success = acceptChangeAction(mdDiffNode);
        
        //md:validation
        if (duplicateNode.getName().equals("md:validation")) {
            MutableNode parent = (MutableNode)duplicateNode.getParent();
            duplicateNode.forceRemove();
            if (parent.getValidationList().size() == 0) {
                MutableNode validationTemplate = (MutableNode)parent.getArrayTemplate("validation");
                if (validationTemplate != null) {
                    validationTemplate.forceRemove();
                }
            }
        }
        //end of md:validation
        duplicateNode.getResetHandler().resetAll(false);
        // The merge layer is removed only when the counterpart has no deleted parent and still has
        // a customized node of its own.
        if (((ExpandedNodeImpl)nodeFromMergeLayerNode).getDeletedParent() == null) {
            if (nodeFromMergeLayerNode != null && nodeFromMergeLayerNode.getCustomizedNode() != null) {
                ((MutableNodeImpl)nodeFromMergeLayerNode).removeMergeLayer();
            }
        }
        if ((ExpandedNodeImpl)duplicateNode.getParent() != null) {
            ((ExpandedNodeImpl)duplicateNode.getParent()).resetInheritance();
        }
        // When the diff recorded a removal, both the counterpart and this node are removed, each
        // only if it is still attached to a parent after the steps above.
        if (mdDiffNode != null && mdDiffNode.getString().equals("remove")){
            if (nodeFromMergeLayerNode != null && nodeFromMergeLayerNode.getParent() != null){
                nodeFromMergeLayerNode.remove();
            }
            if (duplicateNode != null && duplicateNode.getParent() != null){
                duplicateNode.remove();
            }
        }
        return success;
        
    }
    
    /**
     * Resets only the inherited value, leaving children untouched, then resolves the md:diff.
     */
    public static boolean resetToCoreValueAction(MutableNode duplicateNode) throws ConfigException
    {
        duplicateNode.getResetHandler().resetInheritedValue(false);
        MutableNode mdDiffNode = (MutableNode)duplicateNode.getChildNode("md:diff");
        return acceptChangeAction(mdDiffNode);
    }

    /**
     * Brings back a node that the core deleted. The parent's children are reset, the full raw core
     * subtree is copied under it, and the md:diff is resolved. Then the node's override ID is
     * dropped and IDs are swept from the whole parent subtree.
     */
    public static void recreateCoreDeletionAction(MutableNode duplicateNode) throws ConfigException
    {
        
        MutableNode parent = (MutableNode)duplicateNode.getParent();
        MutableNode coreNode = (MutableNode)duplicateNode.getCustomizedNode();
        parent.resetInitChildren();
        
        ConfigUtil.copyRAWTree(coreNode, parent);
    
        MutableNode mdDiffNode = (MutableNode)duplicateNode.getChildNode("md:diff");
        acceptChangeAction(mdDiffNode);
        
        removeOverrideIDIfWasDeletedFromCore(duplicateNode);
        
        removeNotRellevantIDs(parent);
    }
    
    /**
     * Post-order walk: children are handled before the node. A node keeps its override ID only
     * when its prime node is a different node. If the prime is the node itself, or there is none,
     * the ID is removed.
     */
    private static void removeNotRellevantIDs(MutableNode node) throws ConfigException {
        List children = node.getAllChildren();
       
        Iterator iter = children.iterator();
        while (iter.hasNext()){
          MutableNode child = (MutableNode)iter.next();
          removeNotRellevantIDs(child);
        }

        if (node.getOverrideID() != null){
          MutableNode prime = (MutableNode)node.getPrimeNode();
          if (prime == node || prime == null){ //a node without another prime can drop its identity
            ((NodeImpl)node).removeOverrideID();
          }
        }
        
    }

    
    
    /**
     * Resets both the node and its parent completely; a root node without a parent resets only
     * itself.
     */
    public static void resetPrimeNodes(MutableNode updateNode) throws ConfigException {
        
        updateNode.getResetHandler().resetAll(false);
    	
    	MutableNode parent = (MutableNode)updateNode.getParent();
    	if (parent != null){
    		parent.getResetHandler().resetAll(false);
    	}

    }
    
    public static void resetPhysicalValues(MutableNode updateNode) throws ConfigException {
        // Resets only the inherited value of the node.
        updateNode.getResetHandler().resetInheritedValue(false);
    }
        

    public static void copyAddedNode(MutableNode node, MutableNode diffNode) throws ConfigException{
        // Imports the diff node under node, passing null as the second argument of importNode.
        node.importNode(diffNode, null); 
    }
    
    public static void removeThisNode(MutableNode node) throws ConfigException{
        node.remove();
    }
    
    //####RemoveNodesUnderParameter####
    public static void removeUnderParam(MutableNode node) throws ConfigException{
    	// Removes each direct child of the node; the node itself stays. An empty child list does
    	// nothing.
    	List children = node.getChildren();
    	if (!ConfigUtil.isEmptyList(children)){
    		for (int i=0;i<children.size();i++){
    			MutableNode iterNode = (MutableNode)children.get(i);
    			iterNode.remove();
    		}
    	}
    }
    //####RemovePrimeMD####
    public static void removePrimeMD(MutableNode node) throws ConfigException {
    	// A node that is not metadata is left untouched.
    	if (!node.isMetadata())
    		return;
    	node.remove();
    }

    /**
     * Applies automatic resets for customization-class errors that have a quick fix. The name of
     * node, not the error's node, decides the reset: md:iscust resets the error's node and its
     * parent completely, and md:isreadonly resets only its inherited value. Errors of other
     * classes, errors without a quick fix and any other node name are skipped.
     */
    public static void runQuickFixOnErrors(MutableNode node, FixableErrorList errorList) throws ConfigException
    {
        Iterator iter = errorList.iterator();
        while (iter.hasNext()){
            Fixable error = (Fixable)iter.next();
            MutableNode updateNode = (MutableNode)error.getNode();
            
            if (error.getErrorClass() == ValidationError.CLASS_CUST){
                if (error.getQuickFix() != null){
                    
                    if (node.getName().equals("md:iscust")){
                        //we need remove prime nodes
                        DiffActionsProcessor.resetPrimeNodes(updateNode);
                    }
                    else
                        if (node.getName().equals("md:isreadonly")){
                            //we need remove phisical values
                            DiffActionsProcessor.resetPhysicalValues(updateNode);
                        }
                }
            }
        }
    }

    
    
    /**
     * Applies a core rename to both the merge layer and the customized tree. A null node returns
     * true at once. The rename is performed only when the merge-layer node is prime (canRename);
     * otherwise obstructing nodes and markers are still cleared. Returns true on every path that
     * does not throw.
     */
    public static boolean acceptRenameFromCoreAction(MutableNode renamedNode) throws ConfigException
    {
        if (renamedNode == null){
            return true;
        }

        MutableNodeImpl renamedNodeFromMergeLayerNode = (MutableNodeImpl)renamedNode.getCustomizedNode();
        boolean canRename = renamedNodeFromMergeLayerNode.isPrime();
        MutableNodeImpl mddiffNodeInMergeLayer = (MutableNodeImpl)renamedNodeFromMergeLayerNode.getChildNode("md:diff");
        //get moveto metadata
        String moveto = mddiffNodeInMergeLayer.getString();
        // The value is kept from its first slash. For a value such as "moveto/root/x/new",
        // indexOf("/") = 6, leaving "/root/x/new".
        moveto = moveto.substring(moveto.indexOf("/"),moveto.length());
        String renamedPath = renamedNode.getPath();
        
        String movetoRelative = ConfigUtil.absoluteToRelativeConfig(renamedPath,moveto);
        
        // Keeps only the leading ".." steps of the relative path. For "../../x/new",
        // lastIndexOf("..") is 3, so the substring up to index 5 is "../..". Both walkers then
        // start from that ancestor.
        String parentOfRenamedNodes = movetoRelative.substring(0,movetoRelative.lastIndexOf("..")+2);
        
        MutableNodeImpl newNodeInMerge = (MutableNodeImpl)renamedNodeFromMergeLayerNode.getNode(parentOfRenamedNodes);
        MutableNodeImpl newNodeInCust = (MutableNodeImpl)renamedNode.getNode(parentOfRenamedNodes);
        
        renamedNodeFromMergeLayerNode = (MutableNodeImpl)renamedNodeFromMergeLayerNode.getNode(parentOfRenamedNodes);
        
        renamedNode = (MutableNode)renamedNode.getNode(parentOfRenamedNodes);
        
        // The ancestor is saved so its inheritance can be reset after the walk.
        MutableNode highParent = renamedNode;
        
        StringTokenizer newNamesSt = new StringTokenizer(moveto,"/");
        StringTokenizer oldNamesSt = new StringTokenizer(renamedPath,"/");
        
        // Old and new paths are tokenized on "/" in parallel. Prime nodes take one segment pair
        // per outer pass. Non-prime nodes run the inner loop to the end, stepping into each
        // differing segment except the last, so newName and oldName finish as the last pair.
        while (newNamesSt.hasMoreTokens()){
            String newName = null;
            String oldName = null;
            if (!canRename){
                while(newNamesSt.hasMoreTokens()){
                    newName = newNamesSt.nextToken();
                    oldName = oldNamesSt.nextToken();
                    if (!newName.equals(oldName)){
                        if (newNamesSt.hasMoreTokens()){
                            if (renamedNodeFromMergeLayerNode.getArrayTemplate(oldName) != null){
                                renamedNodeFromMergeLayerNode = (MutableNodeImpl)renamedNodeFromMergeLayerNode.getArrayTemplate(oldName);
                                renamedNode = (MutableNodeImpl)renamedNode.getArrayTemplate(oldName);
                            }
                            else {
                                renamedNodeFromMergeLayerNode = (MutableNodeImpl)renamedNodeFromMergeLayerNode.getChildNode(oldName);
                                renamedNode = (MutableNode)renamedNode.getChildNode(oldName);
                            }
                        }
                    }
                }
            }
            else {
                newName = newNamesSt.nextToken();
                oldName = oldNamesSt.nextToken();
            }
            
            // Only a segment whose name changed needs work. The node already under the new name is
            // looked up, array template first and then plain child, in both the merge layer and
            // the customized tree.
            if (!newName.equals(oldName)){
                newNodeInMerge = (MutableNodeImpl)renamedNodeFromMergeLayerNode.getArrayTemplate(newName);
                newNodeInCust = (MutableNodeImpl)renamedNode.getArrayTemplate(newName);
                if (newNodeInMerge == null){
                    newNodeInMerge = (MutableNodeImpl)renamedNodeFromMergeLayerNode.getChildNode(newName);
                    newNodeInCust = (MutableNodeImpl)renamedNode.getChildNode(newName);
                }

                if (newNodeInMerge != null){
                    //handle arrays
                    if (newNodeInMerge.isArrayTemplate()){
                        List elements = newNodeInMerge.getParent().getArrayElements(newName);
                        copyElementsIdsBeforeRename(renamedNodeFromMergeLayerNode, oldName, newName);
                        while (elements.size() > 0){
                            ((NodeImpl)elements.get(0)).removeRaw();
                        }
                        elements = newNodeInMerge.getParent().getArrayElements(oldName);
                        while (elements.size() > 0){
                            ((NodeImpl)elements.get(0)).removeRaw();
                        }
                    }
                    newNodeInMerge.removeRaw();
                    
                    // The segment that held the removed merge-layer node is marked dirty.
                    newNodeInMerge.getConfigManager().getSegmentListRaw().setDirty(newNodeInMerge);
                }
                
                if (newNodeInCust != null){
                    // Dependents of the obstructing customized node are listed before it is
                    // removed, then each is removed too.
                    List depandenceNodes = newNodeInCust.getDependentNodes();                      
                    newNodeInCust.removeRaw();

                    for (int i=0;i<depandenceNodes.size();i++){
                        MutableNodeImpl depand = (MutableNodeImpl)depandenceNodes.get(i);
                        depand.removeRaw();
                    }
                }
                
                // Both walkers step into the old-name node, preferring an array template over a
                // plain child, as in the lookup above.
                if (renamedNodeFromMergeLayerNode.getArrayTemplate(oldName) != null){
                    renamedNodeFromMergeLayerNode = (MutableNodeImpl)renamedNodeFromMergeLayerNode.getArrayTemplate(oldName);
                    renamedNode = (MutableNodeImpl)renamedNode.getArrayTemplate(oldName);
                }
                else {
                    renamedNodeFromMergeLayerNode = (MutableNodeImpl)renamedNodeFromMergeLayerNode.getChildNode(oldName);
                    renamedNode = (MutableNode)renamedNode.getChildNode(oldName);
                }
                
                List depandenceNodes = renamedNodeFromMergeLayerNode.getDependentNodes();
                if (canRename){
                    renamedNodeFromMergeLayerNode.forceRename(newName);
                }
                // The rename's md:diff is fetched after the rename and removed, and the md:diff
                // children of dependants that the dependence map reports as implicit are removed
                // as well.
                mddiffNodeInMergeLayer = (MutableNodeImpl)renamedNodeFromMergeLayerNode.getChildNode("md:diff");
                
                DependenceMap depandenceMap = renamedNodeFromMergeLayerNode.getDependenceMap();
                depandenceNodes = depandenceMap.getDependants(renamedNodeFromMergeLayerNode);
                
                if (mddiffNodeInMergeLayer != null){
                    mddiffNodeInMergeLayer.removeRaw();
                }
                
                for (int i=0;i<depandenceNodes.size();i++){
                    MutableNodeImpl depand = (MutableNodeImpl)depandenceNodes.get(i);
                    if (depandenceMap.isImplicitDependant(renamedNodeFromMergeLayerNode, i)){
                        MutableNodeImpl depandMdDiff = (MutableNodeImpl)depand.getChildNode("md:diff");
                        if (depandMdDiff != null){
                            depandMdDiff.removeRaw();
                        }
                    }
                }
                
                // Pending moveto markers below the renamed node are rewritten to the new segment
                // name. For example, "moveto/a/old/c" becomes "moveto/a/new/c".
                List mdDiffList = renamedNodeFromMergeLayerNode.getNodesWithinEffRootAllChildren("descendant-or-self::md:diff");
                if (mdDiffList != null){
                    for (int i=0;i<mdDiffList.size();i++){
                        MutableNode diff = (MutableNode)mdDiffList.get(i);
                        String diffString = diff.getString();
                        if (diffString != null && diffString.startsWith("moveto")) {
                            diffString = diffString.replaceAll("/" + oldName + "/","/" + newName + "/" );
                            diff.setValue(diffString);
                        }
                    }
                }
            }
        }
        
        // Inheritance is reset on both walkers, their parents and the saved ancestor so cached
        // views match the renamed trees before the merge-layer check.
        renamedNodeFromMergeLayerNode.resetInheritance();
        ((ExpandedNodeImpl)renamedNode).resetInheritance();
        if (renamedNodeFromMergeLayerNode.getParent() != null){
            ((ExpandedNodeImpl)renamedNodeFromMergeLayerNode.getParent()).resetInheritance();
        }
        if (renamedNode.getParent() != null){
            ((ExpandedNodeImpl)renamedNode.getParent()).resetInheritance();
        }
        ((ExpandedNodeImpl)highParent).resetInheritance();

        MutableNode rootNode = (MutableNode)renamedNodeFromMergeLayerNode.getAbsoluteRoot();

        MutableNode mergeNode = (MutableNode)rootNode.getChildNode("merge");
        MutableNode currentNode = (MutableNode)MutableConfigManager.getInstance().getRoot();


        removeMergeLayerIfNeeded(mergeNode, currentNode);

        return true;
    }
    
    //copies override IDs of the replaced array elements onto the matching renamed ones
    private static void copyElementsIdsBeforeRename(MutableNodeImpl parent, String oldName, String newName) throws ConfigException
    {
        // For each element under the old name, a matching element is looked up among those under
        // the new name, and its override ID is copied onto the element being renamed.
        List elementsToDelete = parent.getArrayElements(newName);
        List elementsToRename = parent.getArrayElements(oldName);
        Iterator iter = elementsToRename.iterator();
        
        while (iter.hasNext()){
            ExpandedNodeImpl copyTo = (ExpandedNodeImpl)iter.next();
            ExpandedNodeImpl copyFrom = (ExpandedNodeImpl)copyTo.findMatchingArrayElement(elementsToDelete, copyTo);
            copyTo.setOverrideID(copyFrom.getOverrideID());
        }
    }

    /**
     * Accepts the core state for a node. A null node returns true at once. The absolute root and
     * the dependents of the merge-layer node's parent are captured before MergeUtils.acceptCore
     * changes the tree. When unresolveDependencies is set, inheritance on those dependents is
     * unresolved. Returns true on every path that does not throw.
     */
    public static boolean acceptCore(MutableNode nodeInCust, boolean unresolveDependencies) throws ConfigException {
        if (nodeInCust == null) {
            return true;
        }
        MutableNode nodeInMerge = (MutableNode) nodeInCust.getCustomizedNode();
        MutableNode absoluteRoot = (MutableNode) nodeInMerge.getAbsoluteRoot();
        List<MutableNode> dependencies = ((ExpandedNode) nodeInMerge.getParent()).getDependentNodes();
        MergeUtils.acceptCore(nodeInMerge);
        if (unresolveDependencies) {
            for (MutableNode dependent: dependencies) {
                ((ExpandedNodeImpl) dependent).unresolveInheritance();
            }
        }
        MutableNode mergeNode = (MutableNode) absoluteRoot.getChildNode("merge");
        MutableNode currentNode = (MutableNode) MutableConfigManager.getInstance().getRoot();
        removeMergeLayerIfNeeded(mergeNode, currentNode);
        return true;
    }
    
    /**
     * Recreates a node the core deleted, through MergeUtils, then runs the merge-layer check
     * against the root captured beforehand. A null node returns true at once.
     */
    public static boolean recreateDeletion(MutableNode nodeInCust) throws ConfigException {
        if (nodeInCust == null) {
            return true;
        }
        MutableNode nodeInMerge = (MutableNode) nodeInCust.getCustomizedNode();
        MutableNode absoluteRoot = (MutableNode) nodeInMerge.getAbsoluteRoot();
        MergeUtils.recreateDeletion(nodeInMerge);
        MutableNode mergeNode = (MutableNode) absoluteRoot.getChildNode("merge");
        MutableNode currentNode = (MutableNode) MutableConfigManager.getInstance().getRoot();
        removeMergeLayerIfNeeded(mergeNode, currentNode);
        return true;
    }
    
}
