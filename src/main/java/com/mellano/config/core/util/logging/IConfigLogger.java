/*
 * Logging facade returned by ConfigLogManager.getLogger. For each of five levels it offers
 * overloads that take a trace level plus either an Object[] of tokens, a Throwable, both, nothing
 * more, or a message with up to two String arguments. Five format overloads build message strings.
 */
package com.mellano.config.core.util.logging;

public interface IConfigLogger
{

	/**
	 * traceLevel is the first parameter of every logging method; the remaining ones choose how the
	 * message is given.
	 */
	void debug(String traceLevel, Object[] tokens, Throwable t);

	void debug(String traceLevel, Object[] tokens);

	void debug(String traceLevel, Throwable t);

	void debug(String traceLevel);

    void debug(String traceLevel, String msg);
    
    void debug(String traceLevel, String msg, String arg1);
    
    void debug(String traceLevel, String msg, String arg1, String arg2);

	void error(String traceLevel, Object[] tokens, Throwable t);

	void error(String traceLevel, Object[] tokens);

	void error(String traceLevel, Throwable t);

	void error(String traceLevel);

    void error(String traceLevel, String msg);

    void error(String traceLevel, String msg, String arg1);

    void error(String traceLevel, String msg, String arg1, String arg2);

    void fatal(String traceLevel, Object[] tokens, Throwable t);

	void fatal(String traceLevel, Object[] tokens);

	void fatal(String traceLevel, Throwable t);

	void fatal(String traceLevel);

    void fatal(String traceLevel, String msg);

    void fatal(String traceLevel, String msg, String arg1);

    void fatal(String traceLevel, String msg, String arg1, String arg2);

    /**
     * The format methods are the only members that return a value. They take a pattern with an
     * Object[] or up to three Strings, one more than the logging methods accept.
     */
    String format(String messagePattern, Object[] args);

    String format(String messagePattern, String arg1, String arg2, String arg3);
    
    String format(String messagePattern, String arg1, String arg2);

    String format(String messagePattern, String arg1);
    
    String format(String messagePattern);

    void info(String traceLevel, Object[] tokens, Throwable t);

	void info(String traceLevel, Object[] tokens);

	void info(String traceLevel, Throwable t);

	void info(String traceLevel);

    void info(String traceLevel, String msg);

    void info(String traceLevel, String msg, String arg1);

    void info(String traceLevel, String msg, String arg1, String arg2);

    void warning(String traceLevel, Object[] tokens);

    void warning(String traceLevel, Object[] tokens, Throwable t);

	void warning(String traceLevel, Throwable t);

	void warning(String traceLevel);

    void warning(String traceLevel, String msg);

    void warning(String traceLevel, String msg, String arg1);

    void warning(String traceLevel, String msg, String arg1, String arg2);

}
