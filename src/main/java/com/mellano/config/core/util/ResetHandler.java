package com.mellano.config.core.util;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.MutableNodeImpl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Decides whether a node can be reset and performs the reset. A node can be an array template, and
 * then its sibling elements are covered too. The public reset methods set resetStructure,
 * resetValues and resetMetaDatas before calling reset(), and those flags steer every later step of
 * resetSubTree.
 */
public class ResetHandler
{
  /**
   * Internal codes passed through canResetArray to canResetByType, which maps each to one check. A
   * code it does not list yields false.
   */
  private final int RESET_ALL = 0;
  private final int RESET_STRUCTURE = 1;
  private final int RESET_VALUE_IGNORE_MD_TRUE = 2;
  private final int RESET_VALUE_IGNORE_MD_FALSE = 3;
  private final int RESET_ORDER = 4;

  private boolean resetValues;
  private boolean resetStructure;
  private boolean resetMetaDatas;


  private ExpandedNodeImpl node = null;


  private ResetHandler(ExpandedNodeImpl node)
  {
    this.node = node;
  }


  public static ResetHandler getInstance(ExpandedNodeImpl node)
  {
    return new ResetHandler(node);
  }

  public boolean canReset() throws ConfigException
  {
    if (node.isArrayTemplate()) //array template
    {
      return canResetArray(RESET_ALL);
    }
    return canResetNode();
  }


  public boolean canResetOrder() throws ConfigException
  {
    if (node.isArrayTemplate()) //array template
    {
      return canResetArray(RESET_ORDER);
    }
    return canResetOrderNode();
  }

  
  public boolean canResetStructure() throws ConfigException
  {
    if (node.isArrayTemplate()) //array template
    {
      return canResetArray(RESET_STRUCTURE);
    }
    return canResetNodeStructure();


  }

  public boolean canResetValue(boolean ignoreMetaData) throws ConfigException
  {
    if (node.isArrayTemplate()) //array template
    {
      if (ignoreMetaData)
        return canResetArray(RESET_VALUE_IGNORE_MD_TRUE);
      return canResetArray(RESET_VALUE_IGNORE_MD_FALSE);
    }
    return canResetNodeValue(ignoreMetaData);
  }

  private boolean canResetArray(int type) throws ConfigException
  {
    if (!node.isArrayTemplate())
      return false;

    // Array elements are the parent's children that carry the template's name.
    Iterator iter = ((ExpandedNodeImpl) node.getParent()).getArrayElements(node.getName()).iterator();

    // A template with no reflected node came from instantiation. Its elements are checked first
    // and then its own children. A reflected template is checked first and then its elements.
    if (!node.hasReflectedNode()) //from instantiation
    {
      while (iter.hasNext())
      {
        ExpandedNodeImpl element = (ExpandedNodeImpl) iter.next();
        if (canResetByType(element, type))
          return true;
      }
      Iterator children = node.getChildren().iterator();
      while (children.hasNext())
      {
        ExpandedNodeImpl child = (ExpandedNodeImpl) children.next();
        if (canResetByType(child, type))
          return true;
      }
    }
    else
    {
      if (canResetByType(node, type))
        return true;
      while (iter.hasNext())
      {
        ExpandedNodeImpl element = (ExpandedNodeImpl) iter.next();
        if (canResetByType(element, type))
          return true;
      }
    }

    // Even when no element is resettable by itself, elements marked removed make the array
    // resettable, because a reset restores them.
    if (!((ExpandedNodeImpl) node.getParent()).getRemovedArrayElements(node.getName()).isEmpty())
      return true;

    return false;

  }
  
  private boolean canResetByType(ExpandedNodeImpl node, int type) throws ConfigException
  {
    ResetHandler resetHandler = node.getResetHandler();
    switch (type)
    {
      case RESET_ALL:
        if (resetHandler.canResetNode())
          return true;
        break;
      case RESET_STRUCTURE:
        if (resetHandler.canResetNodeStructure())
          return true;
        break;
      case RESET_VALUE_IGNORE_MD_TRUE:
        if (resetHandler.canResetNodeValue(true))
          return true;
        break;
      case RESET_VALUE_IGNORE_MD_FALSE:
        if (resetHandler.canResetNodeValue(false))
          return true;
        break;
      case RESET_ORDER:
        if (resetHandler.canResetOrderNode())
          return true;
        break;
    }
    return false;
  }
  
  private boolean canResetNode() throws ConfigException
  {
    // Reset applies only to a node with its own reflected node and no merge layer; any other node
    // always returns false.
    if (node.hasReflectedNode() && !node.hasMergeLayer()) //own reflected node
    {
      // canResetValue(false) counts metadata values as resettable too.
      return node.hasPhysicalInTree() || canResetValue(false) || canResetOrder();
    }
    
    return false;
  }
  
  private boolean canResetOrderNode() throws ConfigException
  {
    if (node.hasReflectedNode() && !node.hasMergeLayer()) //own reflected node
    {
      return node.hasOrderConstraintsInSubtree();
    }
    
    return false;
  }
  
  private boolean canResetNodeStructure() throws ConfigException
  {
    if (node.hasReflectedNode() && !node.hasMergeLayer()) //own reflected node
    {
      List<MutableNode> physicalChildren = node.getAllPhysicalChildren();

      for (MutableNode child : physicalChildren)
      {
        if (child.isMetadata())
          continue; //not structure

        // A physical child without a reflection was added locally, and a prime array element is a
        // local element, so either one is a structure change.
        if (!child.hasReflectedNode())
        {
          return true;
        }

        if (child.isArrayElement() && child.isPrime())
        {
          return true;
        }

      }
      return false;
    }
    return false;
  }


  
  private boolean canResetNodeValue(boolean ignoreMetaData) throws ConfigException
  {
    if (node.hasReflectedNode() && !node.hasMergeLayer()) //own reflected node
    {
      return canResetNodeValue(node, ignoreMetaData);
    }
    return false;
  }
  
  /**
   * Depth first; returns true at the first resettable descendant before checking the node itself.
   * Metadata children are skipped only when ignoreMetaData is set.
   */
  private boolean canResetNodeValue(ExpandedNodeImpl node, boolean ignoreMetaData) throws ConfigException
  {
    List<ExpandedNodeImpl> children = node.getAllPhysicalChildren();
    Iterator<ExpandedNodeImpl> iter = children.iterator();
    while (iter.hasNext())
    {
      ExpandedNodeImpl child = iter.next();
      
      if (child.isMetadata() && ignoreMetaData)
        continue;
      if (canResetNodeValue(child, ignoreMetaData))
      	return true;
    }
    
    return canResetNodeValueNoSubtree(node);
  }


  public boolean canResetNodeValueNoSubtree() throws ConfigException
  {
    return canResetNodeValueNoSubtree(node);
  }


  private boolean canResetNodeValueNoSubtree(ExpandedNodeImpl node) throws ConfigException
  {
    /*
     if the node has a mdType path other than 'md:validation' in it then it is not a value we can reset.
     we should not interfere with that layer.

     Note that we can do our "reset" if the validation was made outside the context of meta data definition.
     */
    CNode parent = node.getParent();
    // Values under md:validation, or under a child of md:enum, belong to the metadata definition
    // and are never reset here.
    if (parent != null)
    {
      if (parent.getName().equals("md:validation"))
        return false;
  
      if (parent.getParent() != null && parent.getParent().getName().equals("md:enum"))
        return false;
    }
    
    if (node.getName().equals("md:inherit") || node.getName().equals("md:instance") || node.getName().equals("md:customize"))
      return false;

    // Only a node that holds a raw value and has a reflection can have that value reset.
    return (node.getValueRaw() != null) && (node.hasReflectedNode());

  }


  /**
   * Check if this node is affected by a reset to its parent
   * @throws ConfigException
   */
  public boolean isAffectedByReset(boolean ignoreMetaData) throws ConfigException
  {
    return canResetValue(ignoreMetaData) || canResetStructure() || canResetOrder() ;
  }
  
  public void resetAll() throws ConfigException
  {
    resetAll(true);
  }


  public void resetAll(boolean doValidation) throws ConfigException
  {
    // With doValidation false the check is skipped and the reset runs anyway.
    if (doValidation && !canReset())
        return;

    resetStructure = true;
    resetValues = true;
    resetMetaDatas = true;
    reset();
  }

  public void resetStructure() throws ConfigException
  {
    resetStructure(true);
  }

  public void resetStructure(boolean doValidation) throws ConfigException
  {
    if (doValidation && !canResetStructure())
        return;

    resetStructure = true;
    resetValues = false;
    resetMetaDatas = false;
    reset();
  }


  public void resetValues() throws ConfigException
  {
    resetValues(true);
  }

  public void resetValues(boolean doValidation) throws ConfigException
  {
    // The check ignores metadata, matching resetMetaDatas being false below.
    if (doValidation && !canResetValue(true))
        return;

    resetStructure = false;
    resetValues = true;
    resetMetaDatas = false;
    reset();
  }


  public void resetMetadata(String mdType) throws ConfigException
  {
    resetMetadata(mdType, true);
  }

  /**
   * Sets all three flags, but nothing is reset unless doValidation is true, the node is reflected
   * and the mdType child is physical.
   */
  public void resetMetadata(String mdType, boolean doValidation) throws ConfigException
  {
    resetStructure = true;
    resetValues = true;
    resetMetaDatas = true;


    MutableNodeImpl metaData = (MutableNodeImpl)node.getChildNode(mdType);

    /*
     * only metaData specific resets are currently allowed when there are no mdTypes
     * and when canReset will not be called.
     * So the following condition is only called when we have physical children, 
     * which means that mdSubtree exists and not inherited  
     */
    if (doValidation && node.hasReflectedNode() && metaData != null && metaData.isPhysical()) 
    {      
      resetSubTree(metaData, true);
    }
  }
  
  public void resetMetadatasInList(List<String> mdTypes)  throws ConfigException
  {
    resetMetadatasInList(mdTypes, true);  
  }
  
  public void resetMetadatasInList(List<String> mdTypes, boolean doValidation)  throws ConfigException
  {
    for (String mdType : mdTypes)
    {
      resetMetadata(mdType, doValidation);  
    }
  }

  public void resetOrderInSubtree() throws ConfigException
  {
    resetOrderInSubtree(true);
  }
  
  public void resetOrderInSubtree(boolean doValidation) throws ConfigException
  {
    if (doValidation && !canResetOrder())
        return;

    resetOrderInSubtree(node);
  }
  
  
  /**
   * Clears order constraints on this node and on every physical descendant.
   */
  private void resetOrderInSubtree(ExpandedNodeImpl node) throws ConfigException
  {
    if (node.hasOrderConstraints())
    {
      node.removeOrderConstraints();
    }
    List<ExpandedNodeImpl> children = node.getAllPhysicalChildren();
    for (ExpandedNodeImpl child : children)
      resetOrderInSubtree(child);
  }

  
  public void resetInheritedValue() throws ConfigException
  {
    resetInheritedValue(true);
  }

  public void resetInheritedValue(boolean doValidation) throws ConfigException
  {
    if (doValidation && !canResetNodeValueNoSubtree())
        return;

    resetInheritedValue(node);
  }


  private void resetInheritedValue(ExpandedNodeImpl node) throws ConfigException
  {
    List origins = node.getOrigins();
    // Only a value with more than one origin is overridden, so only such a value can be cleared
    // back to the inherited one.
    if (origins != null && origins.size() > 1)
    {
      // Won't want to mess with md:inherit, md:instance, md:customize
      if (!node.getName().equals("md:inherit") &&
          !node.getName().equals("md:instance") &&
          !node.getName().equals("md:customize"))
      {
        // The old value is read before clearing so that listeners receive the previous value.
        String oldValue = node.getString();
        node.setValueRaw("");
        node.setParentsToNonPhysical();
        node.getConfigManager().getSegmentListRaw().setDirty(node);
        node.getTreeContext().getChangeListenerManager().fireValueChanged(node, oldValue);
      }
    }
  }


  private void reset() throws ConfigException
  {

    if (node.isArrayTemplate()) //array template
    {
      resetArray();
    }
    else
    {
      /*
       * clear order
       * clear all physical and void branch. (leave only metadatas).
       *
       * then, if resetValues,
       *   clear all metadatas under/including the void branch (between the root-meta-data and the "void" branch)
       *   (to allow doing reset on values and structure simultaneously)
       *
       */

      resetSubTree(node, false);
    }
  }

  private void resetArray() throws ConfigException
  {

    MutableNodeImpl parent = (MutableNodeImpl) node.getParent();
    // Copied into a fresh list so that removing prime elements during the reset does not disturb
    // this iteration.
    Iterator iter = Arrays.asList(parent.getAllChildren(node.getName()).toArray()).iterator();

    if (node.getReflectedNode() == null) //from instantiation
    {
      // An instantiated template has no structure of its own to reset; only a value reset does
      // anything.
      if (!resetValues)
        return;
      while (iter.hasNext())
      {
        MutableNodeImpl element = (MutableNodeImpl) iter.next();

        if (!element.isArrayTemplate())
        {
          resetSubTree(element, false);
        }
      }
      List children = node.getAllChildren();
      iter = (children).iterator();
      while (iter.hasNext())
      {
        MutableNodeImpl element = (MutableNodeImpl) iter.next();
        if (!element.isArrayTemplate() && element.hasReflectedNode())
        {
          resetSubTree(element, false);
        }
      }
    }
    else
    {
      // The template's subtree is reset first. Elements are then reset with resetRoot true, so
      // prime elements may be removed.
      resetSubTree(node, false);
      if (!resetValues)
        return;
      while (iter.hasNext())
      {
        MutableNodeImpl element = (MutableNodeImpl) iter.next();

        if (!element.isArrayTemplate())
        {
          resetSubTree(element, true);
        }
      }
    }
  }


  private void resetSubTree(ExpandedNodeImpl node, boolean resetRoot) throws ConfigException
  {
    // If suspending the resolver throws, the reset still runs, and the finally block skips the
    // resume.
    boolean suspend = true;
    try {
      node.getTreeContext().suspendTreeResolver(); // keep the tree resolver suspended while resetting
    }catch(Throwable t)
    {
      suspend = false;
    }
    try
    {

      // synch on the config manager to allow only one reset at a time.
      synchronized (node.getConfigManager())
      {
        /*
         * if this is an array and we do not reset value, then we cannot blindly remove the array. only its contents.
         * avoid a structure reset for an array without value reset.
         */
        if (resetRoot && node.isPrime() && (!resetValues || this.resetStructure || !node.isArrayElement()))
        {
          if (!resetStructure && !(resetValues && node.getName().equals("md:expression")))
            //for md:expression with reset validations - we do need to reset also this node as we reset metadata
            return;

          //resetAll and expression - remove the prime node only after the validation metadatas are clean of their own
          if(resetStructure && !resetValues && node.getName().equals("md:expression"))
            return;

          //these are virtual and do not have reflections so the prime node is not removed; their subtree is reset below.
          if (!node.getName().equals("md:inherit") && !node.getName().equals("md:instance") &&
              !node.getName().equals("md:customize") && !node.getName().equals("md:isgroup"))
          {
            node.removePrimeNode(true);
            return;
          }
        }
  
        List children = node.getAllPhysicalChildren();
  
        // Snapshot of the children, because the recursive resets can remove prime children from
        // the live list.
        Object[] arrayChildren = children.toArray();
        for (int j = 0; j < arrayChildren.length; j++)
        {
          MutableNodeImpl child = (MutableNodeImpl) arrayChildren[j];
  
          
          if (!child.isMetadata() || resetMetaDatas || child.getName().equals("md:expression")) //for expressions regardless of being md or values - we reset the whole branch
          {
            resetSubTree(child, true);
          }
        }
  
        // Order constraints are dropped only on a structure reset; a pure value reset keeps the
        // order.
        if (resetStructure)
        {
          node.removeOrderConstraints();
        }
  
        // Runs after the children are cleared, so the node's physical state reflects what is left.
        node.setParentsToNonPhysical();
  
        // reset the inherited value of non-metadata nodes and expressions when resetting values,
        // and of metadata nodes when resetting metadata
        if (((!node.isMetadata() && resetValues) ||
            (node.getName().equals("md:expression") && resetValues) ||
            (node.isMetadata() && resetMetaDatas)))
          resetInheritedValue(node);
          
        if (resetRoot)
        {
          // Without a value reset, an array element keeps its removed state.
          if (!resetValues && node.isArrayElement())                
             return;
  
          if (node.isRemovedArrayElement())
          {
            // Undoing a removal: each dependant is unmarked, its parent's inheritance is
            // re-resolved and the dependant is marked dirty for saving.
            List dependants = node.getDependenceMap().getDependants(node);
            for (int i = 0; i < dependants.size(); i++)
            {
              MutableNodeImpl dependant = (MutableNodeImpl) dependants.get(i);
              dependant.markElementAsNotRemovedRaw();
              ((ExpandedNodeImpl) dependant.getParent()).unresolveInheritance();
              node.getConfigManager().getSegmentListRaw().setDirty(dependant);
            }
            node.setParentsToNonPhysical();
          }
          
        }
      }
    }
    finally
    {
      if (suspend)
        node.getTreeContext().resumeTreeResolver();
    }

  }
  
}
