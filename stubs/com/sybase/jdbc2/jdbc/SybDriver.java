/*
 * Stand-in for Sybase jConnect's JDBC driver (com.sybase.jdbc2.jdbc.SybDriver), which cannot be
 * had. It accepts jConnect URLs, jdbc:sybase:Tds:host:port/database, and hands the connection on
 * to a PostgreSQL server at the same host and port (jdbc:postgresql://host:port/database). The
 * Sybase call form "execute name ?,?,..." given to prepareCall becomes "CALL name(?,?,...)";
 * any other SQL is passed on as it is.
 */
package com.sybase.jdbc2.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SybDriver implements Driver {

    private static final String PREFIX = "jdbc:sybase:Tds:";
    private static final Pattern EXECUTE = Pattern.compile("\\s*exec(?:ute)?\\s+(\\w+)\\s*(.*?)\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(new SybDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        // host:port/database, or host:port?ServiceName=database
        String target = url.substring(PREFIX.length()).replace("?ServiceName=", "/");
        Connection real = new org.postgresql.Driver().connect("jdbc:postgresql://" + target, info);
        if (real == null)
            throw new SQLException("Cannot map " + url + " to a PostgreSQL URL");
        return (Connection) Proxy.newProxyInstance(SybDriver.class.getClassLoader(),
                new Class[] {Connection.class}, new CallMapper(real));
    }

    /** "execute name a,b" -> "CALL name(a,b)"; other SQL unchanged. */
    static String toCall(String sql) {
        Matcher m = EXECUTE.matcher(sql);
        return m.matches() ? "CALL " + m.group(1) + "(" + m.group(2) + ")" : sql;
    }

    private static class CallMapper implements InvocationHandler {
        private final Connection real;

        CallMapper(Connection real) {
            this.real = real;
        }

        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
            if (method.getName().equals("prepareCall"))
                args[0] = toCall((String) args[0]);
            try {
                return method.invoke(real, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 5;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
