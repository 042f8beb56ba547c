/*
 * Wraps a log4j Logger so that each debug, info, warning, error or fatal call builds its text with
 * getMessage from a message id and optional arguments, appends that text with a level prefix to a
 * static buffer shared by every instance, sends it to the log4j logger, and then passes it to the
 * superclass's matching Formatted method. Debug, info and warning calls first ask log4j whether
 * their level is enabled and do nothing otherwise; error and fatal calls always run. Any Exception
 * raised inside a call is caught and dropped, so logging never throws one to the caller.
 */
package com.mellano.config.core.util.logging.log4j;

import com.mellano.config.core.util.logging.LoggerImpl;

import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Implementation of <code>IConfigLogger</code> for Log4j.
 */
public class Log4jLogger extends LoggerImpl {

	/**
	 * The log4j logger every call forwards to; its effective level decides whether debug, info and
	 * warning calls build text, fill the buffer or reach the superclass at all.
	 */
	private Logger m_log4jLogger = null;
	
	/**
	 * Static, so entries from all Log4jLogger instances pile up in one buffer with no separator:
	 * an info call with text A followed by an error with text B leaves "info:Aerror:B". It grows
	 * until resetOutputMsg replaces it.
	 */
	private static StringBuffer outputMessage = new StringBuffer();

	/**
	 * The first argument is handed to the superclass unchanged; ConfigLog4jManager passes the
	 * caller's class name here, and the same name selects log4jLogger.
	 */
	public Log4jLogger(String traceLevel, Logger log4jLogger, Set dispatchers,
			MessagesRepository configMsg) {
		super(traceLevel, dispatchers, configMsg);
		m_log4jLogger = log4jLogger;
	}

	public void debug(String messageId, Object[] messageArgs) {
		try {
			// Debug text is only built and recorded when log4j has DEBUG enabled. Under the INFO
			// level set on "com.mellano.config", nothing reaches the output buffer.
			if (this.m_log4jLogger.isDebugEnabled()) {
				String txtMessage = getMessage(messageId, messageArgs);
				// The buffer entry is made before log4j is called, so if the log4j call throws,
				// the entry stays but the superclass debugFormatted call is skipped by the catch.
				outputMessage.append("debug:" + txtMessage);
				this.m_log4jLogger.debug(txtMessage);
				super.debugFormatted(txtMessage);
			}
		} catch (Exception e) {

		}
	}

	public void debug(String messageId) {
		try {
			if (this.m_log4jLogger.isDebugEnabled()) {
				String txtMessage = getMessage(messageId, null);
				outputMessage.append("debug:" + txtMessage);
				this.m_log4jLogger.debug(txtMessage);
				super.debugFormatted(txtMessage);
			}
		} catch (Exception e) {

		}
	}

	public void debug(String messageId, Object[] messageArgs, Throwable exception) {
		try {
			if (this.m_log4jLogger.isDebugEnabled()) {
				String txtMessage = getMessage(messageId, messageArgs);
				outputMessage.append("debug:" + txtMessage);
				this.m_log4jLogger.debug(txtMessage, exception);
				super.debugFormatted(txtMessage);
			}
		} catch (Exception e) {

		}
	}

	public void debug(String messageId, Throwable exception) {
		try {
			if (this.m_log4jLogger.isDebugEnabled()) {
				String txtMessage = getMessage(messageId, null);
				outputMessage.append("debug:" + txtMessage);
				this.m_log4jLogger.debug(txtMessage, exception);
				super.debugFormatted(txtMessage);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Error calls skip any enabled check, so the buffer and errorFormatted always receive the
	 * text; only log4j itself filters its own output by level.
	 */
	public void error(String messageId, Object[] messageArgs) {
		try {
			String txtMessage = getMessage(messageId, messageArgs);
			outputMessage.append("error:" + txtMessage);
			this.m_log4jLogger.error(txtMessage);
			super.errorFormatted(txtMessage);
		} catch (Exception e) {

		}

	}

	public void error(String messageId) {
		try {
			String txtMessage = getMessage(messageId, null);
			outputMessage.append("error:" + txtMessage);
			this.m_log4jLogger.error(txtMessage);
			super.errorFormatted(txtMessage);
		} catch (Exception e) {

		}

	}

	public void error(String messageId, Object[] messageArgs, Throwable exception) {
		try {
			String txtMessage = getMessage(messageId, messageArgs);
			outputMessage.append("error:" + txtMessage);
			this.m_log4jLogger.error(txtMessage, exception);
			super.errorFormatted(txtMessage);
		} catch (Exception e) {

		}
	}

	public void error(String messageId, Throwable exception) {
		try {
			String txtMessage = getMessage(messageId, null);
			outputMessage.append("error:" + txtMessage);
			this.m_log4jLogger.error(txtMessage, exception);
			// Only this overload adds the exception's message to the text for errorFormatted, e.g.
			// "Bad file" plus "denied" gives "Bad filedenied"; a null exception makes this line
			// throw after log4j has logged, and the catch then skips errorFormatted.
			super.errorFormatted(txtMessage + exception.getMessage());
		} catch (Exception e) {

		}
	}

	/**
	 * As with error, fatal always fills the buffer and calls fatalFormatted, whatever level log4j
	 * is set to.
	 */
	public void fatal(String messageId, Object[] messageArgs) {
		try {
			String txtMessage = getMessage(messageId, messageArgs);
			outputMessage.append("fatal:" + txtMessage);
			this.m_log4jLogger.fatal(txtMessage);
			super.fatalFormatted(txtMessage);
		} catch (Exception e) {

		}
	}

	public void fatal(String messageId) {
		try {
			String txtMessage = getMessage(messageId, null);
			outputMessage.append("fatal:" + txtMessage);
			this.m_log4jLogger.fatal(txtMessage);
			super.fatalFormatted(txtMessage);
		} catch (Exception e) {

		}
	}

	public void fatal(String messageId, Object[] messageArgs, Throwable exception) {
		try {
			String txtMessage = getMessage(messageId, messageArgs);
			outputMessage.append("fatal:" + txtMessage);
			this.m_log4jLogger.fatal(txtMessage, exception);
			super.fatalFormatted(txtMessage);
		} catch (Exception e) {

		}
	}

	public void fatal(String messageId, Throwable exception) {
		try {
			String txtMessage = getMessage(messageId, null);
			outputMessage.append("fatal:" + txtMessage);
			this.m_log4jLogger.fatal(txtMessage, exception);
			super.fatalFormatted(txtMessage);
		} catch (Exception e) {

		}
	}

	public void info(String messageId, Object[] messageArgs) {
		try {
			if (this.m_log4jLogger.isInfoEnabled()) {
				String txtMessage = getMessage(messageId, messageArgs);
				outputMessage.append("info:" + txtMessage);
				this.m_log4jLogger.info(txtMessage);
				super.infoFormatted(txtMessage);
			}
		} catch (Exception e) {

		}
	}

	public void info(String messageId) {
		try {
			if (this.m_log4jLogger.isInfoEnabled()) {
				String txtMessage = getMessage(messageId, null);
				outputMessage.append("info:" + txtMessage);
				this.m_log4jLogger.info(txtMessage);
				super.infoFormatted(txtMessage);
			}
		} catch (Exception e) {

		}
	}

	public void info(String messageId, Object[] messageArgs, Throwable exception) {
		try {
			if (this.m_log4jLogger.isInfoEnabled()) {
				String txtMessage = getMessage(messageId, messageArgs);
				outputMessage.append("info:" + txtMessage);
				this.m_log4jLogger.info(txtMessage, exception);
				super.infoFormatted(txtMessage);
			}
		} catch (Exception e) {

		}
	}

	public void info(String messageId, Throwable exception) {
		try {
			if (this.m_log4jLogger.isInfoEnabled()) {
				String txtMessage = getMessage(messageId, null);
				outputMessage.append("info:" + txtMessage);
				this.m_log4jLogger.info(txtMessage, exception);
				super.infoFormatted(txtMessage);
			}
		} catch (Exception e) {

		}
	}

	public void warning(String messageId, Object[] messageArgs) {
		try {
			// The WARN check uses isEnabledFor(Level.WARN), the same level test log4j applies
			// inside warn.
			if (this.m_log4jLogger.isEnabledFor(Level.WARN)) {
				String txtMessage = getMessage(messageId, messageArgs);
				outputMessage.append("warning:" + txtMessage);
				this.m_log4jLogger.warn(txtMessage);
				super.warningFormatted(txtMessage);
			}
		} catch (Exception e) {

		}
	}

	public void warning(String messageId) {
		try {
			if (this.m_log4jLogger.isEnabledFor(Level.WARN)) {
				String txtMessage = getMessage(messageId, null);
				outputMessage.append("warning:" + txtMessage);
				this.m_log4jLogger.warn(txtMessage);
				super.warningFormatted(txtMessage);
			}
		} catch (Exception e) {

		}
	}

	public void warning(String messageId, Object[] messageArgs, Throwable exception) {
		try {
			if (this.m_log4jLogger.isEnabledFor(Level.WARN)) {
				String txtMessage = getMessage(messageId, messageArgs);
				outputMessage.append("warning:" + txtMessage);
				this.m_log4jLogger.warn(txtMessage, exception);
				super.warningFormatted(txtMessage);
			}
		} catch (Exception e) {

		}
	}

	public void warning(String messageId, Throwable exception) {
		try {
			if (this.m_log4jLogger.isEnabledFor(Level.WARN)) {
				String txtMessage = getMessage(messageId, null);
				outputMessage.append("warning:" + txtMessage);
				this.m_log4jLogger.warn(txtMessage, exception);
				super.warningFormatted(txtMessage);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Returns everything buffered by all instances since class loading or the last resetOutputMsg;
	 * reading does not clear the buffer.
	 */
	public String getOutputMessage() {
		if(outputMessage != null)
			return outputMessage.toString();
		else
			return null;
	}

	/**
	 * Swaps in a fresh buffer rather than clearing it; since the field is static this empties the
	 * output for every instance at once.
	 */
	public static void resetOutputMsg() {
		outputMessage = new StringBuffer();
	}
	
	

}
