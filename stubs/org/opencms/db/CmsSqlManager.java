/* Stand-in of the OpenCms host (stubs/): a new JDBC connection to the database of host.Settings. */
package org.opencms.db;

import host.Settings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class CmsSqlManager {

    public Connection getConnection(String dbPoolName) throws SQLException {
        return DriverManager.getConnection(Settings.get("db.url"), Settings.get("db.user"), Settings.get("db.password"));
    }
}
