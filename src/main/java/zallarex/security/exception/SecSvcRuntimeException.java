package zallarex.security.exception;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Unchecked counterpart of SecSvcException, with the same construction-site trace printing.
 */
public class SecSvcRuntimeException extends RuntimeException
{
	protected Throwable rootException;
	/**
	 * Captured at construction; its leading frames are the constructor chain that
	 * printOuterStackTrace filters out.
	 */
	private Throwable _stackTrace = new Throwable();

	public SecSvcRuntimeException(Exception e)
	{
		// Uses toString, so unlike SecSvcException the message includes the nested exception's
		// class name.
		super("Nested exception is " + e.toString());
		rootException = e;
	}

	public SecSvcRuntimeException(String msg)
	{
		super(msg);
		rootException = null;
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
			// Flush on both paths; the PrintWriter wrapping System.err buffers, and unflushed text
			// is lost.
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
		oneLine = br.readLine();
		while ( oneLine != null )
		{
			int indexStart = oneLine.indexOf("at ");
			int indexEnd = oneLine.indexOf(".<init>");
			// Lines lacking either marker, such as "... 3 more" or ordinary method frames, are
			// printed unchanged.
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
					// A frame is hidden only when its class is this class or one of its
					// superclasses.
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
