package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;
import com.mellano.config.XPathVariablesResolver;
import com.mellano.config.core.exception.UnresolvableXPathException;

import java.util.Collections;
import java.util.Map;

import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;

/**
 * This class implements the VariableContext interface of
 * the Jaxen framework to provide support for resolving the
 * variable placeholders.
 * note: This class uses the XPathVariablesResolver's
 * getVariableValue() method in case a variable is not resolved here
 */
public class ConfigVariableContext implements VariableContext {

	private static final String NODE = "node";

	private CNode m_node;
	private Map m_variables;

	public ConfigVariableContext(CNode node, Map variables) {
		m_node = node;
		m_variables = variables;
	}

	public ConfigVariableContext(CNode node) {
		this(node, Collections.EMPTY_MAP);
	}

	/**
	 * "node" always returns the context node, even if the map has a "node" entry. A key mapped to
	 * null returns null without asking the resolver. With no resolver configured, an unknown name
	 * throws.
	 */
	public Object getVariableValue(String namespaceURI, String prefix, String localName) throws UnresolvableException {
    	
		if (localName.equals(NODE)) {
            return m_node;
        }
		
    	Object obj = m_variables.get(localName);
        
    	if (obj == null && !m_variables.containsKey(localName)) {
            
            XPathVariablesResolver xPathVariablesResolver = m_node.getConfigManager().getxPathVariablesResolver();
            if (xPathVariablesResolver == null) throw new UnresolvableException(localName);
            
        	try {
        		obj = xPathVariablesResolver.getVariableValue(localName, m_node);	
        	} catch(UnresolvableXPathException e) {
        		obj = null;
        	}
            if (obj == null) {
                // if variable could not be resolved, return the variable name
                obj = '$'+localName;
            }
            else if (obj != null) {
                // XPath numbers are doubles, so any Number is converted to Double before jaxen
                // uses it.
                if (obj instanceof Number) {
                    obj = Double.valueOf(obj.toString());
                }
            }
            
        }
        return obj;
    
  }
	
}
