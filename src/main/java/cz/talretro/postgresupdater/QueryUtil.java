/*
 * Holds one JDBC connection to the postgres database of the server described by a FlexiConfig. It
 * reads single values such as the server version and data directory, and runs update statements.
 * createConnection must be called before any query, and close releases the connection, so
 * instances fit try-with-resources.
 */
package cz.talretro.postgresupdater;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class QueryUtil implements AutoCloseable {

    private Connection connection;

    private final String url;

    public QueryUtil(FlexiConfig config) {
        // User and password are placed into the URL query string as given, and SSL is turned off.
        this.url = "jdbc:postgresql://" + config.getHost() + ":" + config.getPort() + "/postgres?user="
                + config.getUser() + "&password=" + config.getPassword() + "&ssl=false";
    }

    public void createConnection() throws ClassNotFoundException, SQLException {
        // Loads the PostgreSQL driver class so that DriverManager can find it for the URL.
        Class.forName("org.postgresql.Driver");
        connection = DriverManager.getConnection(url);
    }

    public String getVersion() throws SQLException {
        return queryForSingleValue("SHOW server_version;");
    }

    public String queryForSingleValue(String query) throws SQLException {
        if (connection == null) {
            throw new IllegalStateException("Open connection first!");
        }
        try (Statement stat = connection.createStatement()) {
            stat.execute(query);
            final ResultSet rs = stat.getResultSet();
            // Only the first column of the first row is returned; an empty result falls through to
            // the SQLException below.
            if (rs.next()) {
                return rs.getString(1);
            }
        }
        throw new SQLException("Selhal dotaz do databáze: " + query);
    }

    public boolean update(String query) throws SQLException {
        if (connection == null) {
            throw new IllegalStateException("Open connection first!");
        }
        try (Statement stat = connection.createStatement()) {
            // True when at least one row was affected, so a statement that changes nothing returns
            // false.
            return stat.executeUpdate(query) > 0;
        }
    }

    public String getDataDir() throws SQLException {
        return queryForSingleValue("SHOW data_directory;");
    }

    @Override
    public void close() throws SQLException {
        // Safe to call before createConnection, since it closes only an opened connection.
        if (connection != null) {
            connection.close();
        }
    }
}
