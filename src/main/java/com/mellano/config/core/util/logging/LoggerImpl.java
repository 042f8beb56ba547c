/*
 * Routes log requests to several dispatchers. Each request names a message id, and the id and any
 * arguments are turned into text through a shared messages repository. The id-based severity
 * methods format the text once and pass it, with the fixed trace level and any throwable, to every
 * dispatcher in the set. The String convenience overloads only pack their arguments into an array
 * and delegate, and the Formatted variants skip the repository. All logging paths swallow
 * exceptions, while the format methods let them reach the caller.
 */
package com.mellano.config.core.util.logging;

import com.mellano.config.core.util.logging.log4j.MessagesRepository;

import java.util.Iterator;
import java.util.Set;

/**
 * All state is set once in the constructor. Each public call reads the dispatcher set afresh, so a
 * call sees whatever the set contains at that moment.
 */
public class LoggerImpl implements IConfigLogger{

	/**
	 * Raw Set whose elements are cast to ILogDispatcher at every call. An element of another type
	 * raises ClassCastException inside the try, so that call ends silently and later elements get
	 * nothing. Delivery order is whatever the set's iterator yields.
	 */
	private Set m_dispatchers;
	/**
	 * Passed unchanged as the first argument to every dispatcher call, whatever the severity
	 * method used.
	 */
	private String m_traceLevel;
    /**
     * Turns message ids plus arguments into text, and is used only through getMessage.
     */
    private MessagesRepository m_configMsg = null;
 
	
	/**
	 * Stores the references given, with no copy or null check here. A null set or repository
	 * surfaces later as a NullPointerException, which the logging methods swallow.
	 */
	public LoggerImpl( String traceLevel, Set dispatchers, MessagesRepository configMsg )
	{
		m_dispatchers = dispatchers;
		m_traceLevel = traceLevel;
		m_configMsg = configMsg;
	}

	/**
	 * Formats the message once before the loop, so every dispatcher receives identical text for
	 * one call.
	 */
	public void debug(String messageId, Object[] messageArgs) {
		
		// If formatting fails, no dispatcher is called. If the third of five dispatchers throws,
		// the fourth and fifth are skipped and the caller is not told.
		try
		{
			String txtMessage = getMessage(messageId, messageArgs);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.debug(m_traceLevel, txtMessage);
			}
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Passes null as the argument array, leaving placeholder handling to the repository.
	 */
	public void debug(String messageId) {
		
		try
		{
			String txtMessage = getMessage(messageId, null);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.debug(m_traceLevel, txtMessage);
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * The throwable is handed to each dispatcher separately, not folded into the formatted text.
	 */
	public void debug(String messageId, Object[] messageArgs, Throwable exception) {
		
		try
		{
			String txtMessage = getMessage(messageId, messageArgs);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.debug(m_traceLevel, txtMessage, exception);
			}
		}
		catch( Exception e )
		{
		}
	}

	public void debug(String messageId, Throwable exception){
		
		try
		{
			String txtMessage = getMessage(messageId, null);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.debug(m_traceLevel, txtMessage, exception);
			}
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Calls debug with a String[] where Object[] is expected. Java array covariance resolves this
	 * to the Object[] overload rather than back to a String overload. For example, debug("id",
	 * "x") builds ["x"] and calls debug("id", Object[]). A null param1 still gives a one-element
	 * array holding null.
	 */
	public void debug(String messageId, String param1){
		
		String[] params = new String[1];
		params[0] = param1;
		debug(messageId, params);
		
	}

	/**
	 * Argument order is kept, so param1 fills the repository's first placeholder and param2 its
	 * second.
	 */
	public void debug(String messageId, String param1, String param2){

		String[] params = new String[2];
		params[0] = param1;
		params[1] = param2;
		debug(messageId, params);		
	}

	public void debug(String messageId, String param1, String param2, String param3){
		String[] params = new String[3];
		params[0] = param1;
		params[1] = param2;
		params[2] = param3;
		debug(messageId, params);		
		
	}
	
	/**
	 * Same format-once, fan-out, swallow-all pattern as debug, but each dispatcher's info method
	 * is called.
	 */
	public void info(String messageId, Object[] messageArgs) {
		
		try
		{
			String txtMessage = getMessage(messageId, messageArgs);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.info(m_traceLevel, txtMessage);
			}
		}
		catch( Exception e )
		{
		}
	}
	
	public void info(String messageId) {
		
		try
		{
			String txtMessage = getMessage(messageId, null);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.info(m_traceLevel, txtMessage);
			}
		}
		catch( Exception e )
		{
		}		
	}

	public void info(String messageId, Object[] messageArgs, Throwable exception) {
		
		try
		{
			String txtMessage = getMessage(messageId, messageArgs);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.info(m_traceLevel, txtMessage, exception);
			}
		}
		catch( Exception e )
		{
		}		
	}
	
	public void info(String messageId, Throwable exception) {
		
		try
		{
			String txtMessage = getMessage(messageId, null);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.info(m_traceLevel, txtMessage, exception);
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Delegates to info(String, Object[]) through array covariance, like the debug variant.
	 */
	public void info(String messageId, String param1){
		
		String[] params = new String[1];
		params[0] = param1;
		info(messageId, params);
		
	}

	public void info(String messageId, String param1, String param2){

		String[] params = new String[2];
		params[0] = param1;
		params[1] = param2;
		info(messageId, params);		
	}

	public void info(String messageId, String param1, String param2, String param3){
		String[] params = new String[3];
		params[0] = param1;
		params[1] = param2;
		params[2] = param3;
		info(messageId, params);		
		
	}

	/**
	 * Follows the debug pattern and calls each dispatcher's warning method. Exceptions never reach
	 * the caller.
	 */
	public void warning(String messageId, Object[] messageArgs) {
		
		try
		{
			String txtMessage = getMessage(messageId, messageArgs);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.warning(m_traceLevel, txtMessage);
			}
		}
		catch( Exception e )
		{
		}
	}
	
	public void warning(String messageId) {
		
		try
		{
			String txtMessage = getMessage(messageId, null);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.warning(m_traceLevel, txtMessage);
			}
		}
		catch( Exception e )
		{
		}		
	}

	public void warning(String messageId, Object[] messageArgs, Throwable exception) {
		
		try
		{
			String txtMessage = getMessage(messageId, messageArgs);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.warning(m_traceLevel, txtMessage, exception);
			}
		}
		catch( Exception e )
		{
		}		
	}
	
	public void warning(String messageId, Throwable exception) {
		
		try
		{
			String txtMessage = getMessage(messageId, null);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.warning(m_traceLevel, txtMessage, exception);
			}
		}
		catch( Exception e )
		{
		}
	}

	public void warning(String messageId, String param1){
		
		String[] params = new String[1];
		params[0] = param1;
		warning(messageId, params);
		
	}

	public void warning(String messageId, String param1, String param2){

		String[] params = new String[2];
		params[0] = param1;
		params[1] = param2;
		warning(messageId, params);		
	}

	public void warning(String messageId, String param1, String param2, String param3){
		String[] params = new String[3];
		params[0] = param1;
		params[1] = param2;
		params[2] = param3;
		warning(messageId, params);		
		
	}

	/**
	 * Follows the debug pattern and calls each dispatcher's error method. Failures in error
	 * reporting are also dropped silently.
	 */
	public void error(String messageId, Object[] messageArgs) {
		
		try
		{
			String txtMessage = getMessage(messageId, messageArgs);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.error(m_traceLevel, txtMessage);
			}
		}
		catch( Exception e )
		{
		}
	}
	
	public void error(String messageId ) {
		
		try
		{
			String txtMessage = getMessage(messageId, null);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.error(m_traceLevel, txtMessage);
			}
		}
		catch( Exception e )
		{
		}		
	}

	public void error(String messageId, Object[] messageArgs, Throwable exception ) {
		
		try
		{
			String txtMessage = getMessage(messageId, messageArgs);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.error(m_traceLevel, txtMessage, exception);
			}
		}
		catch( Exception e )
		{
		}		
	}
	
	public void error(String messageId, Throwable exception ) {
		
		try
		{
			String txtMessage = getMessage(messageId, null);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.error(m_traceLevel, txtMessage, exception);
			}
		}
		catch( Exception e )
		{
		}
	}

	public void error(String messageId, String param1){
		
		String[] params = new String[1];
		params[0] = param1;
		error(messageId, params);
		
	}

	public void error(String messageId, String param1, String param2){

		String[] params = new String[2];
		params[0] = param1;
		params[1] = param2;
		error(messageId, params);		
	}

	public void error(String messageId, String param1, String param2, String param3){
		String[] params = new String[3];
		params[0] = param1;
		params[1] = param2;
		params[2] = param3;
		error(messageId, params);		
		
	}

	/**
	 * Follows the debug pattern and calls each dispatcher's fatal method. Nothing here stops or
	 * alters program flow after logging.
	 */
	public void fatal(String messageId, Object[] messageArgs ) {
		
		try
		{
			String txtMessage = getMessage(messageId, messageArgs);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.fatal(m_traceLevel, txtMessage);
			}
		}
		catch( Exception e )
		{
		}		
	}

	
	public void fatal(String messageId ) {
		
		try
		{
			String txtMessage = getMessage(messageId, null);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.fatal(m_traceLevel, txtMessage);
			}
		}
		catch( Exception e )
		{
		}
	}
	
	public void fatal(String messageId, Object[] messageArgs, Throwable exception ) {
		
		try
		{
			String txtMessage = getMessage(messageId, messageArgs);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.fatal(m_traceLevel, txtMessage, exception);
			}
		}
		catch( Exception e )
		{
		}		
	}
	
	public void fatal(String messageId, Throwable exception ) {
		
		try
		{
			String txtMessage = getMessage(messageId, null);
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.fatal(m_traceLevel, txtMessage, exception);
			}
		}
		catch( Exception e )
		{
		}
	}

	public void fatal(String messageId, String param1){
		
		String[] params = new String[1];
		params[0] = param1;
		fatal(messageId, params);
		
	}

	public void fatal(String messageId, String param1, String param2){

		String[] params = new String[2];
		params[0] = param1;
		params[1] = param2;
		fatal(messageId, params);		
	}

	public void fatal(String messageId, String param1, String param2, String param3){
		String[] params = new String[3];
		params[0] = param1;
		params[1] = param2;
		params[2] = param3;
		fatal(messageId, params);		
		
	}
	
	/**
	 * Unlike the log methods, the format overloads have no try block, so a repository failure
	 * propagates to the caller. The array is built the same way as in the logging helpers.
	 */
	public String format(String messageId, String param1) {
		
		String[] params = new String[1];
		params[0] = param1;
		return format(messageId, params);
	}
	
	public String format(String messageId, String param1, String param2) {
		
		String[] params = new String[2];
		params[0] = param1;
		params[1] = param2;
		return format(messageId, params);
		
	}
	
	public String format(String messageId, String param1, String param2, String param3) {
		
		String[] params = new String[3];
		params[0] = param1;
		params[1] = param2;
		params[2] = param3;

		return format(messageId, params);
		
	}
	
	/**
	 * The single place where ids become text for both the logging and format paths. An override in
	 * a subclass therefore changes both. A null repository throws NullPointerException here.
	 */
	protected  String getMessage(String messageId, Object[] messageArgs) {
		
		return m_configMsg.getFormattedMessage(messageId,  messageArgs );
	}

	/**
	 * Returns the same text the logging methods would send for these arguments, without
	 * dispatching it.
	 */
	public String format(String messageId, Object[] messageArgs) {
		
		return getMessage(messageId, messageArgs);
	}
	
	/**
	 * Null argument array, matching the one-argument logging methods.
	 */
	public String format(String messageId ) {
		
		return getMessage(messageId, null);
	}
	
	/**
	 * Sends the caller's text as is, with no repository lookup, so failures can only come from the
	 * set or the dispatchers. As in the other methods, they are swallowed.
	 */
	protected void debugFormatted(String formattedMsg) {
	
		try
		{
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.debug(m_traceLevel, formattedMsg);
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Pairs caller-built text with a throwable. The throwable goes to each dispatcher, not into
	 * the text.
	 */
	protected void debugFormatted(String formattedMsg, Throwable exception) {
		
		try
		{
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.debug(m_traceLevel, formattedMsg, exception);
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Info counterpart of debugFormatted. It shares the same iteration and the same silent failure
	 * handling.
	 */
	protected void infoFormatted(String formattedMsg) {
		
		try
		{
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.info(m_traceLevel, formattedMsg);
			}
		}
		catch( Exception e )
		{
		}
	}

	protected void infoFormatted(String formattedMsg, Throwable exception) {
		
		try
		{
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.info(m_traceLevel, formattedMsg, exception);
			}
		}
		catch( Exception e )
		{
		}
	}

	protected void warningFormatted(String formattedMsg) {
		
		try
		{
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.warning(m_traceLevel, formattedMsg);
			}
		}
		catch( Exception e )
		{
		}
	}

	protected void warningFormatted(String formattedMsg, Throwable exception) {
		
		try
		{
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.warning(m_traceLevel, formattedMsg, exception);
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Error counterpart. An exception from one dispatcher skips the rest of the set.
	 */
	protected void errorFormatted(String formattedMsg) {
		
		try
		{
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.error(m_traceLevel, formattedMsg);
			}
		}
		catch( Exception e )
		{
		}
	}

	protected void errorFormatted(String formattedMsg, Throwable exception) {
		
		try
		{
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.error(m_traceLevel, formattedMsg, exception);
			}
		}
		catch( Exception e )
		{
		}
	}

	protected void fatalFormatted(String formattedMsg) {
		
		try
		{
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.fatal(m_traceLevel, formattedMsg);
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Fatal counterpart with a throwable. It is the last of the pre-formatted helpers and behaves
	 * like the others.
	 */
	protected void fatalFormatted(String formattedMsg, Throwable exception) {
		
		try
		{
			Iterator iter = m_dispatchers.iterator();
			while( iter.hasNext() )
			{
				ILogDispatcher dispatcher = (ILogDispatcher)iter.next();
				dispatcher.fatal(m_traceLevel, formattedMsg, exception);
			}
		}
		catch( Exception e )
		{
		}
	}
}
