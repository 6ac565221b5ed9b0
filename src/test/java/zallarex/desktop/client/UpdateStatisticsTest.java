/*
 * Runs the statistics update job in a separate JVM against the statistics database and checks
 * which rows it writes. Before each test a JDBC connection is opened; when the database is
 * unreachable the test is skipped, except on CI where it fails. After each test, all rows keyed by
 * the test's server URL are deleted from the four tables, so runs do not see each other's rows.
 * One test gives the job a location with no registered servers and checks that the row count is
 * unchanged. The other starts a messaging server, produces login, permission and message counters
 * on it, registers its URL and runs the job, then compares the stored rows and checks that the
 * server's counters were emptied.
 */
package zallarex.desktop.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import zallarex.desktop.ejb.WebLogicServerTest;
import zallarex.security.exception.AuthenticationFailed;
import zallarex.security.statistics.StatsAdmin;

/**
 * UpdateStatistics, run as its README command in a JVM of its own, against the statistics database
 * that .ci/run sets up (PostgreSQL on 127.0.0.1:5432 through the jConnect stand-in) and the
 * WebLogic server stand-in started in this JVM on a free loopback port.
 */
public class UpdateStatisticsTest {

    /**
     * The JDBC URL is also handed to the job as stats.DB.server, so the test and the child JVM
     * read the same database.
     */
    static final String DB = "jdbc:sybase:Tds:127.0.0.1:5432/stats";
    /**
     * Key used by cleanUp() and rows(). This port-0 default matches no registered server, and the
     * counters test replaces it with the started server's URL before inserting anything.
     */
    private String url = "t3://127.0.0.1:0";
    private Connection con;

    @Before
    public void connect() throws Exception {
        // Loads the driver class so DriverManager can resolve the jdbc:sybase URL.
        Class.forName("com.sybase.jdbc2.jdbc.SybDriver");
        try {
            con = DriverManager.getConnection(DB, "stats", "stats");
        } catch (SQLException e) {
            // On CI a missing database is an error. Elsewhere the assumption marks the test as
            // skipped instead of failed.
            if ("true".equals(System.getenv("CI")))
                throw e;
            Assume.assumeNoException("statistics database not running", e);
        }
    }

    @After
    public void cleanUp() throws Exception {
        // con is null when connect() skipped the test, so there is nothing to delete or close.
        if (con == null)
            return;
        // Every table has a URL column, so deleting by the current url removes what this test
        // wrote, along with any older rows under the same URL, and a rerun starts clean.
        for (String t : new String[] {"dti_SecURL", "dti_AuthenticationStats", "dti_AuthorizationStats", "dti_MsgStats"})
            update("DELETE FROM " + t + " WHERE URL = ?", url);
        con.close();
    }

    /** The job's README command for a location; its exit status. */
    private int runJob(String location) throws Exception {
        // After the class name the job gets the location, then 6.1, system, system and daily.
        // daily is the value the StatsType column is later expected to hold.
        Process p = WebLogicServerTest.java("-Dstats.DB.server=" + DB, "-Dstats.DB.user=stats", "-Dstats.DB.pswd=stats",
                UpdateStatistics.class.getName(), location, "6.1", "system", "system", "daily")
                .redirectOutput(new File("UpdateStatistics.out")).start();
        // Fails instead of hanging when the job runs past 60 seconds; exitValue would throw on a
        // process that is still alive.
        assertTrue("job ended", p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    public void locationWithoutServersWritesNothing() throws Exception {
        // Counts rows of all URLs across the three tables, because the job could write under any
        // URL.
        int before = count("SELECT URL FROM dti_AuthenticationStats UNION ALL SELECT URL FROM dti_AuthorizationStats"
                + " UNION ALL SELECT URL FROM dti_MsgStats");
        assertEquals(0, runJob("NOWHERE"));
        assertEquals(before, count("SELECT URL FROM dti_AuthenticationStats UNION ALL SELECT URL FROM dti_AuthorizationStats"
                + " UNION ALL SELECT URL FROM dti_MsgStats"));
    }

    @Test
    public void serverCountersLandInTheDatabaseAndAreCleared() throws Exception {
        url = MessagingServer.start();

        LoginAccessObject guest = new LoginAccessObject(WebLogicServerTest.context(url, null, null));
        String ticket = guest.login("alice", "alicepw01").credentials;
        try {
            guest.login("alice", "wrong");
        } catch (AuthenticationFailed expected) {
        }
        LoginAccessObject alice = new LoginAccessObject(WebLogicServerTest.context(url, "alice", ticket));
        alice.checkPermission("fx.trade", "view");
        alice.checkPermission("reports", "read");
        // what UserSessionBean does for each message sent
        StatsAdmin stats = StatsAdmin.getInstance();
        stats.processMsgSentEvent("APP2", "APP1");
        stats.processMsgSentEvent("APP2", "APP1");
        long end = System.currentTimeMillis() + 10000;
        // Message events are counted asynchronously, so this polls for up to ten seconds until the
        // key APP1/APP2 reaches 2. The two events, given the arguments APP2 then APP1, are stored
        // under that key.
        while (!Integer.valueOf(2).equals(stats.getMsgSentHash().get("APP1/APP2")) && System.currentTimeMillis() < end)
            Thread.sleep(50);

        // Registers the server under a location equal to its own URL, so running the job with that
        // location reaches it.
        update("INSERT INTO dti_SecURL (URL, Location, WLS) VALUES (?, ?, '6.1')", url, url);
        assertEquals(0, runJob(url));

        // One accepted and one refused login above give a success count of 1 and a fail count of
        // 1.
        assertEquals("alice 1 1 daily", rows("SELECT UserId, SuccessCount, FailCount, StatsType FROM dti_AuthenticationStats"));
        // One granted and one refused check, ordered by ResourceId, so the two rows are joined
        // with "|".
        assertEquals("fx.trade alice 1 0 daily|reports alice 0 1 daily", rows("SELECT ResourceId, UserId, SuccessCount,"
                + " FailCount, StatsType FROM dti_AuthorizationStats"));
        // MsgDate is expected to be today, in java.sql.Date's string form, with the count of 2
        // sent above.
        assertEquals(new java.sql.Date(System.currentTimeMillis()) + " APP1 APP2 2",
                rows("SELECT MsgDate, SenderAppId, DestAppId, MsgCount FROM dti_MsgStats"));
        // Reuses the deadline set before the job ran. Only the authentication map is polled; the
        // final assertion checks all three maps.
        while (!stats.getLoginAuthenHash().isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(stats.getLoginAuthenHash().isEmpty() && stats.getLoginAuthorHash().isEmpty()
                && stats.getMsgSentHash().isEmpty());
    }

    private void update(String sql, String... values) throws SQLException {
        PreparedStatement pst = con.prepareStatement(sql);
        // JDBC parameters are 1-based, hence i + 1.
        for (int i = 0; i < values.length; i++)
            pst.setString(i + 1, values[i]);
        pst.executeUpdate();
        pst.close();
    }

    /** The rows of this test's server URL, sorted: columns joined by blanks, rows by "|". */
    private String rows(String select) throws SQLException {
        // The select passed in must have no WHERE clause of its own, because one is appended here.
        // ORDER BY 1 sorts on the first column, so the joined string is stable.
        PreparedStatement pst = con.prepareStatement(select + " WHERE URL = ? ORDER BY 1");
        pst.setString(1, url);
        ResultSet rs = pst.executeQuery();
        StringBuilder sb = new StringBuilder();
        while (rs.next()) {
            // Puts a separator before every row but the first; two rows "a b" and "c d" give "a
            // b|c d".
            sb.append(sb.length() > 0 ? "|" : "");
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                sb.append(i > 1 ? " " : "").append(rs.getString(i));
        }
        pst.close();
        return sb.toString();
    }

    private int count(String select) throws SQLException {
        // Counts by iterating over the result, so any query shape works, including UNION ALL.
        ResultSet rs = con.createStatement().executeQuery(select);
        int n = 0;
        while (rs.next())
            n++;
        return n;
    }
}
