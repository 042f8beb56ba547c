package com.mellano.config.core.quickfix;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.model.xpath.jaxen.ConfigXPathFunctionContext;

import java.util.HashMap;

/**
 * One selectable action of a quick fix. Its description may be an XPath expression that is
 * resolved each time an instance is created.
 */
public class QuickFixAction {

	protected String m_description;

	protected int m_id;

	protected CNode m_diffNode;
	
	protected HashMap m_parameters;

	// indication of this quickFix is enabled by default true for all quickFix
	private boolean m_isEnabled=true;
	
	private CNode m_contextNode = null;	
	
	public QuickFixAction( int id, String description) {
		m_id = id;
		m_description = description;
		m_diffNode = null;
		// Parameters start as null, so getParameter and addParameter throw NullPointerException
		// until setParameters supplies a map.
		m_parameters = null;
	}
	
	public QuickFixAction( int id, String description, CNode diffNode ) {
		this(id, description);
		m_diffNode = diffNode;
	}

	public QuickFixAction( int id, String description, CNode diffNode, HashMap parameters ) {
		this(id, description, diffNode);
		m_parameters = parameters;
	}
	
	/**
	 * @return the description of this quickFix action
	 */
	public String getDescription() {
		return m_description;
	}
	
	/**
	 * @return the id of this quickFixAction
	 */
	public int getId() {
		return m_id;
	}
	
	/**
	 * @return the node for which this quick fix action will be executed
	 */
	public CNode getDiffNode() {
		return m_diffNode;
	}
	
	/**
	 * @param diffNode
	 */
	public void setDiffNode(CNode diffNode) {
		m_diffNode = diffNode;
	}
	
	/**
	 * @return the parameters for this quickFix
	 */
	public HashMap getParameters(){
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
	 * set the parameters for this quick fix action
	 * @param parameters
	 */
	public void setParameters(HashMap parameters) {
		m_parameters = parameters;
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
	 * @param enabled
	 * set the field m_isEnabled by the given boolean field
	 */
	public void setEnabled(boolean enabled) {
		m_isEnabled = enabled;
	}
	
	public QuickFixAction createQuickFixActionInstance( HashMap vars )
	{
		Object description = null;
		try
		{
			// The description is evaluated against the context node with vars as variables. If
			// evaluation fails or the result is not a String, the raw description text is kept.
			description = ConfigXPathEng.evaluateXPath(getDescription(), getContextNode(), vars, ConfigXPathFunctionContext.getValidationFunctionContext());		
		}
		catch (ConfigException e)
		{
			description = getDescription();
		}
		
		if (!(description instanceof String) )
			description = getDescription();
		
		// The copy keeps the id and the enabled flag and gets its own copy of vars as parameters.
		// The diff node and the context node are shared, not copied.
		QuickFixAction cloned = new QuickFixAction( getId() , (String)description );
		cloned.setEnabled(m_isEnabled);
		
		cloned.setParameters(new HashMap(vars));
		cloned.setDiffNode(getDiffNode());
		cloned.setContextNode(getContextNode());
		
		return cloned;
	}

	public boolean isEnabled() {
		return m_isEnabled;
	}

	public CNode getContextNode() {
		return m_contextNode;
	}

	public void setContextNode(CNode contextNode) {
		this.m_contextNode = contextNode;
	}
	
}
