/*
 * Builds and caches two process-wide jaxen function contexts, a default one and a validation one
 * that holds the defaults plus three extra functions. Each context is paired with a list of
 * ExpressionDataType entries describing the same functions by name, tooltip, description and
 * example, with texts taken from m_logger.format message keys. The synchronized getters build a
 * context and its list together on first use and return the cached one afterwards. The list
 * getters call the context getter first, so a list is never read before it has been filled.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.core.util.datatypes.ExpressionDataType;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.LinkedList;
import java.util.List;

import org.jaxen.Function;
import org.jaxen.XPathFunctionContext;

/**
 * Only static members are used; the private constructor prevents instances.
 */
public class ConfigXPathFunctionContext {

	/**
	 * Stay null until the matching context is built, because each list is created in the same step
	 * as its context.
	 */
	private static List<ExpressionDataType> m_defaultFunctionsList = null;
	private static List<ExpressionDataType> m_validationFunctionsList = null;
	private static final IConfigLogger m_logger =
	        ConfigLogManager.getInstance().getLogger(ConfigXPathFunctionContext.class.getName());

	/**
	 * Built once and then shared by every caller for the life of the class.
	 */
	private static XPathFunctionContext m_defaultFunctionContext = null;
	private static XPathFunctionContext m_validationFunctionContext = null;
	public static final String FUNC_DESC_DELIMITER =" - ";

	private ConfigXPathFunctionContext() {
	}

	/**
	 * Both static synchronized getters lock on the class, so two first callers cannot build a
	 * context twice or see it half-filled.
	 */
	public static synchronized XPathFunctionContext getDefaultFunctionContext() {
		if (m_defaultFunctionContext != null) {
			return m_defaultFunctionContext;
		}

		rigisterDefaultFunctions();

		return m_defaultFunctionContext;
	}

	public static synchronized XPathFunctionContext getValidationFunctionContext() {
		// if already registered, use the same one
		if (m_validationFunctionContext != null) {
			return m_validationFunctionContext;
		}

		registerValidationFunctions();
		return m_validationFunctionContext;
	}

	/**
	 * Calling the context getter forces the build, so the list it returns is already populated.
	 */
	public static List<ExpressionDataType> getValidationFunctionList() {
		getValidationFunctionContext();
		return m_validationFunctionsList;
	}

	public static List<ExpressionDataType> getDefaultFunctionList() {
		getDefaultFunctionContext();
		return m_defaultFunctionsList;
	}

	/**
	 * This method registers the default list of functions.
	 */
	private static void rigisterDefaultFunctions() {
		// jaxen's no-arg XPathFunctionContext already has the XPath core library functions
		// registered, which is why registerExternalFunctions only adds their descriptions.
		m_defaultFunctionContext = new XPathFunctionContext();
		m_defaultFunctionsList = new LinkedList<ExpressionDataType>();

		// The overload fills whatever context and list it receives, which lets the validation
		// context reuse the same set of default functions.
		rigisterDefaultFunctions(m_defaultFunctionContext, m_defaultFunctionsList);
	}

	/**
	 * Registers the default function list.
	 */
	private static void rigisterDefaultFunctions(XPathFunctionContext funcCtx, List<ExpressionDataType> functionsList) {
		// register external functions defined for XPATH - text(), name(), concat(), contains(), substring()
		registerExternalFunctions(functionsList);

		// function used to invoke an exit point class
		registerFunction(null, "exit-point", new ExitPointFunction()
				, m_logger.format("Function.FN_EXIT_POINT_Desc")
				, m_logger.format("Function.FN_EXIT_POINT_Tooltip")
				, m_logger.format("Function.FN_EXIT_POINT_Example")
				, funcCtx, functionsList);

		// function used to test instance of path
		registerFunction(null, "isinstance", new ConfigInstanceFunction()
				, m_logger.format("Function.FN_IS_INSTANCE_Desc")
				, m_logger.format("Function.FN_IS_INSTANCE_Tooltip")
				, m_logger.format("Function.FN_IS_INSTANCE_Example")
				, funcCtx, functionsList);

		// function used to get env values
		registerFunction(null, "getenv", new ConfigGetEnvFunction()
				, m_logger.format("Function.FN_GET_ENV_Desc")
				, m_logger.format("Function.FN_GET_ENV_Tooltip")
				, m_logger.format("Function.FN_GET_ENV_Example")
				, funcCtx, functionsList);

		// function used for check operator
		registerFunction(null, "if", new ConfigIfFunction()
				, m_logger.format("Function.FN_IF_Desc")
				, m_logger.format("Function.FN_IF_Tooltip")
				, m_logger.format("Function.FN_IF_Example")
				, funcCtx, functionsList);

		// function used for search operator
		registerFunction(null, "node-search", new ConfigSearchFunction()
				, m_logger.format("Function.FN_SEARCH_Desc")
				, m_logger.format("Function.FN_SEARCH_Tooltip")
				, m_logger.format("Function.FN_SEARCH_Example")
				, funcCtx, functionsList);

		// function used to get path of a node
		registerFunction(null, "getpath", new ConfigGetPathFunction()
				, m_logger.format("Function.FN_GET_PATH_Desc")
				, m_logger.format("Function.FN_GET_PATH_Tooltip")
				, m_logger.format("Function.FN_GET_PATH_Example")
				, funcCtx, functionsList);

		// function used to check if a node is parameter
		registerFunction(null, "isparameter", new ConfigIsParameterFunction()
				, m_logger.format("Function.FN_IS_PARAMETER_Desc")
				, m_logger.format("Function.FN_IS_PARAMETER_Tooltip")
				, m_logger.format("Function.FN_IS_PARAMETER_Example")
				, funcCtx, functionsList);

		// function used to retrieve the source id of a node
		registerFunction(null, "sourceid", new ConfigGetSourceId()
				, m_logger.format("Function.FN_SOURCE_ID_Desc")
				, m_logger.format("Function.FN_SOURCE_ID_Tooltip")
				, m_logger.format("Function.FN_SOURCE_ID_Example")
				, funcCtx, functionsList);

		// function used to retrieve the unique path of a node
		registerFunction(null, "uniquepath", new ConfigGetUniquePathFunction()
			, m_logger.format("Function.FN_UNIQUE_PATH_Desc")
			, m_logger.format("Function.FN_UNIQUE_PATH_Tooltip")
			, m_logger.format("Function.FN_UNIQUE_PATH_Example")
			, funcCtx, functionsList);

		// function used to retrieve the id of a node
		registerFunction(null, "getid", new ConfigGetIDFunction()
				, m_logger.format("Function.FN_GET_ID_Desc")
				, m_logger.format("Function.FN_GET_ID_Tooltip")
				, m_logger.format("Function.FN_GET_ID_Example")
				, funcCtx, functionsList);

		// function used to retrieve the reference node for a child node
		registerFunction(null, "getreferencenode", new ConfigGetReferenceNode()
				, m_logger.format("Function.FN_GET_REFERENCE_NODE_Desc")
				, m_logger.format("Function.FN_GET_REFERENCE_NODE_Tooltip")
				, m_logger.format("Function.FN_GET_REFERENCE_NODE_Example")
				, funcCtx, functionsList);

		// function used to check if node/value is unique
		registerFunction(null, "isuniquename", new ConfigIsUniqueNameFunction()
				, m_logger.format("Function.FN_IS_UNIQUE_NAME_Desc")
				, m_logger.format("Function.FN_IS_UNIQUE_NAME_Tooltip")
				, m_logger.format("Function.FN_IS_UNIQUE_NAME_Example")
				, funcCtx, functionsList);

		// Each call to the overload creates new function objects, so the default and validation
		// contexts never share a function instance. The resulting list holds five external entries
		// followed by thirteen registered ones, in the order written here.
		registerFunction(null, "isuniquevalue", new ConfigIsUniqueValueFunction()
				, m_logger.format("Function.FN_IS_UNIQUE_VALUE_Desc")
				, m_logger.format("Function.FN_IS_UNIQUE_VALUE_Tooltip")
				, m_logger.format("Function.FN_IS_UNIQUE_VALUE_Example")
				, funcCtx, functionsList);
	}

	/**
	 * Validation gets its own copy of all defaults first, then three more functions; their tooltip
	 * and example are plain call strings rather than formatted message texts, giving twenty-one
	 * list entries in all.
	 */
	private static void registerValidationFunctions()  {
		m_validationFunctionContext = new XPathFunctionContext();
		m_validationFunctionsList = new LinkedList<ExpressionDataType>();

		// Functions that are available in validation contexts also
		rigisterDefaultFunctions(m_validationFunctionContext, m_validationFunctionsList);

		// Getting XML value Implement Function Interface
		registerFunction(null, "getxmlvalue", new ConfigGetXMLValue()
				, m_logger.format("Function.FN_XML_VALUE_Desc")
				, "getxmlvalue()"
				, "getxmlvalue()"
				, m_validationFunctionContext, m_validationFunctionsList);

		// Getting in DB value Implement Function Interface
		registerFunction(null, "getdbvalue", new ConfigGetDBValue()
				, m_logger.format("Function.FN_DB_VALUE_Desc")
				, "getdbvalue()"
				, "getdbvalue()"
				, m_validationFunctionContext, m_validationFunctionsList);

		// Getting in property value Implement Function Interface
		registerFunction(null, "getproperty", new ConfigGetProperty()
				, m_logger.format("Function.FN_PROPERTY_VALUE_Desc")
				, "getproperty()"
				, "getproperty()"
				, m_validationFunctionContext, m_validationFunctionsList);
	}

	/**
	 * Public, so other code can add a function to either context; the jaxen registration and the
	 * description entry are made together so the list stays in step with the context.
	 */
	public static void registerFunction(String namespaceURI, String localName, Function function
			, String functionDescription, String functionTooltip, String functionExample
			, XPathFunctionContext context, List<ExpressionDataType> functionsList) {
		
		context.registerFunction(namespaceURI, localName, function);
		// The ExpressionDataType constructor takes the tooltip before the description, the reverse
		// of this method's parameter order.
		ExpressionDataType functionObj = new ExpressionDataType(localName, functionTooltip, functionDescription, functionExample);
		// The list does not check names, so registering the same local name twice adds a second
		// description entry.
		functionsList.add(functionObj);
	}

	/**
	 * Adds descriptions only; these functions are never registered here, because the jaxen context
	 * already supplies them.
	 */
	private static void registerExternalFunctions(List<ExpressionDataType> functionsList) {
		ExpressionDataType functionText = new ExpressionDataType("text"
				, m_logger.format("Function.FN_TEXT_Tooltip")
				, m_logger.format("Function.FN_TEXT_Desc")
				, m_logger.format("Function.FN_TEXT_Example"));
		ExpressionDataType functionName = new ExpressionDataType("name"
				, m_logger.format("Function.FN_NAME_Tooltip")
				, m_logger.format("Function.FN_NAME_Desc")
				, m_logger.format("Function.FN_NAME_Example"));
		ExpressionDataType functionConcat = new ExpressionDataType("concat"
				, m_logger.format("Function.FN_CONCAT_Tooltip")
				, m_logger.format("Function.FN_CONCAT_Desc")
				, m_logger.format("Function.FN_CONCAT_Example"));
		ExpressionDataType functionContains = new ExpressionDataType("contains"
				, m_logger.format("Function.FN_CONTAINS_Tooltip")
				, m_logger.format("Function.FN_CONTAINS_Desc")
				, m_logger.format("Function.FN_CONTAINS_Example"));
		ExpressionDataType functionSubstring = new ExpressionDataType("substring"
				, m_logger.format("Function.FN_SUBSTRING_Tooltip")
				, m_logger.format("Function.FN_SUBSTRING_Desc")
				, m_logger.format("Function.FN_SUBSTRING_Example"));
		// The append order fixes the order in which these five entries appear at the head of the
		// list.
		functionsList.add(functionText);
		functionsList.add(functionName);
		functionsList.add(functionConcat);
		functionsList.add(functionContains);
		functionsList.add(functionSubstring);
	}

}
