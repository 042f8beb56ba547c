/*
 * Builds XPath expressions over config nodes. Every constructor ends in the base constructor with
 * a navigator and an optional context node, and then calls init. Constructors that receive a node
 * also install a ConfigVariableContext built from that node and, where one is given, a variables
 * map. Constructors without an explicit navigator create a new ConfigNavigator, and those without
 * a function context use ConfigXPathFunctionContext.getDefaultFunctionContext(). The variable
 * context is set last, after the namespace and function context.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;

import java.util.Map;

import org.jaxen.JaxenException;
import org.jaxen.Navigator;
import org.jaxen.XPathFunctionContext;

/**
 * A CacheableBaseXpath over config nodes that registers the "md" namespace, the config
 * function context and, when a node is given, a ConfigVariableContext for that node.
 */
public class ConfigBaseXPath extends CacheableBaseXpath {

    private static final long serialVersionUID = -2027521443381324555L;

    /////////////////////////////////////////////////////////////////////////
    // ------ Constructors ----------------------------------------------- //
    /////////////////////////////////////////////////////////////////////////

    public ConfigBaseXPath( String xpathExpr, XPathFunctionContext funcCtx ) throws JaxenException {
        // Passes null as the node and sets no variable context, unlike the constructors that take
        // a node.
        super(xpathExpr, new ConfigNavigator(), null);
        init(funcCtx);
    }

     public ConfigBaseXPath( String xpathExpr, XPathFunctionContext funcCtx, CNode node ) throws JaxenException {
        super(xpathExpr, new ConfigNavigator(), node);
        
        init(funcCtx);
        // Variables resolve against this node only, with no extra variables map.
        setVariableContext(new ConfigVariableContext(node));
    }

      public ConfigBaseXPath( String xpathExpr, CNode node, Map variables,
                             XPathFunctionContext funcCtx ) throws JaxenException {
        // Delegates to the full navigator-taking constructor with a fresh ConfigNavigator, so both
        // forms follow the same setup order.
        this(xpathExpr, new ConfigNavigator(), node, variables, funcCtx );
    }

      public ConfigBaseXPath( String xpathExpr, Navigator configNavigator, XPathFunctionContext funcCtx ) 
                                                                                          throws JaxenException {
       super(xpathExpr, configNavigator, null);
       init(funcCtx);
    }

    public ConfigBaseXPath( String xpathExpr, Navigator configNavigator, CNode node, Map variables,
                            XPathFunctionContext funcCtx ) throws JaxenException {
       super(xpathExpr, configNavigator, node);

       init(funcCtx);
       // The variables map goes to the variable context together with the node, and neither is
       // checked for null here.
       setVariableContext( new ConfigVariableContext(node,variables));
  
    }

      public ConfigBaseXPath( String xpathExpr ) throws JaxenException {
        // Convenience form: default function context, no node and no variables.
        this(xpathExpr, ConfigXPathFunctionContext.getDefaultFunctionContext());
    }

     public ConfigBaseXPath( String xpathExpr, CNode node ) throws JaxenException {
        this(xpathExpr, ConfigXPathFunctionContext.getDefaultFunctionContext(),node);
    }

    public ConfigBaseXPath( String xpathExpr, CNode node, Map variables )
            throws JaxenException
    {
        this( xpathExpr, node, variables, ConfigXPathFunctionContext.getDefaultFunctionContext());
    }

     public ConfigBaseXPath( String xpathExpr, Navigator configNavigator ) throws JaxenException {
       this(xpathExpr, configNavigator, ConfigXPathFunctionContext.getDefaultFunctionContext());
    }

    public ConfigBaseXPath( String xpathExpr, Navigator configNavigator, CNode node, Map variables )                                                                        throws JaxenException {
      this(xpathExpr, configNavigator, node, variables,ConfigXPathFunctionContext.getDefaultFunctionContext());

    }

    /**
     * Every constructor chain calls this right after the base constructor. It binds the md prefix
     * so expressions can use md-qualified names, then installs the given function context, which
     * decides which custom functions an expression can call.
     */
    protected void init( XPathFunctionContext funcCtx ) throws JaxenException {
        addNamespace("md","mellano.com");

        setFunctionContext( funcCtx );
    }
}
