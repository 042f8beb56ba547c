/*
 * Prints each log call as one System.out line of the form "level: traceLevel = X message = Y", so
 * info("2", "ready") prints "info: traceLevel = 2 message = ready". ConfigLogManager registers it
 * when it cannot load the log4j classes. The Throwable forms print that same line and then the
 * stack trace. printStackTrace sends the trace to System.err, so on a shared console the two may
 * appear out of order.
 */
package com.mellano.config.core.util.logging;

public class ConsoleLogDispatcher implements ILogDispatcher
{
    /* (non-Javadoc)
     * @see com.mellano.config.core.util.logging.ILogDispatcher#debug(java.lang.String, java.lang.String)
     */
    @Override
    public void debug(String traceLevel, String txtMessage)
    {
        // A null traceLevel or message is printed as the text null by string concatenation rather
        // than failing.
        System.out.println("debug: traceLevel = "+traceLevel+" message = "+txtMessage); 
    }

    /* (non-Javadoc)
     * @see com.mellano.config.core.util.logging.ILogDispatcher#debug(java.lang.String, java.lang.String, java.lang.Throwable)
     */
    @Override
    public void debug(String traceLevel, String txtMessage, Throwable t)
    {
        System.out.println("debug: traceLevel = "+traceLevel+" message = "+txtMessage); 
        // The message line is written before the trace, so a null Throwable still prints the
        // message and then throws NullPointerException here.
        t.printStackTrace();
    }

    /* (non-Javadoc)
     * @see com.mellano.config.core.util.logging.ILogDispatcher#error(java.lang.String, java.lang.String)
     */
    @Override
    public void error(String traceLevel, String txtMessage)
    {
        // Errors go to standard output like every other level; only the stack trace reaches
        // standard error.
        System.out.println("error: traceLevel = "+traceLevel+" message = "+txtMessage); 
    }

    /* (non-Javadoc)
     * @see com.mellano.config.core.util.logging.ILogDispatcher#error(java.lang.String, java.lang.String, java.lang.Throwable)
     */
    @Override
    public void error(String traceLevel, String txtMessage, Throwable t)
    {
        System.out.println("error: traceLevel = "+traceLevel+" message = "+txtMessage); 
        t.printStackTrace();
    }

    /* (non-Javadoc)
     * @see com.mellano.config.core.util.logging.ILogDispatcher#fatal(java.lang.String, java.lang.String)
     */
    @Override
    public void fatal(String traceLevel, String txtMessage)
    {
        // Fatal calls only print; nothing here stops or signals the program.
        System.out.println("fatal: traceLevel = "+traceLevel+" message = "+txtMessage); 
    }

    /* (non-Javadoc)
     * @see com.mellano.config.core.util.logging.ILogDispatcher#fatal(java.lang.String, java.lang.String, java.lang.Throwable)
     */
    @Override
    public void fatal(String traceLevel, String txtMessage, Throwable t)
    {
        System.out.println("fatal: traceLevel = "+traceLevel+" message = "+txtMessage); 
        t.printStackTrace();
    }

    /* (non-Javadoc)
     * @see com.mellano.config.core.util.logging.ILogDispatcher#info(java.lang.String, java.lang.String)
     */
    @Override
    public void info(String traceLevel, String txtMessage)
    {
        System.out.println("info: traceLevel = "+traceLevel+" message = "+txtMessage); 
    }

    /* (non-Javadoc)
     * @see com.mellano.config.core.util.logging.ILogDispatcher#info(java.lang.String, java.lang.String, java.lang.Throwable)
     */
    @Override
    public void info(String traceLevel, String txtMessage, Throwable t)
    {
        System.out.println("info: traceLevel = "+traceLevel+" message = "+txtMessage); 
        t.printStackTrace();
    }

    /* (non-Javadoc)
     * @see com.mellano.config.core.util.logging.ILogDispatcher#warning(java.lang.String, java.lang.String)
     */
    @Override
    public void warning(String traceLevel, String txtMessage)
    {
        // traceLevel is printed as it is and never used to filter, so every call produces output.
        System.out.println("warning: traceLevel = "+traceLevel+" message = "+txtMessage); 
    }

    /* (non-Javadoc)
     * @see com.mellano.config.core.util.logging.ILogDispatcher#warning(java.lang.String, java.lang.String, java.lang.Throwable)
     */
    @Override
    public void warning(String traceLevel, String txtMessage, Throwable t)
    {
        System.out.println("warning: traceLevel = "+traceLevel+" message = "+txtMessage);
        t.printStackTrace();
    }

}
