/*
 * Stand-in for WebLogic 6.1's weblogic.Admin command, only its PING:
 *   weblogic.Admin [-url] t3://host:port [-username u -password p] PING [count [bytes]]
 * prints "RTT = " lines when the stand-in server at the URL answers, and exits 1 when none does.
 */
package weblogic;

import weblogic.jndi.WLInitialContextFactory;
import weblogic.jndi.internal.T3Server;

public class Admin {
    public static void main(String[] args) {
        String url = null;
        String user = null;
        String pwd = null;
        String command = null;
        int count = 1;
        int bytes = 1;
        int numbers = 0;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-url") && i + 1 < args.length) {
                url = args[++i];
            } else if (a.equals("-username") && i + 1 < args.length) {
                user = args[++i];
            } else if (a.equals("-password") && i + 1 < args.length) {
                pwd = args[++i];
            } else if (a.startsWith("t3://") && url == null) {
                url = a;
            } else if (command == null) {
                command = a;
            } else if (a.matches("\\d+") && numbers++ == 0) {
                count = Integer.parseInt(a);
            } else if (a.matches("\\d+")) {
                bytes = Integer.parseInt(a);
            }
        }
        if (url == null || !"PING".equalsIgnoreCase(command)) {
            System.out.println("Usage: weblogic.Admin [-url URL] [-username username] [-password password] PING [count [bytes]]");
            System.exit(1);
        }
        try {
            T3Server server = WLInitialContextFactory.connect(url);
            if (user != null) {
                server.login(user, pwd);
            }
            System.out.println("Sending " + count + " ping" + (count == 1 ? "" : "s") + " of " + bytes + " bytes.");
            for (int i = 0; i < count; i++) {
                long t0 = System.nanoTime();
                // The bytes argument is only printed: each ping here sends no payload of that
                // size, whereas weblogic.Admin pings with messages of the given length.
                server.ping();
                long rtt = (System.nanoTime() - t0) / 1000000;
                System.out.println("RTT = ~" + rtt + " milliseconds, or ~" + rtt + " milliseconds/packet");
            }
            System.exit(0);
        } catch (Exception e) {
            System.err.println("Failed to ping " + url + ": " + e);
            System.exit(1);
        }
    }
}
