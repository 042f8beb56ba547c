/*
 * Implements the XPath function getxmlvalue(connection, xpath) for Jaxen. call turns both
 * arguments into strings and reads the connection's file path from the configuration tree. It
 * resolves that path to a File through validate, which stores it in the _file field, then asks the
 * connection repository for the parsed document and runs the XPath on it with JDOM. getListValues
 * trims the matched element texts or attribute values and joins them into one string. Failures are
 * raised as a FunctionCallException with a formatted message.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;
import com.mellano.config.core.connection.ConfigConnectionRepository;
import com.mellano.config.core.connection.ConfigXMLConnection;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.jdomhelpers.JaxenXPath;
import com.mellano.config.core.util.ConfigFileUtils;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.function.StringFunction;

public class ConfigGetXMLValue implements Function {

	/**
	 * Set by validate during each call and read right after by call, so validate must run before
	 * the repository lookup that uses it.
	 */
	private File _file;

	/**
	 * Fetched again at the start of every call; the helpers format their messages with it, so they
	 * rely on call having set it first.
	 */
	private IConfigLogger _logger;

	/*
	 * getxmlvalue(connection, xpath): evaluates the XPath against the XML file
	 * of the named connection and returns the matched values.
	 */
	public Object call(Context xpathContext, List args)
			throws FunctionCallException {
		_logger = ConfigLogManager.getInstance().getLogger(
				this.getClass().getName());
		String connection = "";
		String filePath = "";
		String xpathName = "";

		// check that we have 2 parameter
		if (args.size() != 2) {
			throw new FunctionCallException(_logger
					.format("config_GetXMLValue_Function_ArgumentError"));
		}
		// StringFunction applies XPath string conversion, so a node-set argument yields the string
		// value of its first node in document order.
		connection = StringFunction.evaluate(args.get(0), xpathContext.getNavigator());
		xpathName = StringFunction.evaluate(args.get(1), xpathContext.getNavigator());

		// check parameter
		if ((connection.equals("") || xpathName.equals(""))) {
			throw new FunctionCallException(_logger
					.format("config_Function_ArgumentWrong"));
		}
		// For connection "db1", the path is read from
		// /mellanoCommon/config/Connections/ConnectionList/db1/path.
		String connectionPath = "/mellanoCommon/config/Connections/ConnectionList/"
				+ connection + "/";
		// Retrieving the file name
		List nodeSet = xpathContext.getNodeSet();
		// The first context node is used when it is a CNode. An empty context or a node of another
		// type falls back to the ConfigManager root, and getRoot below makes the lookup absolute
		// either way.
		CNode node = (nodeSet.size() > 0 && nodeSet.get(0) instanceof CNode) ? (CNode) nodeSet.get(0) : com.mellano.config.ConfigManager.getInstance().getRoot();
		try {
			ExpandedNode pathNode = (ExpandedNode) node.getRoot().getNode(
					connectionPath + "path");
			// A missing node or a null string here, and an empty string on the next check, raise
			// ConnectionWrong. The catch below also catches these, so they reach the caller as
			// config_ValidateException carrying that message.
			if (pathNode == null || pathNode.getString() == null) {
				throw new FunctionCallException(_logger
						.format("config_Function_ConnectionWrong", new Object[] { connection }));
			}
			if (pathNode.getString().equals("")) {
				throw new FunctionCallException(_logger
						.format("config_Function_ConnectionWrong", new Object[] { connection }));
			}
			filePath = pathNode.getString();
		} catch (Exception e) {
			throw new FunctionCallException(_logger.format(
					"config_ValidateException", new Object[] { e.getMessage() }));
		}
		// validate sets _file, which the repository lookup on the next lines reads.
		validate(filePath, node);
		ConfigXMLConnection xmlCon;
		try {
			xmlCon = ConfigConnectionRepository.getInstance().getXMLConnection(
					_file);
		} catch (JDOMException e) {
			throw new FunctionCallException(_logger.format(
					"config_GetXMLValue_Function_XxlFileNotValid", new Object[] { _file.getName() }));
		} catch (IOException e) {
			throw new FunctionCallException(_logger.format("config_Function_Exception", new Object[]{"getxmlvalue",e.getMessage()}));
		}
		// Retrieving the XML DOM for the file name
		List listElements = null;
		String listValues = null;
		XPath xpath;
		try {
			// Sets JDOM's XPath implementation class, which is static and shared by all callers,
			// before newInstance builds the expression from the second argument.
			XPath.setXPathClass(JaxenXPath.class);
			xpath = XPath.newInstance(xpathName);
			listElements = xpath.selectNodes(xmlCon.getDocument());
	        // Checking if the List is null or of ZERO size
	        if(listElements==null || listElements.size()==0) {
	        	// An empty match throws here. The JDOMException handler does not catch this, so it
	        	// reaches the caller as NoResults with the expression text.
	        	throw new FunctionCallException(_logger.format("config_GetXMLValue_Function_NoResults",new Object[]{xpathName}));
	        }
		} catch (JDOMException e1) {
			throw new FunctionCallException(_logger.format("config_GetXMLValue_Function_XpathError"));
		} 

		// Retrieving the list values on the basis of Node
		listValues = getListValues (listElements);
		// With a non-empty list, null means the first match was neither an Element nor an
		// Attribute, for example a text node, and that is also reported as NoResults.
		if (listValues == null) {
			throw new FunctionCallException(_logger.format("config_GetXMLValue_Function_NoResults",new Object[]{xpathName}));
		}

		return listValues.toString();

	}

	private void validate(String filePath, CNode n)
			throws FunctionCallException {

		// check connection name value
		isPathNameEmpty(filePath);
		try {
			_file = ConfigFileUtils.getFile(filePath, n);
		} catch (ConfigException e) {
			throw new FunctionCallException(_logger.format("config_Function_Exception", new Object[]{"getxmlvalue",e.getMessage()}));
		}

	}

	private boolean isPathNameEmpty(String pathName)
			throws FunctionCallException {
		// Null and empty both stop here; the method can only return true, and validate ignores the
		// result.
		if (pathName == null || pathName.equals("")) {
			throw new FunctionCallException(_logger.format(
					"config_GetXMLValue_Function_PathNameEmptey",
					new Object[] { pathName }));
		}
		return true;
	}
	
	private String getListValues(List listElements) {
		if (listElements == null || listElements.size() == 0) {
			return null;
		}
		StringBuffer valueNodes = null;
		// Only the type of the first match decides which extractor runs, and each list goes to at
		// most one of them.
		if(listElements.get(0) instanceof Element) {
		valueNodes = getListValuesOfElements (listElements);
		}
		if(listElements.get(0) instanceof Attribute) {
			valueNodes = getListValuesOfAttributes (listElements);
		}
		return valueNodes!=null?valueNodes.toString():null;
	}

	/**
	 * Joins each element's trimmed text with a space and newline between items and none after the
	 * last: texts " a " and "b" give "a \nb".
	 */
	private StringBuffer getListValuesOfElements (List list) {
        StringBuffer valueNodes = new StringBuffer();
        for (Iterator<Element> i = list.iterator(); i.hasNext();) {
			String elementNode = i.next().getText().trim();
			valueNodes.append(elementNode);
			if(i.hasNext()) {
				valueNodes.append(" \n");
			}
		}
        return valueNodes;
	}
	
	/**
	 * Same joining as for elements, but on attribute values; a single match gives just its trimmed
	 * value with no separator.
	 */
	private StringBuffer getListValuesOfAttributes (List list) {
        StringBuffer valueNodes = new StringBuffer();
        for (Iterator<Attribute> i = list.iterator(); i.hasNext();) {
			String attributeNode = i.next().getValue().trim();
			valueNodes.append(attributeNode);
			if(i.hasNext()) {
				valueNodes.append(" \n");
			}
		}
        return valueNodes;
	}
}
