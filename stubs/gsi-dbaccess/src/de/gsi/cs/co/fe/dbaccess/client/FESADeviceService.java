// Stand-in for the GSI database access client (de.gsi.cs.co.fe.dbaccess): the timing configuration of the FESA
// devices, read from the devices that an instance export of the plug-in stored in the FESA database.
package de.gsi.cs.co.fe.dbaccess.client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

public class FESADeviceService {

    private static final Map<DBEnvironment.DBENV, FESADeviceService> INSTANCES =
            new EnumMap<DBEnvironment.DBENV, FESADeviceService>(DBEnvironment.DBENV.class);

    private final DBEnvironment environment;

    private FESADeviceService(DBEnvironment environment) {
        this.environment = environment;
    }

    public static synchronized FESADeviceService getInstance(DBEnvironment environment) {
        FESADeviceService service = INSTANCES.get(environment.getEnvironment());
        if (service == null) {
            service = new FESADeviceService(environment);
            INSTANCES.put(environment.getEnvironment(), service);
        }
        return service;
    }

    public String getFesaDeviceAccelerator(String deviceName) throws SQLException {
        return getDeviceColumn(deviceName, "accelerator");
    }

    public String getFesaDeviceAcceleratorZone(String deviceName) throws SQLException {
        return getDeviceColumn(deviceName, "accelerator_zone");
    }

    public String getFesaDeviceTimingdomain(String deviceName) throws SQLException {
        return getDeviceColumn(deviceName, "timing_domain");
    }

    private String getDeviceColumn(String deviceName, String column) throws SQLException {
        try (Connection connection = environment.getConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT " + column + " FROM device WHERE name = ?")) {
            statement.setString(1, deviceName);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new SQLException("Device " + deviceName + " is not in the " + environment + " database");
                }
                return result.getString(1);
            }
        }
    }
}
