package zallarex.security.weblogic61;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

public class WLRuntimeException extends RuntimeException {

    /**
     * Wraps a nested exception. The getRootCause() method will return it,
     * and its stack trace is printed along with this one.
     */
    public WLRuntimeException(Exception nestedException) {
        super("Nested exception is " + nestedException.toString());
        this.rootException = nestedException;
    }

    /**
     * Creates an exception with the given message and no nested exception.
     * 
     * @param s Description of the problem.
     */
    public WLRuntimeException(String s) {
        super(s);
        this.rootException = null;
    }

    /**
     * Returns the wrapped nested exception. It returns null if no nested
     * exception exists.
     */
    public Throwable getRootCause() { return this.rootException; }

    /**
     * Print this exception and the nested exception stack trace
     */
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * Print this exception and the nested exception stack trace
     */
    public void printStackTrace(java.io.PrintStream s) {
        PrintWriter pw = new PrintWriter(s);
        printStackTrace(pw);
    }

    /**
     * Print this exception and the nested exception stack trace
     */
    public void printStackTrace(java.io.PrintWriter pw) {

        pw.println(this.toString());

        // print a stack trace of this level, but without
        // the constructor frames of this class and its superclasses
        try {
            printOuterStackTrace(pw);
        }
        catch (java.io.IOException ignore) {
        }

        Throwable nested = getRootCause();
        if (nested == null) { pw.flush(); return; }
        pw.print("--- Nested exception: ");
        nested.printStackTrace(pw);

        pw.flush();
    }

    /**
     * Private helper method to print our stack trace without the first line
     * and without the constructor frames of this class and its superclasses.
     */
    private void printOuterStackTrace(PrintWriter pw) throws IOException {

        StringWriter sw = new StringWriter();
        _stackTrace.printStackTrace(new PrintWriter(sw));
        BufferedReader br = new BufferedReader(new StringReader(sw.toString()));

        // throw away the first line, it's the "java.lang.Throwable" line
        String oneLine = br.readLine();

        oneLine = br.readLine();

        while (oneLine != null) {
            // extract the classname from the 'at <classname>.<init>' line
            int indexStart = oneLine.indexOf("at ");
            int indexEnd = oneLine.indexOf(".<init>");
            if (-1 == indexStart || -1 == indexEnd) {
                // unknown format - print the whole line
                pw.println(oneLine);
            }
            else {
                try {
                    String className = oneLine.substring(indexStart+3, indexEnd);
                    Class c = Class.forName(className);
                    if (c.isAssignableFrom(this.getClass()))
                        ; // skip it - it's a duplicate
                    else
                        pw.println(oneLine);
                }
                catch (ClassNotFoundException cnfe) {
                    pw.println(oneLine);
                }
            }
            oneLine = br.readLine();
        }
    }

    protected Throwable rootException;

    private Throwable _stackTrace = new Throwable();

}
