package com.mellano.config.core.cli;

import com.mellano.config.core.exception.ArgumentsException;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.ShellCommands;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the flag definitions of one command and the result of parsing its arguments. Flag values
 * are keyed by both short and long name. Unnamed arguments go into two lists that line up by
 * index.
 */
public class CommandDesc {

	/**
	 * Entry i here pairs with entry i in m_unnamedPrmValueLst. That entry is null when the
	 * argument had no "= value".
	 */
	private ArrayList  m_unnamedPrmPathLst = new ArrayList();
	private ArrayList  m_unnamedPrmValueLst = new ArrayList();
	private HashMap  		m_flagsParamMap = new HashMap(); // holds only the flags used in the CLI and their values.
	private HashMap  		m_validFlagsMap = new HashMap(); //holds all the valid flags
	private IConfigLogger m_cliLogger = null;
	private String        m_commandName;


	private static final char HYPHEN = '-';
	private static final char FLAG_PRM_DELIM  = '=';
	private static final char SINGLE_QUOTE = '\'';
	private static final char DOUBLE_QUOTE = '"';
	private static final String EQUAL_SIGN = "=";
	private static final String COMMENT_SIGN = "#";
	
	private static final int MIN_ASCII_CHAR = 33;
	private static final int MAX_ASCII_CHAR = 126;


	public CommandDesc(FlagInfo[] flags) {
		m_cliLogger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
		addAll(flags);
	}


	public String getCommandName() {
		return m_commandName;
	}

	public boolean isFlagUsedInCommand(String flagName){
		return m_flagsParamMap.containsKey(flagName);
	}

	/**
	 * Values given under either name come first. Otherwise the result is a new one-element list
	 * holding the flag's default value, and null if there is no default. The default list is built
	 * on each call, so changing it does not affect stored state.
	 */
	public List getPrm(String flagName) {

		ArrayList retVal;

		retVal = (ArrayList)m_flagsParamMap.get(flagName);

		if (!ConfigUtil.isEmptyList(retVal))
			return retVal;

		FlagInfo validFlag = (FlagInfo)m_validFlagsMap.get(flagName);
		if (validFlag != null && !(ConfigUtil.isEmptyString(validFlag.m_defaultVal))){
			//the flag's value is not registered but the flag is in the valid list and has default value
			retVal = new ArrayList();
			retVal.add(validFlag.m_defaultVal);
			return retVal;
		}
		
		return null;
	}

	/**
	 * Read-only view. Its indexes line up with getUnnamedPrmValueLst.
	 */
	public List getUnnamedPrmPathLst() {
		return Collections.unmodifiableList(m_unnamedPrmPathLst);
	}
	
	public List getUnnamedPrmValueLst() {
		return Collections.unmodifiableList(m_unnamedPrmValueLst);
	}

	public FlagInfo getValidFlagInfo(String flagName) {
		return (FlagInfo) m_validFlagsMap.get(flagName);
	}

	/**
	 * Each flag is stored under two keys, so lstKeys records both names of every flag already
	 * returned to avoid duplicates. The order follows HashMap iteration and is not defined.
	 */
	public FlagInfo[] getValidFlags() {

		ArrayList retLst = new ArrayList();
		HashMap   lstKeys = new HashMap();
		Iterator flagsIter = m_validFlagsMap.keySet().iterator();
		String tmpFlag = "";
		FlagInfo flagHashEntry;

		//gather the unique flag info
		while (flagsIter.hasNext()) {
			// each key     e.g  -f
			//	            and  --flagsFile	
			//are pointing to the same entry   
			tmpFlag = (String)flagsIter.next();
			if (lstKeys.get(tmpFlag) == null) {
				//the entry (flag information) wasn't found yet.
				flagHashEntry = (FlagInfo)m_validFlagsMap.get(tmpFlag);
				retLst.add(flagHashEntry);
				//mark both keys that they have been aleady processed	            	            		    
				lstKeys.put(flagHashEntry.m_longName,"");
				lstKeys.put(flagHashEntry.m_shortName,"");
			}
		}

		FlagInfo[] flagArr = new FlagInfo[retLst.size()];
		retLst.toArray(flagArr);

		return flagArr;

	}


	/**
	 * A later definition replaces an earlier one under any name they share, including when one
	 * flag's short name equals another's long name.
	 */
	public void addAll(FlagInfo[] flags ) {
		if (!ConfigUtil.isEmptyArray(flags)) {
			for (int i=0; i < flags.length; i++) {
				m_validFlagsMap.put(flags[i].m_longName, flags[i]);
				m_validFlagsMap.put(flags[i].m_shortName, flags[i]);
			}
		}
	}	

public void addDefaultFlags(FlagInfo[] flags ) {
	if (!ConfigUtil.isEmptyArray(flags)) {
		for (int i=0; i < flags.length; i++) {
			ArrayList arrShortName = new ArrayList();
			ArrayList arrLongName = new ArrayList();
			if (!ConfigUtil.isEmptyString(flags[i].m_defaultVal)) {
				arrShortName.add(flags[i].m_defaultVal);
				arrLongName.add(flags[i].m_defaultVal);
			}
			m_flagsParamMap.put(flags[i].m_longName, arrLongName);
			m_flagsParamMap.put(flags[i].m_shortName, arrShortName);
		}
	}
}


/***
 * goes through the arguments line in the following manner:<BR>
 * <ul><li>	check if its a flag - start with hyphen.</li>
 * 		<li>if it is check if the flag is in the valid flag list</li>
 *		<li>a normal args - add to unnamedArgsList</li></ul>
 *
 ***/
void parse(String[] argsLine)  throws ArgumentsException {
	//the first choice is always the command. 
	m_commandName = argsLine[0];
	// Index 0 is the command name, so parsing starts at 1. parseArgsLine returns the last index it
	// consumed and the loop increment moves past it, so "name = value" uses three elements.
	for (int i = 1; i < argsLine.length; ++i){
		i = parseArgsLine(i,argsLine);
	}
	// The flags file is read after the whole command line, so its arguments are appended after
	// those given directly. Only the first value of "-f" is used.
	List argsFileName = getPrm("-f");
	InputStream fStrm = null;
	InputStreamReader fReader = null;	
	try {
		if (!(ConfigUtil.isEmptyList(argsFileName))){
			//read all arguments from the file
			if (((String)argsFileName.get(0)).equals(String.valueOf(HYPHEN))) {
				fStrm = System.in;
				fReader = new InputStreamReader(fStrm);
			}else {
				fStrm = new FileInputStream((String)argsFileName.get(0));
				fReader = new InputStreamReader(fStrm);	    			
			}
			parseFileArguments(fReader);
		}
	}catch (IOException e) {
		// Any read failure, not only a missing file, gets this message and becomes an
		// ArgumentsException.
		m_cliLogger.error("config_FlagsFileNotFound",new Object[] {(String)argsFileName.get(0)}, e);
		String message = m_cliLogger.format("config_FlagsFileNotFound",new Object[] {(String)argsFileName.get(0)});
		throw new ArgumentsException(message);
	}finally {
		if (fReader != null)
			try {
				fReader.close();
			} catch (IOException e) {
				m_cliLogger.warning("config_GenExceptionMessage", e);
			}
			if (fStrm != null)
				try {
					fStrm.close();
				} catch (IOException e) {
					m_cliLogger.warning("config_GenExceptionMessage", e);
				}
	}

	// Runs after the file arguments are merged, so a banned pair split between the command line
	// and the file is still caught.
	checkCommandValidity();
}
/**
 *  checks that flags given are compatible to each other 
 * @throws ArgumentsException
 */
private void  checkCommandValidity() throws ArgumentsException {
	//	go over the flags used in the command line. 

	Iterator flagsParamIter = m_flagsParamMap.keySet().iterator();    	     	
	// For every flag used, the command is rejected if one of its banned flags appears under either
	// name. Every banned name must be a registered flag, because its lookup result is
	// dereferenced.
	while (flagsParamIter.hasNext()) {
		String flagKey = (String)flagsParamIter.next();
		FlagInfo flag = (FlagInfo)m_validFlagsMap.get(flagKey);
		for (int i = 0;flag.m_bannedFlags != null && i < flag.m_bannedFlags.length; ++i) {
			// if one of the banned flags is exist in the command line - throw an exception
			FlagInfo completeBannedFlag = (FlagInfo)m_validFlagsMap.get(flag.m_bannedFlags[i]);
			if (m_flagsParamMap.containsKey(completeBannedFlag.m_longName) || 
			    m_flagsParamMap.containsKey(completeBannedFlag.m_shortName))             {
				m_cliLogger.error("config_InvalidFlagsCombination", new Object[] {flagKey, completeBannedFlag.m_longName });
				String message = m_cliLogger.format("config_InvalidFlagsCombination", new Object[] {flagKey, completeBannedFlag.m_longName });
				throw new ArgumentsException(message);
			}
		}    		
	}
}

/***
 *   handles a single flag or argument
 ***/
private int parseArgsLine(int argLineArrIx,String[] argsLine)  throws ArgumentsException {

	// Returns the index of the last element consumed, so the caller can skip the "=" and the value
	// of a "name = value" triple.
	String argsLinePrm = argsLine[argLineArrIx];	
	int eqlIx;
	char currChar = (char)0;
	
	// Empty elements are rejected here, which guarantees that charAt(0) below has a character.
	if (ConfigUtil.isEmptyString(argsLinePrm)) {
		String message = m_cliLogger.format("config_CliEmptyArgument");
		throw new ArgumentsException(message);            		
	}
	
	if (argsLinePrm != null)
		currChar = argsLinePrm.charAt(0);
	
	if ( currChar == HYPHEN) {
		String prmVal = null;

		// it is a first char of a flag
		// getting the flag
		if ((eqlIx = argsLinePrm.indexOf(FLAG_PRM_DELIM)) > 0) {
			//not first place in the argument  
			prmVal = argsLinePrm.substring(0, eqlIx) ;
		}else {
			prmVal = argsLinePrm;
		}

		// Lookup uses the exact text before the first '='. For example, "-f=a=b" looks up "-f" and
		// keeps "a=b" as the value.
		FlagInfo flagInfo = getValidFlagInfo(prmVal.toString());
		
		if (flagInfo == null) {
			// flag was not found in the valid flags list
			m_cliLogger.error("config_InvalidFlag", new Object[] {prmVal.toString(),m_commandName});
			String message = m_cliLogger.format("config_InvalidFlag", new Object[] {prmVal.toString(),m_commandName});
			throw new ArgumentsException(message);                		            		
		}
		//getting the flag value
		String flagValue = null;
		if ( flagInfo != null && flagInfo.m_hasValues) {
			// the flag should have value and the value should be given. 
			if (eqlIx < 0) {
				// eqlIx is -1 when there is no '='. Because the element starts with '-', a '='
				// that is found is always at index 1 or later.
				m_cliLogger.error("config_CliMissingValueForFlag", new Object[] {flagInfo.m_shortName, m_commandName});
				String message = m_cliLogger.format("config_CliMissingValueForFlag", new Object[] {flagInfo.m_shortName, m_commandName});
				throw new ArgumentsException(message);				
			}   

			try {
				//extract the value using the '='
				flagValue = argsLinePrm.substring(eqlIx + 1);
				// One matching pair of quotes around the value is removed, so -f='a b' gives "a
				// b". An empty value ("-f=") or a lone quote makes charAt or substring throw, and
				// the catch reports that as a missing value.
				if ((flagValue.charAt(0) == SINGLE_QUOTE 
						&& flagValue.charAt(flagValue.length() - 1)  == SINGLE_QUOTE)||(flagValue.charAt(0) == DOUBLE_QUOTE && flagValue.charAt(flagValue.length() - 1)  == DOUBLE_QUOTE) ) {
					flagValue = flagValue.substring(1, flagValue.length() - 1);
				}
			}catch (IndexOutOfBoundsException e) {
				String message = m_cliLogger.format("config_CliMissingValueForFlag", new Object[] {flagInfo.m_shortName, m_commandName});
				throw new ArgumentsException(message);								
			}
			// A value of just two quotes, e.g. -f="", becomes empty and is rejected here.
			if (ConfigUtil.isEmptyString(flagValue)) {
				//no value is available at all
				m_cliLogger.error("config_CliMissingValueForFlag", new Object[] {flagInfo.m_shortName, m_commandName});
				String message = m_cliLogger.format("config_CliMissingValueForFlag", new Object[] {flagInfo.m_shortName, m_commandName});
				throw new ArgumentsException(message);				
			}
		} else {
			//the flag does not have values at all
			//do nothing
			flagValue = null;
		}
		// Both names are always stored together, so checking the short name is enough.
		if (m_flagsParamMap.containsKey(flagInfo.m_shortName)) {
			//the map contains the key: a value for this flag has been already inserted.
			//this could happen only when the flag appears more than once in the command line
			// throw an exception unless the flag allows multiple occurrences:
						  String message ="";
						  // A repeat is rejected unless the flag allows multiple occurrences. A
						  // repeated flag without values is then accepted and changes nothing.
						  if (! flagInfo.m_hasMultiOcurrances) {
							  String flagName = flagInfo.m_shortName + "," + flagInfo.m_longName;
							  m_cliLogger.error("config_MultiFlagOccurrences", new Object[] {flagName, m_commandName});
							   message = m_cliLogger.format("config_MultiFlagOccurrences", new Object[] {flagName, m_commandName});		      	        	
							   throw new ArgumentsException(message);    
						  }
		                if (flagValue != null) {
		                	ArrayList arrShortName = (ArrayList)m_flagsParamMap.get(flagInfo.m_shortName);
		                	ArrayList arrLongName = (ArrayList)m_flagsParamMap.get(flagInfo.m_longName);
		                	// Each name has its own list, so every value is appended to both to
		                	// keep them equal.
		                	arrShortName.add(flagValue);
		                	arrLongName.add(flagValue);
		                }
		}else{

			// Flags without values are still recorded, with empty lists, so that
			// isFlagUsedInCommand sees them.
			ArrayList arrShortName = new ArrayList();
			ArrayList arrLongName = new ArrayList();

			if (flagValue != null) { //this flag demands a value
				arrShortName.add(flagValue);
				arrLongName.add(flagValue);
				m_flagsParamMap.put(flagInfo.m_shortName, arrShortName);
				m_flagsParamMap.put(flagInfo.m_longName, arrLongName);
			}else {
				m_flagsParamMap.put(flagInfo.m_shortName, arrShortName);
				m_flagsParamMap.put(flagInfo.m_longName, arrLongName);                		
			}
		}
	}else {

		// its not a flag, its an arg.
		// its considered as a normal argument
		// the string is saved without its surrounding quotes.
		if  (argsLinePrm.length() > 1 && ((argsLinePrm.charAt(0)  == SINGLE_QUOTE && argsLinePrm.charAt(argsLinePrm.length() - 1) == SINGLE_QUOTE) || (argsLinePrm.charAt(0)  == DOUBLE_QUOTE && argsLinePrm.charAt(argsLinePrm.length() - 1) == DOUBLE_QUOTE)) ) {
			m_unnamedPrmPathLst.add(argsLinePrm.substring(1,argsLinePrm.length() -1));
		}else{
			m_unnamedPrmPathLst.add(argsLinePrm);
		}
            	
		// input = [property]=<value>
		if(argLineArrIx + 1 < argsLine.length && argsLine[argLineArrIx + 1].equals(EQUAL_SIGN) && argLineArrIx + 2 < argsLine.length)
		{
			  // For everytime that the value inside the input_file is white space then the value here will be empty string
			  // For other case the value is without chars of double or single quotes in the start or in the end 
			  String argsLinePrmVal = argsLine[argLineArrIx + 2];
			  if(argsLinePrmVal.equals(""))
			  {
				  m_unnamedPrmValueLst.add("");
			  }
			  else
			  {
				  if  (argsLinePrmVal.length() > 1 && ((argsLinePrmVal.charAt(0)  == SINGLE_QUOTE && argsLinePrmVal.charAt(argsLinePrmVal.length() - 1) == SINGLE_QUOTE) || (argsLinePrmVal.charAt(0)  == DOUBLE_QUOTE && argsLinePrmVal.charAt(argsLinePrmVal.length() - 1) == DOUBLE_QUOTE)) ) {
						m_unnamedPrmValueLst.add(argsLinePrmVal.substring(1,argsLinePrmVal.length() -1));
					}else{
						m_unnamedPrmValueLst.add(argsLinePrmVal);
					}
			  }
			  // Returning the value's index makes the caller's increment skip both the "=" and the
			  // value.
			  return argLineArrIx + 2;
		}
		else if(argLineArrIx + 1 < argsLine.length && argsLine[argLineArrIx + 1].equals(EQUAL_SIGN))
		{
			// A trailing "=" with no element after it is an error rather than an empty value.
			String msg = m_cliLogger.format("config_cliMissingValue", argsLinePrm);
			throw new ArgumentsException(msg);
		}
		else
		{
			// The null keeps the value list aligned with the path list.
			m_unnamedPrmValueLst.add(null);
		}
	}
	return argLineArrIx;

}
/**
 * reads all arguments from file until the file ends.
 * @throws IOException 
 **/
private void parseFileArguments(Reader fReader) throws ArgumentsException, IOException{

	// Tokens from the file are parsed like command-line arguments, but starting at index 0 because
	// no command name comes first.
	StreamTokenizer lineReader = null;
	char osQuoteType = SINGLE_QUOTE; // default value
	lineReader = new StreamTokenizer(fReader);
	//will allow string to stand between ". This forces us to wrap quoted param 
	//with quotes without using IO or text parser.
	lineReader.resetSyntax();
	// After resetSyntax every character is ordinary. Space is the only separator and 33..126 form
	// words, so '#', '=' and '-' stay inside words. Any other character comes back as a
	// one-character token, which the loop drops.
	lineReader.whitespaceChars(32,32);
	lineReader.wordChars(MIN_ASCII_CHAR,MAX_ASCII_CHAR);

	if (ShellCommands.isOSwindows()) 
		osQuoteType = DOUBLE_QUOTE;
	else if (ShellCommands.isOSunix() || ShellCommands.isOSLinux()) 
		osQuoteType = SINGLE_QUOTE;
	else {
		m_cliLogger.error("config_CoreOSNotSupported", new Object[] {System.getProperty("os.name")});
		String message = m_cliLogger.format("config_CoreOSNotSupported", new Object[] {System.getProperty("os.name")});
		throw new ArgumentsException (message);	
	}

	// Only one quote character is active: double quotes on Windows, single quotes otherwise. The
	// other quote character is kept as part of the word.
	lineReader.quoteChar(osQuoteType);

	ArrayList argArr = new ArrayList();
	String[] argArrStr = null;
	boolean lastLineEOL = true;

	int nextTokenType = 0;

	while( (nextTokenType = lineReader.nextToken()) != StreamTokenizer.TT_EOF ) {	    	
		if (!lastLineEOL ) {
			// A quoted token's type equals the quote character, and its sval is the text without
			// the quotes.
			if (nextTokenType == StreamTokenizer.TT_WORD || nextTokenType == osQuoteType) {
				if (lineReader.sval != null)
					argArr.add(lineReader.sval);
			}
		}else {
			//on the first token of the line wait for a word, quoted char, or EOL
			while(nextTokenType != StreamTokenizer.TT_WORD && nextTokenType != osQuoteType && nextTokenType != StreamTokenizer.TT_EOL && nextTokenType != StreamTokenizer.TT_EOF) {
				nextTokenType = lineReader.nextToken();
			}
			// StreamTokenizer is unable to understand # so sval is taking a String according to the content of token and check it
			if (lineReader.sval != null && !lineReader.sval.startsWith(COMMENT_SIGN)) {
				argArr.add(lineReader.sval);					
			} else {
				while(nextTokenType != StreamTokenizer.TT_EOL && nextTokenType != StreamTokenizer.TT_EOF)
					nextTokenType = lineReader.nextToken();
			}
		}
		if (nextTokenType == StreamTokenizer.TT_EOL){
			lastLineEOL = true;
		}else{
			lastLineEOL = false;
		}	    			        
	}

	argArrStr = new String[argArr.size()];
	argArr.toArray(argArrStr);

	//parse the argument lines
	for (int i = 0; i < argArrStr.length; ++i) {
		// Same index contract as in parse(): each call returns the last element it consumed.
		i = parseArgsLine(i, argArrStr);
	}

}    

}
