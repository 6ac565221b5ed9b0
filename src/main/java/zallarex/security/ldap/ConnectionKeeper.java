package zallarex.security.ldap;

// implements a thread that keeps persistent TCP connections with LDAP
// this thing gets started every time an LDAPSession is created.
class ConnectionKeeper extends Thread {
   
    private final LDAPSession session;

    ConnectionKeeper( LDAPSession sess ){
	session = sess;
	setDaemon( true );	// nothing stops it: it must not keep the JVM alive
    }

    public void run() {
        while( true ) {
	    session.connect();
	    try {
		Thread.sleep( LDAPSession.CONNECT_INTERVAL ); 
	    } catch( InterruptedException exc ){
		return;	// interrupted: the session is done with it
	    }
        }
    }
}
