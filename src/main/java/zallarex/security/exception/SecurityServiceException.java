package zallarex.security.exception;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Checked exception carrying an int code from SecurityServiceErrorCode, with construction-site
 * trace printing.
 */
public class SecurityServiceException extends Exception
{
	/**
	 * Stays SecurityServiceErrorCode.Failure for the Exception and String constructors.
	 */
	private int mErrCode = SecurityServiceErrorCode.Failure;

	protected Throwable rootException; //Nested root exception.
	private Throwable _stackTrace = new Throwable();

	public SecurityServiceException(Exception e)
	{
		// The cause is kept only in rootException, so getCause() does not return it.
		super("Nested exception is " + e.toString());
		rootException = e;
	}

	public SecurityServiceException(String msg)
	{
		super(msg);
	}

	public SecurityServiceException( int errCode, String msg )
	{
		super( msg );
		mErrCode = errCode;
	}

	public int code()
	{
		return mErrCode;
	}

	public Throwable getRootCause()
	{
		return rootException;
	}

	public void printStackTrace()
	{
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintStream ps)
	{
		PrintWriter pw = new PrintWriter(ps);
		printStackTrace(pw);
	}

	public void printStackTrace(PrintWriter pw)
	{
		//print out main exception
		pw.println(this.toString());

		//print out outer stack trace
		try {
			printOuterStackTrace(pw);
		}
		catch (IOException ioe) {
			//we were unable to write the outer stack trace, too bad
		}

		//print out root exception
		Throwable t = this.getRootCause();
		if(t == null)
		{
			// Flush is needed because the PrintWriter over a PrintStream buffers output.
			pw.flush();
			return;
		}
		else
		{
			//then print out the stack trace
			pw.print("--- Nested exception: ");
			t.printStackTrace(pw);
			pw.flush();
			return;
		}
	}

	private void printOuterStackTrace(PrintWriter pw) throws IOException
	{
		//strip out the frames belonging to this exception
		//this is to get rid of the frames for "throw new Exception"
		StringWriter sw = new StringWriter();
		// Records where this object was created, not where it was thrown.
		_stackTrace.printStackTrace(new PrintWriter(sw));
		BufferedReader br = new BufferedReader(new StringReader(sw.toString()));

		//skip the first line, which names the Throwable itself
		String oneLine = br.readLine();
		oneLine = br.readLine();
		while ( oneLine != null )
		{
			// For "\tat zallarex.security.exception.NotFoundException.<init>(...)" the class name is
			// the text between "at " and ".<init>".
			int indexStart = oneLine.indexOf("at ");
			int indexEnd = oneLine.indexOf(".<init>");
			if (-1 == indexStart || -1 == indexEnd)
			{
				//we didn't find what we need, output the line anyway
				pw.println(oneLine);
			}
			else
			{
				//parse out the substrings
				String className =
					oneLine.substring( indexStart+3, indexEnd );
				// Names Class.forName cannot resolve fall through to printing the line.
				try{
					//Skip outputting if the Throwable associated with this
					//stacktrace is exactly or derived from the class in question.
					//Otherwise, output the line
					Class classOfFrame = Class.forName( className );
					if (!classOfFrame.isAssignableFrom( getClass() ))
						pw.println( oneLine );
				}
				catch( ClassNotFoundException cnfe )
				{
					//class unknown, output the line anyway
					pw.println( oneLine );
				}
			}
			//read next line
			oneLine = br.readLine();
		}
	}

}
