package com.mellano.config.core.util.logging;

import com.mellano.config.core.util.logging.log4j.MessagesRepository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * LogManager for logging.
 */

public class ConfigLogManager
{
	protected ConfigLogManager()
	{
	}

	/**
	 * Lazily created singleton. The check is repeated inside the lock so that only one instance is
	 * built, and m_configMsg is set in the same block.
	 */
	public static ConfigLogManager getInstance()
	{
		if (m_instance != null)
		{
			return m_instance;
		}
		else
		{

			synchronized (ConfigLogManager.class)
			{

				// after we were unblocked we check if any other thread
				// has already created the instance
				if (m_instance != null)
				{
					return m_instance;
				}
				else
				{
					m_configMsg = MessagesRepository.getInstance();
					m_instance = createInstance();
					return m_instance;
				}
			}
		}
	}


	/**
	 * This method returns the logger with the given name, creating it on first use.
	 */
	public IConfigLogger getLogger(String name)
	{
		// Loggers are cached by name, so the same name always returns the same logger.
		synchronized (m_loggers) {
			if (m_loggers.containsKey(name)) {
				return ((IConfigLogger) m_loggers.get(name));
			} else {
				// The logger is given the manager's own dispatcher set, not a copy.
				IConfigLogger logger = newLogger(name, m_logDispatchers);
				m_loggers.put(name, logger);
				return logger;
			}
		}
	}
	
	
	/**
	 * This method registers a LogDispatcher which will get all logging messages.
	 * 
	 * 
	 * @param logDispatcher
	 */
	public void registerLogDispatcher(ILogDispatcher logDispatcher){
		// The set keeps one entry per equal dispatcher, so registering the same one twice has no
		// extra effect.
		m_logDispatchers.add(logDispatcher);
	}

	/**
	 * Creates a new Logger with a name and configure it.
	 * 
	 * 
	 * @param name
	 * @return Logger
	 */
	protected IConfigLogger newLogger(String name, Set dispatchers)
	{

		return new LoggerImpl(name, dispatchers, m_configMsg);

	}
	
	
	/**
	 * log4j PatternLayout conversions: %p is the level, %d the date in the given format, %m the
	 * message and %n a line break.
	 */
	public static final String LOGGER_PATTERN = "%n%nSeverity:%p Date:%d{dd-MM-yyyy} Time:%d{HH:mm:ss}%nDescription:%m%nThrows:";

	private static ConfigLogManager createInstance()
	{
		try
		{
			// if log4j.jar is not in the class path then we cannot get the 
			// log manager. the log4j related classes are loaded by name so
			// that a missing log4j falls back to the console dispatcher.
			Class.forName("org.apache.log4j.LogManager");
			Class logManager = Class
					.forName("com.mellano.config.core.util.logging.log4j.ConfigLog4jManager");
			return (ConfigLogManager) logManager.newInstance();
		}
		catch (Exception e)
		{
			// Any exception while loading or instantiating falls back to a plain manager that has
			// only the console dispatcher.
			ConfigLogManager ret= new ConfigLogManager();
			ret.registerLogDispatcher(new ConsoleLogDispatcher());
			return ret; 

		}

	}

	protected HashMap m_loggers = new HashMap();
	protected HashSet m_logDispatchers = new HashSet();
	
	protected static volatile ConfigLogManager m_instance = null;
	
	protected static MessagesRepository m_configMsg = null;

}
