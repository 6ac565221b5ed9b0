/* Stand-in for com.sun.net.ssl.internal.ssl.Provider (the JSSE 1.0 provider, gone from the JDK).
 * JSSE is built into the JDK as "SunJSSE"; this provider carries that name and no services, so
 * Security.addProvider finds it already installed and leaves the list as it is. */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    public Provider() {
        super("SunJSSE", "17", "stand-in for the JSSE 1.0 provider; JSSE is built in");
    }
}
