/*
 * Presents a configuration node as it would look after the pending validation actions for it are
 * applied, without changing the wrapped node. The constructor pulls this node's actions from the
 * shared ValidationActionList and sorts them into deleted nodes, added nodes, added metadata nodes
 * and a replacement value. The overridden getters then filter or extend what the wrapped node
 * returns. thisClassFactory wraps other nodes with the same action list, so nodes made through it
 * see the same pending actions.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.NodeNotFoundException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ActionNode extends WrapperNode
{

    /**
     * Shared with every ActionNode made by thisClassFactory; this class only reads it.
     */
    ValidationActionList actions;
    /**
     * Nodes named by delete actions. It stays null until a delete action appears, and every null
     * check below relies on that.
     */
    private Set deletedNodes;
    private List addedNodeActions;
    private List addedMetaNodeActions;
    /**
     * Replacement value from a change-value action; when several exist, the last one in the list
     * wins. A null value makes getString fall through to the wrapped node.
     */
    private String newVal;
    public ActionNode(CNode node, ValidationActionList actions)
    {
        super(node);
        this.actions=actions;
        initLocalChanges();
    }
    
    private void initLocalChanges()
    {
        // A null list means no actions target this node, so every overlay field stays null.
        List myActions=actions.getActionsFor(this);
        if (myActions==null) return;
        Iterator iter=myActions.iterator();
        while (iter.hasNext())
        {
            ValidationAction action = (ValidationAction)iter.next();
            switch (action.getAction())
            {
            case 1: // add node
                // Added names starting with "md:" are kept apart because they are only validated,
                // never listed among children. For example "md:x" goes to addedMetaNodeActions and
                // "x" goes to addedNodeActions.
                if (action.getTargetValue().startsWith("md:"))
                {
                    if (addedMetaNodeActions==null)
                        addedMetaNodeActions=new ArrayList();
                    addedMetaNodeActions.add(action);
                }
                else
                {
                    if (addedNodeActions==null)
                        addedNodeActions=new ArrayList();
                    addedNodeActions.add(action);
                }
                break;
            case 2: // change value
                newVal=action.getTargetValue();
                break;
            case 3: // delete node
                if (deletedNodes==null)
                    deletedNodes=new HashSet();
                deletedNodes.add(action.getNode());
                break;
            default:
                // Any other action code fails hard while the wrapper is being built; it is not
                // reported as a validation error.
                throw new RuntimeException("Unknown Validation Action type:"+action.getAction());
            }
        }
    }
    @Override
    public List getAllChildren() throws ConfigException
    {
        // Only this call passes true, so metadata additions are checked here and in no other
        // getter.
        return modifySubNodeList(super.getAllChildren(),true);
    }
    @Override
    public CNode getChildNode(String name) throws ConfigException
    {
        CNode child = super.getChildNode(name);
        // A deleted child is reported as not found rather than returned.
        ensureNodeNotRemoved(child);
        return child;
    }
    
    @Override
    public String getString() throws ConfigException
    {
        if (newVal!=null)
            return newVal;
        return super.getString();
    }
    @Override
    public CNode getArrayTemplate(String name) throws ConfigException
    {
        CNode arrayTempl = super.getArrayTemplate(name);
        ensureNodeNotRemoved(arrayTempl);
        return arrayTempl;
    }
    @Override
    public List getChildren() throws ConfigException
    {
        return modifySubNodeList(super.getChildren(),false);
    }
    @Override
    public List getChildren(String name) throws ConfigException
    {
        return modifySubNodeList(super.getChildren(name),false);
    }
    @Override
    public List getNodes(String xPathExpression) throws ConfigException
    {
        // Passes straight through, so pending deletions and additions are not applied to XPath
        // results.
        return super.getNodes(xPathExpression);
    }

    @Override
    protected CNode thisClassFactory(CNode node)
    {
        return new ActionNode(node,actions);
    }
    
    private void ensureNodeNotRemoved(CNode node) throws NodeNotFoundException
    {
        if (deletedNodes==null)
            return;
        if (!deletedNodes.contains(node))
            return;
        throw new NodeNotFoundException(node.getPath());
    }


    
    /**
     * Inherits a boolean flag by walking from node up through its parents; the first node with a
     * non-null child string named name decides. Boolean.parseBoolean makes only "true", in any
     * case, true. For example, if the node lacks the child and its parent holds "TRUE", the result
     * is true; if no ancestor holds it, the result is def.
     */
    static boolean getBooleanChild(CNode node, String name, boolean def) throws ConfigException
    {
        while (node!=null)
        {
            String str=node.getChildString(name);
            if (str!=null)
            {
                return Boolean.parseBoolean(str);
            }
            node=node.getParent();
        }

        return def;        
    }
    private List modifySubNodeList(List list, boolean addMeta) throws ConfigException
    {
        // With no structural actions the wrapped list itself is returned, not a copy.
        if (deletedNodes==null && addedNodeActions==null && addedMetaNodeActions==null)
            return list;
        // When deletions exist, the filter loop below fills the empty list. Otherwise the original
        // entries are copied, so additions never touch the wrapped list.
        ArrayList newList = deletedNodes!=null ? new ArrayList() : new ArrayList(list);
        if (deletedNodes!=null)
        {
            Iterator iter = list.iterator();
            while (iter.hasNext())
            {
                Object item = iter.next();
                // Membership uses the set's equals and hashCode against the nodes recorded from
                // delete actions.
                if (deletedNodes.contains(item))
                    continue;
                newList.add(item);
            }
        }
        if (addedNodeActions!=null)
        {   
        	Iterator iter = addedNodeActions.iterator();
            while (iter.hasNext())
            {
                ValidationAction action = (ValidationAction)iter.next();
                String nodeName = action.getTargetValue();
                // A name rejected by Validator.isValidNodeName aborts the whole listing with a
                // ValidationException instead of being skipped.
                ValidationError err = Validator.isValidNodeName(this,nodeName);
                if (err!=null)
                {
                    throw new ValidationException(err);
                }
                // Added children are appended after the existing ones in action order, as fresh
                // DummyMutableNode instances on every call.
                CNode newNode = new DummyMutableNode(nodeName,this);
                newList.add(newNode);
            }
        }
        if (addedMetaNodeActions!=null && addMeta)
        {   Iterator iter = addedMetaNodeActions.iterator();
            while (iter.hasNext())
            {
                ValidationAction action = (ValidationAction)iter.next();
                String nodeName = action.getTargetValue();
                ValidationError err = Validator.isValidNodeName(this,nodeName);
                if (err!=null)
                {
                    throw new ValidationException(err);
                }
                // meta nodes are created and checked, but not listed
                new DummyMutableNode(nodeName,this);
            }
        }
        return newList;
    }
    /**
     * Reads "md:customize" with inheritance from ancestors; the result is false when no node sets
     * it.
     */
    static boolean isCustomizable(CNode node) throws ConfigException
    {
        return getBooleanChild(node,"md:customize",false);
    }

}
