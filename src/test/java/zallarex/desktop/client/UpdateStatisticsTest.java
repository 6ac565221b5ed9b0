package zallarex.desktop.client;

import static org.junit.Assert.assertEquals;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * UpdateStatistics against the statistics database that .ci/run (or the README) sets up:
 * PostgreSQL on 127.0.0.1:5432 through the jConnect stand-in.
 */
public class UpdateStatisticsTest {

    static final String DB = "jdbc:sybase:Tds:127.0.0.1:5432/stats";
    private final String url = "t3://127.0.0.1:" + (System.nanoTime() % 50000 + 10000);
    private Connection con;

    @Before
    public void connect() throws Exception {
        Class.forName("com.sybase.jdbc2.jdbc.SybDriver");
        try {
            con = DriverManager.getConnection(DB, "stats", "stats");
        } catch (SQLException e) {
            if ("true".equals(System.getenv("CI")))
                throw e;
            Assume.assumeNoException("statistics database not running", e);
        }
    }

    @After
    public void cleanUp() throws SQLException {
        if (con == null)
            return;
        for (String t : new String[] {"dti_SecURL", "dti_AuthenticationStats", "dti_AuthorizationStats", "dti_MsgStats"})
            update("DELETE FROM " + t + " WHERE URL = ?", url);
        con.close();
    }

    /** A location without server rows: the job connects, reads no URL, writes nothing and ends. */
    @Test
    public void locationWithoutServersWritesNothing() throws Exception {
        System.setProperty("stats.DB.server", DB);
        System.setProperty("stats.DB.user", "stats");
        System.setProperty("stats.DB.pswd", "stats");
        int before = rows();
        UpdateStatistics.loadProperties("NOWHERE", "6.1", "system", "system", "daily");
        new UpdateStatistics();
        assertEquals(before, rows());
    }

    /** The job's own SQL text through the driver: the URL read and the three procedures' rows. */
    @Test
    public void givenSqlReadsUrlsAndWritesOneRowPerCall() throws Exception {
        update("INSERT INTO dti_SecURL (URL, Location, WLS) VALUES (?, ?, '6.1')", url, url);
        PreparedStatement pst = con.prepareStatement("SELECT URL from dti_SecURL where Location = ? and WLS = ?");
        pst.setString(1, url);
        pst.setString(2, "6.1");
        assertEquals(1, count(pst.executeQuery()));

        CallableStatement authen = con.prepareCall("execute dti_AuthenticationStats_prc ?,?,?,?,?");
        authen.setString(1, url);
        authen.setString(2, "jdoe");
        authen.setInt(3, 2);
        authen.setInt(4, 1);
        authen.setString(5, "daily");
        authen.execute();
        CallableStatement author = con.prepareCall("execute dti_AuthorizationStats_prc ?,?,?,?,?,?");
        author.setString(1, url);
        author.setString(2, "APP1");
        author.setString(3, "jdoe");
        author.setInt(4, 3);
        author.setInt(5, 0);
        author.setString(6, "daily");
        author.execute();
        CallableStatement msg = con.prepareCall("execute dti_MsgStats_prc ?,?,?,?,?");
        msg.setString(1, url);
        msg.setDate(2, java.sql.Date.valueOf("2026-01-02"));
        msg.setString(3, "APP1");
        msg.setString(4, "APP2");
        msg.setInt(5, 4);
        msg.execute();

        assertEquals("jdoe 2 1 daily", row("SELECT UserId, SuccessCount, FailCount, StatsType FROM dti_AuthenticationStats WHERE URL = ?"));
        assertEquals("APP1 jdoe 3 0 daily", row("SELECT ResourceId, UserId, SuccessCount, FailCount, StatsType FROM dti_AuthorizationStats WHERE URL = ?"));
        assertEquals("2026-01-02 APP1 APP2 4", row("SELECT MsgDate, SenderAppId, DestAppId, MsgCount FROM dti_MsgStats WHERE URL = ?"));
    }

    private void update(String sql, String... values) throws SQLException {
        PreparedStatement pst = con.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            pst.setString(i + 1, values[i]);
        pst.executeUpdate();
        pst.close();
    }

    /** The only row of this test's URL, its columns joined by blanks. */
    private String row(String sql) throws SQLException {
        PreparedStatement pst = con.prepareStatement(sql);
        pst.setString(1, url);
        ResultSet rs = pst.executeQuery();
        StringBuilder sb = new StringBuilder();
        rs.next();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
            sb.append(i > 1 ? " " : "").append(rs.getString(i));
        assertEquals(false, rs.next());
        pst.close();
        return sb.toString();
    }

    private int rows() throws SQLException {
        Statement st = con.createStatement();
        return count(st.executeQuery("SELECT URL FROM dti_AuthenticationStats UNION ALL SELECT URL FROM dti_AuthorizationStats"
                + " UNION ALL SELECT URL FROM dti_MsgStats"));
    }

    private static int count(ResultSet rs) throws SQLException {
        int n = 0;
        while (rs.next())
            n++;
        return n;
    }
}
