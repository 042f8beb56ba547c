package com.mellano.config.core.util.logging;

import java.io.PrintStream;

/**
 * This class implements out to system out.
 */
public class CliConsoleLogDispatcher implements ILogDispatcher
{
	/**
	 * @param newOut stream to set
	 */
	public static void setOut(PrintStream newOut)
	{
		// The stream is static, so this redirects every instance at once. A null stream makes the
		// next log call throw NullPointerException.
		out = newOut;
	}

	/**
	 * {@inheritDoc}
	 * @see com.mellano.config.core.util.logging.ILogDispatcher#debug(java.lang.String , java.lang.String)
	 */
	public void debug(String traceLevel, String txtMessage)
	{
		out.println("debug:"+txtMessage);
	}

	/**
	 * {@inheritDoc}
	 * @see com.mellano.config.core.util.logging.ILogDispatcher#debug(java.lang.String , java.lang.String , java.lang.Throwable)
	 */
	public void debug(String traceLevel, String txtMessage, Throwable t)
	{
		out.println("debug:"+txtMessage);
		// t must be non-null. A throwable without a message prints "debug:null".
		out.println("debug:"+t.getMessage());
		
	}

	/**
	 * {@inheritDoc}
	 * @see com.mellano.config.core.util.logging.ILogDispatcher#error(java.lang.String , java.lang.String)
	 */
	public void error(String traceLevel, String txtMessage)
	{
		out.println("error:"+txtMessage);
	}

	/**
	 * {@inheritDoc}
	 * @see com.mellano.config.core.util.logging.ILogDispatcher#error(java.lang.String , java.lang.String , java.lang.Throwable)
	 */
	public void error(String traceLevel, String txtMessage, Throwable t)
	{
		out.println("error:"+txtMessage);
		out.println("error:"+t.getMessage());
	}

	/**
	 * {@inheritDoc}
	 * @see com.mellano.config.core.util.logging.ILogDispatcher#fatal(java.lang.String , java.lang.String)
	 */
	public void fatal(String traceLevel, String txtMessage)
	{
		out.println("fatal:"+txtMessage);
	}

	/**
	 * {@inheritDoc}
	 * @see com.mellano.config.core.util.logging.ILogDispatcher#fatal(java.lang.String , java.lang.String , java.lang.Throwable)
	 */
	public void fatal(String traceLevel, String txtMessage, Throwable t)
	{
		out.println("fatal:"+txtMessage);
		out.println("fatal:"+t.getMessage());
	}

	/**
	 * {@inheritDoc}
	 * @see com.mellano.config.core.util.logging.ILogDispatcher#info(java.lang.String , java.lang.String)
	 */
	public void info(String traceLevel, String txtMessage)
	{
		out.println("info:"+txtMessage);
	}

	/**
	 * {@inheritDoc}
	 * @see com.mellano.config.core.util.logging.ILogDispatcher#info(java.lang.String , java.lang.String , java.lang.Throwable)
	 */
	public void info(String traceLevel, String txtMessage, Throwable t)
	{
		out.println("info:"+txtMessage);
		out.println("info:"+t.getMessage());
		
	}

	/**
	 * {@inheritDoc}
	 * @see com.mellano.config.core.util.logging.ILogDispatcher#warning(java.lang.String , java.lang.String)
	 */
	public void warning(String traceLevel, String txtMessage)
	{
		out.println("warning:"+txtMessage);
	}

	/**
	 * {@inheritDoc}
	 * @see com.mellano.config.core.util.logging.ILogDispatcher#warning(java.lang.String , java.lang.String , java.lang.Throwable)
	 */
	public void warning(String traceLevel, String txtMessage, Throwable t)
	{
		out.println("warning:"+txtMessage);
		out.println("warning:"+t.getMessage());
	}

	
	// out default system out
	private static PrintStream out = System.out;
}
