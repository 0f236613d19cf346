// Stand-in for the GSI database access client (de.gsi.cs.co.fe.dbaccess): the database environment to read from.
// The connection settings are fesa.db.url.<environment>, fesa.db.user and fesa.db.password, from a system property
// or else from fesa.properties on the class path (the settings of the plug-in's database manager).
package de.gsi.cs.co.fe.dbaccess.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.postgresql.ds.PGSimpleDataSource;

public class DBEnvironment {

    public enum DBENV {
        DEV, PRO
    }

    private static final String SETTINGS = "fesa.properties";

    private final DBENV environment;

    public DBEnvironment(DBENV environment) {
        this.environment = environment;
    }

    DBENV getEnvironment() {
        return environment;
    }

    Connection getConnection() throws SQLException {
        Properties settings = new Properties();
        try (InputStream in = DBEnvironment.class.getClassLoader().getResourceAsStream(SETTINGS)) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(setting(settings, "fesa.db.url." + environment));
        dataSource.setUser(setting(settings, "fesa.db.user"));
        dataSource.setPassword(setting(settings, "fesa.db.password"));
        return dataSource.getConnection();
    }

    private static String setting(Properties settings, String name) {
        return System.getProperty(name, settings.getProperty(name));
    }

    @Override
    public String toString() {
        return environment.toString();
    }
}
