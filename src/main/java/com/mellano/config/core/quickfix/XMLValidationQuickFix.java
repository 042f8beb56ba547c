/*
 * Applies a quick fix in one of two ways, selected by action ID. Action 1 computes a value from an
 * XPath expression, writes it into a JDOM element, attribute or text node of an external XML
 * document, and rewrites that document's file. Action 2 evaluates an expression and stores the
 * string result in a simple parameter node of the configuration tree. Action 1 keeps its inputs in
 * instance fields. It must run init first, then preValidation to resolve the file, before the
 * value is set and the document is saved.
 */
package com.mellano.config.core.quickfix;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.QuickFixExecutable;
import com.mellano.config.core.connection.ConfigConnectionRepository;
import com.mellano.config.core.connection.ConfigXMLConnection;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.model.xpath.jaxen.ConfigXPathFunctionContext;
import com.mellano.config.core.util.ConfigFileUtils;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.util.logging.log4j.ConfigLog4jManager;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.XMLOutputter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class XMLValidationQuickFix implements QuickFixExecutable {
    /**
     * The JDOM node to overwrite, taken from the "ext" argument. setElementValue and
     * saveDocumentToFile accept only Element, Attribute or Text.
     */
    private Object _element = null;

    /**
     * Raw path from the "path" argument. It is used to resolve the output file and is echoed in
     * error messages.
     */
    private String _pathName = null;

    /**
     * Resolved by preValidation and written by saveDocumentToFile, so preValidation must run
     * before any save.
     */
    private File _externalXMLFile = null;

    private CNode _validRuleNode = null;

    private ConfigXMLConnection _externalDocumentFileCon = null;

    IConfigLogger m_logger = ConfigLog4jManager.getInstance().getLogger(getClass().getName());

    public XMLValidationQuickFix() {
    }

    /**
     * Both actions return null. An unknown action ID does nothing and also returns null.
     */
    @Override
    public Object run(int actionID, CNode contextNode, Map args) throws ConfigException {
        switch (actionID) {
            case 1 : {
                return setValueToXML(contextNode, args);
            }
            case 2 : {
                return setValueToConfig(contextNode, args);
            }
            default : {
                return null;
            }
        }
    }

    private Object setValueToXML(CNode contextNode, Map args) throws ConfigException {
        // init must run before preValidation, because preValidation reads _pathName and
        // _validRuleNode.
        init(args);

        // preValidation either returns true or throws, so the early return is never taken in
        // practice.
        if (!preValidation(contextNode)) {
            return null;
        }
        String expressionValue = getValueExpression(contextNode);
        if (expressionValue == null) {
            m_logger.error("config_ExternalValidation_XMLQuickFix_FaildSetText");
            throw new ConfigException("config_ExternalValidation_XMLQuickFix_FaildSetText");
        }

        if (!setElementValue(expressionValue)) {
            m_logger.error("config_ExternalValidation_XMLQuickFix_FaildSetText");
            throw new ConfigException("config_ExternalValidation_XMLQuickFix_FaildSetText");
        }

        // The file is written only after the in-memory node has been changed successfully.
        saveDocumentToFile();

        return null;
    }

    private void init(Map args) throws ConfigException {
        _element = args.get("ext");
        _pathName = (String) args.get("path");
        _validRuleNode = (CNode) args.get("validNode");

        try {
            _externalDocumentFileCon = ConfigConnectionRepository.getInstance().getXMLConnection(
                    (File) args.get("DocumentFile"));
        }
        catch (Exception e) {
            throw new ConfigException(e.getMessage());
        }
    }

    /**
     * java.io.File.canWrite is false for a file that does not exist. A missing target file
     * therefore fails here, before any expression is evaluated.
     */
    private boolean preValidation(CNode contextNode) throws ConfigException {
        boolean isPreValid = false;
        _externalXMLFile = ConfigFileUtils.getFile(_pathName, _validRuleNode);

        if (!isFileWriteAble()) {
            m_logger.error("config_ExternalValidation_XMLQuickFix_FilePermmision", new Object[]{_pathName});
            throw new ConfigException("config_ExternalValidation_XMLQuickFix_FilePermmision");
        }
        isPreValid = true;
        return isPreValid;
    }

    private boolean isFileWriteAble() {
        boolean isWriteable = false;

        if (_externalXMLFile.canWrite()) {
            isWriteable = true;
            return isWriteable;
        }
        return isWriteable;
    }

    private String getValueExpression(CNode contextNode) throws ConfigException {
        String expression = null;
        String expressionValue = null;

        expression = getExpression(contextNode);

        // This check rejects a blank expression before evaluation; a whitespace-only expression
        // would still pass it.
        if (expression.equals("")) {
            String patnExpression = contextNode.getName() + "arguments/expressionValue";
            m_logger.error("config_ExternalValidation_XMLQuickFix_ExpressionIsMissing", new Object[]{patnExpression});
            throw new ConfigException(m_logger.format(
                    "config_ExternalValidation_XMLQuickFix_ExpressionIsMissing", new Object[]{patnExpression}));
        }

        // The expression is evaluated with its own argument node as the context node and an empty
        // variable map. Relative paths therefore resolve from arguments/expressionValue, not from
        // contextNode.
        CNode expressionNode = contextNode.getNode("arguments/expressionValue");

        Map vars = new HashMap();
        Object result = ConfigXPathEng.evaluateXPath(expression, expressionNode, vars, ConfigXPathFunctionContext.getValidationFunctionContext());
        // A result that converts to boolean false (for example an empty string or false) is
        // reported as a missing expression. As a result, an empty value can never be written by
        // action 1.
        if (!ConfigXPathEng.toBoolean(result)) {
            String patnExpression = contextNode.getName() + "arguments/expressionValue";
            m_logger.error("config_ExternalValidation_XMLQuickFix_ExpressionIsMissing", new Object[]{patnExpression});
            throw new ConfigException(m_logger.format(
                    "config_ExternalValidation_XMLQuickFix_ExpressionIsMissing", new Object[]{patnExpression}));
        }

        expressionValue = result.toString();

        return expressionValue;
    }

    private String getExpression(CNode contextNode) throws ConfigException {
        String expression = null;

        CNode expressionNode = contextNode.getNode("arguments/expressionValue");
        // A missing argument node yields null. It is passed through ConfigUtil.getStringNoNull
        // before the caller compares it with the empty string.
        expression = expressionNode == null ? null : expressionNode.getString();

        expression = ConfigUtil.getStringNoNull(expression);

        return expression;
    }

    /**
     * Returns false for any other node type, which the caller turns into a ConfigException. The
     * target is changed only in memory here.
     */
    private boolean setElementValue(String expressionValue) {
        if (_element instanceof Element) {
            Element element = (Element) _element;
            element.setText(expressionValue);
            return true;
        }

        if (_element instanceof Attribute) {
            Attribute attr = (Attribute) _element;
            attr.setValue(expressionValue);
            return true;
        }

        if (_element instanceof Text) {
            Text text = (Text) _element;
            text.setText(expressionValue);
            return true;
        }

        return false;
    }

    /**
     * Finds the Document that owns the changed node. A node with no document (getDocument returns
     * null) ends in the FaildSetText exception, even though its value was already changed.
     */
    private void saveDocumentToFile() throws ConfigException {
        Document docToSave = null;
        if (_element instanceof Element) {
            Element element = (Element) _element;
            docToSave = element.getDocument();
        }

        if (_element instanceof Attribute) {
            Attribute attr = (Attribute) _element;
            docToSave = attr.getDocument();
        }

        if (_element instanceof Text) {
            Text text = (Text) _element;
            docToSave = text.getDocument();
        }

        if (docToSave != null) {
            try {
                // The whole document is serialized with the default XMLOutputter format and
                // overwrites the file. The finally block closes the stream even when output fails.
                FileOutputStream fileOutputStream = new FileOutputStream(_externalXMLFile);
                try {
                    XMLOutputter outputter = new XMLOutputter();
                    outputter.output(docToSave, fileOutputStream);
                }
                finally {
                    fileOutputStream.close();
                }
            }
            catch (FileNotFoundException e) {
                m_logger.error("config_ExternalValidation_XMLQuickFix_FaildOpenFile", new Object[]{_pathName});
                throw new ConfigException("config_ExternalValidation_XMLQuickFix_FaildOpenFile");
            }
            catch (IOException e) {
                m_logger.error(e.getMessage());
                throw new ConfigException(e.getMessage());
            }
        }
        else {
            m_logger.error("config_ExternalValidation_XMLQuickFix_FaildSetText");
            throw new ConfigException("config_ExternalValidation_XMLQuickFix_FaildSetText");
        }

    }
    
    private Object setValueToConfig(CNode contextNode, Map args) throws ConfigException {
        
        // Get the root
        ConfigManager configMgr = contextNode.getConfigManager();
        // Without a ConfigManager there is no root to search from, so the fix fails immediately.
        if (configMgr == null) {
            String message = m_logger.format("config_ManagerNull");
            throw new ConfigException(message);
        }
        
        CNode root = configMgr.getRoot();
        
        // Retrieve the path of the node to be updated
        CNode nodeToUpdateAddress = contextNode.getNode("arguments/nodeToUpdate");
        String nodeToUpdatePath = null;
        if (nodeToUpdateAddress != null) {
            nodeToUpdatePath = nodeToUpdateAddress.getString();
        }
        
        // Only a missing argument node or a null string is rejected here. An empty path goes on to
        // the node lookup.
        if (nodeToUpdatePath == null) {
            String message = m_logger.format("config_SetValueToConfigQuickFixPathMissing", new Object[]{nodeToUpdateAddress});
            throw new ConfigException(message);
        }
        
        // If the path starts at the root, cut the path
        if (nodeToUpdatePath.startsWith("/")) {
            // Only one leading slash is removed, for example "/a/b" becomes "a/b". The lookup on
            // the effective root expects a path relative to the root.
            nodeToUpdatePath = nodeToUpdatePath.substring(1);
        }
        
        // Retrieve the node that should be updated
        MutableNode nodeToUpdate = (MutableNode) ((NodeImpl)root).getNodeWithinEffRootAllChildren(nodeToUpdatePath);
        if (nodeToUpdate == null) {
            String message = m_logger.format("config_SetValueToConfigQuickFixNodeNotFound", new Object[]{nodeToUpdateAddress});
            throw new ConfigException(message);
        }
        
        // Check that the node is a simple parameter
        if (!ConfigUtil.isSimpleParameter(nodeToUpdate)) {
            String message = m_logger.format("config_SetValueToConfigQuickFixNodeNotParamater", new Object[]{nodeToUpdatePath});
            throw new ConfigException(message);
        }
        
        // Calculate the value with the xpath expression
        CNode expressionValueNode = contextNode.getNode("arguments/expressionValue");
        String expressionValue = null;
        if (expressionValueNode != null) {
            expressionValue = expressionValueNode.getString();
        }
        
        // Unlike action 1, an empty expression is not rejected here; only a missing one is.
        if (expressionValue == null) {
            String message = m_logger.format("config_SetValueToConfigQuickFixExpressionMissing", new Object[]{expressionValueNode});
            throw new ConfigException(message);
        }
        
        // The expression is evaluated against contextNode, with the caller's args map as its
        // variables. Only a String result is accepted, and a result of any other type throws.
        Object value = ConfigXPathEng.evaluateXPath(expressionValue, contextNode, args, ConfigXPathFunctionContext.getValidationFunctionContext());
        if (!(value instanceof String)) {
            throw new ConfigException(m_logger.format("config_ExternalValidation_UpdateExpressionNotString",
                    new Object[]{expressionValue}));
        }
        
        // Set the value of the destination node
        nodeToUpdate.setValue((String)value);
        
        return null;
       
    }
}
