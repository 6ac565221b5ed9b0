package zallarex.security.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A message is written when the current level is at least the message's level. The levels run from
 * LOG_ERROR 0 to LOG_ALL 3.
 */
public class Logger
    {

    // Print writer
    private static PrintWriter mPW;
    // Print level
    private static int mLogLevel;

    /**
        Quietest output, error messages only
    */
    public static final int LOG_ERROR = 0;

    /**
        Moderate output, error and informational messages
    */
    public static final int LOG_INFO = 1;

    /**
        Noisy output, error, informational and trace messages
    */
    public static final int LOG_TRACE = 2;

    /**
        Very noisy, prints everything (i.e. all messages)
    */
    public static final int LOG_ALL = 3;


    private Logger ()
        {
        }

    /**
        Indicate if the logger is ACTIVE, i.e. ready to log.
        @return boolean True if active, False otherwise
    */
    public static boolean isActive ()
        {
        return mPW != null;
        }

    /**
        Set the output level for the logger. Synchronized like log, so the lazy opening runs once.
        @return int Previous log level.
    */
    public static synchronized int setLogLevel (int logLevel)
        {
        // Out-of-range levels are rejected with -1 and leave the current level unchanged.
        if (logLevel < LOG_ERROR || logLevel > LOG_ALL)
            {
            return -1;
            }
        if (!isActive ())
            {
            // init resets the level to LOG_ERROR, so it has to run before the new level is stored.
            init ();
            }

        int prevLevel = mLogLevel;
        mLogLevel = logLevel;
        log ("Setting log level to " + logLevel);
        return prevLevel;
        }

    public static void message (String logMsg)
        {
        // Written only at LOG_ALL; the cache refresh thread logs through here.
        if (mLogLevel < LOG_ALL)
            {
            return;
            }
        log (logMsg);
        }

    public static void trace (String logMsg)
        {
        if (mLogLevel < LOG_TRACE)
            {
            return;
            }
        log (logMsg);
        }

    public static void info (String logMsg)
        {
        if (mLogLevel < LOG_INFO)
            {
            return;
            }
        log (logMsg);
        }

    public static void error (String logMsg)
        {
        // The level never goes below LOG_ERROR, so errors are always written.
        if (mLogLevel < LOG_ERROR)
            {
            return;
            }
        log (logMsg);
        }

    /**
     * Synchronized so that lazy opening and writing from several threads go one at a time. When
     * the log file cannot be opened the message is dropped.
     */
    private static synchronized void log (String logMsg)
        {
        if (!isActive ())
            {
            init ();
            }
        if (isActive ())
            {
            mPW.println (logMsg);
            }
        }

    private static void init ()
        {
        try
            {
            String LOG_FILE = "TrestelRealm.log";
            // false truncates any earlier log file. true flushes each println straight through.
            mPW = new PrintWriter (new BufferedWriter (new FileWriter (LOG_FILE, false)), true);
            mLogLevel = LOG_ERROR;
            }
        catch (IOException ioe)
            {
            ioe.printStackTrace ();
            }
        }


    }
