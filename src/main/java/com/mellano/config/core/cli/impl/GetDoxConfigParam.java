/*
 * Reads named configuration parameters from a database-backed configuration store and appends them
 * to the command output. executeImpl checks the arguments, sets JDBC system properties, builds one
 * filter from the environment, instance, component and configuration-name flags, and picks
 * configuration type 1 or 2. retrieveDoxConfig then may create an ASM security context, fetches
 * either a node tree (type 1) or a Properties set (type 2), and passes the first result to one of
 * two printers that append lines to m_outputRes. System properties are the shared state:
 * getSecurityContext sets several of them, clearSecurityContext removes them in a finally block,
 * and the tree printer checks one of them to decide whether to decrypt values.
 */
package com.mellano.config.core.cli.impl;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.central.ConfigurationProvider;
import com.mellano.config.central.context.ASCConfigContext;
import com.mellano.config.central.context.ASCConfigContextImpl;
import com.mellano.config.central.context.ConfigContext;
import com.mellano.config.central.context.PropertiesConfigContext;
import com.mellano.config.central.context.PropertiesConfigContextImpl;
import com.mellano.config.central.context.security.ISecurityContext;
import com.mellano.config.central.context.security.LoginSecurityContext;
import com.mellano.config.central.context.security.impl.ASMTicketSecurityContext;
import com.mellano.config.central.entry.ASCConfigEntry;
import com.mellano.config.central.entry.PropertiesConfigEntry;
import com.mellano.config.central.entry.list.ASCConfigEntryList;
import com.mellano.config.central.entry.list.PropertiesConfigEntryList;
import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.central.filter.ConfigFilter;
import com.mellano.config.central.filter.ConfigFilterImpl;
import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.CommandDesc;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.cli.ReturnCodes;
import com.mellano.config.core.exception.ArgumentsException;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.security.AbstractAPISecurityContext;
import com.mellano.config.core.util.security.UAMSSecurityContext;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/** The acfg_getdoxconfigparam command of the Configuration CLI. */
public class GetDoxConfigParam extends CommandBase {

	// Input arguments

	public static final String GET_VALUE_SHORT = "-v";
	public static final String GET_VALUE_LONG = "--val";
	public static final String LIST_PARAMETERS_SHORT = "-l";
	public static final String LIST_PARAMETERS_LONG = "--list";
	public static final String DB_CONNECT_STRING_SHORT = "-dbc";
	public static final String DB_CONNECT_STRING_LONG = "--dbconnect";
	public static final String ENVIRONMENT_ID_SHORT = "-eid";
	public static final String ENVIRONMENT_ID_LONG = "--environmentid";
	public static final String INSTANCE_ID_SHORT = "-iid";
	public static final String INSTANCE_ID_LONG = "--instanceid";
	public static final String COMPONENT_NAME_SHORT = "-cn";
	public static final String COMPONENT_NAME_LONG = "--componentname";
	public static final String CONFIG_NAME_SHORT = "-cfn";
	public static final String CONFIG_NAME_LONG = "--configurationname";
	public static final String CONFIG_TYPE_SHORT = "-cft";
	public static final String CONFIG_TYPE_LONG = "--configurationtype";

	/**
	 * Several parameter names may be given; each unnamed argument is looked up on its own, and its
	 * lines are appended in argument order.
	 */
	public static final String HELP_LINE_HEADER = "Usage: acfg_getdoxconfigparam [options] <param xpath / name> [<param xpath / name> ..]";

	/**
	 * The ASM flags are all optional and are read only by getSecurityContext; without -ah no
	 * security context is created at all.
	 */
	public static final String ASM_HOME_SHORT = "-ah";
	public static final String ASM_HOME_LONG = "--asmhome";
	public static final String ASM_TEMPLATE_SHORT = "-at";
	public static final String ASM_TEMPLATE_LONG = "--asmtemplate";
	public static final String ASM_USER_LONG = "--asmusername";
	public static final String ASM_USER_SHORT = "-au";
	public static final String ASM_PASSWORD_LONG = "--asmpassword";
	public static final String ASM_PASSWORD_SHORT = "-ap";

	/** {@inheritDoc} */
	@Override
	public String getHelpLineHeader() {
		return HELP_LINE_HEADER;
	}

	/** CTOR for GetDoxConfigParam. Passes the given arguments array to it's super class to parse it.
	 * 
	 * @param argsLine - CLI arguments for the tool */
	public GetDoxConfigParam(String[] argsLine) {
		super(argsLine);
	}

	/** {@inheritDoc} */
	@Override
	protected void addGeneralArgs() {
		// Replaces m_validOptions with a descriptor whose general flags are only -h and -f.
		m_validOptions = new CommandDesc(new FlagInfo[] {
				new FlagInfo("--help", "-h", false, false, null,
						m_cliLogger.format("config_CliHelpFlagDesc")),
				new FlagInfo("--file", "-f", true, false, null,
						m_cliLogger.format("config_CliInputFlagDesc"))});
	}

	/** The acfg_getdoxconfigparam valid arguments. */
	@Override
	public FlagInfo[] getValidArgs() {
		// Every flag here except -v and -l carries a value; -cft selects 1 for a node tree or 2
		// for a properties set, and -v and -l choose what the printers write for each match.
		return new FlagInfo[] {
				new FlagInfo(DB_CONNECT_STRING_LONG, DB_CONNECT_STRING_SHORT, true, false, null,
						m_cliLogger.format("config_CliDbConnectStringFlagDesc")),
				new FlagInfo(ENVIRONMENT_ID_LONG, ENVIRONMENT_ID_SHORT, true, false, null,
						m_cliLogger.format("config_CliEnvironmentIdFlagDesc")),
				new FlagInfo(INSTANCE_ID_LONG, INSTANCE_ID_SHORT, true, false, null,
						m_cliLogger.format("config_CliInstanceIdFlagDesc")),
				new FlagInfo(COMPONENT_NAME_LONG, COMPONENT_NAME_SHORT, true, false, null,
						m_cliLogger.format("config_CliComponentNameFlagDesc")),
				new FlagInfo(CONFIG_NAME_LONG, CONFIG_NAME_SHORT, true, false, null,
						m_cliLogger.format("config_CliConfigNameFlagDesc")),
				new FlagInfo(ASM_HOME_LONG, ASM_HOME_SHORT, true, false, null,
						m_cliLogger.format("config_CliASMHomeFlagDesc")),
				new FlagInfo(ASM_TEMPLATE_LONG, ASM_TEMPLATE_SHORT, true, false, null,
						m_cliLogger.format("config_CliASMTemplateFlagDesc")),
				new FlagInfo(ASM_USER_LONG, ASM_USER_SHORT, true, false, null,
						m_cliLogger.format("config_CliASMUsernameFlagDesc")),
				new FlagInfo(ASM_PASSWORD_LONG, ASM_PASSWORD_SHORT, true, false, null,
						m_cliLogger.format("config_CliASMPasswordFlagDesc")),
				new FlagInfo(CONFIG_TYPE_LONG, CONFIG_TYPE_SHORT, true, false, null,
						m_cliLogger.format("config_CliConfigTypeFlagDesc")),
				new FlagInfo(GET_VALUE_LONG, GET_VALUE_SHORT, false, true, null,
						m_cliLogger.format("config_CliGetParamValueFlagDesc")),
				new FlagInfo(LIST_PARAMETERS_LONG, LIST_PARAMETERS_SHORT, false, false, null,
						m_cliLogger.format("config_CliListParamsFlagForGetDoxConfigParamDesc")),
				new FlagInfo("--out", "-o", true, false, null,
						m_cliLogger.format("config_CliOutFlagDesc"))};
	}

	/** {@inheritDoc} */
	@Override
	public int executeImpl() throws ConfigException {
		int retCode = 0;
		List paramNames = m_validOptions.getUnnamedPrmPathLst();

		// At least one parameter name is required; an empty list logs an error and returns 100
		// before any system property is set or any lookup is attempted.
		if (ConfigUtil.isEmptyList(paramNames)) {
			m_cliLogger.error("config_EmptyParamName");
			return 100;
		}

		// If neither get value nor list are set, get value is the default.
		if (!m_validOptions.isFlagUsedInCommand(GET_VALUE_SHORT)
				&& !m_validOptions.isFlagUsedInCommand(LIST_PARAMETERS_SHORT)) {
			// These defaults are registered only when neither flag was given, so an explicit -v or
			// -l is never mixed with these entries.
			m_validOptions.addDefaultFlags(new FlagInfo[] {
					new FlagInfo(GET_VALUE_LONG, GET_VALUE_SHORT, false, true, null, 
							m_cliLogger.format("config_CliGetNodeValueFlagDesc")),
					new FlagInfo(LIST_PARAMETERS_LONG, LIST_PARAMETERS_SHORT, false, false, null,
							m_cliLogger.format("config_CliListParamsFlagDesc"))});
		}
		System.setProperty("jdbc.drivers", "oracle.jdbc.OracleDriver"); 
		// The connect string is checked while the URL is built, so a missing or malformed -dbc
		// throws here, after jdbc.drivers is already set; for example "u/p@host:1521:svc" gives
		// the URL "db:jdbc:oracle:thin:u/p@host:1521:svc".
		System.setProperty("mellano.config.url", "db:jdbc:oracle:thin:" + getDbConnectString());
		// The filter and type readers throw ArgumentsException for missing or bad flags; only
		// DoxConfigException is caught below, so argument errors leave this method instead of
		// becoming return code 1.
		List<ConfigFilter> filters = prepareDoxConfigFilter();
		int configurationType = getConfigurationType();
		
		try {
			retCode = retrieveDoxConfig(paramNames, filters, configurationType); 
		} catch (DoxConfigException e) {
			// A provider failure is reported with its message and mapped to return code 1, not to
			// the 100 used for argument problems.
			m_cliLogger.error("config_CliErrorMessages", new Object[] {e.getMessage() });
			retCode = 1;
		}

		return retCode;
	}

	/**
	 * Chooses the provider call by configuration type; the try/finally makes the security context
	 * cleanup run on every exit, including the early returns of 1 and exceptions from the
	 * provider.
	 */
	private int retrieveDoxConfig(List paramNames, List<ConfigFilter> filters, int configurationType) throws ConfigException, DoxConfigException { 
		int retCode = 0;
		ConfigContext doxConfigCtx = null;
		AbstractAPISecurityContext ascAPICtx = null;
		try {
		switch (configurationType) {
		case 1 : {
			// Without -ah, getSecurityContext returns null and getDoxConfigCtx then returns null
			// too, so the provider is called with a null context.
			ascAPICtx = getSecurityContext();			
			doxConfigCtx = getDoxConfigCtx(true, ascAPICtx);			
			ASCConfigEntryList ascResultList = ConfigurationProvider.getConfigurationTree(filters, (ASCConfigContext) doxConfigCtx);
			// A null result, a null inner list or an empty list all count as no configuration
			// found; when several entries match, only the first one is read.
			if ((ascResultList == null) || (ascResultList.getList() == null) || (ascResultList.getList().isEmpty())) {				
				m_cliLogger.error("config_CliNoConfigurationsFound");
				return 1;
			}
			ConfigManager mngr = ascResultList.getList().get(0).getEntryData(); 
			// The manager is given the same security context that was used to obtain the ticket
			// before its root is searched.
			mngr.setSecurityContext(ascAPICtx);
			retCode = retrieveParamsValuesFromASCFile(mngr.getRoot(), paramNames); 
			break;
		}
		case 2 : {			
			ascAPICtx = getSecurityContext();		
			doxConfigCtx = getDoxConfigCtx(false, ascAPICtx);			
			// Same flow as type 1, but the first entry's data is a flat Properties object and no
			// security context is attached to it.
			PropertiesConfigEntryList propertiesResultList = ConfigurationProvider.getConfigurationProperties(filters, (PropertiesConfigContext) doxConfigCtx); 
			if ((propertiesResultList == null) || (propertiesResultList.getList() == null) || (propertiesResultList.getList().isEmpty())) { 				
				m_cliLogger.error("config_CliNoConfigurationsFound"); 
				return 1;
			}
			retCode = retrieveParamsValuesFromPropertiesResultListFile(propertiesResultList.getList().get(0).getEntryData(), paramNames); 
			break;
		}
		default : {
			return 0;
		}
		}
		} finally {
		// Runs with a null argument when no context was created, which clearSecurityContext treats
		// as nothing to do.
		clearSecurityContext(ascAPICtx);
		}
		return retCode;
	}

	private void clearSecurityContext(AbstractAPISecurityContext ascAPICtx) throws ConfigException {
		if (ascAPICtx != null) {
			// After a failed login there is no session, and a logout would hide the login error.
			if (ascAPICtx.isInitialized()) {
				ascAPICtx.logout();
			}
			// Property removal sits inside the null check, matching getSecurityContext, which sets
			// these properties only in the same -ah case that creates a context.
			System.getProperties().remove("mellano.system.home");
			System.getProperties().remove("mellano.uams.config.resource");
			System.getProperties().remove("mellano.uams.startup.password");	
		}
	}

	/**
	 * Returns null when there is no security context; otherwise wraps the context's ASM ticket in
	 * an ASMTicketSecurityContext inside a new tree or properties context chosen by isASCContext.
	 */
	private ConfigContext getDoxConfigCtx(boolean isASCContext, AbstractAPISecurityContext ctx) throws ConfigException {
		if (ctx == null) {
			return null;
		}
		ConfigContext doxConfigCtx = null;
		if(isASCContext) {
			doxConfigCtx = new ASCConfigContextImpl();
		} else {
			doxConfigCtx = new PropertiesConfigContextImpl();
		}
		ISecurityContext doxConfigInternalCtx = new ASMTicketSecurityContext(ctx.getAsmTicket());
		doxConfigCtx.setSecurityContext(doxConfigInternalCtx);
		return doxConfigCtx;
	}

	/**
	 * Returns null unless -ah is given. With a home and a missing user or password, or the user
	 * "SysCtcUser", the default file template and the "SysCtcUser" context are used and -at is
	 * ignored. Otherwise the -at value, or the default file template when -at is absent, becomes
	 * the resource property and a login context is created.
	 */
	private AbstractAPISecurityContext getSecurityContext() throws ArgumentsException {
		// Each value is the first value of its flag, or null when the flag is absent.
		String ASMHome = getNonMandatoryValue(ASM_HOME_SHORT, ASM_HOME_LONG);
		String ASMTemplate = getNonMandatoryValue(ASM_TEMPLATE_SHORT, ASM_TEMPLATE_LONG);
		String ASMUser = getNonMandatoryValue(ASM_USER_SHORT, ASM_USER_LONG);
		String ASMPassword = getNonMandatoryValue(ASM_PASSWORD_SHORT, ASM_PASSWORD_LONG);

		AbstractAPISecurityContext ctx = null;
		if (!ConfigUtil.isEmptyString(ASMHome)) {
			// The home property is set before either context is built, and its presence later
			// makes retrieveParamsValuesFromASCFile decrypt encrypted nodes.
			System.setProperty("mellano.system.home", ASMHome);				
			// For example, -ah with -au admin but no -ap takes this branch and uses the SysCtcUser
			// context rather than admin.
			if (ConfigUtil.isEmptyString(ASMUser) || ConfigUtil.isEmptyString(ASMPassword) || "SysCtcUser".equals(ASMUser)) {
				System.setProperty("mellano.uams.config.resource", UAMSSecurityContext.ASM_DEFAULT_FILE_TEMPLATE);						
				ctx = new UAMSSecurityContext("SysCtcUser", "ASC");
			} else {
				System.setProperty("mellano.uams.config.resource", ConfigUtil.isEmptyString(ASMTemplate)
						? UAMSSecurityContext.ASM_DEFAULT_FILE_TEMPLATE : ASMTemplate);
				ctx = new LoginSecurityContext(ASMUser, ASMPassword);						
			}
		}			
		return ctx;
	}
	
	/**
	 * Builds a single filter from -eid, -iid, -cn and -cfn, all mandatory; the first missing one,
	 * in that order, raises ArgumentsException naming its short and long forms.
	 */
	private List<ConfigFilter> prepareDoxConfigFilter() throws ArgumentsException {
		String environmentId = getMandatoryValue(ENVIRONMENT_ID_SHORT, ENVIRONMENT_ID_LONG);
		// The environment ID is also published as a system property, which clearSecurityContext
		// does not remove.
		System.setProperty("mellano.config.environmentID", environmentId);
		ConfigFilter filter = new ConfigFilterImpl();
		filter.setEnvironmentId(environmentId);
		filter.setInstanceId(getMandatoryValue(INSTANCE_ID_SHORT, INSTANCE_ID_LONG));
		filter.setComponentId(getMandatoryValue(COMPONENT_NAME_SHORT, COMPONENT_NAME_LONG));
		filter.setConfigurationName(getMandatoryValue(CONFIG_NAME_SHORT, CONFIG_NAME_LONG));
		List<ConfigFilter> filters = new LinkedList<ConfigFilter>();
		filters.add(filter);
		return filters;
	}

	/**
	 * Prints each requested key of the properties set; an empty name aborts, while a missing key
	 * is reported and skipped.
	 */
	private int retrieveParamsValuesFromPropertiesResultListFile(Properties properties, List params) { 
		Iterator iter  = params.iterator();
		String paramName = "";
		int retCode = 0;
		while (iter.hasNext()) {
			paramName = (String) iter.next();
			if (ConfigUtil.isEmptyString(paramName)) {				
				m_cliLogger.error("config_EmptyParamName");		
				// Stops at the first empty name with 100, skipping later names while keeping lines
				// already appended to m_outputRes.
				return 100;
			}
			if (!properties.containsKey(paramName)) {
				m_cliLogger.error("config_ParamNotFound",new Object[] {paramName});				
				// The loop keeps going, so retCode stays MISSING_NODE once any name is missing,
				// even when later names are found.
				retCode = ReturnCodes.MISSING_NODE;
				continue;
			}
			String paramValue =	properties.getProperty(paramName);
			if (ConfigUtil.isEmptyString(paramValue)) { 	
				paramValue = ""; 	
			}
			// With both flags the line is name, tab, value; with -v only the value; with -l only
			// the name; with neither nothing is written; for example key db.port=1521 with both
			// gives "db.port\t1521\r\n".
			if (m_validOptions.isFlagUsedInCommand(GET_VALUE_SHORT) && m_validOptions.isFlagUsedInCommand(LIST_PARAMETERS_SHORT)) {
				m_outputRes.append(paramName).append("\t").append(paramValue).append("\r\n");				
			} else if (m_validOptions.isFlagUsedInCommand(GET_VALUE_SHORT)) {				
				m_outputRes.append(paramValue).append("\r\n");						
			} else if (m_validOptions.isFlagUsedInCommand(LIST_PARAMETERS_SHORT)) {				
				m_outputRes.append(paramName).append("\r\n");						
			} 			
		}
		return retCode;
	}

	/**
	 * Missing -cft means type 1; "-cft 3" parses but fails the range check, and "-cft abc" fails
	 * parsing, both raising the same wrong-value ArgumentsException.
	 */
	private int getConfigurationType() throws ArgumentsException{		
		List configurationTypeList = m_validOptions.getPrm(CONFIG_TYPE_LONG);
		String configurationType = "";
		if (!ConfigUtil.isEmptyList(configurationTypeList)) {
			configurationType = (String) configurationTypeList.get(0);
		} else {
			configurationType = "1";
		}
		int intConfigurationType = 1;
		try {
			intConfigurationType = Integer.parseInt(configurationType);
		} catch (NumberFormatException e) {
			throw new ArgumentsException(m_cliLogger.format("config_WrongValueOfFlag", new Object[] {CONFIG_TYPE_SHORT + "," + CONFIG_TYPE_LONG }));						
		}
		if (!((intConfigurationType >= 1) && (intConfigurationType <= 2))) {
			throw new ArgumentsException(m_cliLogger.format("config_WrongValueOfFlag", new Object[] {CONFIG_TYPE_SHORT + "," + CONFIG_TYPE_LONG }));						
		}
		return intConfigurationType;
	}
	
	/**
	 * When a flag is repeated, only its first value is returned.
	 */
	private String getMandatoryValue(String mandatoryFlagShort, String mandatoryFlagLong) throws ArgumentsException {
		List environmentIdList = m_validOptions.getPrm(mandatoryFlagShort);
		if (ConfigUtil.isEmptyList(environmentIdList)) {
			throw new ArgumentsException(m_cliLogger.format("config_CliPkgMandatoryFlag", new Object[] {mandatoryFlagShort + "," + mandatoryFlagLong}));
		}
		return (String) environmentIdList.get(0);
	}
	
	/**
	 * Same lookup as getMandatoryValue but yields null instead of throwing.
	 */
	private String getNonMandatoryValue(String mandatoryFlagShort, String mandatoryFlagLong) throws ArgumentsException {
		List list = m_validOptions.getPrm(mandatoryFlagShort);
		if (ConfigUtil.isEmptyList(list)) {
			return null;
		}
		return (String) list.get(0);
	}
	
	private String getDbConnectString() throws ConfigException {
		List dbConnectStringList = m_validOptions.getPrm(DB_CONNECT_STRING_LONG);
		if (ConfigUtil.isEmptyList(dbConnectStringList)) {
			throw new ArgumentsException(m_cliLogger.format("config_CliPkgMandatoryFlag", new Object[] { DB_CONNECT_STRING_SHORT + "," + DB_CONNECT_STRING_LONG}));
		}
		String dbConnectString = (String) dbConnectStringList.get(0);
		// Requires user/password@host:port:name with no whitespace and a numeric port;
		// "u/p@host:1521:svc" passes, while "u/p@host:svc" fails because the digits and second
		// colon are missing.
		if (!dbConnectString.matches("\\S+/\\S+@\\S+:\\d+:\\S+")) {
			throw new ArgumentsException(m_cliLogger.format("config_WrongDbConnectStringFormat", new Object[] { DB_CONNECT_STRING_SHORT + "," + DB_CONNECT_STRING_LONG}));
		}
		return dbConnectString;
	}
	
	/**
	 * Prints every node matching each name in the tree; the root must be an ExpandedNode, since
	 * the lookup method is called through that cast.
	 */
	private int retrieveParamsValuesFromASCFile(CNode root, List params) throws ConfigException {
		Iterator iter  = params.iterator();
		String paramName = "";
		int retCode = 0;
		while (iter.hasNext()) {
			paramName = (String) iter.next();
			if (ConfigUtil.isEmptyString(paramName)) {				
				m_cliLogger.error("config_EmptyParamName");		
				return 100;
			}
			// One name can match several nodes, and each match produces its own output line.
			List res = ((ExpandedNode) root)
					.getNodesWithinEffRootAllChildrenNoTemplates(paramName);
			if (ConfigUtil.isEmptyList(res)) {
				m_cliLogger.error("config_ParamNotFound",new Object[] {paramName});				
				retCode = ReturnCodes.MISSING_NODE;
				continue;
			}
			
			Iterator iterNodesVal = res.iterator();
			CNode tmpNode = null;
			while (iterNodesVal.hasNext()) {			
				tmpNode = (CNode) iterNodesVal.next();
				String paramValue =	null;
				// Encrypted nodes are decrypted only when mellano.system.home is set, which in
				// this class happens only when -ah was given; otherwise the stored string is
				// printed as is.
				if ((System.getProperty("mellano.system.home") != null) && (tmpNode.isEncrypted())) { 
					paramValue = tmpNode.getDecryptedValue(); 
				} else { 
					paramValue = tmpNode.getString(); 
				}
				if (ConfigUtil.isEmptyString(paramValue)) { 	
					paramValue = ""; 	
				}
				// Unlike the properties printer, list mode writes the matched node's path rather
				// than the name that was asked for.
				if (m_validOptions.isFlagUsedInCommand(GET_VALUE_SHORT) && m_validOptions.isFlagUsedInCommand(LIST_PARAMETERS_SHORT)) {
					m_outputRes.append((tmpNode).getPath()).append("\t").append(paramValue).append("\r\n");				
				} else if (m_validOptions.isFlagUsedInCommand(GET_VALUE_SHORT)) {				
					m_outputRes.append(paramValue).append("\r\n");						
				} else if (m_validOptions.isFlagUsedInCommand(LIST_PARAMETERS_SHORT)) {				
					m_outputRes.append((tmpNode).getPath()).append("\r\n");						
				} 
			}
		}
		return retCode;
	}
	
	/**
	 * Holds the ASM home, template, user name and password as public fields with no logic; as a
	 * non-static inner class, each instance needs an enclosing GetDoxConfigParam.
	 */
	public class SecurityContextDataType {
		public String mASMHome;
		public String mASMTemplate;
		public String mUserName;
		public String mPassword;
	}
}
