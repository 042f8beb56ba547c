/*
 * Output target for log messages: each of five levels has one method taking trace level and
 * message and one that adds a Throwable. ConfigLogManager.registerLogDispatcher collects these
 * targets.
 */
package com.mellano.config.core.util.logging;

public interface ILogDispatcher
{
    void debug(String traceLevel, String txtMessage);

    void info(String traceLevel, String txtMessage);

    void warning(String traceLevel, String txtMessage);

    void error(String traceLevel, String txtMessage);

    void fatal(String traceLevel, String txtMessage);

    void debug(String traceLevel, String txtMessage, Throwable t);

    void info(String traceLevel, String txtMessage, Throwable t);

    void warning(String traceLevel, String txtMessage, Throwable t);

    void error(String traceLevel, String txtMessage, Throwable t);

    void fatal(String traceLevel, String txtMessage, Throwable t);
}
