package zallarex.security.exception;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Checked exception whose printed trace shows where it was constructed, minus its own constructor
 * frames.
 */
public class SecSvcException extends Exception
{
	protected Throwable rootException; //Nested root exception.
	/**
	 * Captured at construction; printOuterStackTrace reads this trace, not the exception's own.
	 */
	private Throwable _stackTrace = new Throwable();

	public SecSvcException(Exception e)
	{
		// A nested exception with a null message gives "Nested exception is null". The cause lives
		// only in rootException, so getCause() does not return it.
		super("Nested exception is " + e.getMessage());
		rootException = e;
	}

	public SecSvcException(String msg)
	{
		super(msg);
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
			// Both paths flush because the PrintWriter over a PrintStream buffers output.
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
		_stackTrace.printStackTrace(new PrintWriter(sw));
		BufferedReader br = new BufferedReader(new StringReader(sw.toString()));

		//skip the first line, which names the Throwable itself
		String oneLine = br.readLine();
		// The first line only names java.lang.Throwable; frames start on the second.
		oneLine = br.readLine();
		while ( oneLine != null )
		{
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
				try{
					//Skip outputting if the Throwable associated with this
					//stacktrace is exactly or derived from the class in question.
					//Otherwise, output the line
					Class classOfFrame = Class.forName( className );
					// Drops constructor frames of this class and its superclasses, such as
					// Exception.<init>; constructors of other classes are kept.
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
