/*
 * Writes messages to a single log4j logger held in a process-wide, lazily created instance. The
 * id-based severity methods resolve the message through the messages repository, then pass the
 * text to the matching Formatted method. That method checks whether the logger is enabled for the
 * level before writing. No exceptions are caught here, so repository or logger failures reach the
 * caller.
 */
package com.mellano.config.core.util.logging;

import com.mellano.config.core.util.logging.log4j.MessagesRepository;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MergeLogger {
	
	/**
	 * log4j logger obtained by the class's name, so its level and appenders follow the log4j
	 * configuration for that name.
	 */
	private Logger m_mergeLogger = null;
	/**
	 * Fetched from the repository's own getInstance during construction.
	 */
	private MessagesRepository m_configMsg = null;
	/**
	 * Guarded by the class lock in getInstance. It is never reset once set.
	 */
	private static MergeLogger m_instance = null;
	
	/**
	 * Private, so getInstance is the only way to obtain an object.
	 */
	private  MergeLogger(){
		
		m_mergeLogger = LogManager.getLogger(getClass().getName());
		m_configMsg = MessagesRepository.getInstance();
		
	}
	
	/**
	 * The whole check-and-create runs under the class lock, so concurrent first calls produce a
	 * single instance. Every later call still takes the lock.
	 */
	public static MergeLogger getInstance(){
		
		synchronized(MergeLogger.class){
			
			if (m_instance == null){
				m_instance = new MergeLogger();
			}
			return m_instance;
		}
	}
	
	/**
	 * Checks whether the logger is enabled for DEBUG and, if not, writes nothing. The text has
	 * already been built by then.
	 */
	public void debugFormatted(String txtMessage) {
		
		if( m_mergeLogger.isEnabledFor(Level.DEBUG) ) {
            m_mergeLogger.debug(txtMessage);
        }
	}
	
	
	public void debugFormatted(String txtMessage, Throwable t) {
		
		if( m_mergeLogger.isEnabledFor(Level.DEBUG) ) {
            m_mergeLogger.debug(txtMessage, t);
        }
		
	}
	
	public void infoFormatted(String txtMessage) {
		
		if( m_mergeLogger.isEnabledFor(Level.INFO) ) {
            m_mergeLogger.info(txtMessage);
        }
	}
	
	
	public void infoFormatted(String txtMessage, Throwable t) {
		
		if( m_mergeLogger.isEnabledFor(Level.INFO) ) {
            m_mergeLogger.info(txtMessage, t);
        }
		
	}
	
	
	
	public void warningFormatted(String txtMessage) {
		
		if( m_mergeLogger.isEnabledFor(Level.WARN) ) {
            m_mergeLogger.warn(txtMessage);
        }
	}
	
	
	public void warningFormatted(String txtMessage, Throwable t) {
		
		if( m_mergeLogger.isEnabledFor(Level.WARN) ) {
            m_mergeLogger.warn(txtMessage, t);
        }
		
	}
	
	
	public void errorFormatted(String txtMessage) {
		
		if( m_mergeLogger.isEnabledFor(Level.ERROR) ) {
            m_mergeLogger.error(txtMessage);
        }
	}
	
	
	
	public void errorFormatted(String txtMessage, Throwable t) {
		
		if( m_mergeLogger.isEnabledFor(Level.ERROR) ) {
            m_mergeLogger.error(txtMessage, t);
        }
		
	}
	
	
	public void fatalFormatted(String txtMessage) {
		
		if( m_mergeLogger.isEnabledFor(Level.FATAL) ) {
            m_mergeLogger.fatal(txtMessage);
        }
	}
	
	
	public void fatalFormatted(String txtMessage, Throwable t) {
		
		if( m_mergeLogger.isEnabledFor(Level.FATAL) ) {
            m_mergeLogger.fatal(txtMessage, t);
        }
		
	}
	
	/**
	 * The message is formatted before the level check inside debugFormatted. A disabled level
	 * still pays for the repository lookup and still sees its exceptions.
	 */
	public void debug(String messageId, Object[] messageArgs) {
		
		String txtMessage = getMessage(messageId, messageArgs);
		debugFormatted(txtMessage);
	}
	
	public void debug(String messageId) {
		
		String txtMessage = getMessage(messageId, null);
		debugFormatted(txtMessage);
	}

	public void debug(String messageId, Object[] messageArgs, Throwable t) {
		
		String txtMessage = getMessage(messageId, messageArgs);
		debugFormatted(txtMessage, t);
	}

	public void debug(String messageId, Throwable t){
		
		String txtMessage = getMessage(messageId, null);
		debugFormatted(txtMessage, t);
	}
	
	/**
	 * Error counterpart of debug. It formats first, then writes only if ERROR is enabled.
	 */
	public void error(String messageId, Object[] messageArgs) {
		
		String txtMessage = getMessage(messageId, messageArgs);
		errorFormatted(txtMessage);
	}
	
	public void error(String messageId ) {
		
		String txtMessage = getMessage(messageId, null);
		errorFormatted(txtMessage);
	}

	public void error(String messageId, Object[] messageArgs, Throwable t) {
		
		String txtMessage = getMessage(messageId, messageArgs);
		errorFormatted(txtMessage, t);
	}

	public void error(String messageId, Throwable t){
		
		String txtMessage = getMessage(messageId, null);
		errorFormatted(txtMessage, t);
	}
	
	public void fatal(String messageId, Object[] messageArgs) {
		
		String txtMessage = getMessage(messageId, messageArgs);
		fatalFormatted(txtMessage);
	}
	
	public void fatal(String messageId ) {
		
		String txtMessage = getMessage(messageId, null);
		fatalFormatted(txtMessage);
	}

	public void fatal(String messageId, Object[] messageArgs, Throwable t) {
		
		String txtMessage = getMessage(messageId, messageArgs);
		fatalFormatted(txtMessage, t);
	}

	public void fatal(String messageId, Throwable t){
		
		String txtMessage = getMessage(messageId, null);
		fatalFormatted(txtMessage, t);
	}
	
	public void info(String messageId, Object[] messageArgs) {
		
		String txtMessage = getMessage(messageId, messageArgs);
		infoFormatted(txtMessage);
	}
	
	public void info(String messageId ) {
		
		String txtMessage = getMessage(messageId, null);
		infoFormatted(txtMessage);
	}

	public void info(String messageId, Object[] messageArgs, Throwable t) {
		
		String txtMessage = getMessage(messageId, messageArgs);
		infoFormatted(txtMessage, t);
	}

	public void info(String messageId, Throwable t){
		
		String txtMessage = getMessage(messageId, null);
		infoFormatted(txtMessage, t);
	}

	/**
	 * Warning messages map to log4j's WARN level through warningFormatted.
	 */
	public void warning(String messageId, Object[] messageArgs) {
		
		String txtMessage = getMessage(messageId, messageArgs);
		warningFormatted(txtMessage);
	}
	
	public void warning(String messageId ) {
		
		String txtMessage = getMessage(messageId, null);
		warningFormatted(txtMessage);
	}

	public void warning(String messageId, Object[] messageArgs, Throwable t) {
		
		String txtMessage = getMessage(messageId, messageArgs);
		warningFormatted(txtMessage, t);
	}

	public void warning(String messageId, Throwable t){
		
		String txtMessage = getMessage(messageId, null);
		warningFormatted(txtMessage, t);
	}
	
	/**
	 * Private, unlike LoggerImpl's, so it cannot be overridden. A null argument array is passed
	 * straight to the repository.
	 */
	private  String getMessage(String messageId, Object[] messageArgs) {
		
		return m_configMsg.getFormattedMessage(messageId,  messageArgs );
	}
	
	
}
