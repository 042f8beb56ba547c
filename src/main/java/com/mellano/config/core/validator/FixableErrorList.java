package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.quickfix.QuickFix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jaxen.JaxenException;
import org.jaxen.UnresolvableException;

/**
 * An ArrayList that is used to let validators add validation errors.
 */
public class FixableErrorList extends ArrayList
{
    /**
     * Serialized form identifier; changing it stops previously serialized lists from being read
     * back.
     */
    private static final long serialVersionUID = 3488145496533735819L;

    /**
     * holds a list of subtrees that were validated and might have errors. used by updateSubTrees.
     */
    ArrayList validatedTrees = new ArrayList();

    /**
     * Add an error class to ignore under the node. <b>The Ignore class match is only if the class error is equal or less severe</b>
     * @param node
     * @param ignoreclass
     * @param severity
     */
    public void addIgnoreClass(CNode node,int ignoreclass,int severity)
    {
        // Rules are keyed by the node object itself, so isIgnored finds them only when its walk up
        // the parents reaches an equal node. A node's rule list is created on its first rule.
        List list= (List) ignoredClasses.get(node);
        if (list==null)
        {
            list=new ArrayList();
            ignoredClasses.put(node,list);
        }
        // Rules accumulate. Adding the same class and severity twice only adds a redundant entry.
        IgnoreClass ignoreClass=new IgnoreClass(ignoreclass,severity);
		list.add(ignoreClass);
		
		//Remove the error that already exist in the list from this ignore
		String ignoreClassPath=node.getPath();
		for (Iterator iter = iterator(); iter.hasNext(); )
        {
            Fixable err=(Fixable)iter.next();
            if (matchIgnoreClass(err,ignoreClass))
            {
				if (err.getNodePath().equals(ignoreClassPath) || isParentOf(err.getNodePath(),ignoreClassPath))
                	iter.remove();
            }
        }        
    }
  
    /**
     * normally this is for internal use.
     * If the node or one of its parents has an ignore list with this type of error than is true.
     * @param msg
     * @return true if the method is suppressed.
     */
    public boolean isIgnored(Fixable msg)
    {
        // Walks from the error's node up through every parent. A rule on the node or any ancestor
        // suppresses the error.
        CNode node=msg.getNode();
        try
        {
        	while (node != null)
        	{
	            List ignoredclasses=(List) ignoredClasses.get(node);
	            if (ignoredclasses!=null)
	            {
	                for (Iterator iter = ignoredclasses.iterator(); iter.hasNext(); )
	                {
	                    IgnoreClass c=(IgnoreClass)iter.next();
	                    // Null entries are skipped. The first matching rule is enough.
	                    if (c!=null && matchIgnoreClass(msg,c))
	                    {
	                        return true;
	                    }
	                }
	            }
	        	// If getParent throws, the catch below treats the error as not ignored, so it is
	        	// kept.
	        	node = node.getParent();
        	}
            return false;
        }
        catch (ConfigException e)
        {
        }
        return false;
    }
    
    // error class 20 matches any error class
    private boolean matchIgnoreClass(Fixable err,IgnoreClass ignoreClass)
    {
        // The rule hides only errors of equal or lower severity. Example: a rule with severity 1
        // hides info (0) and warnings (1) but not severe errors (2).
        if ((err.getErrorClass()==ignoreClass.getErrorClass() ||ignoreClass.getErrorClass()== ValidationError.CLASS_ALL) && err.getSeverity()<=ignoreClass.getSeverity())
        {
            return true;
        }
        return false;
    }

    /**
     * Node to List of IgnoreClass; filled only by addIgnoreClass and read by isIgnored.
     */
    private HashMap ignoredClasses=new HashMap();

    /**
     * One ignore rule: an error class (20 for any class) and the highest severity it hides.
     */
    private class IgnoreClass
    {
        int errorClass;
        int severity;

        public IgnoreClass(int ignoreclass, int severity)
        {
            this.errorClass=ignoreclass;
            this.severity=severity;
        }
        int getErrorClass()
        {
            return errorClass;
        }
        int getSeverity()
        {
            return severity;
        }
        public String toString()
        {
            return "["+Fixable.getErrorClassString(errorClass)+","+ Fixable.getSeverityString(severity)+"]";
        }
    }
	   

    /**
     * utility method. checks whether this error list contains any messages with severe severity (2).
     * @return whether this error list contains any severe messages.
     */
    public boolean isError()
    {
        // Severity scale used throughout: 0 info, 1 warning, 2 severe. An empty list gives false.
        for (int i=size()-1; i>=0; i--)
        {
            if (getError(i).getSeverity()==2)
            {
                return true;           }
        }
        return false;
    }

    /**
     * get the most severe error. Note that this might not be the main cause of
     * the problem.
     * @return first severe error (to be fixed), or (if no severe errors) an
     * element of the list, or null
     */
    public Fixable getSevereError()
    {
        // Scanning from the end returns the most recently added severe entry. With no severe entry
        // it falls back to the first element, and to null on an empty list.
        for (int i=size()-1; i>=0; i--)
        {
            if (getError(i).getSeverity()==2)
            {
                return (Fixable)get(i);         }
        }
        if (size()>0)
            return (Fixable)get(0);
        else
            return null;
    }

    /**
     * Counts only severity 2; 0 on an empty list.
     */
    public int countErrors()
    {
        int errors=0;
        for (int i=size()-1; i>=0; i--)
        {
            if (getError(i).getSeverity()==2)
            {
                errors++;
            }
        }
        return errors;

    }
    /**
     * Counts only severity 1; info and severe entries are not counted.
     */
    public int countWarnings()
    {
        int warning=0;
        for (int i=size()-1; i>=0; i--)
        {
            if (getError(i).getSeverity()==1)
            {
                warning++;
            }
        }
        return warning;

    }
    /**
     * utility method. checks whether this error list contains just warnings (messages with severity equal to 1).
     * @return true if the list has warnings, false otherwise.
     */
    public boolean isWarning()
    {
        // True only with at least one warning and no severe entry. Empty or info-only lists give
        // false.
        boolean warn = false;
        for (int i = size() - 1; i >= 0; i--)
        {
            if (getError(i).getSeverity()==2)
            {
                // Any severe entry gives false, whatever warnings were already seen.
                return false;
            }
            else if (getError(i).getSeverity() == 1)
            {
                warn = true;
            }
        }
        return warn;
    }

    /**
     * utility method. checks whether this error list is 'ok' - no errors.
     * If this method returns true then either there are no messages in the
     * list, or all messages are informational (severity 0).
     * @return whether there are no error messages.
     */
    public boolean isOk()
    {
        // Any severity of 1 or more fails the check, not only 1 and 2.
        for (int i = size() - 1; i >= 0; i--)
        {
            if (getError(i).getSeverity() >= 1)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * utility method. check if the list holds errors (or warnings) which are all custserver errors.
     * @return whether the list has custserver errors only.
     */
    public boolean isAllCust()
    {
        // An empty list gives false, not true.
        if (size() == 0)
        {
            return false;
        }

        for (int i = size() - 1; i >= 0; i--)
        {
            // Every entry must have class 15, whatever its severity.
            if (getError(i).getErrorClass() != ValidationError.CLASS_CUST)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * utility method. check if there is a merge conflict error in the list.
     * @return whether the list has merge conflict errors.
     */
    public boolean isMergeConflicts()
    {
        if (size() == 0)
        {
            return false;
        }

        for (int i = size() - 1; i >= 0; i--)
        {
            // True on the first entry of class 18; severity is not considered.
            if (getError(i).getErrorClass() == ValidationError.CLASS_DIFF_MERGE)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * get one of the validation errors in this list.
     * @param index the error index (0 to size()-1)
     * @return a validation error in the list. Note that the error might have informational severity,
     * so if you are interested only in serious errors use {@link #getSevereError}.
     */
    public Fixable getError(int index)
    {
        // Every element must be a Fixable. The inherited add(Object) and addAll do not enforce
        // this, and a non-Fixable element then fails here with ClassCastException.
        return (Fixable)get(index);
    }

	/**
	 * add a fixable to the list
     * @param err
     * @return true if the error was added. otherwise it was filtered (and not added).
     */
    public boolean add(Fixable err)
    {        
        // The typed overloads filter through isIgnored. They are chosen by the static type, so an
        // error passed as Object goes to ArrayList.add and is never filtered.
        if (isIgnored(err))
        	return false;
        
        return super.add(err);
    }

    /**
     * add a fixable to the list
     * @param err
     * @return true if the error was added. otherwise it was filtered (and not added).
     */
    public boolean add(ValidationError err)
    {
        if (isIgnored(err))
        	return false;
        
        return super.add(err);
    }
       
    /**
     * add a fixable to the list
     * @param err
     * @return true if the error was added. otherwise it was filtered (and not added).
     */
    public boolean add(Difference err)
    {
        if (isIgnored(err))
        	return false;
        
        return super.add(err);
    }

    /**
     * add an error to the list
     * @param description description of this error (used as the toString).
     * @param node node on which this error was found. can be used to remember position
     *   in the tree
     * @param severity severity of this error
     * @param errClass the error/fix class of this error
     */
    public void add(String description, CNode node, int severity, int errClass)
    {
        // An errClass that is neither a validation nor a diff class adds nothing, without any
        // error.
        if (Fixable.isValidationError(errClass))
        	this.add(new ValidationError(description,node,severity,errClass));
        else if (Fixable.isDiffError(errClass))
        	this.add(new Difference(description,node,severity,errClass));
    }

    /**
     * add an error to the list
     * @param description description of this error (used as the toString).
     * @param node node on which this error was found. can be used to remember position
     *   in the tree
     * @param severity severity of this error
     * @param errClass the error/fix class of this error
     * @param quickFixNode quick fix node	       
     */
    public void add(String description, CNode node, int severity, int errClass, QuickFix quickFixNode)
    {
        if (Fixable.isValidationError(errClass))
        	this.add(new ValidationError(description,node,severity,errClass,quickFixNode));
        else if (Fixable.isDiffError(errClass))
        	this.add(new Difference(description,node,severity,errClass,quickFixNode));
    }

    /**
     * add an error to the list. the description is a message with optional printf style
     * formating which will be formated at a different time (in order to get the user locale).
     * @param msgId message id in the message bundle. The messages use {@link java.text.MessageFormat}
     * format, so something like {0} will be replaced by the first argument - params[0].
     * @param params MessageFormat arguments, if the message has any
     * @param node node on which this error was found. can be used to remember position
     *   in the tree
     * @param severity severity of this error
     * @param errClass the error/fix class of this error
     */
    public void add(String msgId, Object[] params, CNode node, int severity, int errClass)
    {
        if (Fixable.isValidationError(errClass))
        	this.add(new ValidationError(msgId,params,node,severity,errClass));
        else if (Fixable.isDiffError(errClass))
        	this.add(new Difference(msgId,params,node,severity,errClass));
    }
    
    /**
     * add an error to the list. the description is a message with optional printf style
     * formating which will be formated at a different time (in order to get the user locale).
     * @param msgId message id in the message bundle. The messages use {@link java.text.MessageFormat}
     * format, so something like {0} will be replaced by the first argument - params[0].
     * @param params MessageFormat arguments, if the message has any
     * @param node node on which this error was found. can be used to remember position
     *   in the tree
     * @param severity severity of this error
     * @param errClass the error/fix class of this error
     * @param quickFixNode quick fix node	     
     */
    public void add(String msgId, Object[] params, CNode node, int severity, int errClass, QuickFix quickFixNode)
    {
        if (Fixable.isValidationError(errClass))
        	this.add(new ValidationError(msgId,params,node,severity,errClass,quickFixNode));
        else if (Fixable.isDiffError(errClass))
        	this.add(new Difference(msgId,params,node,severity,errClass,quickFixNode));
    }   
    
    /**
     * add an error to the list, with node and severe severity (2).
     * @param descr description of this error (used as the toString)
     * @param node node on which this error was found. can be used to remember position
     *   in the tree
     * @param errClass the error/fix class of this error
     * */
    public void addError(String descr, CNode node, int errClass)
    {
        // Severe (2) shorthand for add(String, CNode, int, int).
        add(descr, node, 2, errClass);
    }

    /**
	 * add an error to the list, with node and severe severity (2).
	 * @param descr descraiption of this error (used as the toString)
	 * @param node node on which this error was found. can be used to remember position
	 *   in the tree
	 * @param errClass the error/fix class of this error
	 * @param quickFixNode quick fix node       
	 */
	public void addError(String descr, CNode node, int errClass, QuickFix quickFixNode)
	{
	    add(descr, node, 2, errClass, quickFixNode);
	}
    /**
     * add an error to the list, with node and warning severity (1).
     * @param descr descraiption of this error (used as the toString)
     * @param node node on which this error was found. can be used to remember position
     *   in the tree
     * @param errClass the error/fix class of this error
     * */
    public void addWarning(String descr, CNode node, int errClass)
    {
        add(descr, node, 1, errClass);
    }

    /**
	 * add an error to the list, with node and warning severity (1).
	 * @param descr descraiption of this error (used as the toString)
	 * @param node node on which this error was found. can be used to remember position
	 *   in the tree
	 * @param errClass the error/fix class of this error
	 * @param quickFixNode quick fix node     
	*/
	public void addWarning(String descr, CNode node, int errClass, QuickFix quickFixNode)
	{
	    add(descr, node, 1, errClass, quickFixNode);
	}
    /**
	 * add an error to the list, with info severity (0) and error class 13.
	 * @param descr descraiption of this error (used as the toString)
	 * @param node node on which this error was found. can be used to remember position
	 *   in the tree
	 * */
	public void addInfo(String descr, CNode node)
	{
	    // Info entries from this overload always get class 13.
	    add(descr, node, 0, 13);
	}


	/**
	 * add an error to the list, with node and info severity (0).
	 * @param descr description of this error (used as the toString)
	 * @param node node on which this error was found. can be used to remember position
	 *   in the tree
	 * @param errClass the error/fix class of this error
	 * @param quickFixNode quick fix node
	 * */
	public void addInfo(String descr, CNode node, int errClass, QuickFix quickFixNode)
	{
	    add(descr, node, 0, errClass, quickFixNode);
	}

	
    /**
     * add an error to the list, with node and severe severity (2).
     * the description is a message with optional printf style
     * formating which will be be formated at a different time (in order to get the user locale).
     * @param msgId Message id in the resource bundle.
     * @param params Arguments to the message formating.
     * @param node node on which this error was found. can be used to remember position
     *   in the tree
     * @param errClass the error/fix class of this error
     * */
    public void addError(String msgId, Object[] params, CNode node, int errClass)
    {
        add(msgId, params, node, 2, errClass);
    }

    /**
	 * add an error to the list, with node and severe severity (2).
	 * the description is a message with optional printf style
	 * formating which will be be formated at a different time (in order to get the user locale).
	 * @param msgId Message id in the resource bundle.
	 * @param params Arguments to the message formating.
	 * @param node node on which this error was found. can be used to remember position
	 *   in the tree
	 * @param errClass the error/fix class of this error
	 * @param quickFixNode quick fix node     
	 * */
	public void addError(String msgId, Object[] params, CNode node, int errClass, QuickFix quickFixNode)
	{
	    add(msgId, params, node, 2, errClass, quickFixNode);
	}

    /**
     * add an error to the list, created from an exception, and with node and severe severity (2).
     * the description is a message with optional printf style
     * formating which will be be formated at a different time (in order to get the user locale).
     * @param msgId error message id, should be formated by other often to hold an arguments
     *   placeholder <code>'{}'</code> filled in by the exception message.
     * @param params extra Arguments to be filled inside <code>'{}'</code> in the error message.
     * @param node node on which this error was found. can be used to remember position
     *   in the tree
     * @param e Exception that created the error.
     * @param errClass the error/fix class of this error
     */
    public void addError(String msgId, Object[] params, CNode node, Throwable e, int errClass)
    {
        // The exception is attached to the error before it is filtered and added. An errClass of
        // neither kind drops both.
        if (Fixable.isValidationError(errClass))
        {
            ValidationError vErr = new ValidationError(msgId, params, node, 2, errClass);
            vErr.setException(e);
            this.add(vErr);
        }
        else if (Fixable.isDiffError(errClass))
        {
            Difference dErr = new Difference(msgId, params, node, 2, errClass);
            dErr.setException(e);
            this.add(dErr);
        }
    }
    
    public void addWarning(String msgId, Object[] params, CNode node, int errClass)
    {
        add(msgId, params, node, 1, errClass);
    }

    public void addInfo(String msgId, Object[] params, CNode node)
    {
        add(msgId, params, node, 0, 13);
    }

    /**
     * add an error for a ConfigException
     * @param descr
     * @param tree
     * @param e
     * @param errClass the error/fix class of this error
     */
    public void addError(String descr, CNode tree, ConfigException e, int errClass)
    {
        // Same as the Throwable overload, but with a literal description instead of a message id.
        if (Fixable.isValidationError(errClass))
        {
	        ValidationError vErr = new ValidationError(descr,tree,2, errClass);
        	vErr.setException(e);
        	this.add(vErr);
        }
        else if (Fixable.isDiffError(errClass))
        {
	        Difference dErr = new Difference(descr,tree,2, errClass);
        	dErr.setException(e);
        	this.add(dErr);
        }
    }

    /**
     * utility method. use it to update a node with previous error list that came for a different (usually larger)
     * subtree. removes all the previous results under this subtree, and adds the new ones.
     * @param subtree
     * @param subtreeErrors
     */
    public void updateSubTree(CNode subtree, FixableErrorList subtreeErrors)
    {
        // Step order matters. First every error on the subtree or below it (by parent chain) is
        // removed, then only such errors are copied in, so entries of subtreeErrors outside the
        // subtree are ignored. Adding first would delete the new entries.
        for (Iterator iter = iterator(); iter.hasNext(); )
        {
            Fixable error = (Fixable)iter.next();
            // True also when the error's node is the subtree itself.
            if (isParentOf(error.getNode(),subtree))
            {
                iter.remove();
            }
        }
        for (Iterator errorIter = subtreeErrors.iterator(); errorIter.hasNext(); )
        {
            Fixable error = (Fixable)errorIter.next();
            if (isParentOf(error.getNode(),subtree))
            {
                // Re-added errors pass this list's ignore rules and may be dropped.
                add(error);
            }
        }

    }

    /**
     * add sub tree errors to this error list:
     * first removes all errors from any subtree that was updated, and then add into this errorlist the errors created under the updated trees
     * @param subtreeErrors
     */
    public void updateSubTrees(FixableErrorList subtreeErrors)
	{
        // A null argument leaves the list unchanged.
        if (subtreeErrors == null)
        {
            return;
        }
		// For each tree validated in subtreeErrors, errors here under it are removed, matched
		// first by node ancestry and otherwise by path, which covers node objects that differ but
		// share a path.
		for (Iterator validatedTrees = subtreeErrors.getValidatedTrees().iterator(); validatedTrees.hasNext(); )
		{
			CNode vnode= (CNode) validatedTrees.next();
			for (Iterator iter = iterator(); iter.hasNext(); )
			{
				Fixable error = (Fixable)iter.next();
				if (isParentOf(error.getNode(),vnode))
				{
					iter.remove();
				}
				else
				{
                    // also match by path
                    if (isParentOf(error.getNodePath(),vnode.getPath()))
                    {
                        iter.remove();
                    }

				}
			}
		}
		
		
		//add all errors in the sublist
		for (Iterator iter = subtreeErrors.iterator(); iter.hasNext(); )
		{
			// Unlike updateSubTree, every incoming error is added, not only those under a
			// validated tree. Each one still passes the ignore rules.
			Fixable error = (Fixable)iter.next();
            add(error);
		}
		
		// Records the incoming validated trees. One already covered by a tree here (or equal to
		// one) is skipped.
		for (Iterator treeIter = subtreeErrors.getValidatedTrees().iterator(); treeIter.hasNext(); )
		{
			CNode node = (CNode) treeIter.next();
			//don't add if a parent of it is already on (we can be smarter and remove, but not bother now)
			if (!anyIsParentOf(getValidatedTrees(),node))
			{
				addValidatedTree(node);
			}
		}
		
	}

    /**
     * @param refList remove from validation errors any errors that are found in the reference list
     * @return whether any error was removed
     */
    public boolean removeDuplicates(FixableErrorList refList)
    {
        // Matching uses the Fixable equals/hashCode. Every equal copy in this list is removed.
        HashSet map=new HashSet(refList);
        boolean removed=false;
        for (Iterator iter = iterator(); iter.hasNext(); )
        {
            Fixable error = (Fixable)iter.next();
            if (map.contains(error))
            {
                iter.remove();
                removed=true;
            }        
        }
        return removed;
    }

    /**
     * add an error from an exception. filter out errors from extra empty 'ends' of a xpathexpression in an expression file.
     * Set option bit 1 if you are inside an expression file!
     * @param tree
     * @param e
     */
    public void addExceptionError(CNode tree,Throwable e,int options)
    {
        // A ValidationException carries a ready-made error, which is added as-is (still subject to
        // ignore rules).
        if (e instanceof ValidationException)
        {
            add(((ValidationException)e).getError());
            return;
        }
        // Follows the cause chain, stopping at the first JaxenException. The self-cause check
        // prevents looping when getCause() returns the exception itself.
        Throwable root=e;
        while (root.getCause()!=null && root.getCause()!=root && !(root instanceof JaxenException))
            root=root.getCause();

        // With option bit 1 set, a Jaxen error whose message contains "exit point" (in any case)
        // adds nothing.
        if ((options&1)!=0 && root instanceof JaxenException && root.getMessage().toLowerCase().indexOf("exit point")!=-1)
        {
            // a jaxen "exit point" error from an empty expression end is ignored
            return;
        }
        // The message comes from the outer exception, not from the root cause found above.
        String message=e.getMessage();
        if (e instanceof UnresolvableException)
        	message="Unresolvable: "+e.getMessage();
        // Reported as severe, class 13, with the original exception attached.
        addError("config_ValidateException",new Object[]{message},tree,e,13);
    }

    /**
     * add a tree to the list of checked trees
     * @param tree
     */
	public void addValidatedTree(CNode tree)
	{
	    //don't add if a parent of it is already on (we can be smarter and remove, but not bother now)
	    if (anyIsParentOf(getValidatedTrees(),tree))
	        return;
	
		// Reached only if neither this tree nor an ancestor is listed, so adding the same tree
		// twice does nothing.
		validatedTrees.add(tree);
	}

	/**
	 * Returns the live list, not a copy; callers that modify it change this object's state.
	 */
	List getValidatedTrees()
	{
	    return validatedTrees;
	}
	
	
	/**
	 * Example with parentPath "/a": "/a/b" matches, while "/a" itself and "/ab" do not. Parent "/"
	 * matches every path starting with "/".
	 */
	private static boolean isParentOf(String nodePath, String parentPath)
	{
	    if (nodePath.startsWith(parentPath+"/"))
	        return true;
	    if (parentPath.equals("/")&&nodePath.startsWith(parentPath))
	        return true;
	    return false;	
	}

	/**
	 * Identity comparison. True when node is parent or lies below it; false when the walk reaches
	 * null or getParent throws.
	 */
	private static boolean isParentOf(CNode node,CNode parent)
	{
	    while (node!=parent)
	    {
	        if (node==null)
	            return false;
	        try {
	            node=node.getParent();
	        } catch (ConfigException e) {
	            return false;
	        }        
	    }
	    return true;
	}

	/**
	 * True if node equals or lies under any tree in parents; false for an empty list.
	 */
	private boolean anyIsParentOf(List parents, CNode node)
	{
	    for (Iterator iter = parents.iterator(); iter.hasNext(); )
	    {
	        CNode parent = (CNode) iter.next();
	        if (isParentOf(node, parent))
	            return true;
	        
	    }
	    return false;
	}
}
