package com.mellano.config.core.util.logging.log4j;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Represents the "virtual" repository for message bundles.
 */
public final class MessagesRepository {

	/** associates between message IDs and message strings */
	private Properties configMessages = new Properties();

	/** the ASC properties file name */
	private static final String ASC_MESSAGES_FILE = "ASCMessages.properties";

	/**
	 * Created lazily by getInstance. That method is synchronized, so the bundle is loaded once.
	 */
	private static MessagesRepository m_instance = null;

	private MessagesRepository() {
	}

	/**
	 * @return the singleton instance of this class. create one if needed.
	 */
	public synchronized static MessagesRepository getInstance() {
		if (m_instance == null) {
			m_instance = new MessagesRepository();
			m_instance.init();
		}

		return m_instance;
	}

	/**
	 * initialize the repository - load the resource file.
	 */
	private void init() {

		// The file is looked up at the root of this class's class loader.
		InputStream is = getClass().getClassLoader().getResourceAsStream(ASC_MESSAGES_FILE);

		try {
			configMessages.load(is);
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * return the formatted message
	 * 
	 * @param messageId
	 *            the message id
	 * @param messageArgs
	 *            a list of pattern arguments that will be inserted into the
	 *            pattern
	 * @return the formatted message
	 */
	public String getFormattedMessage(String messageId, Object[] messageArgs) {
		String txtMessage = null;
		String pattern = configMessages.getProperty(messageId);

		// An unknown id returns "Failed to find message: <id>" instead of throwing, so a missing
		// key shows up in the log text.
		if (pattern != null) {
			// Arguments fill {0}, {1} and so on; "Fixed {0}" with {"/a/b"} gives "Fixed /a/b".
			// Single quotes in a pattern act as MessageFormat escapes.
			txtMessage = MessageFormat.format(pattern, messageArgs);
		} else {

			txtMessage = "Failed to find message: " + messageId;
		}

		if (txtMessage == null) {
			txtMessage = "Failed to parse: " + messageId;
		}

		return txtMessage;
	}
}
