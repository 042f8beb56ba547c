/*
 * Runs an XPath condition against each node that a configured XPath expression selects in an
 * external XML document. initialize adds the mandatory xpath setting to the base-class settings.
 * validate records the rule node, then preValidation resolves the connection's path to a file and
 * obtains a ConfigXMLConnection from ConfigConnectionRepository; getListOfElements applies m_xpath
 * to its document, and checkCondition tests every selected node. These steps share path, file,
 * connection and rule node through fields, so they depend on that order within one validate call.
 * Any step that fails adds an error to the list and ends the run.
 */
package com.mellano.config.core.externalvalidation.data;

import com.mellano.config.CNode;
import com.mellano.config.core.connection.ConfigConnectionRepository;
import com.mellano.config.core.connection.ConfigXMLConnection;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.jdomhelpers.JaxenXPath;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.model.xpath.jaxen.ConfigXPathFunctionContext;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.util.ConfigFileUtils;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.ValidationError;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This class represents the rule activated by the XML External Object
 */

public class XMLValidationRule extends ExternalValidationRule {

	/**
	 * XPath expression applied to the external document, not a file path; getPath and setPath read
	 * and write this field.
	 */
	protected String m_xpath = null;

	private String _pathName = null;

	private ConfigXMLConnection _xmlCon = null;

	/**
	 * Taken from getValidationRuleNode at the start of validate and handed to expressions as
	 * validNode.
	 */
	private CNode _validRuleNode = null;

	private File _externalXMLFile = null;

	/**
	 * Loads the validation rule from the conf files.
	 * 
	 * @param externalValidationRuleNode
	 * @throws ConfigException
	 */
	public void initialize(ExpandedNode externalValidationRuleNode)
			throws ConfigException {
		// The base class sets m_logger and the shared settings; getChildValue relies on m_logger
		// to report a missing xpath child.
		super.initialize(externalValidationRuleNode);

		// Get the Xpath to run on the XML- elements list
		m_xpath = getChildValue(externalValidationRuleNode, "xpath", true);

	}

	/**
	 * Validation of the XML external validation rule
	 */
	public void validate(FixableErrorList retList) throws ConfigException {

		_validRuleNode = getValidationRuleNode();
		// looking for validation rules fail in pre validation
		if (!preValidation(retList, _validRuleNode)) {
			return;
		}
		List elementsValue = null;

		// storing the element's values
		elementsValue = getListOfElements(retList);
		// null means getListOfElements failed and has already added the XPath error; an empty list
		// is a separate error attached to the xpath child.
		if (elementsValue == null) {
			return;
		}// There were error
		else if (elementsValue.size() == 0) {
			ExpandedNode nodeError = (ExpandedNode) getValidationRuleNode()
					.getChildNode("xpath");
			retList
					.add(
							m_logger
									.format(
											"config_ExternalValidation_xmlValidation_ElementsEmpty",
											new Object[] { m_xpath }),
							nodeError, getSeverity(),
							13);
			return;
		}

		// checking the condition
		checkCondition(retList, elementsValue);
	}

	/**
	 * Making the Pre Validation for the XML file
	 * 
	 * @param retList
	 * @param node
	 * @throws ConfigException
	 */
	private boolean preValidation(FixableErrorList retList, CNode node)
			throws ConfigException {
		boolean isPreValid = false;

		// checking if the connection exists
		if (m_connection == null) {
			// The error points at the rule's connection child; getChild throws ConfigException if
			// that child is absent.
			ExpandedNode nodeError = getChild(
					(ExpandedNode) node, "connection");
			retList.add(m_logger
					.format("config_ExternalValidation_Validation_ConnectionDoNotExist"),
					nodeError, getSeverity(),
					13);
			return isPreValid;
		}

		// getting the path
		_pathName = getPathName();

		// checking if the path is empty
		if (_pathName.equals("")) {
			ExpandedNode nodeError = getChild(
					(ExpandedNode) m_connection, "path");
			retList.add(m_logger
					.format("config_ExternalValidation_Validation_PathNameEmptey"),
					nodeError, getSeverity(),
					13);
			return isPreValid;
		}

		// getting the file
		try {

			// Any exception while resolving the file is folded into the null check below, so both
			// cases give the same file-not-found error.
			_externalXMLFile = ConfigFileUtils.getFile(_pathName, node);
		} catch (Exception e) {
			_externalXMLFile = null;
		}

		// cheking if the file exist
		if (_externalXMLFile == null) {
			retList
					.add(
							m_logger
									.format(
											"config_ExternalValidation_Validation_FileNotFound",
											new Object[] { _pathName }), node,
							getSeverity(),
							13);
			return isPreValid;
		}

		// trying to create document from the file
		try {
			// Failures are reported in the two catches; pre-validation passes only when a
			// connection with a non-null document is present afterwards.
			_xmlCon = ConfigConnectionRepository.getInstance()
					.getXMLConnection(_externalXMLFile);
		}

		// cheking if the document was created successfully
		catch (JDOMException e) {
			// A JDOMException is attached to the whole rule node, while an IOException below is
			// attached to the connection's path child.
			retList
					.add(
							m_logger
									.format(
											"config_ExternalValidation_xmlValidation_CreatDocumentFaild",
											new Object[] { _externalXMLFile }),
							getValidationRuleNode(), getSeverity(),
							13);
		} catch (IOException e) {

			ExpandedNode nodeError = getChild(
					(ExpandedNode) m_connection, "path");
			retList
					.add(
							m_logger
									.format(
											"config_ExternalValidation_xmlValidation_XmlFileNotValid",
											new Object[] { _externalXMLFile }),
							nodeError, getSeverity(),
							13);

		}

		// cheking if the xmlConnection was created successfully
		if (_xmlCon != null && _xmlCon.getDocument() != null) {
			isPreValid = true;
		}

		return isPreValid;
	}

	/**
	 * Return the pathname from the external rule
	 * 
	 * @throws ConfigException
	 */

	private String getPathName() throws ConfigException {
		String pathName;
		ExpandedNode pathConnection = getChild(
				(ExpandedNode) m_connection, "path");
		if (pathConnection != null) {
			pathName = pathConnection.getString();
		} else {
			pathName = "";
		}
		pathName = ConfigUtil.getStringNoNull(pathName);

		return pathName;

	}

	/**
	 * Does the actual comparison
	 * 
	 * @param retList
	 * @param listElements
	 */

	private void checkCondition(FixableErrorList retList, List listElements) {

		// Each selected node gets fresh vars and its own check, so one failure does not stop the
		// loop; three failing nodes add three errors.
		for (Iterator iter = listElements.iterator(); iter.hasNext();) {
			Object element = iter.next();
			Object elem_val = getElementValue(element);

			HashMap vars = new HashMap();
			// val holds the trimmed value, while ext holds the raw selected object so a condition
			// can still reach the JDOM node itself.
			vars.put("val", elem_val);
			vars.put("ext", element);
			vars.put("path", _pathName);
			vars.put("DocumentFile", _externalXMLFile);
			vars.put("validNode", _validRuleNode);

			try {
				// A ConfigException here is caught inside the loop, recorded by addExceptionError,
				// and the next node is still checked.
				Object result = ConfigXPathEng.evaluateXPath(m_condition,
						m_validationRuleNode, vars, ConfigXPathFunctionContext
								.getValidationFunctionContext());
				boolean success = ConfigXPathEng.toBoolean(result);
				if (!success) {

					QuickFix quickFix = createQuickFix(vars);

					try {
						Object msgExpr = ConfigXPathEng.evaluateXPath(m_message,
								m_validationRuleNode, vars,
								ConfigXPathFunctionContext
										.getValidationFunctionContext());
						// A non-String message throws into the catch below, which falls back to
						// the raw condition text as the message and logs the cause.
						if (msgExpr instanceof String) {
							retList.add(msgExpr.toString(),
									m_validationRuleNode, ValidationError
											.getSeverityFromString(m_severity),
									11,
									quickFix);
						} else {
							throw new ConfigException(
									m_logger
											.format(
													"config_ExternalValidation_MessageNotString",
													new Object[] { m_message }));
						}
					} catch (Exception e) {
						retList
								.add(m_condition, m_validationRuleNode,
										ValidationError
												.getSeverityFromString(m_severity),
										11,
										quickFix);
						m_logger
								.error(
										"config_ExternalValidation_ValidationRule_Exception",
										new Object[] {
												ConfigUtil
														.getNodeNameToDisplay((MutableNode) m_validationRuleNode),
												e.getMessage() });

					}
				}
			} catch (ConfigException e) {
				retList.addExceptionError(m_validationRuleNode, e,
						0);
			}
		}

	}

	/**
	 * Getting the elements values
	 * 
	 * @param obj
	 */

	private Object getElementValue(Object obj) {
		Object value;
		// Element, Attribute and Text results become trimmed strings, e.g. <port> 8080 </port>
		// gives "8080"; any other selected object is passed on unchanged.
		if (obj instanceof Element) {
			Element element = (Element) obj;
			value = element.getText().trim();
		} else if (obj instanceof Attribute) {
			Attribute attr = (Attribute) obj;
			value = attr.getValue().trim();
		} else if (obj instanceof Text) {
			Text text = (Text) obj;
			value = text.getValue().trim();
		}

		else {
			value = obj;
		}
		return value;
	}

	/*
	 * build the Elements lists for the values
	 */
	private List getListOfElements(FixableErrorList retList)
			throws ConfigException {

		List listElements = null;

		try {

			// setXPathClass is static in JDOM, so it selects JaxenXPath for every later
			// XPath.newInstance call, not only this one.
			XPath.setXPathClass(JaxenXPath.class);
			XPath xpath = XPath.newInstance(m_xpath);

			// Runs on the document obtained in preValidation, so _xmlCon must already be set.
			listElements = xpath.selectNodes(_xmlCon.getDocument());
		} catch (JDOMException e) {
			ExpandedNode nodeError = (ExpandedNode) getValidationRuleNode()
					.getChildNode("xpath");
			retList
					.add(
							m_logger
									.format(
											"config_ExternalValidation_xmlValidation_XpathError",
											new Object[] { m_xpath }),
							nodeError, getSeverity(),
							13);

		}
		// Stays null after a JDOMException, which tells validate to stop without adding a second
		// error.
		return listElements;
	}

	public String getPath() {
		return m_xpath;
	}

	public void setPath(String path) {
		this.m_xpath = path;
	}

}
