package com.mellano.config.core.cli;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.CorruptedFileException;
import com.mellano.config.core.exception.IncludeFileNotFoundException;
import com.mellano.config.core.exception.InvalidConfigFileVersionException;
import com.mellano.config.core.exception.ReadOnlyConfigResourceException;
import com.mellano.config.core.exception.RootResourceNotFoundException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.util.ConfigClassLoader;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.util.security.GUIUAMSSecurityContext;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The purpose of this class is to hold the general implementation for the configuration management commands.
 *
 */
public abstract class CommandBase {
	/**
	 * Configuration root node
	 */
	protected CNode m_configRootNode = null;

	/**
	 * Description of the flags accepted by the command.
	 */
	protected CommandDesc m_validOptions = null;
	protected IConfigLogger m_cliLogger = null;
	protected ConfigManager m_configMng = null;
	protected StringBuffer m_outputRes = new StringBuffer("");
	private String[] m_argsLine = null;
	
	
	public static final String OUT_SHORT 					= "-o";						//strings used to parse output options
	public static final String OUT_LONG 						= "--out";						//strings used to parse output options
	public static final String CONF_PATH_SHORT 				= "-P";
	public static final String CONF_PATH_LONG 				= "--confpath";
	public static final String NO_MISSING_FILES_SHORT 		= "-m";
	public static final String NO_MISSING_FILES_LONG 		= "--nomissingfiles";
	public static final String PRINT_HELP_SHORT 				= "-h";
	public static final String PRINT_HELP_LONG 				= "--help";
	public static final String CONFIG_CONTEXT_SHORT 			= "-C";
	public static final String CONFIG_CONTEXT_LONG 			= "--configContext";
	public static final String READ_COMMAND_FROM_FILE_SHORT 	= "-f";
	public static final String READ_COMMAND_FROM_FILE_LONG 	= "--file";
	public static final String CONF_ROOT_FILE_SHORT 			= "-G";
	public static final String CONF_ROOT_FILE_LONG 			= "--configRootFile";
	private static final String  DEF_CONFIG_ROOT_FILE 			= "root.conf";
	public static final String VALIDATE_EXIT_POINT_SHORT 	= "-vep";
	public static final String VALIDATE_EXIT_POINT_LONG 		= "--validateexitpoint";
	public static final String FORCE_WRITE_SHORT 			= "-F";
	public static final String FORCE_WRITE_LONG 				= "--enforcewrite";
	public static final String NO_EXPRESSION_SHORT			= "-E";	
	public static final String NO_EXPRESSION_LONG			= "--noexpr";
	public static final String EXT_CLASSPATH_SHORT			= "-xcp";
	public static final String EXT_CLASSPATH_LONG			= "--externalclasspath";

	//UAMS
	public static final String ASM_HOME_SHORT = "-ah";
	public static final String ASM_HOME_LONG = "--asmhome";
	public static final String ASM_TEMPLATE_SHORT = "-at";
	public static final String ASM_TEMPLATE_LONG = "--asmtemplate";
	

	/**
	 * addGeneralArgs is overridable and runs here, before subclass field initializers, so an
	 * override must not rely on subclass fields.
	 */
	protected CommandBase(String []argsLine){
		m_argsLine = argsLine;

		//logger named after the concrete command class
		m_cliLogger = ConfigLogManager.getInstance().getLogger( this.getClass().getName() );
		
		addGeneralArgs();
	}
	
	/**
	 * Adds the general arguments that are common to the different commands
	 */
	protected void addGeneralArgs(){
		m_validOptions = new CommandDesc(new FlagInfo[]{
							new FlagInfo(CONF_PATH_LONG, CONF_PATH_SHORT, true, false, null,m_cliLogger.format("config_CliConfPathFlagDesc") ), 
							new FlagInfo(CONF_ROOT_FILE_LONG, CONF_ROOT_FILE_SHORT, true, false, null, m_cliLogger.format("config_CliConfRootFileFlagDesc") ), 
							new FlagInfo(NO_MISSING_FILES_LONG, NO_MISSING_FILES_SHORT, false, false, null,m_cliLogger.format("config_CliNoMissingFilesFlagDesc") ),
							new FlagInfo(PRINT_HELP_LONG, PRINT_HELP_SHORT, false,false, null,m_cliLogger.format("config_CliHelpFlagDesc")), 
							new FlagInfo(CONFIG_CONTEXT_LONG, CONFIG_CONTEXT_SHORT, true, false, null,m_cliLogger.format("config_CliConfigContextFlagDesc")), 
							new FlagInfo(READ_COMMAND_FROM_FILE_LONG, READ_COMMAND_FROM_FILE_SHORT, true, false, null,m_cliLogger.format("config_CliInputFlagDesc") ),
							new FlagInfo(EXT_CLASSPATH_LONG, EXT_CLASSPATH_SHORT, true, false, null,m_cliLogger.format("config_CliExtClasspathFlagDesc") ),
							
							//UAMS
							new FlagInfo(ASM_HOME_LONG, ASM_HOME_SHORT, true, false, null, m_cliLogger.format("config_CliASMHomeFlagDesc")),
							new FlagInfo(ASM_TEMPLATE_LONG, ASM_TEMPLATE_SHORT, true, false, null,m_cliLogger.format("config_CliASMTemplateFlagDesc") )
					}); 
	}
	
	
	/**
	 * Get usage string for configuration management command
	 * @return - header line string
	 */
	public abstract String getHelpLineHeader();
	
	public abstract FlagInfo[] getValidArgs();
	
	/**
	 * Creates the help message for command
	 * 
	 */
	public void createHelpMessage(){
		// Adds text only when -h was given, one entry per registered flag, with general flags
		// first.
		if(m_validOptions.isFlagUsedInCommand(PRINT_HELP_SHORT)){
			String header = getHelpLineHeader() + "\r\n";
			m_outputRes.append(header);
			FlagInfo flags[] = m_validOptions.getValidFlags();
			for(int i=0; i<flags.length; i++){
				m_outputRes.append(" ")
				.append(flags[i].m_shortName).append(",")
				.append(flags[i].m_longName).append("\t")
				.append(formatCliHelpLine(flags[i].m_helpLine)).append("\r\n").append("\r\n");
			}
		}
	}
	
	/** Executes the specific command
	 * 
	 * @return the command's exit code
	 */
	public int execute(){
		// Exit code is executeImpl's result, or a fixed code from the catches below: 101 root
		// missing, 104 include missing, 102 corrupted, 103 bad version, 105 read-only, 100 other
		// ConfigException, 1 anything else.
		int retVal = 0;
		try{
			//first add the specific command valid args 
			m_validOptions.addAll(getValidArgs());
			
			//now parse the options
			m_validOptions.parse(m_argsLine);
			
			
			// Help skips executeImpl, so -h never loads configuration. printOutput then runs
			// inside the same try, so an output file error turns a successful command's code into
			// 100.
			if(m_validOptions.isFlagUsedInCommand(PRINT_HELP_SHORT)){
				createHelpMessage();
			}else{
				retVal = executeImpl();
			}
			
			//now we may have some output to print out
			printOutput();
		}
		catch (RootResourceNotFoundException e) {
			//log the specific error and break
			m_cliLogger.error("config_ConfigRootFileWasntFound", new Object[]{ m_configMng.getRootXmlURI() }, e );
			retVal = ReturnCodes.ROOT_NOT_FOUND;
		}
		catch (IncludeFileNotFoundException e) {
			//configuration file inclusion problem - general error
			retVal = ReturnCodes.MISSING_FILE;
		}
		catch (CorruptedFileException e) {
			//no version - general error
			retVal = ReturnCodes.MALFORMED_XML;
		}
		catch (InvalidConfigFileVersionException e) {
			//invalid version - general error
			retVal = ReturnCodes.INVALID_CONF_VERSION;
		}
		catch (ReadOnlyConfigResourceException e) {
			//failed in saving a read only file - general error
			m_cliLogger.error("config_CliErrorMessages", new Object[]{e.getMessage()});
			// 105 is also what validateConfig returns when all issues are customizations, so the
			// exit code alone does not tell the two cases apart.
			retVal = 105; 
		}
		catch (ConfigException e) {
			m_cliLogger.error("config_CliErrorMessages", new Object[]{e.getMessage()});
			retVal = 100;
		} catch (Throwable e) {
			m_cliLogger.error("config_CliErrorMessages", new Object[]{e.getMessage()});
			retVal = 1;
		}
		return retVal;
	}
	
	/**
	 * Executes the implementation of the specific command
	 * 
	 * @throws ConfigException
	 */
	abstract public int executeImpl() throws ConfigException;
	
	/**
	 * Prints the output to the right destination - the file given by the output flag, or the console
	 * @throws ConfigException 
	 */
	public void printOutput() throws ConfigException{
		// if there is no message at the output buffer, return, no need to continue
		if(m_outputRes.length() == 0) return;
		
		//get the option entered by the user
		List res = m_validOptions.getPrm(OUT_SHORT);
		
		//if the user do not enter any out - print to the console the output buffer 
		if(ConfigUtil.isEmptyList(res)){
			System.out.println(m_outputRes);
		}
		else{
			// Only the first -o value is used.
			String output = (String)res.get(0);
			File fName = new File (output);
			
			//if the file do not exist - create it
			if(!fName.exists())
			{
				try {
					fName.createNewFile();
				} catch (IOException e) {
					m_cliLogger.error("config_CreateFileFailed", new Object[]{output}, e);
					String message = m_cliLogger.format("config_CreateFileFailed", new Object[]{output});
					throw new ConfigException( message);
				}
			}
			// if the given file is not writable then throw an exception.
			else
			{
				// An existing path must be a regular file and writable; otherwise a
				// ConfigException goes up to execute.
				if (!fName.isFile())
				{
					m_cliLogger.error("config_DirectoryInsteadOfFile", new Object[]{fName});
					String message = m_cliLogger.format("config_DirectoryInsteadOfFile", new Object[]{output});
					throw new ConfigException( message);
				}
				if (!fName.canWrite())
				{
					m_cliLogger.error("config_GenFileIsNotWriteable", new Object[]{fName});
					String message = m_cliLogger.format("config_GenFileIsNotWriteable", new Object[]{output});
					throw new ConfigException( message);
				}
			}
			
			FileOutputStream fos = null;
			try {
				// FileOutputStream truncates an existing file, and getBytes below uses the
				// platform default charset.
				fos = new FileOutputStream(fName);
				
				//write the buffer to the user configured file
				fos.write(m_outputRes.toString().getBytes());
				fos.flush();
			} catch (IOException e) {
				// Write failures are logged and reported to execute as a ConfigException.
				m_cliLogger.error("config_WriteOutFileFailed", new Object[]{output}, e);
				String message = m_cliLogger.format("config_WriteOutFileFailed", new Object[]{output});
				throw new ConfigException( message);
			}
			finally {
				if(fos != null)
					try {
						fos.close();
					} catch (IOException e) {
						m_cliLogger.warning("config_CliErrorMessages", e);
					}
			}
		}
		
	}

	/**
	 * Get the output result
	 * @return the output buffer
	 */
	public StringBuffer getM_outputRes() {
		return m_outputRes;
	}
	
	/**
	 * Sets the most specific config context (if such exist in the command) 
	 * @param rootFilePath - given root file path
	 * @param context - the most specific context
	 * @param mutableConfigManager - indicates if to load the MutableConfigManager or the ConfigManager
	 * @throws ConfigException
	 */
	protected void setConfigContext(String rootFilePath,String context ,boolean mutableConfigManager) throws ConfigException
	{

		List rootFile = null;
		List treeContext = null;

		// The mutable manager is reset on every call through this overload, even when the plain
		// ConfigManager is requested.
		MutableConfigManager.reset();
		
		// Null or empty strings become null lists, which the private overload treats as absent.
		if (!ConfigUtil.isEmptyString(context)) {
			treeContext = new ArrayList();
			treeContext.add(context);
		}
		
		if (!ConfigUtil.isEmptyString(rootFilePath)) {
			rootFile = new ArrayList();
			rootFile.add(rootFilePath);
		}
		
		// This overload always resolves fully in the thread; only setLazyConfigContext passes
		// false.
		setConfigContext(rootFile,treeContext,mutableConfigManager, true);
	}

	/**
	 * Sets the most specific config context (if such exist in the command) 
	 * @param mutableConfigManager - indicates if to load the MutableConfigManager or the ConfigManager
	 * @throws ConfigException
	 */
	protected void setConfigContext(boolean mutableConfigManager) throws ConfigException
	{
		setConfigContext(m_validOptions.getPrm(CONF_PATH_SHORT),m_validOptions.getPrm(CONFIG_CONTEXT_SHORT),mutableConfigManager, true);
	}
	
	/**
	 * Sets the most specific config context (if such exist in the command) 
	 * @throws ConfigException
	 */
	protected void setLazyConfigContext() throws ConfigException
	{
        setConfigContext(m_validOptions.getPrm(CONF_PATH_SHORT),m_validOptions.getPrm(CONFIG_CONTEXT_SHORT),true, false);
	}

	/**
	 * Sets the most specific config context (if such exist in the command) 
	 * @param rootFilePath - given root file path
	 * @param context - the most specific context
	 * @param mutableConfigManager - indicates if to load the MutableConfigManager or the ConfigManager
	 * @param fullyResolveInThread - passed to the MutableConfigManager initialization
	 * @throws ConfigException
	 */
	private void setConfigContext(List rootFilePath,List context ,boolean mutableConfigManager, boolean fullyResolveInThread) throws ConfigException
	{
		//get the config manager for the most specific context
		if (mutableConfigManager)
		{
			// Only the first context value is used; an empty list falls back to the default
			// instance.
			if (!ConfigUtil.isEmptyList(context))
			{
				m_configMng = MutableConfigManager.getInstance((String)context.get(0));
			}
			else
			{
				m_configMng = MutableConfigManager.getInstance();
			}
		}
		else 
		{
			if(!ConfigUtil.isEmptyList(context)){
				m_configMng = ConfigManager.getInstance((String)context.get(0));
			}
			else{
				m_configMng = ConfigManager.getInstance();
			}
		}
		
		if(m_configMng != null){
			if (!ConfigUtil.isEmptyList(m_validOptions.getPrm(EXT_CLASSPATH_SHORT))) {
				setExternalJars();
			}
			
			// UAMS is set up only when both -ah and -at are given; either one alone just logs an
			// error and loading continues without a new security context.
			if(!ConfigUtil.isEmptyList(m_validOptions.getPrm(ASM_HOME_SHORT)) && !ConfigUtil.isEmptyList(m_validOptions.getPrm(ASM_TEMPLATE_SHORT))) {
				setUAMS(m_configMng);
			}else if (ConfigUtil.isEmptyList(m_validOptions.getPrm(ASM_HOME_SHORT)) && !ConfigUtil.isEmptyList(m_validOptions.getPrm(ASM_TEMPLATE_SHORT))) {
				m_cliLogger.error("config_CliUamsHomeNotProvided");
			} else if (!ConfigUtil.isEmptyList(m_validOptions.getPrm(ASM_HOME_SHORT)) && ConfigUtil.isEmptyList(m_validOptions.getPrm(ASM_TEMPLATE_SHORT))) {
				m_cliLogger.error("config_CliUamsTemplateNotProvided");
			}
			
			
			//check if the user ask to ignore missing segment files
			m_configMng.setIgnoreMissingSegmentFiles(m_validOptions.isFlagUsedInCommand(NO_MISSING_FILES_SHORT));
			
				
			// Set before initialize below, and removed when absent so a value left by an earlier
			// call in the same JVM does not carry over.
			if(!ConfigUtil.isEmptyList(rootFilePath))
				System.setProperty("mellano.config.path",(String)rootFilePath.get(0));
			else
			{
				Properties prop = System.getProperties();
				prop.remove("mellano.config.path");
				System.setProperties(prop);
			}
			
			if(!ConfigUtil.isEmptyList(m_validOptions.getPrm(CONF_ROOT_FILE_SHORT)))
				System.setProperty("mellano.config.root",(String)m_validOptions.getPrm(CONF_ROOT_FILE_SHORT).get(0));
			else
			{
				Properties prop = System.getProperties();
				prop.remove("mellano.config.root");
				System.setProperties(prop);
			}

			if (mutableConfigManager)
			{
				((MutableConfigManager)m_configMng).initialize(new XMLFileToResourceImpl(),true, true, fullyResolveInThread);
			}
			else 
			m_configMng.initialize(new XMLFileToResourceImpl());
			
			// A null root after initialize is reported as a ConfigException, which execute maps to
			// 100, not 101.
			m_configRootNode = m_configMng.getRoot();
			
		}else{
			m_cliLogger.error("config_ConfigManagerInitFailed");
			String message = m_cliLogger.format("config_ConfigManagerInitFailed");
			throw new ConfigException( message);
		}
		
		if(m_configRootNode == null){
			m_cliLogger.error("config_ConfigRootFileWasntFound", new Object[]{ m_configMng.getRootXmlURI() });
			String message = m_cliLogger.format("config_ConfigRootFileWasntFound", new Object[]{ m_configMng.getRootXmlURI() });
			throw new ConfigException( message);
		}
	
	}
	
	private void setExternalJars() {
		// Only the first -xcp value is used; a new class loader instance is created from it.
		String externalJarClassPath = (String)m_validOptions.getPrm(EXT_CLASSPATH_SHORT).get(0);
		ConfigClassLoader.createNewInstance(externalJarClassPath);
	}
	
	private void setUAMS(ConfigManager configMgr) {
		String tUAMSHome = (String)m_validOptions.getPrm(ASM_HOME_SHORT).get(0);
		String tUAMSTemplate = (String)m_validOptions.getPrm(ASM_TEMPLATE_SHORT).get(0);
		String UAMSHome = null;
		
		try {
			// The regex matches a single backslash, so "C:\asm\home" becomes "C:/asm/home".
			UAMSHome = tUAMSHome.replaceAll("\\\\", String.valueOf('/'));
			File file = new File(UAMSHome);
			// When the home directory is missing, the existing security context is left in place,
			// because logout only happens in the else branch.
			if(!file.exists()) {
				m_cliLogger.error("config_CliUamsHomeNotFound");
			}else {
				// The old context is logged out and cleared before the new one is set.
				uamsLogout(configMgr);
				GUIUAMSSecurityContext context = new GUIUAMSSecurityContext(UAMSHome, tUAMSTemplate,"SysCtcUser","ASC");
				configMgr.setSecurityContext(context);

			}
		} catch (ConfigException e) {
			m_cliLogger.error("config_CliErrorMessages", new Object[]{e.getMessage()});
		}
	}

	private void uamsLogout(ConfigManager configMgr) {
		try {
			// Any existing context must be a GUIUAMSSecurityContext. Another type raises
			// ClassCastException, which this catch does not handle.
			GUIUAMSSecurityContext securityContext = (GUIUAMSSecurityContext)configMgr.getSecurityContext();
			if(securityContext!=null) {
				securityContext.logout();
			}
		} catch (ConfigException e) {
			m_cliLogger.error("config_CliErrorMessages", new Object[]{e.getMessage()});
		}
		// Cleared even when logout failed.
		configMgr.setSecurityContext(null);
	}
	
	/**
	 * Runs validation on configuration.
	 * 
	 * @param tree  - input  content tree that should be validate.
	 * @return ret Code :
     *  0.	In case of no issues
     *  41.	In case of warnings.
     *  42.	In case of errors.
     *  43.	In case of merge conflicts.
     *  105.	In case all issues are customizations (not for the validator command).
	 */
	protected int validateConfig(CNode tree){
		Validator validator = new Validator();
		
		int validatorOptionList = 0;
		FixableErrorList errorList = null;
		boolean isValidatorCmd = false;
		String msgId = "";

		if (m_validOptions.getCommandName().equals("acfg_validate"))
			isValidatorCmd = true;
		// Option bits: 1 unless -vep is given, 4 and 0x16 with -F, 8 with the no-missing-files
		// flag. For example, no flags gives 1 and -vep alone gives 0.
		if (!m_validOptions.isFlagUsedInCommand(VALIDATE_EXIT_POINT_SHORT))
			validatorOptionList = validatorOptionList | 1;
		if (m_validOptions.isFlagUsedInCommand(FORCE_WRITE_SHORT)){
			validatorOptionList = validatorOptionList | 4;
			validatorOptionList = validatorOptionList | 0x16;
		}
		if (m_validOptions.isFlagUsedInCommand(NO_MISSING_FILES_LONG))
			validatorOptionList = validatorOptionList | 8;
		

		//Run the validator...
		errorList = validator.validate(tree,
										validatorOptionList);

		// Checks run in fixed precedence: all-customizations 105, then merge conflicts 43, errors
		// 42, warnings 41, else 0. The 105 branch never applies to acfg_validate.
		if (errorList.isAllCust() && !isValidatorCmd ){
			
			if (isValidatorCmd){
				msgId = "config_cliValidationProblemsValidator";
			}else{
				msgId = "config_cliValidationProblemsForceWrite";
			}
			m_cliLogger.warning(msgId,m_validOptions.getCommandName(), ConfigUtil.formatValidatorMessages(errorList));
			return 105;
		}
		
		//print out merge conflict errors
		if (errorList.isMergeConflicts()){
			if (isValidatorCmd){
				msgId = "config_cliValidationProblemsValidator";
			}else{
				msgId = "config_cliValidationProblems";
			}
			m_cliLogger.error(msgId,m_validOptions.getCommandName(), ConfigUtil.formatValidatorMessages(errorList));
			return ReturnCodes.VALIDATOR_MERGE_CONFLICTS;
		}
		
		//print out all errors
		if (errorList.isError()){
			
			if (isValidatorCmd){
				msgId = "config_cliValidationProblemsValidator";
			}else{
				msgId = "config_cliValidationProblems";
			}
			m_cliLogger.error(msgId,m_validOptions.getCommandName(), ConfigUtil.formatValidatorMessages(errorList));
			return ReturnCodes.VALIDATOR_ERROR;
		}
		
		//print out all warnings
		if (errorList.isWarning()){
			
			if (isValidatorCmd){
				msgId = "config_cliValidationProblemsValidator";
			}else{
				msgId = "config_cliValidationProblems";
			}
			m_cliLogger.warning(msgId,m_validOptions.getCommandName(), ConfigUtil.formatValidatorMessages(errorList));
			return ReturnCodes.VALIDATOR_WARNING;
		}
		
		return 0;
	}
	/**
	 * Wraps the help line so that each line stays within MAX_LEN_HELP_LINE characters.
	 * @param helpLine
	 * @return - formated help line
	 */
	private static String formatCliHelpLine(String helpLine){
		StringBuffer retLine = new StringBuffer();
		
		int lineLen = 0;
		final int MAX_LEN_HELP_LINE = 50;
		
		// A null help line throws NullPointerException here.
		String[] msgWords = helpLine.split(" ");
		for(int i=0; i<msgWords.length; i++){
			retLine.append(msgWords[i]).append(" ");
			lineLen += msgWords[i].length()+1; //1 for the space that was trimmed from the split
			// Breaks after a word once the running length passes 50, or when the next word would
			// push it past 50. For example, at 48 a 5-letter next word gives 53, so a break comes
			// first. Continuation lines start with two tabs, and every word keeps a trailing
			// space.
			if(	lineLen > MAX_LEN_HELP_LINE ||
				( i + 1 < msgWords.length && ((msgWords[i+1].length()+lineLen) > MAX_LEN_HELP_LINE) )	){ // new line
				retLine.append("\r\n").append("\t").append("\t");
				lineLen = 0;
			}
		}

		return retLine.toString();
	}
}
