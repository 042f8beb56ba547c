package com.mellano.config.core.util.logging.log4j;

import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.IOException;
import java.util.Set;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Log4j-backed log manager. The constructor sets up the "com.mellano.config" logger, so loggers
 * created below that name inherit its INFO level and its appender.
 */
public class ConfigLog4jManager extends ConfigLogManager {
	
	public ConfigLog4jManager() {
		
		Logger logger = LogManager.getLoggerRepository().getLogger("com.mellano.config");
		logger.setLevel(Level.INFO);

		try {
			// Entries go to config.log in the working directory. The pattern ends with "Throws:",
			// so a logged stack trace follows that label.
			RollingFileAppender rollingFileAppender = new RollingFileAppender(new PatternLayout(
					"%n%nSeverity:%p Date:%d{dd-MM-yyyy} Time:%d{HH:mm:ss}%nDescription:%m%nThrows:"),
					"config.log");
			// Rolls over at 1500KB and keeps up to 100 backups: 101 files of 1500KB, about 150MB
			// on disk at most.
			rollingFileAppender.setMaxFileSize("1500KB");
			rollingFileAppender.setMaxBackupIndex(100); 
			logger.addAppender(rollingFileAppender);
		} catch (IOException e) {
			// the log file cannot be opened - fall back to the console
			ConsoleAppender consoleAppender = new ConsoleAppender(
					new PatternLayout("%n%nSeverity:%p Date:%d{dd-MM-yyyy} Time:%d{HH:mm:ss}%nDescription:%m%nThrows:"));
			logger.addAppender(consoleAppender);
		}
}


/**
 * Create a new IConfigLogger given a {@code callerName} and a Set of logging
 * dispatchers
 * 
 * @param callerName
 *            the name of the Class associated with the new IConfigLogger
 * @param dispatchers
 *            a set of dispatchers
 * @return the created newConfigLogger
 */
@Override
protected IConfigLogger newLogger(String callerName, Set dispatchers) {
	// The log4j logger is looked up by callerName, so callers in com.mellano.config packages fall
	// under the logger configured above.
	return new Log4jLogger(callerName, LogManager.getLogger(callerName),
			dispatchers, m_configMsg);
}
}
