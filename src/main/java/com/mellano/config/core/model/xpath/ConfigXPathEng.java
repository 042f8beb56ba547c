package com.mellano.config.core.model.xpath;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.xpath.jaxen.ConfigBaseXPath;
import com.mellano.config.core.model.xpath.jaxen.ConfigNavigator;
import com.mellano.config.core.model.xpath.jaxen.ConfigNavigatorAllChildren;
import com.mellano.config.core.model.xpath.jaxen.ConfigNavigatorAllChildrenNoExpressions;
import com.mellano.config.core.model.xpath.jaxen.ConfigNavigatorAllChildrenNoMetaData;
import com.mellano.config.core.model.xpath.jaxen.ConfigNavigatorAllChildrenNoTemplates;
import com.mellano.config.core.model.xpath.jaxen.ConfigNavigatorAllChildrenRaw;
import com.mellano.config.core.model.xpath.jaxen.ConfigNavigatorPastEffRoot;
import com.mellano.config.core.model.xpath.jaxen.ConfigNavigatorPastEffRootAllChildren;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jaxen.FunctionCallException;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.XPathFunctionContext;
import org.jaxen.function.BooleanFunction;
import org.jaxen.function.NumberFunction;
import org.jaxen.function.StringFunction;

/**
 * Static wrapper class for Xpath engine capabilities.
 * 
 */
public class ConfigXPathEng
{
    /**
     * private constructor as this is a static, utility class
     */
    private ConfigXPathEng() {}

    /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call evaluate() on the XPath object. To search over the entire tree, 
     * starting from this node's root.
     * @param anXPathExpression
     * @param context
     * @param variables
     * @return the evaluation result of the specified XPath expression
     */
    public static Object evaluateXPath(String anXPathExpression,CNode context,Map variables,
                                       XPathFunctionContext funcCtx)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);
            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,context,variables,funcCtx);

            return evaluateXPath(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

    /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call evaluate() on the XPath object. To search over the entire tree, 
     * starting from this node's root.
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @param navigator cache to be used for the xpath engine (can be null .. then pass the context the node based on which all navigation occurs)
     * @return the evaluation result of the specified XPath expression
     */
    public static Object evaluateXPath(CNode context,String anXPathExpression,ConfigNavigator navigator,
                                       XPathFunctionContext funcCtx)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);
            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,navigator,context,new HashMap(),funcCtx);

            return evaluateXPath(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

     /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call evaluate() on the XPath object. To search over the entire tree, 
     * starting from this node's root.
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static Object evaluateXPath(CNode context,String anXPathExpression,XPathFunctionContext funcCtx)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);
            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,funcCtx);

            return evaluateXPath(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

     /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call evaluate() on the XPath object. To search over the entire tree, 
     * starting from this node's root.
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static Object evaluateXPathPastEffRoot(CNode context,String anXPathExpression,XPathFunctionContext funcCtx)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorPastEffRoot(context),funcCtx);

            return evaluateXPath(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

    /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call evaluate() on the XPath object. To search over the entire tree, 
     * starting from this node's root.
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static Object evaluateXPathPastEffRootAllChildren(CNode context,String anXPathExpression,
                                                             XPathFunctionContext funcCtx)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorPastEffRootAllChildren(context),funcCtx);

            return evaluateXPath(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

    /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call selectSingleNode() on the XPath object. 
     * <li>Properly wraps ClassCastException as a ConfigException
     * and always uses the CNode rather than Jaxen's Element-borrowed nodepointer
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static CNode selectNode(CNode           context,
                                   String          anXPathExpression,
                                   XPathFunctionContext funcCtx)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,context,null,funcCtx);
            return selectNode(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeList(CNode context,String anXPathExpression, XPathFunctionContext funcCtx)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,context,null,funcCtx);
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeListPastEffRoot(CNode context,String anXPathExpression, XPathFunctionContext funcCtx)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorPastEffRoot(context),funcCtx);
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeListPastEffRootAllChildren(CNode context,String anXPathExpression,
                                                            XPathFunctionContext funcCtx)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorPastEffRootAllChildren(context),funcCtx);
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeListWithinEffRootAllChildrenNoTemplates(CNode context,String anXPathExpression,
                                                                         XPathFunctionContext funcCtx)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorAllChildrenNoTemplates(context),funcCtx);
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeListWithinEffRootAllChildren(CNode context,String anXPathExpression,
                                                              XPathFunctionContext funcCtx)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorAllChildren(context),funcCtx);
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

     /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeListWithinEffRootNoMetaData(CNode context,String anXPathExpression,
                                                             XPathFunctionContext funcCtx)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorAllChildrenNoMetaData(context),funcCtx);
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call selectSingleNode() on the XPath object. 
     * <li>Properly wraps ClassCastException as a ConfigException
     * and always uses the CNode rather than Jaxen's Element-borrowed nodepointer
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static CNode selectNodePastEffRoot(CNode           context,
                                              String          anXPathExpression,
                                              XPathFunctionContext funcCtx)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorPastEffRoot(context),funcCtx);
            return selectNode(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

    /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call selectSingleNode() on the XPath object. 
     * <li>Properly wraps ClassCastException as a ConfigException
     * and always uses the CNode rather than Jaxen's Element-borrowed nodepointer
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static CNode selectNodePastEffRootAllChildren(CNode           context,
                                                         String          anXPathExpression,
                                                         XPathFunctionContext funcCtx)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorPastEffRootAllChildren(context),funcCtx);
            return selectNode(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

    // -----------------------------------------------------
    // METHODS WITHOUT DEFAULT XPATH FUNCTION CONTEXT 
    // -----------------------------------------------------

    /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call evaluate() on the XPath object. To search over the entire tree, 
     * starting from this node's root.
     * @param anXPathExpression
     * @param context
     * @param variables
     * @return the evaluation result of the specified XPath expression
     */
    public static Object evaluateXPath(String anXPathExpression,CNode context,Map variables)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);
            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,context,variables);

            return evaluateXPath(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

    /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call evaluate() on the XPath object. To search over the entire tree, 
     * starting from this node's root.
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @param navigator cache to be used for the xpath engine (can be null .. then pass the context the node based on which all navigation occurs)
     * @return the evaluation result of the specified XPath expression
     */
    public static Object evaluateXPath(CNode context,String anXPathExpression,ConfigNavigator navigator)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);
            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,navigator,context,new HashMap());

            return evaluateXPath(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

     /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call evaluate() on the XPath object. To search over the entire tree, 
     * starting from this node's root.
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static Object evaluateXPath(CNode context,String anXPathExpression)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);
            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,context);

            return evaluateXPath(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

     /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call evaluate() on the XPath object. To search over the entire tree, 
     * starting from this node's root.
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static Object evaluateXPathPastEffRoot(CNode context,String anXPathExpression)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorPastEffRoot(context));

            return evaluateXPath(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

    /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call evaluate() on the XPath object. To search over the entire tree, 
     * starting from this node's root.
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static Object evaluateXPathPastEffRootAllChildren(CNode context,String anXPathExpression)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorPastEffRootAllChildren(context));

            return evaluateXPath(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

    /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call selectSingleNode() on the XPath object. 
     * <li>Properly wraps ClassCastException as a ConfigException
     * and always uses the CNode rather than Jaxen's Element-borrowed nodepointer
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static CNode selectNode(CNode           context,
                                   String          anXPathExpression)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,context,null);
            return selectNode(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeList(CNode context,String anXPathExpression)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,context,null);
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeListPastEffRoot(CNode context,String anXPathExpression)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorPastEffRoot(context));
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeListPastEffRootAllChildren(CNode context,String anXPathExpression)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorPastEffRootAllChildren(context));
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeListWithinEffRootAllChildrenNoTemplates(CNode context,String anXPathExpression)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorAllChildrenNoTemplates(context));
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeListWithinEffRootAllChildren(CNode context,String anXPathExpression)
        throws ConfigException
    {
        return selectNodeListWithinEffRootAllChildren(context,anXPathExpression,true);
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @param resolveExpressions whether or not to resolve expressions while navigating
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeListWithinEffRootAllChildren(CNode context,String anXPathExpression, boolean resolveExpressions)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigNavigator navigator = null;
            if (resolveExpressions) {
                navigator = new ConfigNavigatorAllChildren(context);
            } else {
                navigator = new ConfigNavigatorAllChildrenNoExpressions(context);
            }
            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,navigator);
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeListWithinEffRootAllChildrenRaw(CNode context,String anXPathExpression)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorAllChildrenRaw(context));
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * <li>checks each element in the list is an instance of CNode (as it is expected by the OM)
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static List selectNodeListWithinEffRootNoMetaData(CNode context,String anXPathExpression)
        throws ConfigException
    {
        List results = null;
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorAllChildrenNoMetaData(context));
            results = selectNodeList(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call selectSingleNode() on the XPath object. 
     * <li>Properly wraps ClassCastException as a ConfigException
     * and always uses the CNode rather than Jaxen's Element-borrowed nodepointer
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static CNode selectNodePastEffRoot(CNode           context,
                                              String          anXPathExpression)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);
            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorPastEffRoot(context));
            return selectNode(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

    /**
     * Take the specified XPath expression, convert it to a XPath object,
     * and call selectSingleNode() on the XPath object. 
     * <li>Properly wraps ClassCastException as a ConfigException
     * and always uses the CNode rather than Jaxen's Element-borrowed nodepointer
     * Shared navigator cache will be used if specified.
     * @param context the node for which we evaluate the expression (jaxenContext.setNodepointer())
     * @param anXPathExpression an XPath express
     * @return the evaluation result of the specified XPath expression
     */
    public static CNode selectNodePastEffRootAllChildren(CNode           context,
                                                         String          anXPathExpression)
        throws ConfigException
    {
        try {
            checkXpathEvalInputArgs(context,anXPathExpression);

            ConfigBaseXPath xpath = new ConfigBaseXPath(anXPathExpression,new ConfigNavigatorPastEffRootAllChildren(context));
            return selectNode(context,xpath);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathExpression,
                            context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
    }

    // -----------------------------------------------------
    // End methods without default XPath function context
    // ----------------------------------------------------
    // HELPER METHODS
    // ---------------------------------------------------

    /**
     *  helper method to coerce the givem object into a boolean
     *
     *@param  obj  given object to be coerced
     *@return      the boolean representation of the given object
     */
    public static boolean toBoolean(Object obj) {
        return BooleanFunction.evaluate(obj, null);
    }

    /**
     *  helper method to coerce the givem object into a number
     *
     *@param  obj  given object to be coerced
     *@return      the number representation of the given object
     */
    public static double toNumber(Object obj) {
        return NumberFunction.evaluate(obj, null).doubleValue();
    }

    /**
     *  helper method to coerce the givem object into a string
     *
     *@param  obj  given object to be coerced
     *@return      the string representation of the given object
     */
    public static String toString(Object obj) {
        return StringFunction.evaluate(obj, null).toString();
    }

    // ---------------------------------------------------
    // PRIVATE METHODS
    // ---------------------------------------------------

    private static void checkXpathEvalInputArgs(CNode context,String anXPathExpression)
        throws ConfigException
    {
        if (context==null) {
            String msg = m_logger.format("config_XpathEvalContextNodeErr");
            throw new ConfigException(msg);
        }
        if (anXPathExpression==null) {
            String msg = m_logger.format("config_XpathEvalNullXpathExprErr");
            throw new ConfigException(msg);
        }
    }

    private static Object evaluateXPath(CNode context,XPath anXPathObj)
        throws ConfigException
    {
        try {
            return anXPathObj.evaluate(context);
        }
        catch(FunctionCallException e) {
            Object[] msgArgs = new Object[]{anXPathObj!=null?anXPathObj.toString():"",
                        context.getPath(),e.getMessage()};
            String msg = m_logger.format("config_XPathEvalError",msgArgs);

            if(m_skipErrors ||
                    (m_skipExitPointErrors &&
                            e.getMessage().toLowerCase().indexOf("exit point")>=0))
            {
                m_logger.error("config_XPathEvalError",msgArgs);
                return "";
            }
            else {
                throw genConfigException(msg,e);
            }
        }
        catch(JaxenException e) {
            Object[] msgArgs = new Object[]{anXPathObj!=null?anXPathObj.toString():"",
                        context.getPath(),e.getMessage()};
            String msg = m_logger.format("config_XPathEvalError",msgArgs);

            if(m_skipErrors)
            {
                m_logger.error("config_XPathEvalError",msgArgs);
                return "";
            }
            else {
                throw genConfigException(msg,e);
            }
        }
    }

    /**
     * extract the cause Exception from the jaxen Exception
     * @param errMsg
     * @param jaxE
     * @return ConfigException
     */
    private static ConfigException genConfigException(String           errMsg,
                                                      JaxenException   jaxE)
    {
        Throwable cause = jaxE.getCause();
        if(cause instanceof ConfigException){
            return (ConfigException) cause;
        }
        return new ConfigException(errMsg,jaxE);
    }

    private static CNode selectNode(CNode context,XPath anXPathObj)
        throws ConfigException
    {
        try {
            return (CNode) anXPathObj.selectSingleNode(context);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathObj!=null?anXPathObj.toString():"",
                        context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }
        catch (ClassCastException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathObj!=null?anXPathObj.toString():"",
                        context.getPath(),e.getMessage()});
            throw new ConfigException(msg,e);
        }
    }

    private static List selectNodeList(CNode context, XPath anXPathObj)
        throws ConfigException
    {
        java.util.List results = new ArrayList();
        try {
            results = anXPathObj.selectNodes(context);
        }
        catch(JaxenException e) {
            String msg = m_logger.format("config_XPathEvalError",new Object[]{anXPathObj!=null?anXPathObj.toString():"",
                        context.getPath(),e.getMessage()});
            throw genConfigException(msg,e);
        }

        // Could be a list of non-CNode elements; if any element is not a CNode,
        // return an empty list
        // Ensure the list of elements are of type CNode, as expected by the OM
        Iterator iter = results.iterator();
        while(iter.hasNext()){
            Object element = iter.next();
            if(!(element instanceof CNode)){                
                return Collections.EMPTY_LIST;
            }                        
        }
        return results;
    }

    /**
     * Skip evaluation errors.
     * WARNING: this is a very dangerous option !!!
     * It will return an empty string as the result of the (broken) evaluation, without propagating any error !!!
     * @param skipErrors
     */
    public static void setSkipErrors(boolean skipErrors) {
        m_skipErrors = skipErrors;
    }

    public static boolean getSkipErrors() {
        return m_skipErrors;
    }

    /**
     * Skip evaluation exit point errors.
     * WARNING: this is a very dangerous option !!!
     * It will return an empty string as the result of the (broken) evaluation, without propagating any error !!!
     * @param skipExitPointErrors
     */
    public static void setSkipExitPointErrors(boolean skipExitPointErrors) {
        m_skipExitPointErrors = skipExitPointErrors;
    }

    public static boolean getSkipExitPointErrors() {
        return m_skipExitPointErrors;
    }

    // ---------------------------------------------------
    // PRIVATE CLASS ATTRIBS
    // ---------------------------------------------------

    private static boolean m_skipErrors            = false;
    private static boolean m_skipExitPointErrors   = false;
    private static final IConfigLogger m_logger    = ConfigLogManager.getInstance().getLogger(ConfigXPathEng.class.getName());
}
