/*
 * Collects the constants the configuration code shares for reading, writing and checking its XML
 * configuration documents: element and attribute names in the md namespace, data type and
 * expression function names, error and ignore class codes, deployment, validation and quick-fix
 * tag names, URI and path prefixes, system property keys, extension ids and UI defaults. Most
 * md-qualified names are built by prepending MD_PREFIX_WITH_SEMICOLUMN to a bare local name
 * declared earlier, which keeps each bare and qualified pair in step. The nested MetaDataTypes
 * enum turns a metadata kind into a new IMetaData object through getMetadata. There is no instance
 * state; every member is static and is reached through the class name.
 */
package com.mellano.config.core.util;

import com.mellano.config.core.model.metadata.BooleanMetaData;
import com.mellano.config.core.model.metadata.ChildTemplateMetadata;
import com.mellano.config.core.model.metadata.CustomMetaData;
import com.mellano.config.core.model.metadata.EnumMetaData;
import com.mellano.config.core.model.metadata.IMetaData;
import com.mellano.config.core.model.metadata.IncludeMetaData;
import com.mellano.config.core.model.metadata.ProxyMetaData;
import com.mellano.config.core.model.metadata.RangeMetaData;
import com.mellano.config.core.model.metadata.ReferenceMetaData;
import com.mellano.config.core.model.metadata.StringMetaData;
import com.mellano.config.core.model.metadata.ValidationMetaData;
import org.jdom.Namespace;

/**
 * Every member is static. A field built from others, such as MD_TYPE or XML_HEADER, has to come
 * after its parts, because Java rejects a forward reference by simple name in a static
 * initializer.
 */
public class ConfigConstants {
	
	/**
	 * Private and empty, so no instance can be made from outside the class.
	 */
	private ConfigConstants(){};
	
	public static final String SELECTED="selected";
	/**
	 * Three distinct severity labels. String.equals is case-sensitive, so a lower-case error does
	 * not equal ERROR_SEVERITY.
	 */
	public static String ERROR_SEVERITY = "Error";
	public static String WARNING_SEVERITY = "Warning";
	public static String INFO_SEVERITY = "Info";
	
	/**
	 * Extension id for contributed actions, followed by the attribute keys of one contribution
	 * (label, class, context object, icon) and by three labels for what an action targets.
	 */
	public static String EXTENSION_ACTION_ID = "extensionActions";
	public static String EXTENSION_ACTION_PROPERTY_LABEL = "label"; 
	public static String EXTENSION_ACTION_PROPERTY_CLASS = "actionClass"; 
	public static String EXTENSION_ACTION_PROPERTY_CONTEXT_OBJECT = "contextObject";
	public static String EXTENSION_ACTION_PROPERTY_ICON = "icon";
	public static String PARAMETER_EXTENSION_ACTION= "parameter";
	public static String NODE_EXTENSION_ACTION= "node";
	/**
	 * The combined label is the two single labels joined by " and ". An equals test against
	 * PARAMETER_EXTENSION_ACTION or NODE_EXTENSION_ACTION fails on it, while a contains test for
	 * either one succeeds.
	 */
	public static String PARAMETERNODE_EXTENSION_ACTION= "parameter and node";
	
	public static String SEARCH_NODE =  "NodeSearch";
	public static String SEARCH_XPATH = "XPathSearch";
	public static String SEARCH_TEXT = "TEXTSearch";
	public static String SEARCH_VALUE = "ValueSearch";
	public static String SEARCH_ENCRYPTED_TYPE = "EncryptedTypeSearch";
	/**
	 * Hyphenated and lower case, in the same style as FN_EXIT_POINT among the expression function
	 * names further down, unlike the mixed-case search kind names above it.
	 */
	public static final String SEARCH_FUNC = "node-search";
	
	
	
	/**
	 * Error class codes. Each IGNORE_CLASS_ constant further down holds the same text as one of
	 * these, and ERRCLASS_DIFF is the only one with no IGNORE_CLASS_ twin, so a code read as an
	 * ignore class can be compared by equals with these values.
	 */
	public static String ERRCLASS_PARAM =  "PARAM";
	public static String ERRCLASS_EXPR =  "EXPR";
	public static String ERRCLASS_META =  "META";
	public static String ERRCLASS_GENERAL = "GENERAL";
	public static String ERRCLASS_CUST = "CUST";
	public static String ERRCLASS_NOREF = "NOREF";
	public static String ERRCLASS_MANDATORY = "MANDATORY";
	public static String ERRCLASS_CHILD_TEMPLATE ="CHILD_TEMPLATE";
	public static String ERRCLASS_SELECTFROM = "SELECTFROM";
	public static String ERRCLASS_DIFF = "DIFF";
	public static String ERRCLASS_ALL = "ALL";	
	
	/**
	 * A byte of -1. Widening to int or long keeps the sign, so it still equals -1 when it is
	 * compared with a long time value.
	 */
	public static final byte ERROR_MOD_TIME = -1;	
	
	/**
	 * Prefix and URI here must stay equal to MD_PREFIX and MD_URI, and to the declaration written
	 * inside MELLANO_CONFIG_HEADER, or documents written with the header will not match lookups in
	 * this namespace.
	 */
	public static final Namespace CONFIG_NAMESPACE = 	Namespace.getNamespace("md","mellano.com");
	
	/**
	 * Namespace declaration text up to and including its opening quote. Appending MD_URI and a
	 * closing quote yields the same declaration that MELLANO_CONFIG_HEADER spells out literally.
	 */
	public static final String XMLNS ="xmlns:md=\"";

	/**
	 * XML_HEADER_PFX + an encoding name + XML_HEADER_SFX makes a complete XML declaration;
	 * XML_HEADER further down is this with DEFAULT_XML_ENCODING.
	 */
	public static final String XML_HEADER_PFX = "<?xml version=\"1.0\" encoding=\"";
	
	public static final String XML_HEADER_SFX = "\"?>";

	
	/**
	 * This is only the start tag of the root element named by MELLANO_CONFIG_ROOT, so text built
	 * from it also needs the matching end tag. Its version attribute is written as 1.0, which
	 * equals ATTR_PREV_MD_VERSION, not ATTR_MD_VERSION.
	 */
	public static final String MELLANO_CONFIG_HEADER = "<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.0\">";
	
	public static final String ASC_VERSION = "version";
	
	public static final String TAB = "\t";

	public static final String SPACE = " ";
	
	/**
	 * In XPath, / separates location steps and [ opens a predicate, so in a step such as a[1] the
	 * node name is the text before NODE_FILTER_SEPARATOR. XPATH_PARENT_NODE and XPATH_CURRENT_NODE
	 * are the abbreviated parent and self steps.
	 */
	public static final String NODE_SEPARATOR = "/";
	
	public static final String NODE_FILTER_SEPARATOR = "[";
	
	public static final String NAMESPACE_DELIM = ":";
    /**
     * This is always carriage return plus line feed, whatever the host system, unlike
     * System.lineSeparator(), so text joined with it has the same line ends everywhere.
     */
    public static final String NEW_LINE = "\r\n";
    public static final String EQUAL = "=";
    public static final String COMMA = ",";
	public static final String EMPTY_STRING="";
	public static final String XPATH_PARENT_NODE = "..";
	public static final String XPATH_CURRENT_NODE = ".";
	public static final String INCLUDED_NODE_SEPARATOR = "#";
	public static final char DOLLAR_CHAR='$';
	public static final String MELLANO_CONFIG_ROOT = "MellanoConfig";
    
	/**
	 * This is upper-case ID, unlike OVERRIDE_ID_ATTRIBUTE and NODE_DECORATOR_ATTRIBUTE_ID. XML
	 * attribute names are case-sensitive, so an attribute named id is not found with this name.
	 */
	public static final String ID_ATTRIBUTE="ID";
	
	/**
	 * Bare prefix. MD_PREFIX_WITH_SEMICOLUMN and MD_NS_PREFIX both append a colon to it and hold
	 * equal text, so either one can qualify a local name.
	 */
	public static final String MD_PREFIX="md";
	public static final String MD_PREFIX_WITH_SEMICOLUMN = MD_PREFIX + ":";
	
	public static final String MD_URI="mellano.com";
	
	public static final String MD_NS_PREFIX = MD_PREFIX  + NAMESPACE_DELIM;
	
	/**
	 * In the block that follows, most bare local names have an md-qualified twin further down,
	 * built as MD_PREFIX_WITH_SEMICOLUMN + name. For example, MD_TYPE is md: + type = md:type.
	 */
	public static final String TYPE="type";
	 
	
	public static final String INHERIT = "inherit";

	public static final String STICKY_REFERENCE = "stickyreference";
	
	public static final String DISPLAY_AS_ENUM = "dispalyasenum";
	
	public static final String DISPLAY_NAME_EXPR = "nameexprdisp";
	
	public static final String INSTANCE = "instance";
	
	public static final String CUSTOMIZE = "customize";
	
	public static final String INHERITANCE_ALL ="inheritance_all";
	
	public static final String EFFECTIVE_ROOT ="effectiveroot";
	
	public static final String INCLUDE = "include";
	
	public static final String PATH_MAPPING = "prefixmapping";
	
	public static final String DESCRIPTION = "description";
	
	public static final String COMMENT = "comment";
	
	/**
	 * This one is mixed case, unlike its neighbours. As MD_EXPORT_CHANGE it becomes md:ABSConv,
	 * and XML name matching is case-sensitive, so md:absconv would not match.
	 */
	public static final String CHANGE = "ABSConv";
	
	public static final String CHILD_TEMPLATE="childtemplate";
	/**
	 * These local names are private, so outside this class only their qualified forms below are
	 * visible. For example, MD_SELECT_FROM = md: + selectfrom = md:selectfrom.
	 */
	private static final String REFERENCE="reference";
	private static final String SELECT_FROM="selectfrom";
	private static final String EXCLUDE="exclude";
	private static final String NAME_EXPR="nameexpr";
	private static final String ACTION_NAME="actionname";
	private static final String EXTEND="extend";
	private static final String EXTEND_TYPE="extendtype";
	private static final String PROXY="proxy";
	/**
	 * The private REFERENCE holds the same text as the public TYPE_REFERENCE further down, so this
	 * attribute name and the reference type value share their local text.
	 */
	public static final String MD_REFERENCE=MD_PREFIX_WITH_SEMICOLUMN + REFERENCE;
	public static final String MD_PROXY=MD_PREFIX_WITH_SEMICOLUMN + PROXY;
	public static final String MD_CHILD_TEMPLATE=MD_PREFIX_WITH_SEMICOLUMN +CHILD_TEMPLATE;
	public static final String MD_EXTEND=MD_PREFIX_WITH_SEMICOLUMN +EXTEND;
	public static final String MD_EXTEND_TYPE=MD_PREFIX_WITH_SEMICOLUMN +EXTEND_TYPE;
	public static final String MD_SELECT_FROM=MD_PREFIX_WITH_SEMICOLUMN +SELECT_FROM;
	public static final String MD_EXCLUDE=MD_PREFIX_WITH_SEMICOLUMN +EXCLUDE;
	public static final String MD_NAME_EXPR=MD_PREFIX_WITH_SEMICOLUMN +NAME_EXPR;
	public static final String MD_DISPLAY_NAME_EXPR=MD_PREFIX_WITH_SEMICOLUMN +DISPLAY_NAME_EXPR;
	public static final String MD_ACTION_NAME=MD_PREFIX_WITH_SEMICOLUMN +ACTION_NAME;
	
	
	public static final String MD_EXPORT_CHANGE=MD_PREFIX_WITH_SEMICOLUMN + CHANGE;
	
	
	public static final String DATE_FORMAT="dateformat";
	
	public static final String CUSTOM = "custom";
	
	public static final String ENUM = "enum"; 
	
	public static final String RANGE = "range";

	public static final String DISPLAY = "display";
	
	/**
	 * These two are written as literals, not built from MD_PREFIX_WITH_SEMICOLUMN, so a change to
	 * MD_PREFIX would not reach them.
	 */
	public static final String MD_CHECKSUM ="md:checksum";
	
	public static final String MD_PKG_VERSION ="md:packageversion";
	
	public static final String EXPRESSION = "expression";
	
	public static final String VALIDATION = "validation";
	
	/**
	 * Local names inside a validation entry. VALIDATION_DESCR has the same text as DESCRIPTION, so
	 * MD_VALIDATION_DESCR and MD_DESCRIPTION are equal strings, and a lookup by name cannot tell
	 * the two uses apart.
	 */
	public static final String VALIDATION_RULE="rule";
	
	public static final String VALIDATION_DESCR="description";
	
	public static final String VALIDATION_SEVERITY="severity";
	
	public static final String VALIDATION_IGNORECLASS="ignoreclass";
	
	/**
	 * Its qualified form MD_DIFF is declared much further down, just before the diff layer
	 * constants, and DIFF_SEARCH targets that qualified name.
	 */
	public static final String DIFF="diff";
	
	public static final String MD_TYPE=MD_PREFIX_WITH_SEMICOLUMN + TYPE;
	
	public static final String MD_INHERIT=MD_PREFIX_WITH_SEMICOLUMN + INHERIT;

	public static final String MD_STICKY_REFERENCE=MD_PREFIX_WITH_SEMICOLUMN + STICKY_REFERENCE;
	
	public static final String MD_DISPLAY_AS_ENUM=MD_PREFIX_WITH_SEMICOLUMN + DISPLAY_AS_ENUM;
	
	public static final String MD_INSTANCE=MD_PREFIX_WITH_SEMICOLUMN + INSTANCE;
	
	public static final String MD_CUSTOMIZE=MD_PREFIX_WITH_SEMICOLUMN + CUSTOMIZE;
	
	public static final String MD_INHERITANCE_ALL=MD_PREFIX_WITH_SEMICOLUMN +INHERITANCE_ALL;
	
	public static final String MD_EFFECTIVE_ROOT =MD_PREFIX_WITH_SEMICOLUMN +EFFECTIVE_ROOT;
	
	public static final String MD_INCLUDE=MD_PREFIX_WITH_SEMICOLUMN + INCLUDE;
	
	public static final String MD_DESCRIPTION=MD_PREFIX_WITH_SEMICOLUMN + DESCRIPTION;
	
	public static final String MD_COMMENT=MD_PREFIX_WITH_SEMICOLUMN + COMMENT;
	
	public static final String MD_PATH_MAPPING=MD_PREFIX_WITH_SEMICOLUMN+PATH_MAPPING;
	
	/**
	 * Row, key and value names for a prefix-mapping block. Enum blocks use row, val and desc, and
	 * custom blocks use row, name and val. All three share the row and val texts and differ only
	 * in the other field name: key, desc or name.
	 */
	public static final String MAPPING_ROW="row";
	
	public static final String MAPPING_KEY = "key";
	
	public static final String MAPPING_VAL = "val";
	
	public static final String MD_DATE_FORMAT=MD_PREFIX_WITH_SEMICOLUMN + DATE_FORMAT;
	
	public static final String MD_DISPLAY=MD_PREFIX_WITH_SEMICOLUMN + DISPLAY;
	
	public static final String MD_ENUM=MD_PREFIX_WITH_SEMICOLUMN + ENUM;
	
	public static final String ENUM_ROW="row";
	
	public static final String ENUM_VAL = "val";
	
	public static final String ENUM_DESC = "desc";
	
	public static final String MD_CUSTOM=MD_PREFIX_WITH_SEMICOLUMN + CUSTOM;

	public static final String CUSTOM_ROW="row";
	
	public static final String CUSTOM_NAME = "name";
	
	public static final String CUSTOM_VAL = "val";
	
	
	/**
	 * Range bounds and step are given both bare and md-qualified. In MetaDataTypes the RANGE
	 * constant yields RangeMetaData, while RANGE_MIN_MD, RANGE_MAX_MD and RANGE_INC_MD each yield
	 * plain StringMetaData.
	 */
	public static final String RANGE_MIN = "min";
	public static final String RANGE_MAX = "max";
	public static final String RANGE_INCREMENT = "increment";
	public static final String MD_RANGE=MD_PREFIX_WITH_SEMICOLUMN + RANGE;
	public static final String MD_RANGE_MIN = MD_PREFIX_WITH_SEMICOLUMN + RANGE_MIN;
	public static final String MD_RANGE_MAX = MD_PREFIX_WITH_SEMICOLUMN + RANGE_MAX;
	public static final String MD_RANGE_INCREMENT = MD_PREFIX_WITH_SEMICOLUMN + RANGE_INCREMENT;
	
	
	public static final String MD_EXPRESSION=MD_PREFIX_WITH_SEMICOLUMN + EXPRESSION;
	
	public static final String MD_VALIDATION=MD_PREFIX_WITH_SEMICOLUMN + VALIDATION;
	
	public static final String MD_VALIDATION_RULE=MD_PREFIX_WITH_SEMICOLUMN + VALIDATION_RULE;
	
	public static final String MD_VALIDATION_DESCR=MD_PREFIX_WITH_SEMICOLUMN + VALIDATION_DESCR;
	
	public static final String MD_VALIDATION_SEVERITY=MD_PREFIX_WITH_SEMICOLUMN + VALIDATION_SEVERITY;
	
	public static final String MD_VALIDATION_IGNORECLASS=MD_PREFIX_WITH_SEMICOLUMN + VALIDATION_IGNORECLASS;
	
	/**
	 * Flag local names. In MetaDataTypes, the constants IS_ARRAY, IS_MANDATORY, IS_CUST,
	 * IS_HIDDEN, IS_SYSTEM, IS_READONLY, IS_ATTRIBUTE, IS_STICKY, IS_GROUP, IS_ARRAY_AS_NODE,
	 * CUSTOMIZE_LOCALLY and DISPLAY_AS_ENUM each give BooleanMetaData. IS_CUSTOMIZE here holds
	 * iscust, which is the text of the enum name IS_CUST, not of CUSTOMIZE.
	 */
	public static final String IS_ARRAY = "isarray";

	public static final String IS_MANDATORY = "ismandatory";

	public static final String IS_CUSTOMIZE = "iscust";

	public static final String IS_HIDDEN = "ishidden";

	public static final String IS_SYSTEM = "issystem";

	public static final String IS_READ_ONLY = "isreadonly";

	public static final String IS_ATTRIBUTE = "isattribute";
	
	public static final String IS_STICKY = "issticky";

	public static final String ORDER  = "order";
	
	public static final String ORDER_SEPARATOR = ";";
	
	
	public static final String MD_IS_ARRAY = MD_PREFIX_WITH_SEMICOLUMN + IS_ARRAY;

	public static final String MD_IS_MANDATORY =MD_PREFIX_WITH_SEMICOLUMN + IS_MANDATORY;

	public static final String MD_IS_CUSTOMIZE =MD_PREFIX_WITH_SEMICOLUMN + IS_CUSTOMIZE;

	public static final String MD_IS_HIDDEN = MD_PREFIX_WITH_SEMICOLUMN + IS_HIDDEN;

	public static final String MD_IS_SYSTEM = MD_PREFIX_WITH_SEMICOLUMN +IS_SYSTEM;

	public static final String MD_IS_READ_ONLY = MD_PREFIX_WITH_SEMICOLUMN + IS_READ_ONLY;

	public static final String MD_IS_ATTRIBUTE = MD_PREFIX_WITH_SEMICOLUMN + IS_ATTRIBUTE;
	public static final String MD_IS_STICKY= MD_PREFIX_WITH_SEMICOLUMN + IS_STICKY;

	public static final String MD_ORDER  = MD_PREFIX_WITH_SEMICOLUMN + ORDER;
	
	public static final String IS_GROUP="isgroup";

	/**
	 * This name is camel case, unlike the other flag names, so its qualified form is
	 * md:arrayAsNode and must be matched with that exact case.
	 */
	public static final String ARRAY_AS_NODE = "arrayAsNode";
	
	public static final String MD_IS_GROUP=MD_PREFIX_WITH_SEMICOLUMN + IS_GROUP;
	public static final String MD_ARRAY_AS_NODE=MD_PREFIX_WITH_SEMICOLUMN + ARRAY_AS_NODE;
	
	public static final String CUSTOMIZE_LOCALLY = "customizelocally";
	
	public static final String MD_CUSTOMIZE_LOCALLY = MD_PREFIX_WITH_SEMICOLUMN + CUSTOMIZE_LOCALLY;
	
	public static final String REF_VALUE_TYPE = "referenceValueType";
	
	public static final String MD_REF_VALUE_TYPE = MD_PREFIX_WITH_SEMICOLUMN + REF_VALUE_TYPE;
	
	public static final String ABSOLUTE_REF_VALUE_TYPE = "absolute";
	public static final String RELATIVE_REF_VALUE_TYPE = "relative";
	
	public static final String TYPE_NOTYPE="";
	
	public static final String TYPE_STRING="string";
	
	public static final String TYPE_BOOLEAN ="boolean";
	
	public static final String TYPE_INTEGER = "integer";
	
	public static final String TYPE_DOUBLE = "double";

	public static final String TYPE_CHARACTER = "character";
	
	public static final String TYPE_DATE = "date";
	
	public static final String TYPE_ENCRYPTED ="encrypted";
	public static final String TYPE_BYTE ="byte";

	public static final String TYPE_FLOAT = "float";

	public static final String TYPE_LONG = "long";

	public static final String TYPE_SHORT = "short";
	public static final String TYPE_CLASS = "class";
	public static final String TYPE_REFERENCE = "reference";
	
	/**
	 * Expression function names. FN_NAME, FN_CONCAT, FN_CONTAINS and FN_SUBSTRING carry the names
	 * of XPath 1.0 core functions, and FN_EXIT_POINT is hyphenated like SEARCH_FUNC. FN_NAME also
	 * has the same text as CUSTOM_NAME.
	 */
	public static final String FN_EXIT_POINT = "exit-point";

	public static final String FN_IS_INSTANCE = "isinstance";
	
	public static final String FN_GET_ENV = "getenv";
	
	public static final String FN_IF = "if";
	
	public static final String FN_GET_PATH = "getpath";
	
	public static final String FN_XML_VALUE = "getxmlvalue";
	
	public static final String FN_DB_VALUE = "getdbvalue";
	
	public static final String FN_IS_PARAMETER = "isparameter";
	
	public static final String FN_SOURCE_ID = "sourceid";

	public static final String FN_PROPERTY_VALUE = "getproperty";
	
	public static final String FN_UNIQUE_PATH = "uniquepath";
	
	public static final String FN_GET_ID = "getid";
	
	public static final String FN_GET_REFERENCE_NODE = "getreferencenode";
	
	public static final String FN_IS_UNIQUE_NAME = "isuniquename";
	
	public static final String FN_IS_UNIQUE_VALUE = "isuniquevalue";
	
	public static final String FN_TEXT = "text";
	
	public static final String FN_NAME = "name";
	
	public static final String FN_CONCAT = "concat";

	public static final String FN_CONTAINS = "contains";

	public static final String FN_SUBSTRING = "substring";

	/**
	 * Metadata kinds. No constant has arguments or fields, so its only behaviour is getMetadata.
	 * The declaration order fixes ordinal() and values(), and reordering the constants would
	 * change both.
	 */
	public static enum MetaDataTypes{
		
		TYPE(),DESCRIPTION(),COMMENT(),DISPLAY(),EXPRESSION(),INCLUDE(),INHERIT(), ENUM(),CUSTUM(),INSTANCE(),PROXY(),CHILDTEMPLATE(),REFERENCE(),IS_ARRAY(),IS_ARRAY_AS_NODE(),IS_MANDATORY(), 
		IS_CUST(),IS_HIDDEN(),IS_SYSTEM(),IS_READONLY(),IS_ATTRIBUTE(),IS_STICKY(),IS_GROUP(),DISPLAY_AS_ENUM(),CUSTOMIZE(),CUSTOMIZE_LOCALLY(),
		EXCLUDE(),NAME_EXPR(),NAME_EXPR_DISP(), ACTION_NAME(),EXTEND_TYPE_MD(),SELECT_FROM_MD(),EXTEND_FROM_MD(), RANGE(), EFFECTIVE_ROOT(), RANGE_INC_MD(), RANGE_MAX_MD(), RANGE_MIN_MD(), 
		VALIDATION_MD(), VALIDATION_RULE_MD(), VALIDATION_DESC_MD(), VALIDATION_SEV_MD(), VALIDATION_IGN_MD(), REFERENCE_TYPE(),PREFIX_MAPPING();

		/**
		 * Returns a new object on each call, testing this constant in turn until one test matches.
		 * Twelve flag kinds yield BooleanMetaData, eight yield a dedicated class, and the rest
		 * yield StringMetaData tagged with this constant. For example, RANGE_MIN_MD fails the
		 * first eight tests, matches the ninth and returns StringMetaData(RANGE_MIN_MD), while
		 * RANGE matches further down and returns RangeMetaData. Enum equals is identity, so each
		 * test is a reference comparison.
		 */
		public IMetaData getMetadata(){
			if (this.equals(REFERENCE_TYPE))
				return new StringMetaData(this);
			if (this.equals(VALIDATION_IGN_MD))
				return new StringMetaData(this);
			if (this.equals(VALIDATION_RULE_MD))
				return new StringMetaData(this);
			if (this.equals(VALIDATION_DESC_MD))
				return new StringMetaData(this);
			if (this.equals(VALIDATION_SEV_MD))
				return new StringMetaData(this);
			// Dedicated classes such as this one are built with no argument, so, unlike
			// StringMetaData and BooleanMetaData, they are not handed the enum constant.
			if (this.equals(VALIDATION_MD))
				return new ValidationMetaData();
			if (this.equals(RANGE_INC_MD))
				return new StringMetaData(this);
			if (this.equals(RANGE_MAX_MD))
				return new StringMetaData(this);
			if (this.equals(RANGE_MIN_MD))
				return new StringMetaData(this);	
			if (this.equals(EFFECTIVE_ROOT))
				return new StringMetaData(this);
			// IS_ARRAY_AS_NODE is tested apart from the other flags further down, but it gets the
			// same BooleanMetaData kind.
			if (this.equals(IS_ARRAY_AS_NODE))
				return new BooleanMetaData(this);
			if (this.equals(RANGE))
				return new RangeMetaData();
			if (this.equals(EXTEND_FROM_MD))
				return new StringMetaData(this);
			if (this.equals(SELECT_FROM_MD))
				return new StringMetaData(this);
			if (this.equals(EXTEND_TYPE_MD))
				return new StringMetaData(this);
			if (this.equals(ACTION_NAME))
				return new StringMetaData(this);
			if (this.equals(NAME_EXPR_DISP))
				return new StringMetaData(this);
			if (this.equals(NAME_EXPR))
				return new StringMetaData(this);
			if (this.equals(EXCLUDE))
				return new StringMetaData(this);
			if(this.equals(CUSTOMIZE_LOCALLY))
				return new BooleanMetaData(this);
			if(this.equals(IS_GROUP))
				return new BooleanMetaData(this);
			if(this.equals(IS_ARRAY))
				return new BooleanMetaData(this);
			if(this.equals(IS_MANDATORY))
				return new BooleanMetaData(this);
			if(this.equals(IS_CUST))
				return new BooleanMetaData(this);
			if(this.equals(IS_HIDDEN))
				return new BooleanMetaData(this);
			if(this.equals(IS_SYSTEM))
				return new BooleanMetaData(this);
			if(this.equals(IS_READONLY))
				return new BooleanMetaData(this);
			if(this.equals(IS_ATTRIBUTE))
				return new BooleanMetaData(this);
			if(this.equals(IS_STICKY))
				return new BooleanMetaData(this);
			if(this.equals(DISPLAY_AS_ENUM))
				return new BooleanMetaData(this);
			// Each constant is tested exactly once in this chain, so moving a test does not change
			// which object a constant receives.
			if (this.equals(TYPE))
				return new StringMetaData(this);
			if (this.equals(DESCRIPTION))
				return new StringMetaData(this);
			if (this.equals(COMMENT))
				return new StringMetaData(this);
			if (this.equals(DISPLAY))
				return new StringMetaData(this);
			if (this.equals(EXPRESSION))
				return new StringMetaData(this);
			if (this.equals(INCLUDE))
				return new IncludeMetaData();
			if (this.equals(INHERIT))
				return new StringMetaData(this);
			if (this.equals(CUSTOMIZE))
				return new StringMetaData(this);
			if (this.equals(ENUM))
				return new EnumMetaData();
			if (this.equals(CUSTUM))
				return new CustomMetaData();
			if (this.equals(REFERENCE))
				return new ReferenceMetaData();
			if (this.equals(CHILDTEMPLATE))
				return new ChildTemplateMetadata();
			if (this.equals(PROXY))
				return new ProxyMetaData();
			if (this.equals(INSTANCE))
				return new StringMetaData(this);
			
			// PREFIX_MAPPING is the one constant with no test above, so it reaches this line and
			// gets StringMetaData. A constant added to the enum without its own test would land
			// here too.
			return new StringMetaData(this);
		}
	

	}
	
	/**
	 * Comparison operator texts. >= and <= begin with > and <, so a prefix match has to try the
	 * two-character forms before the single ones. EQUAL_OPERATOR holds the same text as EQUAL.
	 */
	public static final String GREAT_OPERATOR = ">";
	public static final String LESS_OPERATOR = "<";
	public static final String EQUAL_OPERATOR = "=";
	public static final String GREAT_EQUAL_OPERATOR = ">=";
	public static final String LESS_EQUAL_OPERATOR = "<=";
	public static final String NOT_EQUAL_OPERATOR = "!=";
	
	/**
	 * Node filter labels in capitalised form. String, Date and Encrypted differ from TYPE_STRING,
	 * TYPE_DATE and TYPE_ENCRYPTED only by case, so equals fails between them while
	 * equalsIgnoreCase succeeds.
	 */
	public static final String ALL_NODES = "All";
	public static final String STRING_NODES = "String";
	public static final String NUMERIC_NODES = "Numeric";
	public static final String ENCRYPTED_NODES = "Encrypted";
	public static final String DATE_NODES = "Date";

	// Deploy configuration tags /attributes
	public static final String CONFIG = "config";
	
	public static final String MELLANO_COMMON= "mellanoCommon";
	
	public static final String TYPES= "Types";
	
	/**
	 * PATH_TO_CONNECTION_LIST equals / + MELLANO_COMMON + / + CONFIG + / + CONNECIONS + / +
	 * CONNECION_LIST, but it is written out as a literal, so renaming one of these tags does not
	 * update it.
	 */
	public static final String CONNECIONS="Connections";
	
	public static final String CONNECION_LIST="ConnectionList";
	
	/**
	 * Both paths are relative, so java.io.File resolves them against the working directory of the
	 * process. The UI form points into a source tree, and the CLI form sits directly under the
	 * working directory.
	 */
	public static final String DEFAULT_CONFIG_FILES_DIR_UI="./src/main/resources/ConfigTemplateFiles";
	public static final String DEFAULT_CONFIG_FILES_DIR_CLI="./ConfigTemplateFiles";


	public static final String DEPLOYER="Deployer";
	
	public static final String DEPLOYMENT_UNITS="DeploymentUnits";
	
	/**
	 * Capitalised deployment tag names. NAME differs from CUSTOM_NAME only in case, and CLASS
	 * differs from TYPE_CLASS in the same way.
	 */
	public static final String NAME = "Name";
	
	public static final String CLASS = "Class";
	
	public static final String EXPAND="Expand";
	
	public static final String FLATTEN_INCLUDE="FlattenInclude";
	
    public static final String TRANSPORTER = "Transporter";
    
    /**
     * This holds the tag name DestinationURL, not a URL itself.
     */
    public static final String DEFAULT_TRANSPORTER_URL = "DestinationURL";
    
    public static final String JDBC_URL="JdbcURL";
    
    public static final String TABLE_PROPERTIES="TableProperties";
    
    /**
     * These are tag names only. USERNAME and PASSWORD are capitalised, while DATABASE_USER_NAME,
     * DATABASE_USER_PASSWORD and the external validation database keys use lower case.
     */
    public static final String USERNAME="Username";

    public static final String PASSWORD="Password"; 
    
    public static final String GENERATOR="Generator";
    
    public static final String PARAM="Parameters";
    
    public static final String PARAM_VALUE="Value";
    

    public static final String GENERATOR_UNITS="GeneratorUnits";
    
    public static final String TRANSPORTER_UNITS="TransporterUnits";
    
    public static final String TEMPORARY_DIRECTORY ="TempDirectory";
    
       
    public static final String ALL_DEPLOY_UNITS = "*";
    
    /**
     * Two pairs of defaults: a width and height in pixels, and another pair in the unit named DLU.
     * All four are plain ints, so a caller has to pick the pair that matches the unit it sizes
     * with.
     */
    public static final int DEFAULT_WIZARD_PAGE_WIDTH_PX = 500;
    public static final int DEFAULT_WIZARD_PAGE_HEIGHT_PX = 340;
    public static final int DEFAULT_WIZARD_PAGE_WIDTH_DLU = 400;
    public static final int DEFAULT_WIZARD_PAGE_HEIGHT_DLU = 210;

    //External validation node names 
    public static final String EXTERNAL_VALIDATION="ExternalValidation";
    /**
     * Several texts repeat. EXTERNAL_VALIDATION_RULE_DISABLE and EXTERNAL_VALIDATION_DISABLE are
     * both disabled, the XML and property locations are both path, EXTERNAL_VALIDATION_DB_PATH
     * equals JDBC_URL, and EXTERNAL_VALIDATION_SEVERITY equals VALIDATION_SEVERITY. One tag name
     * therefore serves in each of these contexts.
     */
    public static final String EXTERNAL_VALIDATION_RULE_LIST="ValidationList";
    public static final String EXTERNAL_VALIDATION_CONNECTION="connection";
    public static final String EXTERNAL_VALIDATION_MESSAGE="message";
    public static final String EXTERNAL_VALIDATION_RULE_DISABLE="disabled";
    public static final String EXTERNAL_VALIDATION_CONDITION="condition";
    public static final String EXTERNAL_VALIDATION_SEVERITY="severity";
    public static final String EXTERNAL_VALIDATION_XML_PATH="xpath";
    public static final String EXTERNAL_VALIDATION_PROPERTY_NAME="propertyName";
    public static final String EXTERNAL_VALIDATION_QUICK_FIXES="quickfixes";
    /**
     * Children of a quick-fix entry. PATH_TO_EXPRESSION_VALUE further down equals
     * EXTERNAL_VALIDATION_QUICK_FIXES_ARGUMENTS + / + EXTERNAL_VALIDATION_EXPRESSION and has no
     * leading slash, so as XPath it is relative to the node it is evaluated from.
     */
    public static final String EXTERNAL_VALIDATION_QUICK_FIXES_CLASS="class";
    public static final String EXTERNAL_VALIDATION_QUICK_FIXES_DESCRIPTION="description";
    public static final String EXTERNAL_VALIDATION_QUICK_FIXES_ID="id";
    public static final String EXTERNAL_VALIDATION_QUICK_FIXES_ARGUMENTS="arguments";
    public static final String EXTERNAL_VALIDATION_DISABLE="disabled";
    public static final String EXTERNAL_VALIDATION_XML_LOCATION="path";
    public static final String EXTERNAL_VALIDATION_PROPERTY_LOCATION="path";
    public static final String EXTERNAL_VALIDATION_DB_QUERY="query";
    public static final String EXTERNAL_VALIDATION_DB_PATH="JdbcURL";
    public static final String EXTERNAL_VALIDATION_DB_USERNAME="username";
    public static final String EXTERNAL_VALIDATION_DB_PASSWORD="password";
    public static final String EXTERNAL_VALIDATION_EXPRESSION="expressionValue";
    
    //extension nodes for quick fix
    
    public static final String PATH_TO_CONNECTION_LIST="/mellanoCommon/config/Connections/ConnectionList";
    
    public static final String QUICK_FIX_EXTERNAL_NODE = "ext";
    public static final String QUICK_FIX_EXTERNAL_NODE_VAL = "val";
    public static final String QUICK_FIX_EXTERNAL_PATHNAME = "path";
    public static final String QUICK_FIX_EXTERNAL_DOCUMENT = "doc";
    public static final String QUICK_FIX_EXTERNAL_DOCUMENT_FILE = "DocumentFile";
    public static final String QUICK_FIX_EXTERNAL_PROPERTY_FILE = "PropertyFile";
    public static final String QUICK_FIX_EXTERNAL_VALIDATION_NODE = "validNode";
    /**
     * A fully qualified type name and a method name held as text, the forms that Class.forName and
     * Class.getMethod accept. Renaming that type or method is not caught by the compiler here.
     */
    public static final String QUICK_FIX_EXECUTABLE_INTERFACE="com.mellano.config.QuickFixExecutable";
    public static final String QUICK_FIX_RUN_METHOD="run";
    
    //validation quick fixes variables
    
    public static final String PATH_TO_EXPRESSION_VALUE="arguments/expressionValue";
    public static final String DB_VALIDATION_CONNECTION="connection";
    /**
     * Quick-fix ids. Each rule kind numbers its set-to-XML fix 1 and its set-to-config fix 2, so
     * an id alone does not tell the rule kind; XML_VALIDATION_RULE, DB_VALIDATION_RULE or
     * PROP_VALIDATION_RULE is needed alongside it.
     */
    public static final int XML_VALIDATION_QUICK_FIX_SET_TO_XML_ID=1;
    public static final int XML_VALIDATION_QUICK_FIX_SET_TO_CONFIG_ID=2;
    public static final int DB_VALIDATION_QUICK_FIX_SET_TO_XML_ID=1;
    public static final int DB_VALIDATION_QUICK_FIX_SET_TO_CONFIG_ID=2;
    public static final int PROPERTY_VALIDATION_QUICK_FIX_SET_TO_XML_ID=1;
    public static final int PROPERTY_VALIDATION_QUICK_FIX_SET_TO_CONFIG_ID=2;
    /**
     * The set-to-config node and expression names are the same texts for all three rule kinds:
     * nodeToUpdate and expressionValue. The latter also equals EXTERNAL_VALIDATION_EXPRESSION.
     */
    public static final String XML_VALIDATION_QUICK_FIX_SET_TO_CONFIG_NODE="nodeToUpdate";
    public static final String DB_VALIDATION_QUICK_FIX_SET_TO_CONFIG_NODE="nodeToUpdate";
    public static final String PROPERTY_VALIDATION_QUICK_FIX_SET_TO_CONFIG_NODE="nodeToUpdate";
    public static final String DB_VALIDATION_QUICK_FIX_SET_TO_DB_UPDATE_STATEMENT="updateStatement";
    public static final String XML_VALIDATION_QUICK_FIX_SET_TO_CONFIG_EXPRESSION="expressionValue";
    public static final String DB_VALIDATION_QUICK_FIX_SET_TO_CONFIG_EXPRESSION="expressionValue";
    public static final String PROPERTY_VALIDATION_QUICK_FIX_SET_TO_CONFIG_EXPRESSION="expressionValue";
    public static final String XML_VALIDATION_RULE_NAME="XMLValidation";
    public static final String DB_VALIDATION_RULE_NAME="DBValidation";
    public static final String PROP_VALIDATION_RULE_NAME="PropertyValidation";
    /**
     * Rule kind codes 1, 2 and 3, in the same order as the rule names XMLValidation, DBValidation
     * and PropertyValidation above.
     */
    public static final int XML_VALIDATION_RULE=1;
    public static final int DB_VALIDATION_RULE=2;
    public static final int PROP_VALIDATION_RULE=3;
	
    // Configuration tree initialisation related constants
    
    public static final String ACFG_PATH="ACFG_PATH";
    
    /**
     * This holds its own name as text, as ACFG_PATH above does. ENV_VARIABLE_LOOKUP_PATH further
     * down repeats the text of ACFG_PATH.
     */
    public static final String CONF_ROOT="CONF_ROOT";
    
    /**
     * DEF_CONFIG_PATH and CURRENT_DIR are both ./, a relative path resolved against the working
     * directory.
     */
    public static final String DEF_CONFIG_PATH="./";
    
    /**
     * Default layer names. CUSTOM_DEFAULT_LAYER_NAME holds the same text as CUSTOM.
     */
    public static final String CORE_DEFAULT_LAYER_NAME = "core";
    
    public static final String CUSTOM_DEFAULT_LAYER_NAME = "custom";
    
    public static final String RUNTIME_DEFAULT_LAYER_NAME = "runtime";
    
    /**
     * Joined with CONFIG_FILE_DEFAULT_SUFFIX, these give root.conf and config.conf.
     * DEF_EXPORT_FILE_NAME and DEF_IMPORT_RES_FILE_NAME end in the same .conf suffix.
     */
    public static final String CONFIG_FILE_DEFAULT_ROOT_NAME = "root";
    
    public static final String CONFIG_FILE_DEFAULT_CONFIG_NAME = "config";
    
    public static final String CONFIG_FILE_DEFAULT_SUFFIX = ".conf";
    
	/**
	 * A single backslash character, escaped in the literal.
	 */
	public static final char WIN_FILE_SEPARATOR = '\\';

	public static final char UNIX_FILE_SEPARATOR = '/';

	/**
	 * At run time this is two backslashes, which as a regular expression match one backslash. So
	 * replaceAll with this and a slash turns a path with one backslash between a and b into a/b.
	 */
	public static final String STRING_WIN_FILE_SEPARATOR = "\\\\";

	/**
	 * PARENT_DIR equals XPATH_PARENT_NODE, but CURRENT_DIR keeps a trailing slash and so differs
	 * from XPATH_CURRENT_NODE.
	 */
	public static final String PARENT_DIR = "..";

	public static final String CURRENT_DIR = "./";

	public static final String FILE_URI_PFX = "file:";

	/**
	 * DB_URI_PFX begins with DB_URL_PFX, so a startsWith test on DB_URL_PFX also accepts db:jdbc:
	 * strings. Test the longer prefix first when the two must be told apart.
	 */
	public static final String DB_URI_PFX = "db:jdbc:";

	public static final String DB_URL_PFX = "db:";

	public static final String EJB_URI_PFX = "ejb:";

	public static final String JAR_URI_PFX = "jar:";

	/**
	 * Concatenates to jar:file:, which begins with JAR_URI_PFX. Together with ARCHIVE_URLI_SFX
	 * this forms the java.net JAR URL shape jar:file:/dir/a.jar!/entry, where !/ divides the
	 * archive path from the entry inside it.
	 */
	public static final String ARCHIVE_URLI_PFX = JAR_URI_PFX + FILE_URI_PFX;

	public static final String ARCHIVE_URLI_SFX = "!/";

	public static final String ZIP_URLI_PFX = "zip:";

	public static final String JAR_FILE_SFX = ".jar";

	public static final String ZIP_FILE_SFX = ".zip";

	/**
	 * This is the first character of ARCHIVE_URLI_SFX, so indexOf on it finds where the archive
	 * path ends, with or without the slash that follows.
	 */
	public static final String ARCHIVE_URLI_SFX_CHAR = "!";
	
		//Direcroty layer resource related constants 
	
    public static final String JNDI_TYPE = "jndiType";
    
    /**
     * jdbc.drivers is the system property that java.sql.DriverManager reads for driver class names
     * to load, and ORACLE_DRIVER_PROP_VAL is one such class name.
     */
    public static final String ORACLE_DRIVER_PROP_KEY = "jdbc.drivers";

	public static final String ORACLE_DRIVER_PROP_VAL = "oracle.jdbc.OracleDriver";

	public static final String ORACLE_URL_PREFIX = "jdbc:oracle:thin:";
	
	public static final String OVERRIDE_ID_ATTRIBUTE="overrideid";
	
	public static final String REMOVED_ATTRIBUTE="removed";
	
	public static final String IS_CLOSE_ATTRIBUTE="closest";
	
	public static final String IS_EXPANDED_ATTRIBUTE = "isexpanded";
	
	/**
	 * This text ends at the equals sign, while the value in a header is quoted. In XML_HEADER it
	 * is followed by a quote and then UTF-8, so the encoding name starts one character after this
	 * text.
	 */
	public static final String XML_ENCODING_ATTR = "encoding=";

	public static final String DEFAULT_XML_ENCODING = "UTF-8";

	/**
	 * Traced: XML_HEADER_PFX + UTF-8 + XML_HEADER_SFX gives <?xml version="1.0"
	 * encoding="UTF-8"?>.
	 */
	public static final String XML_HEADER = XML_HEADER_PFX + DEFAULT_XML_ENCODING
			+ XML_HEADER_SFX;

	/**
	 * Current and previous metadata version texts. MELLANO_CONFIG_HEADER carries the previous one.
	 */
	public static final String ATTR_MD_VERSION = "1.1";
	
	public static final String ATTR_PREV_MD_VERSION = "1.0";
	
	/**
	 * Keys for System.getProperty, matched by exact text, dots included.
	 */
	public static final String SYSTEM_PROPERTY_MELLANO_CONFIG_EXPANDED = "mellano.config.expanded";
	
	public static final String SYSTEM_PROPERTY_MELLANO_CONFIG_ROOT_FILE = "mellano.config.root";
	
	public static final String SYSTEM_PROPERTY_MELLANO_CONFIG_PATH = "mellano.config.path";
	
	public static final String SYSTEM_PROPERTY_MELLANO_CONFIG_UI_OPEN_XPATH_AT_STARTUP = "mellano.config.ui.openXpathAtStartup";
	
	public static final String SYSTEM_PROPERTY_MELLANO_CONFIG_EFFECTIVE_ROOT="mellano.config.effectiveroot";
	
	public static final String JNDI_PROPERTY_MELLANO_CONFIG_EFFECTIVE_ROOT="java:/comp/env/config/effectiveRoot";
	
	/**
	 * A relative path with no leading slash, written out as MELLANO_CONFIG_ROOT + / + CONFIG +
	 * /path rather than built from those constants.
	 */
	public static final String PARAM_MELLANO_CONFIG_PATH="MellanoConfig/config/path";
	
	/**
	 * A fixed semicolon on every platform, unlike java.io.File.pathSeparator, which is a colon on
	 * Unix-like systems. For example, dir1;dir2 split on it gives two entries. ORDER_SEPARATOR
	 * holds the same text.
	 */
	public static final String CONFIG_PATH_DELIMITER = ";";

	public static final String SYS_CTC_USER = "SysCtcUser";
	
	public static final String ASC_APPLICATION_ID = "ASC";
	
	/**
	 * The qualified name md:diff, which is the name that DIFF_SEARCH selects.
	 */
	public static final String MD_DIFF=MD_PREFIX_WITH_SEMICOLUMN + DIFF;
	
	//diff layer 
	public static final String MERGE_LAYER="merge";
	/**
	 * Diff operation names. DIFF_CHANGE holds oldvalue and DIFF_RENAME holds moveto, texts that
	 * differ from the field names, so search by value when matching document markup.
	 */
	public static final String DIFF_ADD="add";
	public static final String DIFF_REMOVE="remove";
	public static final String DIFF_REMOVE_INHERITANCE="removeinheritance";
	public static final String DIFF_CHANGE="oldvalue";
	public static final String DIFF_RENAME = "moveto";
	public static final String DIFF_CHANGE_SEGMENT = "changesegment";
	
	// Export types
	public static final int	AUTO 	= 0;
	/**
	 * Export mode codes. With AUTO above at 0, the three values are 0, 1 and 2 in field order.
	 */
	public static final int	REVIEW	= 1;
	public static final int	MANUAL	= 2;

	public static final String DEF_EXPORT_FILE_NAME = "export.conf";
	public static final String DEF_IMPORT_RES_FILE_NAME = "importresult.conf";
	
	/** empty value */
	public static final String EMPTY_VALUE = "";

	/** NULL value */
	public static final char NULL = '\u2400';

	/** EMPTY ENTITY definition */
	public static final String EMPTY_ENTITY = "<!ENTITY empty \""
			+ '&' + '#' + 'x' + "2400;\" >";

	/** EMPTY ENTITY reference */
	public static final String EMPTY = "empty";

	/** EMPTY value is replaced with the encoded NULL character */
	public static final String EMPTY_ENCODED = "&#x2400;";
	
	/**
	 * A SimpleDateFormat pattern with no separators: four-digit year, month and day, then the
	 * 24-hour hour (HH), minutes and seconds. Each stamp is therefore 14 digits, and stamps with
	 * four-digit years sort as text in time order.
	 */
	public static final String DATE_SAVE_FORMAT = "yyyyMMddHHmmss";
	
	/**
	 * Ends in an underscore, so a name appended to it reads as one token; for example, adding node
	 * gives invalid_name_expression_for_node.
	 */
	public static final String INVALID_NAME_EXPRESSION = "invalid_name_expression_for_";
	
	/**
	 * Declared as Object although it holds a String, so passing it where a String is required
	 * needs a cast. equals against a String still compares the text, because the call dispatches
	 * to String.equals.
	 */
	public static final Object VALIDATION_RULE_LABEL= "Validation rule";
	
	public static final String IGNORE_CLASS_EXPR = "EXPR";
	public static final String IGNORE_CLASS_PARAM = "PARAM";
	public static final String IGNORE_CLASS_MANDATORY = "MANDATORY";
	public static final String IGNORE_CLASS_META = "META";
	public static final String IGNORE_CLASS_NOREF = "NOREF";
	public static final String IGNORE_CLASS_GENERAL = "GENERAL";
	public static final String IGNORE_CLASS_CUST = "CUST";
	public static final String IGNORE_CLASS_SELECTFROM = "SELECTFROM";
	public static final String IGNORE_CLASS_CHILD_TEMPLATE = "CHILD_TEMPLATE";
	public static final String IGNORE_CLASS_ALL = "ALL";
	
	/**
	 * Sizing numbers for a cache: initial entries, load factor, entry cap and a clean period.
	 * 0.75f is also the default load factor of java.util.HashMap.
	 */
	public static final int CACHE_INITIAL_ENTRIES = 100;
	public static final float CACHE_LOAD_FACTOR = 0.75f;
	public static final int CACHE_MAX_ENTRIES = 1000;
	public static final int CACHE_CLEAN_PERIOD = 600000;
	
	public static final String DATABASE_USER_NAME = "username";
	public static final String DATABASE_USER_PASSWORD = "password";
	/**
	 * Five entries separated by semicolons, each keeping its trailing space. split(";") gives
	 * alter, update, set, drop and insert, each followed by a space.
	 */
	public static final String DB_QUERY_ILLIGAL_WORDS = "alter ;update ;set ;drop ;insert "; 
	
	public static final int XPATH_TO_DISPLAY_LIMIT=80;
	
	/**
	 * An XPath that selects the context node itself if it is md:diff, and every md:diff
	 * descendant. The md prefix has to be bound to the namespace of CONFIG_NAMESPACE when the
	 * expression is evaluated.
	 */
	public static final String DIFF_SEARCH="descendant-or-self::md:diff";
	
	public static final String DUMMY_COLUMN="dummydummydummydummy";
	
    /**
     * Declared as Object; its text is EJB_URI_PFX without the colon. "ejb".equals(PROTOCOL_EJB) is
     * true, because the call goes to String.equals.
     */
    public static final Object PROTOCOL_EJB = "ejb";
    
    /**
     * A fully qualified class name held as text, suited to reflective loading; the compiler does
     * not check it against the class.
     */
    public static final String EJB_CONNECTION_CLASS = "com.mellano.config.ejb.client.EjbURLConnection";
    
    public static final String ORDER_PRE = "pre";
	public static final String ORDER_POST = "post";
	public static final String ORDER_NONE = "none";
	
	public static final String LAYER_STRING_DISPLAY = "Layer";
	/**
	 * Includes the trailing space, so LAYER_STRING_DISPLAY + COLON + core gives Layer: core with
	 * one space.
	 */
	public static final String COLON = ": ";
//start -- Extension points related
public static final String LEFT_PARENTHESIS = "(";
public static final String RIGHT_PARENTHESIS = ")";
	
	/**
	 * Extension ids, element names and attribute names for this section, all case-sensitive texts.
	 * For example, the class attribute EXTENTION_NODE_TREE_EDITOR_MODEL_INITIALISER_CLASS is
	 * Initialiser with a capital I, while EXTENSION_ASM_INITIALIZER_CLASS is initialiser.
	 */
	public static String EXTENTION_NODE_TREE_EDITOR_MODEL_INITIALISER="extensionASCPostInitialiser";
	
	public static String EXTENSION_ASM_INITIALIZER="extensionASMInitializer";
	public static String EXTENSION_ASM_INITIALIZER_ELEMENT="ASMInitialiser";
	public static String EXTENSION_ASM_INITIALIZER_CLASS="initialiser";
	
	
	public static String EXTENTION_NODE_TREE_EDITOR_MODEL_INITIALISER_CLASS = "Initialiser";	
	
	public static String EXTENTION_NODE_TREE_EDITOR_MODEL_INITIALISER_ELEMENT="ASCPostInitialiser";
	
	public static String EXTENSION_LOOKUP_PATH_PROVIDER="extensionLookupPathProvider";
	
	public static String EXTENSION_LOOKUP_PATH_PROVIDER_ELEMENT="lookupPathProvider";
	
	public static String EXTENSION_LOOKUP_PATH_PROVIDER_CLASS="providerClass";
	
	
	
	/**
	 * The factory class attribute text ASCControlProviderFactoryClass differs from the element
	 * name ASCControlProviderFactory only by the Class suffix.
	 */
	public static String EXTENSION_CONTROL_PROVIDER_FACTORY_PROVIDER="extensionASCControlProvider";
	
	
	public static String EXTENSION_CONTROL_PROVIDER_FACTORY_CLASS="ASCControlProviderFactoryClass";
	
	public static String EXTENSION_CONTROL_PROVIDER_FACTORY_ELEMENT="ASCControlProviderFactory";
	
	
	
	
	/**
	 * Decorator extension id; the NODE_DECORATOR_ names that follow are its attribute and element
	 * names. NODE_DECORATOR_ATTRIBUTE_ID is lower-case id, distinct from ID_ATTRIBUTE. The
	 * PRIORITY_CLASS and PRIORITY_XPATH names share their texts class and xpath with TYPE_CLASS
	 * and EXTERNAL_VALIDATION_XML_PATH.
	 */
	public static String EXTENTION_NODE_DECORATOR_ID = "extensionNodeDecorator";
	//constants for extension layer decorator
	public static String NODE_DECORATOR_ATTRIBUTE_ID = "id";
	
	public static String NODE_DECORATOR_ATTRIBUTE_ICON_ID = "iconId";
	
	public static String NODE_DECORATOR_ATTRIBUTE_ICON_URL = "url";
	
	public static String NODE_DECORATOR_ATTRIBUTE_PROVIDER_CLASS = "provider";
	
	public static String NODE_DECORATOR_ATTRIBUTE_SELECTOR = "selector";
	
	public static String NODE_DECORATOR_ATTRIBUTE_ICONS = "Icons";
	
	public static String NODE_DECORATOR_ATTRIBUTE_DECORATIONS = "Decorations";
	
	public static String NODE_DECORATOR_ATTRIBUTE_DECORATION = "decoration";
	
	public static String NODE_DECORATOR_ATTRIBUTE_COLOR = "color";
	
	/**
	 * Capitalised style values, unlike the lower-case attribute names around them.
	 */
	public static String NODE_DECORATOR_FONT_BOLD = "Bold";
	
	public static String NODE_DECORATOR_FONT_ITALIC = "Italic";
	
	public static String NODE_DECORATOR_ATTRIBUTE_FONT = "font";
	
	public static String NODE_DECORATOR_ATTRIBUTE_PRIORITY_CLASS = "class";
	
	public static String NODE_DECORATOR_ATTRIBUTE_PRIORITY_XPATH = "xpath";
	
	public static String NODE_DECORATOR_ATTRIBUTE_DECORATION_PRIORITY = "decorationPriority";
	
	public static String NODE_DECORATOR_ATTRIBUTE_INHERITABLE = "inheritable";
	
	public static String NODE_DECORATOR_ATTRIBUTE_EXTENSION_NAME = "extensionName";
	
	public static String NODE_DECORATOR_ATTRIBUTE_STORE_IN_CACHE = "storeInCache";
	
	
	
	public static String PLUGIN_XML = "PluginXml";
	
	public static String EXTENSION_LAYER_DECORATOR = "LayerDecorator";
	
	/**
	 * Tree expansion depths of 3, 5 and 10. The full-tree default below is 5, the same as
	 * EXPAND_FIVE.
	 */
	public static final int EXPAND_THREE = 3;
	public static final int EXPAND_FIVE = 5;
	public static final int EXPAND_TEN = 10;
	
	
	public static final int EXPAND_FOR_FULL_TREE_DEFAULT_VALUE = 5;
	
	/**
	 * The text of this preference key, EXPAND_PREFERENCE_FOR_FULL_TREE, is not the field name,
	 * whereas EXPAND_PREFERENCE_FOR_FILTERED_TREE holds its own name.
	 */
	public static final String NUM_LEVELS_TO_EXPAND = "EXPAND_PREFERENCE_FOR_FULL_TREE";
	
	public static final String EXPAND_PREFERENCE_FOR_FILTERED_TREE = "EXPAND_PREFERENCE_FOR_FILTERED_TREE";

//-- end of extension points related
	
	
	public static final String LOOKUP_PATH = "LOOKUP_PATH";
	
	/**
	 * Same key as SYSTEM_PROPERTY_MELLANO_CONFIG_PATH.
	 */
	public static final String SYSTEM_PROP_LOOKUP_PATH = "mellano.config.path";
	/**
	 * As an environment variable name this is meant for System.getenv, separate from the system
	 * property key SYSTEM_PROP_LOOKUP_PATH above it.
	 */
	public static final String ENV_VARIABLE_LOOKUP_PATH = "ACFG_PATH";
	
	//Image Object constants
	
	public static final String IMG_OBJ_SEPARATOR = "IMG_OBJ_SEPARATOR";
	/**
	 * Image keys whose text is the field name itself; IMG_OBJ_SEPARATOR above follows the same
	 * rule.
	 */
	public static final String IMG_LCL_VIEW_MENU = "IMG_LCL_VIEW_MENU";
	
}
