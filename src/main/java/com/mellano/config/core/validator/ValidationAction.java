/*
 * Describes one edit to apply to a configuration node: the node, the kind of edit from the ACTION
 * constants, a target value whose meaning depends on the kind, and an optional subpath. Static
 * factories fill these fields for each kind and the getters read them back. Only renameColumn also
 * sets the property lists and the rename map, which stay null otherwise.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;

import java.util.HashMap;
import java.util.List;

/**
 * A quick fix action on a node, one of the ACTION_* kinds.
 */
public class ValidationAction
{
    public static final int ACTION_CREATE = 1;
    public static final int ACTION_SET = 2;
    public static final int ACTION_DEL = 3;
    public static final int ACTION_RENAME = 4;
    public static final int ACTION_COPY = 5;
    public static final int ACTION_RENAME_COLUMN = 6;
    
    private CNode      node;
    private int            action;
    private String         targetValue;
    private String         subnode;
	private String         restpath;
	private HashMap<Object,String> m_propsMapToRename;
	private List m_propsListToRemove;
	private List m_propsList;
    
    public ValidationAction(CNode node,String subpath,int action,String targetValue)
    {
       this.node=node;
       this.action=action;
       this.targetValue=targetValue;
       // The subpath is split at its first slash only. "a/b/c" gives subnode "a" and restpath
       // "b/c", "a" gives subnode "a" with restpath null, and a null subpath leaves both null.
       if (subpath!=null)
       {
           int sep=subpath.indexOf('/');
           if (sep==-1)
           {
               subnode=subpath;
           }
           else
           {
               subnode=subpath.substring(0,sep);
               restpath=subpath.substring(sep+1);
           }
       }
    }
    
    public static ValidationAction createSubNode(CNode node,String subpath,String name)
    {
        // For creation the target value carries the new name, and the subpath is split as in the
        // constructor.
        return new ValidationAction(node,subpath,ACTION_CREATE,name);
    }
    public static ValidationAction createSubNode(CNode node,String name)
    {
        return new ValidationAction(node,null,ACTION_CREATE,name);
    }
    
    public static ValidationAction delNode(CNode node)
    {
        return new ValidationAction(node,null,ACTION_DEL,null);
    }
    public static ValidationAction setNodeValue(CNode node,String subpath,String val)
    {
        return new ValidationAction(node,subpath,ACTION_SET,val);
    }
    public static ValidationAction setNodeValue(CNode node,String val)
    {
        return new ValidationAction(node,null,ACTION_SET,val);
    }
    
    public static ValidationAction renameNode(CNode node,String newname)
    {
        return new ValidationAction(node,null,ACTION_RENAME,newname);
    }
    
    public static ValidationAction renameColumn(CNode node,String newname,List propsList,List propsListToRemove, HashMap<Object,String> propsMapToRename)
    {
    	// Built as a plain rename-column action first, then given the three property collections
    	// by reference rather than as copies.
    	ValidationAction validationAction = new ValidationAction(node,null,ACTION_RENAME_COLUMN,newname);
    	validationAction.m_propsMapToRename = propsMapToRename;
    	validationAction.m_propsListToRemove = propsListToRemove;
    	validationAction.m_propsList = propsList;
        return validationAction;
    }

    public static ValidationAction copyTree(String copyTo,DummyMutableNode treeToCopy)
    {
        // Here the node is the tree to copy and the target value is the destination copyTo, with
        // no subpath.
        return new ValidationAction(treeToCopy,null,ACTION_COPY,copyTo);        
    }
    
    public int getAction()
    {
        return action;
    }
    public CNode getNode()
    {
        return node;
    }
    public String getTargetValue()
    {
        return targetValue;
    }
    public String getSubnode()
    {
        return subnode;
    }
    
	public List getPropsListToRemove()
	{
		return m_propsListToRemove;
	}
	public HashMap<Object, String> getPropsMapToRename()
	{
		return m_propsMapToRename;
	}
	public List getPropsList()
	{
		return m_propsList;
	}
    
}
