/*
 * Resolves merge conflicts reported by a Validator by looking up, for each conflict type, a
 * quick-fix action name in a properties mapping and running that action on the conflicting node. A
 * default mapping is loaded from the classpath by the constructor. setPolicy can load an optional
 * user mapping, which is accepted only if its keys exist in the default mapping and its values are
 * known fix names. applyPolicy walks the conflicts and applies one fix at a time. After each
 * successful fix it revalidates the whole tree from rootNode and restarts, recording every
 * conflict in a MergePolicyReport; a final validation decides whether any conflicts remain. Static
 * maps translate numeric merge error IDs to conflict-type names, and fix names to quick-fix IDs.
 */
package com.mellano.config.core.diff;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.MergeLogger;
import com.mellano.config.core.util.logging.log4j.MessagesRepository;
import com.mellano.config.core.validator.Fixable;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.ValidationError;
import com.mellano.config.core.validator.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Class which is responsible for getting list of conflicts and
 * merge policy as input and run merge policy actions on conflicts
 *
 */
public class MergePolicyHandler {
	
	
	/** Default merge properties file */
	public static final String DEFAULT_MERGE_POLICY_FILE = "defaultMergePolicy.properties";
	
		
	/**
	 * Tree that every validation runs on; the quick fixes change nodes inside it, so it must be
	 * the tree the conflicts came from.
	 */
	private CNode rootNode = null; 
	
	/** Properties of default merge policy */
	private Properties defaultPolicyMapping;
    
    /** Properties of user defined merge policy */
    private Properties policyMapping;
    
    /** User merge policy file path */
    private String policyFilePath;
    
    /** True if to use default policy when there is no mapping in user's policy*/
    private boolean mUseDefaultOnMiss = true;
	
    /**
     * Shared by all instances and filled once by initMaps; turns QuickFix.getMergeErrorID values
     * into the conflict-type names used as policy keys.
     */
    private static Map<Integer, String> intToErrorType = null;
    /**
     * Turns a policy value such as ACCEPT_CORE into the numeric ID passed to getQuickFixByID and
     * MergeUtils.applyMergeQuickFix.
     */
    private static Map<String, Integer> fixTypeToInt = null;

	/**
	 * Conflict-type names used as keys in policy files; a user key is accepted only if the default
	 * policy file also defines it.
	 */
	public static final String ADD_NONE               = "ADD_NONE";
	public static final String ADD_ADD                = "ADD_ADD";
	public static final String REMOVE_NONE            = "REMOVE_NONE";
	public static final String REMOVE_CHANGED         = "REMOVE_CHANGED";
	public static final String REMOVE_REMOVE          = "REMOVE_REMOVE";
	public static final String CHANGE_NONE            = "CHANGE_NONE";
	public static final String CHANGE_CHANGE          = "CHANGE_CHANGE";
	public static final String RENAME_NONE            = "RENAME_NONE";
	public static final String RENAME_CHANGE          = "RENAME_CHANGE";
	public static final String CUST_TO_FALSE          = "CUST_TO_FALSE";
	public static final String CHANGE_SEGMENT         = "CHANGE_SEGMENT";
	public static final String ADD_ELEMENT_NONE       = "ADD_ELEMENT_NONE";
	public static final String ADD_ELEMENT_ADD        = "ADD_ELEMENT_ADD";
	public static final String CHANGE_CUST_AND_FIX    = "CHANGE_CUST_AND_FIX";
	public static final String ADD_ADD_NOT_SAME_TYPE  = "ADD_ADD_NOT_SAME_TYPE";
	public static final String READONLY_TO_TRUE       = "READONLY_TO_TRUE";
	public static final String DIFF_ADD               = "DIFF_ADD";
	public static final String DIFF_REMOVE            = "DIFF_REMOVE";
	public static final String DIFF_CHANGE            = "DIFF_CHANGE";
	public static final String DIFF_RENAME            = "DIFF_RENAME";
	public static final String RENAME_EXIST           = "RENAME_EXIST";
	public static final String REMOVE_UNDER_PARAM     = "REMOVE_UNDER_PARAM";
	public static final String REMOVE_INHERITANCE     = "REMOVE_INHERITANCE";
	public static final String EXTERNAL_VALIDATION_FIX = "EXTERNAL_VALIDATION_FIX";

	
	
	
	/**
	 * Fix action names allowed as policy values; a value absent from fixTypeToInt makes setPolicy
	 * reject the file.
	 */
	public static final String RESET_TO_CORE                = "RESET_TO_CORE";
	public static final String KEEP_MY_CHANGES              = "KEEP_MY_CHANGES";
	public static final String RESET_TO_CORE_VALUE          = "RESET_TO_CORE_VALUE";
	public static final String RECREATE_CORE_DELETION       = "RECREATE_CORE_DELETION";	
	public static final String ACCEPT_CORE                  = "ACCEPT_CORE";
	public static final String ACCEPT_CORE_VALUE            = "ACCEPT_CORE_VALUE";
	public static final String ACCEPT_RENAME_FROM_CORE      = "ACCEPT_RENAME_FROM_CORE";
	public static final String ACCEPT_CORE_AND_FIX          = "ACCEPT_CORE_AND_FIX";
	public static final String KEEP_CORE_ELEMENT            = "KEEP_CORE_ELEMENT";
	public static final String ACCEPT_REMOVE_RENAME_FROM_CORE = "ACCEPT_REMOVE_RENAME_FROM_CORE";
	public static final String REMOVE_PRIME                 = "REMOVE_PRIME";
	public static final String ACCEPT_NEW              		= "ACCEPT_NEW";
	public static final String RECREATE_CORE_DELETION_NEW   = "RECREATE_CORE_DELETION_NEW";
	public static final String ACCEPT_UNRESOLVE_DEP_NEW     = "ACCEPT_UNRESOLVE_DEP_NEW";
	
	
		
	/**
	 * Constructor of this type of object
	 * @param root
	 */
	public MergePolicyHandler(CNode root) throws IOException, FileNotFoundException {
		// The static maps must exist before setPolicy validates values against fixTypeToInt and
		// before applyPolicy looks up names.
		initMaps();
		rootNode = root;
		defaultPolicyMapping = new Properties();
		// The default policy must be on the classpath under DEFAULT_MERGE_POLICY_FILE;
		// construction needs it because it defines the valid conflict types and serves as the
		// fallback mapping.
		URL defaultPolicyUrl = getClass().getClassLoader().getResource(DEFAULT_MERGE_POLICY_FILE);
		URLConnection conn = defaultPolicyUrl.openConnection();
		ConfigUtil.loadPropertiesFromPropertiesInputStream(defaultPolicyMapping, conn.getInputStream()) ;
	}
	
	/**
	 * Constructor of this type of object with option to not use default on miss
	 * @param root
	 * @param filePath path to policy file
	 * @param useDefaultOnMiss if true use default policy when there is no mapping in user's policy
	 * @throws ConfigException 
	 */
	public MergePolicyHandler(CNode root, String filePath, boolean useDefaultOnMiss) throws IOException, ConfigException {
		this(root);
		// With a null or empty path the fallback flag keeps its initial value of true, whatever
		// the caller passed.
		if(filePath != null && !filePath.equals("")) {
			mUseDefaultOnMiss = useDefaultOnMiss;
		}
		setPolicy(filePath);
	}
	
	/**
	 * Which checks policy file validity:
	 * 1. All the keys are valid
	 * 2. All values are valid
	 * 3. No duplication of definitions 
	 * @return true id policy file valid
	 */
	private boolean checkPolicyFileValidity() {
		// Failures only clear this flag, so every check still runs and each bad key and value gets
		// its own log entry.
		boolean valid = true;
		//Go over all keys in policy file and check validity
		Iterator<Object> itr = policyMapping.keySet().iterator();
		while(itr.hasNext()) {
			Object nextKey = itr.next();
			// The default mapping acts as the list of known conflict types, so a user key it lacks
			// is rejected.
			if(defaultPolicyMapping.get(nextKey) == null) {
				MergeLogger.getInstance().error("config_MergePolicyHandler_InvalidPolicyFile_InvalidErrorID", 
						new Object[] {nextKey});
				valid = false;
			}
		}
		
		//Go over all values in policy file and check validity
		itr = policyMapping.values().iterator();
		while(itr.hasNext()) {
			Object nextFix = itr.next();
			// Values are compared against the fix names in fixTypeToInt, so an unknown action name
			// such as a misspelling fails here.
			if(fixTypeToInt.get(nextFix) == null) {
				MergeLogger.getInstance().error("config_MergePolicyHandler_InvalidPolicyFile_InvalidFixID",
						new Object[] {nextFix});
				valid = false;
			}
		}
		
		//Check duplicate definition of key
		Collection<Object> values = policyMapping.values();
		for(Object value: values) {
			// A List value has already failed the fix-name check above, because fixTypeToInt only
			// has String keys; this step only adds a specific log entry.
			if(value instanceof List<?>) {
				MergeLogger.getInstance().error("config_MergePolicyHandler_DuplicateDefinitionInPolicyFile");
			}
		}
		return valid;
	}
	
	private static void initMaps() {
		// The null checks make later constructor calls reuse the maps instead of rebuilding them.
		if(intToErrorType==null) {
    		intToErrorType = new HashMap<Integer, String>();
    		// Keys are the IDs returned by QuickFix.getMergeErrorID; 22 and 23 have no entry, and
    		// -1 maps to EXTERNAL_VALIDATION_FIX.
    		intToErrorType.put(0, ADD_NONE);
    		intToErrorType.put(1, ADD_ADD);
    		intToErrorType.put(2, REMOVE_NONE);
    		intToErrorType.put(3, REMOVE_CHANGED);
    		intToErrorType.put(4, REMOVE_REMOVE);
    		intToErrorType.put(5, CHANGE_NONE);
    		intToErrorType.put(6, CHANGE_CHANGE);
    		intToErrorType.put(7, RENAME_NONE);
    		intToErrorType.put(8, RENAME_CHANGE);
    		intToErrorType.put(9, CUST_TO_FALSE);
    		intToErrorType.put(10, CHANGE_SEGMENT);
    		intToErrorType.put(11, ADD_ELEMENT_NONE);
    		intToErrorType.put(12, ADD_ELEMENT_ADD);
    		intToErrorType.put(13, CHANGE_CUST_AND_FIX);
    		intToErrorType.put(14, ADD_ADD_NOT_SAME_TYPE);
    		intToErrorType.put(15, READONLY_TO_TRUE);
    		intToErrorType.put(16, DIFF_ADD);
    		intToErrorType.put(17, DIFF_REMOVE);
    		intToErrorType.put(18, DIFF_CHANGE);
    		intToErrorType.put(19, DIFF_RENAME);
    		intToErrorType.put(20, RENAME_EXIST);
    		intToErrorType.put(21, REMOVE_UNDER_PARAM);
    		intToErrorType.put(24, REMOVE_INHERITANCE);
    		intToErrorType.put(-1, EXTERNAL_VALIDATION_FIX);

    	}	
    	
    	if(fixTypeToInt == null) {
    		// Quick fix action IDs
    		fixTypeToInt = new HashMap<String, Integer>();
    		// Values are the IDs that QuickFix.getQuickFixByID understands; no name maps to 3.
    		fixTypeToInt.put(RESET_TO_CORE, 0);
    		fixTypeToInt.put(KEEP_MY_CHANGES, 1);
    		fixTypeToInt.put(RESET_TO_CORE_VALUE, 2);
    		fixTypeToInt.put(RECREATE_CORE_DELETION, 4);
    		fixTypeToInt.put(ACCEPT_CORE, 5);
    		fixTypeToInt.put(ACCEPT_CORE_VALUE, 6);
    		fixTypeToInt.put(ACCEPT_RENAME_FROM_CORE, 7);
    		fixTypeToInt.put(ACCEPT_CORE_AND_FIX, 8);
    		fixTypeToInt.put(KEEP_CORE_ELEMENT, 9);
    		fixTypeToInt.put(ACCEPT_REMOVE_RENAME_FROM_CORE, 10);
    		fixTypeToInt.put(REMOVE_PRIME, 11);
    		fixTypeToInt.put(ACCEPT_NEW, 12);
    		fixTypeToInt.put(RECREATE_CORE_DELETION_NEW, 13);
    		fixTypeToInt.put(ACCEPT_UNRESOLVE_DEP_NEW, 14);
    	}
	}
	
	/**
	 * Method for setting the user's property file
	 * This method is not thread-safe and should be used only by one thread at a time.
	 * @param filePath - path to policy file
	 * @throws ConfigException 
	 */
	public void setPolicy(String filePath) throws IOException, ConfigException, FileNotFoundException {

		File policyfile = new File(filePath);
		// The existence check comes first so that a missing file produces a formatted message,
		// which is logged and also thrown.
		if (!policyfile.exists()) {
			String msg = MessagesRepository.getInstance().getFormattedMessage(
					"config_MergePolicyHandler_PolicyFileNotExist",
					new Object[] { filePath });
			MergeLogger.getInstance().errorFormatted(msg);
			throw new FileNotFoundException(msg);
		}

		// Both fields are assigned before the validity check, so they hold the new file's data
		// even when a ConfigException follows.
		policyMapping = new Properties();
		policyFilePath = filePath;
		ConfigUtil.loadPropertiesFromPropertiesFile(policyMapping, policyfile);

		if (!checkPolicyFileValidity()) {
			String msg = MessagesRepository.getInstance().getFormattedMessage(
					"config_MergePolicyHandler_InvalidPolicyFile",
					new Object[] { policyFilePath });
			MergeLogger.getInstance().errorFormatted(msg);
			throw new ConfigException(msg);
		}
	}
	
	/**
	 * Apply policy on conflicts
	 * @param mergeErrorList
	 * @param defaultPolicy - if true default policy will be used, if false user defined merge policy will be used.
	 * @return  {@link MergePolicyReport}
	 * @throws ConfigException
	 */
    private MergePolicyReport applyPolicy (FixableErrorList mergeErrorList, boolean defaultPolicy) throws ConfigException {
    	
    	MergePolicyReport report = new MergePolicyReport();
    	
    	if(defaultPolicy) {
    		MergeLogger.getInstance().info("config_MergePolicyHandler_StartingApplyDefaultPolicy");
    	}
    	else {
    		MergeLogger.getInstance().info("config_MergePolicyHandler_StartingApplyCustomPolicy", new Object[] {policyFilePath});
    	}
    	
    	Properties chosenProp = null;
	    int options = 0;
	    Validator m_validator = new Validator();
		// Iteration runs over the list returned here and, later, over fresh validator results,
		// never directly over the list object passed in.
		FixableErrorList mergeErrors = (FixableErrorList) mergeErrorList.clone();
		MergePolicyReport.MergePolicyStatus applicationStatus;
		// The user mapping is used only when it was requested and setPolicy has loaded one;
		// otherwise the default mapping is used and conflicts are marked APPLIED_DEFAULT.
		if(defaultPolicy || policyMapping == null) {
			chosenProp = defaultPolicyMapping;		
			applicationStatus = MergePolicyReport.MergePolicyStatus.APPLIED_DEFAULT;
		}
		else {
			chosenProp = policyMapping;
			applicationStatus = MergePolicyReport.MergePolicyStatus.APPLIED_CUSTOMIZED;
		}
		
		Iterator<Fixable> itr = mergeErrors.listIterator();
		// Holds "uniquePath|conflictType" keys, for example "P|REMOVE_CHANGED". Each revalidation
		// restarts the scan, so without this set a conflict that survives its fix, or whose fix
		// failed, would be processed again and again.
		Set<String> handledConflicts = new HashSet<String>();

		while (itr.hasNext()) 
		{ 
			Fixable fix = itr.next(); 
			// Only merge conflicts (error class 18) are handled
			if(fix.getErrorClass() != ValidationError.CLASS_DIFF_MERGE) {
				continue;
			}
			QuickFix qFix = fix.getQuickFix();
			if (qFix == null) {
				continue;
			}

			String errorName = intToErrorType.get(qFix.getMergeErrorID());
			// getPath is the same for every element of an array; getUniquePath tells them apart.
			if (!handledConflicts.add(fix.getNode().getUniquePath() + "|" + errorName)) {
				continue;
			}
			// The value is normally a String; a List is handled further down.
			Object value = chosenProp.get(errorName);
			String fixName = null;
			// The conflict is added to the report before the outcome is known; the setStatus,
			// setFixType and setFailCause calls below update this same object.
			MergePolicyReport.MergePolicyConflictData conflict = report.new MergePolicyConflictData(((MutableNode)fix.getNode()), errorName, null, applicationStatus);
			report.addConflict(conflict);
			
			if(value == null) {
				// On a miss, the fallback reads the default mapping and marks the conflict
				// APPLIED_DEFAULT. When the default mapping was already chosen, this repeats the
				// same lookup.
				if(mUseDefaultOnMiss) {
					value = defaultPolicyMapping.get(errorName);
					conflict.setStatus(MergePolicyReport.MergePolicyStatus.APPLIED_DEFAULT);
				}
				else {
					// Without a fallback, the conflict stays in the report as NOT_APPLIED and the
					// tree is left unchanged.
					conflict.setStatus(MergePolicyReport.MergePolicyStatus.NOT_APPLIED);
					continue;
				}
			}
			
			if(value instanceof String) {
				fixName = (String)value;
			}
			else if(value instanceof List) {
				// For a List value the last entry wins; for example, [KEEP_MY_CHANGES,
				// ACCEPT_CORE] gives ACCEPT_CORE.
				fixName = ((List<String>)value).get(((List<String>)value).size() - 1);
			}	
			conflict.setFixType(fixName);
			int fixID = fixTypeToInt.get(fixName);
			// A policy can name an action that this conflict's QuickFix does not offer; the
			// conflict is then marked FAILED with the message as its cause, and no change is made.
			if (qFix.getQuickFixByID(fixID) == null) {
				String msg = MessagesRepository.getInstance().getFormattedMessage("config_MergePolicyHandler_WrongQuickFixActionProvided", new Object[] {fixName, errorName});
				conflict.setStatus(MergePolicyReport.MergePolicyStatus.FAILED);
				conflict.setFailCause(msg);
				MergeLogger.getInstance().info("config_MergePolicyHandler_WrongQuickFixActionProvided", new Object[] {fixName, errorName});
			
				continue;

			}
			MutableNode node = (MutableNode) fix.getNode();
			try {
				MergeLogger.getInstance().info("config_MergePolicyHandler_RunQuickFixAction", new Object[] {errorName, node.getPath(), fixName});
				// This call changes the node inside the tree under rootNode, which makes the
				// current error list out of date.
				MergeUtils.applyMergeQuickFix(qFix, fixID, node);
				
			} catch (ConfigException e) {
				MergeLogger.getInstance().error("config_MergePolicyHandler_RunQuickFixActionFaild", new Object[] {fixName, node.getPath()});
				String msg = MessagesRepository.getInstance().getFormattedMessage("config_MergePolicyHandler_RunQuickFixActionFaild", new Object[] {fixName, node.getPath()});
				conflict.setStatus(MergePolicyReport.MergePolicyStatus.FAILED);
				conflict.setFailCause(msg);
				continue;
			}

			// Revalidate and restart iteration
			mergeErrors = m_validator.validate(rootNode, options);
			itr = mergeErrors.iterator(); 
		}
		
		// Check whether any merge conflicts remain unresolved
		mergeErrors = m_validator.validate(rootNode, options);
		itr = mergeErrors.listIterator();
		while (itr.hasNext()) 
		{
			Fixable fix = itr.next(); 
			if(fix.getErrorClass() == ValidationError.CLASS_DIFF_MERGE) {
								
				MergeLogger.getInstance().error("config_MergePolicyHandler_UnresolvedConflicts");
				report.setAllConflictsResolved(false);
				return report;
			
			}
		}
			 
		if(defaultPolicy) {
    		MergeLogger.getInstance().info("config_MergePolicyHandler_FinishApplyDefaultPolicy");
    	}
    	else {
    		MergeLogger.getInstance().info("config_MergePolicyHandler_FinishApplyCustomPolicy", new Object[] {policyFilePath});
    	}
		// This point is reached only when the final validation reports no merge conflicts.
		report.setAllConflictsResolved(true);
		return report;
    }
    
	/**
	 * Apply merge policy on conflicts
	 * @param mergeErrorList whole list that the validator got
	 */
	public MergePolicyReport applyPolicy (FixableErrorList mergeErrorList) throws ConfigException {
		// Uses the user mapping if setPolicy loaded one; otherwise it falls back to the default
		// mapping.
		return applyPolicy(mergeErrorList, false);
	}
	
	/*
	 * Use default policy to solve conflicts
	 * @param mergeErrorList
	 */
	public MergePolicyReport applyDefaultPolicy (FixableErrorList mergeErrorList) throws ConfigException {
		return applyPolicy(mergeErrorList, true);
	}
	
	/*
	 * Use default policy to solve conflicts
	 */
	public MergePolicyReport applyDefaultPolicy () throws ConfigException {
	   	 // Builds the conflict list by validating the whole tree from rootNode with options 0,
	   	 // then resolves it with the default mapping.
	   	 int options = 0;
	    	 Validator m_validator = new Validator();
	    	 FixableErrorList mergeErrorList = m_validator.validate(rootNode, options);
	    	 return applyPolicy (mergeErrorList, true);
	}
	
	public MergePolicyReport applyPolicy () throws ConfigException {
	   	 // Same as applyDefaultPolicy(), except that it resolves with the user mapping when one
	   	 // has been loaded.
	   	 int options = 0;
	    	 Validator m_validator = new Validator();
	    	 FixableErrorList mergeErrorList = m_validator.validate(rootNode, options);
	    	 return applyPolicy (mergeErrorList, false);
	
	}
		
	
  

}
