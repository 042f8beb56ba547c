package com.mellano.config.core.quickfix;

import com.mellano.config.CNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the actions, parameters, class name and context node of one quick fix.
 * createQuickFixInstance builds per-use copies of it.
 */
public class QuickFix {

	private List m_quickFixActions = new ArrayList();
	
	private int m_resolutionType = 0;
	
	private Map m_parameters = new HashMap();
	
	private String m_class;

	private CNode m_contextNode = null;
	
    private int mError = -1;

	
	/**
	 * errorCase is what getMergeErrorID returns.
	 */
	public QuickFix(int resolutionType, int errorCase ){
		mError = errorCase;
		m_resolutionType = resolutionType;
	}

	/**
	 * add a single QuickFix action
	 * @param quickFixAction
	 */
	public void addAction( QuickFixAction quickFixAction ){
		m_quickFixActions.add( quickFixAction );
	}
	
	/**
	 * set the class name to execute when this QuickFix is running 
	 * @param className
	 */
	public void setClass( String className ){
		m_class = className;
	}
	
	/**
	 * return the QuickFixAction which is on the specified position 
	 * @param index
	 * @return the action at the position, or null if there are no actions
	 */
	public QuickFixAction get( int index ){
		// Only an empty list yields null. An out-of-range index on a non-empty list throws
		// IndexOutOfBoundsException.
		if( m_quickFixActions.size() > 0)
			return (QuickFixAction)m_quickFixActions.get(index);
		else
			return null;
	}
	
	/**
	 * @return the number of quickFix Action in this quickFix
	 */
	public int size(){
		return m_quickFixActions.size();
	}
	
	/**
	 * @return the resolution type of this quickfix
	 */
	public int getResolutionType(){
		return m_resolutionType;
	}
	
	/**
	 * @return a list of all quickFix Actions inside this quickFix
	 */
	public List getQuickFixList(){
		// This is the live list, so changes made through it affect this quick fix.
		return m_quickFixActions;
	}
	
	/**
	 * @return the class that will be executed for this quickFix
	 */
	public String getClassName(){
		return m_class;
	}
	
	/**
	 * @param id
	 * @return the quickFix action with the given id
	 */
	public QuickFixAction getQuickFixByID(int id){
		// When ids repeat, the first matching action wins. Null means no action has this id.
		Iterator iter = m_quickFixActions.iterator();
		while(iter.hasNext()){
			final QuickFixAction action = (QuickFixAction)iter.next();
			if( action.getId() == id ){
				return action;
			}
		}
		return null;
	}
	
	/**
	 * @return a map of the parameters
	 */
	public Map getParameters(){
		return m_parameters;
	}
	
	/**
	 * @param key
	 * @return the parameter with the given key
	 */
	public Object getParameter(Object key){
		return m_parameters.get(key);
	}
	
	/**
	 * add a parameter whit the given value and denote it by the given key  
	 * @param key
	 * @param value
	 */
	public void addParameter( Object key, Object value ){
		m_parameters.put( key, value );
	}
	
	/**
	 * replace the parameters of this quickFix
	 * @param parameters
	 */
	public void setParameters(HashMap parameters) {
		// The given map is kept as is, not copied.
		m_parameters = parameters;
	}
	
	/**
	 * The copy leaves out disabled actions and takes its parameters from a copy of vars, so later
	 * changes to vars do not reach it. This quick fix's own parameters are not carried over, and
	 * the context node is shared.
	 */
	public QuickFix createQuickFixInstance( HashMap vars )
	{
		QuickFix cloned = new QuickFix( m_resolutionType , mError );
		cloned.setClass(getClassName());
		cloned.setParameters(new HashMap(vars));
		cloned.setContextNode(getContextNode());
		
		Iterator iter = m_quickFixActions.iterator();
		while(iter.hasNext()){
			final QuickFixAction action = (QuickFixAction)iter.next();
			if (! action.isEnabled() )
				continue;
			
			final QuickFixAction clonedAction = action.createQuickFixActionInstance(vars);
		    cloned.addAction(clonedAction);			
		}		
		
		return cloned;
	}

	public CNode getContextNode() {
		return m_contextNode;
	}

	public void setContextNode(CNode contextNode) {
		this.m_contextNode = contextNode;
	}
	
    public int getMergeErrorID()
    {
        return mError;
    }

}
