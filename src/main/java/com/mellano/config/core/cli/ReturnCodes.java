package com.mellano.config.core.cli;

/**
 * Process exit codes. Some values are shared: 11 by MISSING_NODE and MISSING_CUSTOM_FIELD, 31 by
 * three codes, and 0 by SUCCESS and NODE_EXIST. They can be told apart only by which command ran.
 */
public class ReturnCodes {


	public static final int SUCCESS = 0; 
	public static final int FAILURE = 1; 



	private ReturnCodes(){}

	//for operations either return SUCCESS or FAILURE
	//acfg setnode has its own return code handling
	public static final int NODE_VALUE_RESET_FAILED = 12;
	public static final int NODE_VALUE_REMOVE_FAILED = 13;
	public static final int MISSING_NODE  = 11;
	
	//for deletecustomfield operation
	public static final int MISSING_CUSTOM_FIELD = 11;
	
	
	//acfg import & diff return codes
	public static final int MERGE_CONFLICTS_WERE_FOUND = 51;
	public static final int UNABLE_TO_MERGE_ERROR = 52;
	public static final int LAYERNAME_CONFLICT = 53;	
	public static final int REPOSITORY_NOT_EXIST = 54;

	
	public static final int    NODE_EXIST     = 0;


	/**
	 * CommandMain also returns this when the command name is unknown or its class cannot be
	 * created.
	 */
	public static final int CLI_SYNTAX_ERROR = 100;
	public static final int ROOT_NOT_FOUND = 101;
	public static final int MALFORMED_XML = 102;
	public static final int INVALID_CONF_VERSION = 103;
	public static final int MISSING_FILE = 104;
	public static final int PARAMETER_NOT_MODIFIABLE = 105;
	public static final int UNRESOLVED_CONFLICTS = 106;
	public static final int MULTI_MATCHES = 107;
	public static final int CREATE_MULTI_NODES = 108;
	
	// Note UNABLE_TO_CREATE_REPOSITORY should return value 31
	public static final int UNABLE_TO_CREATE_REPOSITORY  = 31;
	public static final int    DIRECTORY_DOESNT_EXIST     = 31;
	public static final int    FAIL_TO_UPDATE_SCRIPT      = 31;
	
	//acfg deploy return codes
	public static final int    VALIDATOR_WARNING  = 41;
	public static final int    VALIDATOR_ERROR    = 42;
	public static final int    VALIDATOR_MERGE_CONFLICTS    = 43;
	
	// acfg diff return code
	public static final int DIFFERENCES_EXIST = 60;
	

}
