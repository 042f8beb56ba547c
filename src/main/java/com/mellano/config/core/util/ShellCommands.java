/*
 * Looks up environment variables by running the platform's shell listing command once ("cmd /C
 * set" on Windows, "env" on recognized Unix-like systems). It parses the NAME=value lines that
 * command prints into a static map, and later calls read from that map. getEnvVar picks the
 * command from the os.name system property, fills the cache through getEnvironmentVariables, then
 * reads from it with getEnvVal. The isOS helpers test the same property with the same name
 * constants. On an unrecognized system getEnvVar logs an error and throws ConfigException.
 */
package com.mellano.config.core.util;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Shell utilities for NT and UNIX
 *
 */
public class ShellCommands
{
  /**
   * Stays null until the first getEnvVar call fills it, and is never rebuilt, so environment
   * changes made after that call are not seen.
   */
  private static HashMap m_environmentVariablesMap = null;    // Environment vars according to OS

  private ShellCommands()
  {
  }


  /**
   * Get environment variable
   *
   * @param varName
   * @return The environment variable's value.
   * @throws ConfigException
   */
  public static String getEnvVar(String varName) throws ConfigException
  {
    String retVal = null;

    String osName = System.getProperty(OS_NAME);

    String [] cmdArr = null;
    try
    {
      Process shellProcess = null;


      // Only the first call starts a process; every later call, whatever varName it asks for, is
      // answered from the cached map.
      if (m_environmentVariablesMap == null)
      {
        if (osName.startsWith(WIN_OS_NAME))
        {
          // formatWinCmdLine ignores varName and always yields cmd /C set, which lists every
          // variable rather than just the one asked for.
          cmdArr = formatWinCmdLine(varName);
          shellProcess = Runtime.getRuntime().exec(cmdArr);

        }
        else if (osName.startsWith(HP_UNIX_OS_NAME) || 
                    osName.startsWith(SOLARIS_OS_1NAME) || 
                    osName.startsWith(SOLARIS_OS_2NAME) ||
                    osName.startsWith(AIX_OS_NAME) || 
                    (osName.toLowerCase().indexOf(LINUX_OS_NAME) > -1) ||
                    (osName.toLowerCase().indexOf(UNIX) > -1)  )
        {
          
          // env prints every variable as NAME=value, one per line, which getEnvironmentVariables
          // then parses.
          shellProcess = Runtime.getRuntime().exec(new String[]{ ENV_ECHO_CMD});
        }
        else
        {
          m_logger.error("config_CoreOSNotSupported", new Object[]{osName});
          String message = m_logger.format("config_CoreOSNotSupported", new Object[]{osName});
          throw new ConfigException(message);
        }

        if (shellProcess != null)
        {
          m_environmentVariablesMap = getEnvironmentVariables(shellProcess);
        }
      }
      // Yields null when the name did not appear in the command's output.
      retVal = getEnvVal(varName);

    }
    catch (IOException e)
    {
      // The IOException from exec or from reading the output is logged with its cause, but the
      // thrown ConfigException carries only the formatted message.
      m_logger.error("config_GenExceptionMessage",e);
      String message = m_logger.format("config_CoreIOError");
      throw new ConfigException(message);
    }

    return retVal;
  }

  /**
   * Check if the underlying OS is windows
   *
   * @return true if Windows, false otherwise
   */
  public static boolean isOSwindows()
  {
    boolean isWin = false;

    String osName = System.getProperty(OS_NAME);
    isWin = osName.startsWith(WIN_OS_NAME);

    return isWin;
  }

  /**
   * Check if the underlying OS is Unix or not
   *
   * @return true if Unix, false otherwise
   */
  public static boolean isOSunix()
  {
    boolean isUnix = false;

    String osName = System.getProperty(OS_NAME);

    // Linux names are not counted here unless they contain "unix"; isOSLinux tests them
    // separately.
    isUnix = (osName.startsWith(HP_UNIX_OS_NAME) ||
              osName.startsWith(SOLARIS_OS_1NAME) ||
              osName.startsWith(SOLARIS_OS_2NAME) ||
              osName.startsWith(AIX_OS_NAME) ||
              osName.toLowerCase().indexOf(UNIX) > -1);

    return isUnix;

  }

  /**
   * Check if the underlying OS is Linux
   *
   * @return true if Linux, false otherwise
   */
  public static boolean isOSLinux()
  {
    boolean isLinux = false;
    String osName = System.getProperty(OS_NAME);
    isLinux = (osName.toLowerCase().indexOf(LINUX_OS_NAME) > -1);
    return isLinux;

  }

  private static String getEnvVal(String varName)
  {
    String retVal = null;
    if (m_environmentVariablesMap != null)
      retVal = (String) m_environmentVariablesMap.get(varName);

    return retVal;
  }

  private static HashMap getEnvironmentVariables(Process shellProcess)
      throws IOException
  {

    HashMap retEnvVals = new HashMap();

    InputStreamReader streamReader = new InputStreamReader(shellProcess.getInputStream());
    BufferedReader reader = new BufferedReader(streamReader);
    String line = null;

    try
    {
    while ( (line = reader.readLine()) != null)
    {
        // Splits at the first '=', so "A=b=c" maps A to "b=c". Lines without '=' are skipped, and
        // a repeated name keeps the later value.
        int equalsSignIx = line.indexOf(ENV_EQ_CHR);
        if (equalsSignIx != -1)
          retEnvVals.put(line.substring(0, equalsSignIx),
                         line.substring(equalsSignIx + 1));
    }
    }
    finally
    {
      // All three process streams are closed even when reading fails.
      reader.close();
      shellProcess.getOutputStream().close();
      shellProcess.getErrorStream().close();
    }

    return retEnvVals;
  }

  private static String[] formatWinCmdLine( String envVarName)
  {
    // Writes into the shared static array in place and returns that same array, not a copy.
    WIN_CMD_ARR [WIN_CMD_ARR.length -1] = SET_ECHO_CMD;
    return  WIN_CMD_ARR;
    
  }

  
  //Constants
  final static String [] WIN_CMD_ARR = new String[]{"cmd", "/C",  null};
  /**
   * The first four names are matched as prefixes of os.name, while LINUX_OS_NAME and UNIX are
   * lowercase because they are searched for inside the lowercased name.
   */
  public static final String WIN_OS_NAME = "Windows";
  public static final String HP_UNIX_OS_NAME = "HP-UX";
  public static final String SOLARIS_OS_1NAME = "Solaris";
  public static final String SOLARIS_OS_2NAME = "SunOS";
  public static final String AIX_OS_NAME = "AIX";
  public static final String LINUX_OS_NAME = "linux";
  public static final String UNIX = "unix";
  public static final char CMD_DELIM = ' ';

  private static final String OS_NAME = "os.name";
  private static final String SET_ECHO_CMD = "set";
  private static final String ENV_ECHO_CMD = "env";
  private static final char ENV_EQ_CHR = '=';

  private static IConfigLogger m_logger = null;


  static
  {
    // Static initializers run in textual order, so this assignment comes after the null
    // initializer above; placing the block earlier would leave the logger null.
    m_logger = ConfigLogManager.getInstance().getLogger(ShellCommands.class.getName());
  }

}
