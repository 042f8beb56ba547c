/*
 * Base for validation findings. Each one records a description and error class in a FixableType,
 * plus a severity, the node it concerns, that node's path at creation, an optional QuickFix and a
 * status. Static helpers convert severities and error classes between their int codes and the
 * ConfigConstants strings. Other helpers classify error codes as diff codes (1xx to 4xx) or plain
 * validation codes (below 100).
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.util.ConfigConstants;

public abstract class Fixable {
    public static final int SEVERITY_INFO = 0;
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_ERROR = 2;
	
	public static final int STATUS_NEW = 21;
	public static final int STATUS_HANDLED = 22;

	private FixableType fType;
    private Throwable exception;
	private CNode node;
	private int severity;
	/**
	 * Withheld by getQuickFix once the status is STATUS_HANDLED.
	 */
	private QuickFix  m_quickFixNode=null;
	/**
	 * Taken from the node as passed, before unwrapping, and not updated by setNode.
	 */
	private String m_nodepath = null;
	/**
	 * Every finding starts as new; only setStatus changes it.
	 */
	private int m_status = STATUS_NEW; 
	
	public Fixable(String description, CNode node, int severity, int errorClass)
	{
	    fType=new FixableType(description,errorClass);
		// Stores the result of WrapperNode.unwrap rather than the node passed in.
		this.node = WrapperNode.unwrap(node);
		this.severity=severity;
		// getPath is called on the parameter, so a null node fails here.
		m_nodepath = node.getPath();
	}
    public Fixable (String messageCode, Object[] params, CNode node, int severity, int errorClass) 
    {
        this(Validator.logger.format(messageCode, params),node,severity,errorClass);
    }

    public Fixable (String messageCode, Object[] params, CNode node, int severity, int errorClass,QuickFix quickFixNode) 
    {
    	this(Validator.logger.format(messageCode, params),node,severity,errorClass);
    	m_quickFixNode = quickFixNode;
    }

	public Fixable(String description, CNode node, int severity, int errorClass, QuickFix quickFixNode )
	{
	    this(description,node,severity,errorClass);
	    m_quickFixNode = quickFixNode;
	}
    
	public String getDescription()
	{
		return fType.getDescription();
	}
	
	public int getSeverity()
	{
		return severity;
	}
	public CNode getNode()
	{
		return node;
	}
	
	public String toString()
	{
		String path="";
		if (getNode()!=null)
			path=" @"+getNode().getPath(); 		
		
		return getSeverityString(getSeverity())+": "+getDescription()+path;
	}
	
	@Override
	public boolean equals(Object obj)
	{
	    // Two findings are equal when they concern the same unwrapped node object, compared by
	    // identity, and have equal descriptions and severities. Error class, status and quick fix
	    // are ignored.
	    if (!(obj instanceof Fixable))
	        return false;
	    Fixable e = (Fixable)obj;
	    if (WrapperNode.unwrap(this.getNode())!=WrapperNode.unwrap(e.getNode()))
	        return false;
	    if (!e.getDescription().equals(this.getDescription()))
				return false;
			if (e.getSeverity()!=this.getSeverity())
				return false;
			return true;
	}
	public static String getSeverityString(int sev)
	{
		switch (sev)
		{
		case SEVERITY_INFO:
			return ConfigConstants.INFO_SEVERITY;
		case SEVERITY_WARNING:
			return ConfigConstants.WARNING_SEVERITY;
		case SEVERITY_ERROR:
			return ConfigConstants.ERROR_SEVERITY;
			
		}
		// Unknown codes still produce text; for example 5 gives "SEVERITY_5".
		return "SEVERITY_" + sev;
	}
	public static int getSeverityFromString(String severity)
	{
		// Matching ignores case, so "warning" gives SEVERITY_WARNING. A null argument throws, and
		// an unknown name gives -1.
		severity = severity.toUpperCase();
		if (severity.equals(ConfigConstants.ERROR_SEVERITY.toUpperCase()))
			return SEVERITY_ERROR;
		else if (severity.equals(ConfigConstants.WARNING_SEVERITY.toUpperCase()))
			return SEVERITY_WARNING;
		else if (severity.equals(ConfigConstants.INFO_SEVERITY.toUpperCase()))
			return SEVERITY_INFO;
		return -1; // unknown severity
	}
	
	void setException(Throwable ex)
	{
	    exception=ex;
	}
	public Throwable getException()
	{
	    return exception;
	}
    @Override
    public int hashCode() 
    {
        // Sums the description's hash and the stored node's hash.
        return getDescription().hashCode()+getNode().hashCode();
    }

    public int getErrorClass()
    {
        return fType.getErrorClass();
    }
    
    public static String getErrorClassString(int errorClass)
	{
		switch (errorClass)
		{
		case 10:
			return ConfigConstants.ERRCLASS_PARAM;
		case 11:
			return ConfigConstants.ERRCLASS_EXPR;
		case 12:
			return ConfigConstants.ERRCLASS_META;
        case 13:
			return ConfigConstants.ERRCLASS_GENERAL;
        case 15:
        	return ConfigConstants.ERRCLASS_CUST;
        case 16:
        	return ConfigConstants.ERRCLASS_NOREF;
        case 17:
        	return ConfigConstants.ERRCLASS_MANDATORY;
        case 18:
        	return ConfigConstants.ERRCLASS_DIFF;
        case 19:
        	return ConfigConstants.ERRCLASS_CHILD_TEMPLATE;
        case 23:
        	return ConfigConstants.ERRCLASS_SELECTFROM;
        }
		// Unlisted classes still produce text; for example 14 gives "<ErrorClass14>".
		return "<ErrorClass" + errorClass+">";
	}

	/**
	 * Matching is case-sensitive. ERRCLASS_ALL maps to 20, which getErrorClassString does not
	 * name. ERRCLASS_DIFF is not matched here, so that string yields -1.
	 */
	public static int getErrorClassFromString(String errorClass)
    {
    	if (errorClass.equals(ConfigConstants.ERRCLASS_PARAM))
    		return 10;
    	if (errorClass.equals(ConfigConstants.ERRCLASS_EXPR))
    		return 11;
    	if (errorClass.equals(ConfigConstants.ERRCLASS_META))
    		return 12;
    	if (errorClass.equals(ConfigConstants.ERRCLASS_GENERAL))
    		return 13;
    	if (errorClass.equals(ConfigConstants.ERRCLASS_CUST))
    		return 15;
    	if (errorClass.equals(ConfigConstants.ERRCLASS_NOREF))
    		return 16;
    	if (errorClass.equals(ConfigConstants.ERRCLASS_MANDATORY))
    		return 17;
    	if (errorClass.equals(ConfigConstants.ERRCLASS_CHILD_TEMPLATE))
    		return 19;
    	if (errorClass.equals(ConfigConstants.ERRCLASS_SELECTFROM))
    		return 23;
    	if (errorClass.equals(ConfigConstants.ERRCLASS_ALL))
    		return 20;
    	
    	return -1; // unknown error class
    }
	
	public QuickFix getQuickFix()
	{
		// A handled finding offers no quick fix even if one was supplied.
		if(m_status == STATUS_HANDLED)
			return null;
		return m_quickFixNode;
	}

	public String getNodePath()
	{
		return m_nodepath;
	}
	
	public int getStatus()
	{
		return m_status;
	}
	
	public void setStatus(int status)
	{
		this.m_status = status;
	}

	public void setNode(CNode newNode)
	{
		// Stores the node as given, without unwrapping it and without changing the recorded path.
		this.node = newNode;
	}
	
    public static boolean isDiffError(int error)
    {
    	// Checks the hundreds digit; for example 232 and 499 are diff errors, while 13 is not.
    	if ((error/100==1) || //Added node
    		(error/100==2) || //Deleted node
    		(error/100==3) || //renamed node
    		(error/100==4)	) //node changed 
    		return true;
    	
    	return false;	
    }
    
    public static boolean isValidationError(int error)
    {
    	// True for codes 0 to 99. Integer division truncates toward zero, so negative codes down
    	// to -99 also count, including the -1 returned for unknown classes.
    	if (error/100 == 0) 
    		return true;
    	
    	return false;	
    }
    
    
}
