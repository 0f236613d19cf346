/*
 * Writes classes, deploy-units and instances to one of two PostgreSQL databases and reads
 * instances back from them. Each public call opens its own connection through
 * getConnection(String), which maps DEV or PRO to a configured URL. On the first connection to an
 * environment in this manager it also runs the bundled schema script; databasesWithSchema records
 * which environments have had it run and is guarded by its own lock. Writes go to the single
 * database chosen by getDatabase, while reads walk getDatabasesToRead. The URLs, user and password
 * must be set before any call.
 */
package cern.fesa.control.database;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.postgresql.ds.PGSimpleDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Lab specific implementation of {@link DataBaseManager}: the FESA database of the lab, one PostgreSQL database per
 * release environment (DEV and PRO). Unless a release environment is chosen, a document goes to the database of its
 * state (PRO for operational and in-use software, DEV for the rest), and the instances are looked for in both.
 */
public class LabDataBaseManager implements DataBaseManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDataBaseManager.class);

	public static final String DEV = "DEV";
	public static final String PRO = "PRO";

	/** The tables, created when missing */
	private static final String SCHEMA = "fesa-database.sql";

	private static final String CLASS_TABLE = "fesa_class";
	private static final String DEPLOY_UNIT_TABLE = "deploy_unit";
	private static final String OPERATIONAL = "operational";
	/**
	 * Only the states "operational" and "inUse" send a document to PRO; any other state, including
	 * null, sends it to DEV.
	 */
	private static final List<String> PRO_STATES = Arrays.asList(OPERATIONAL, "inUse");
	private static final String SERVER_NAME_TAG = "server-name";
	/**
	 * An extracted instance file is named from this prefix, the deploy-unit name and
	 * FesaDocument.INSTANCE_EXTENSION, so deploy-unit X gives "DeviceData_X" followed by that
	 * extension.
	 */
	private static final String INSTANCE_PREFIX = "DeviceData_";

	private String devUrl;
	private String proUrl;
	private String user;
	private String password;
	/**
	 * Null means the database is chosen per document and both are read; a value other than DEV or
	 * PRO makes every connection attempt throw in getConnection(String).
	 */
	private String releaseDatabase;
	/**
	 * The schema script runs at most once per environment per manager instance, so a new manager
	 * runs it again on its first connection.
	 */
	private final Set<String> databasesWithSchema = new HashSet<String>();

	public void setDevUrl(String devUrl) {
		this.devUrl = devUrl;
	}

	public void setProUrl(String proUrl) {
		this.proUrl = proUrl;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void setReleaseDatabase(String databaseEnvironment) {
		LOGGER.info("Release database: {}", databaseEnvironment);
		this.releaseDatabase = databaseEnvironment;
	}

	@Override
	public boolean export(FesaDocument fesaDocument) throws FesaException {
		// A null cpu goes into the upsert, where COALESCE keeps the cpu already stored for that
		// name and version.
		return export(fesaDocument, null);
	}

	@Override
	public boolean export(FesaDocument fesaDocument, String cpu) throws FesaException {
		FesaEntity entity = fesaDocument.read();
		// The database is resolved before connecting so that the failure message below can name
		// it.
		String database = getDatabase(fesaDocument);
		// The try-with-resources closes the connection on every path, including the early return
		// false.
		try (Connection connection = getConnection(database)) {
			if (entity instanceof DesignClass) {
				exportDocument(connection, CLASS_TABLE, entity, fesaDocument, cpu);
			} else if (entity instanceof DeployUnit) {
				exportDocument(connection, DEPLOY_UNIT_TABLE, entity, fesaDocument, cpu);
			} else if (entity instanceof InstantiationClass) {
				// For an instance the cpu argument is not used.
				exportInstance(connection, (InstantiationClass) entity, fesaDocument);
			} else {
				LOGGER.error("{} is neither a class, a deploy-unit nor an instance: it is not exported.", fesaDocument.getName());
				// No exception is thrown here, but a connection was already opened, so the schema
				// may have been created in this call.
				return false;
			}
		} catch (SQLException | IOException e) {
			// A FesaException thrown inside the block passes through unchanged; only SQL and file
			// errors are wrapped here.
			throw new FesaException("Could not export " + fesaDocument.getName() + " to the " + database + " database: " + e.getMessage(), e);
		}
		LOGGER.info("{} exported to the {} database.", fesaDocument.getName(), database);
		return true;
	}

	// stores a class or a deploy-unit, replacing the same version
	private void exportDocument(Connection connection, String table, FesaEntity entity, FesaDocument fesaDocument, String cpu)
			throws SQLException, IOException, FesaException {
		// Only the two table constants are concatenated into the SQL. The upsert needs a unique
		// key on (name, version) from the schema. For example, re-exporting version 1.0.0 with a
		// null cpu replaces its state, FESA version and document, keeps the stored cpu and sets
		// exported to the current time.
		String sql = "INSERT INTO " + table + " (name, version, state, fesa_version, cpu, document) VALUES (?, ?, ?, ?, ?, ?)"
				+ " ON CONFLICT (name, version) DO UPDATE SET state = EXCLUDED.state, fesa_version = EXCLUDED.fesa_version,"
				+ " cpu = COALESCE(EXCLUDED.cpu, " + table + ".cpu), document = EXCLUDED.document, exported = CURRENT_TIMESTAMP";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, entity.getName());
			statement.setString(2, entity.getVersion().toString());
			statement.setString(3, entity.getHeader().getState());
			statement.setString(4, entity.getFesaVersion().toString());
			statement.setString(5, cpu);
			// The stored document is the file's content on disk, decoded as UTF-8, not a
			// serialisation of the parsed entity.
			statement.setString(6, new String(Files.readAllBytes(fesaDocument.toPath()), StandardCharsets.UTF_8));
			statement.executeUpdate();
		}
	}

	// stores an instance and its devices, replacing the instance of the same deploy-unit on the same FEC
	private void exportInstance(Connection connection, InstantiationClass instance, FesaDocument fesaDocument)
			throws SQLException, IOException, FesaException {
		String deployUnit = instance.getDeployUnitName();
		String fec = instance.getFecName();
		// With autocommit off, the delete, the instance insert and all device upserts commit or
		// roll back as one unit. The setting is not restored, but export closes this connection
		// right after.
		connection.setAutoCommit(false);
		try (PreparedStatement delete = connection.prepareStatement("DELETE FROM instance WHERE deploy_unit = ? AND fec = ?");
				PreparedStatement insert = connection.prepareStatement(
						"INSERT INTO instance (deploy_unit, fec, server, deploy_unit_version, document) VALUES (?, ?, ?, ?, ?)");
				PreparedStatement device = connection.prepareStatement(
						"INSERT INTO device (name, class_name, deploy_unit, fec, accelerator, accelerator_zone, timing_domain)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT (name) DO UPDATE SET class_name = EXCLUDED.class_name,"
						+ " deploy_unit = EXCLUDED.deploy_unit, fec = EXCLUDED.fec, accelerator = EXCLUDED.accelerator,"
						+ " accelerator_zone = EXCLUDED.accelerator_zone, timing_domain = EXCLUDED.timing_domain")) {
			// Deleting first keeps one instance row per deploy-unit and FEC, so a re-export
			// replaces the old row instead of adding another one.
			delete.setString(1, deployUnit);
			delete.setString(2, fec);
			delete.executeUpdate();

			insert.setString(1, deployUnit);
			insert.setString(2, fec);
			insert.setString(3, instance.getHeader().getText(SERVER_NAME_TAG));
			insert.setString(4, instance.getVersion().toString());
			insert.setString(5, new String(Files.readAllBytes(fesaDocument.toPath()), StandardCharsets.UTF_8));
			insert.executeUpdate();

			// Each device's class name is the node name of its parent element. Because the upsert
			// is keyed by device name, a device already stored under another deploy-unit or FEC is
			// moved to this one.
			for (Element deviceElement : instance.getDeviceInstanceElements(null)) {
				device.setString(1, deviceElement.getAttribute("name"));
				device.setString(2, deviceElement.getParentNode().getNodeName());
				device.setString(3, deployUnit);
				device.setString(4, fec);
				device.setString(5, getBaseFieldValue(instance, deviceElement, "accelerator"));
				device.setString(6, getBaseFieldValue(instance, deviceElement, "acceleratorZone"));
				device.setString(7, getBaseFieldValue(instance, deviceElement, "timingDomain"));
				device.executeUpdate();
			}
			connection.commit();
		} catch (SQLException | IOException | FesaException e) {
			// On any of the three failures the whole transaction is undone and the original
			// exception is rethrown.
			connection.rollback();
			throw e;
		}
	}

	// the value of a configuration base field of a device, null if the device has none
	private static String getBaseFieldValue(InstantiationClass instance, Element deviceElement, String field) throws FesaException {
		// The path is relative to the device element. A matching element without a value attribute
		// yields "" from DOM getAttribute, not null.
		Element element = instance.getSingleElement(deviceElement, "configuration/" + field);
		return element == null ? null : element.getAttribute("value");
	}

	@Override
	public List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName) throws FesaException {
		List<InstantiationDefinition> definitions = new ArrayList<InstantiationDefinition>();
		// The set holds the FECs already taken, so that a FEC found in both databases gives only
		// one definition.
		Set<String> fecs = new HashSet<String>();
		for (String database : getDatabasesToRead()) {
			try (Connection connection = getConnection(database);
					PreparedStatement statement = connection.prepareStatement(
							"SELECT server, fec, deploy_unit_version FROM instance WHERE deploy_unit = ? ORDER BY fec")) {
				statement.setString(1, deployUnitName);
				try (ResultSet result = statement.executeQuery()) {
					while (result.next()) {
						// the first database holding an instance of the FEC gives it
						if (fecs.add(result.getString(2))) {
							// ORDER BY sorts within one database only. For example, with PRO
							// holding FECs a and c and DEV holding a and b, the result is a and c
							// from PRO, then b from DEV. Every definition gets an empty map.
							definitions.add(new InstantiationDefinition(result.getString(1), result.getString(2), deployUnitName,
									result.getString(3), Collections.<String, String>emptyMap()));
						}
					}
				}
			} catch (SQLException e) {
				// A failure in any database aborts the whole read, even when an earlier database
				// has already returned rows.
				throw new FesaException("Could not read the instances of " + deployUnitName + " from the " + database + " database: "
						+ e.getMessage(), e);
			}
		}
		return definitions;
	}

	@Override
	public FesaDocument extractInstantiation(InstantiationDefinition definition, File fecFolder) throws FesaException {
		// The first database that has a row for the deploy-unit and FEC wins, so with no release
		// database PRO shadows DEV.
		for (String database : getDatabasesToRead()) {
			try (Connection connection = getConnection(database);
					PreparedStatement statement = connection.prepareStatement(
							"SELECT document FROM instance WHERE deploy_unit = ? AND fec = ?")) {
				statement.setString(1, definition.getDeployUnitName());
				statement.setString(2, definition.getFecName());
				try (ResultSet result = statement.executeQuery()) {
					if (result.next()) {
						// Files.write with no options creates the file or truncates an existing
						// one, so a previous instance file of the same name is replaced.
						FesaDocument instance = new FesaDocument(fecFolder, INSTANCE_PREFIX + definition.getDeployUnitName()
								+ FesaDocument.INSTANCE_EXTENSION);
						Files.write(instance.toPath(), result.getString(1).getBytes(StandardCharsets.UTF_8));
						LOGGER.info("Instance of {} on {} extracted from the {} database to {}.", definition.getDeployUnitName(),
								definition.getFecName(), database, instance.getAbsolutePath());
						return instance;
					}
				}
			} catch (SQLException | IOException e) {
				throw new FesaException("Could not extract the instance of " + definition.getDeployUnitName() + " on "
						+ definition.getFecName() + " from the " + database + " database: " + e.getMessage(), e);
			}
		}
		// This is reached only when every database read has no row, since errors are thrown inside
		// the loop.
		throw new FesaException("No instance of " + definition.getDeployUnitName() + " on " + definition.getFecName()
				+ " in the database");
	}

	/**
	 * Warns that the version of the class or deploy-unit is already in the database: a release overwrites it.
	 *
	 * @return the warnings, an empty array if there is none
	 */
	public String[] getLabSpecificWarnings(FesaDocument fesaDocument) throws FesaException {
		String[] exported = getExported(fesaDocument);
		if (exported == null) {
			return new String[0];
		}
		// The indexes follow the order getExported builds: name, version, database, state and
		// export time.
		return new String[] { exported[0] + " " + exported[1] + " is already in the " + exported[2] + " database (state "
				+ exported[3] + ", exported " + exported[4] + ").\n" };
	}

	/**
	 * Warns that the version of the class or deploy-unit is already in the database as operational: a release
	 * overwrites released software, which must be confirmed.
	 *
	 * @return the warnings, an empty array if there is none
	 */
	public String[] getLabSpecificCriticalWarnings(FesaDocument fesaDocument) throws FesaException {
		String[] exported = getExported(fesaDocument);
		// Only the exact state "operational" gives a critical warning; an "inUse" row gives only
		// the plain warning.
		if (exported == null || !OPERATIONAL.equals(exported[3])) {
			return new String[0];
		}
		return new String[] { exported[0] + " " + exported[1] + " is already released as operational in the " + exported[2]
				+ " database (exported " + exported[4] + "). The release overwrites it." };
	}

	// name, version, database, state and export time of the class or deploy-unit in the database, null if it is not there
	private String[] getExported(FesaDocument fesaDocument) throws FesaException {
		FesaEntity entity = fesaDocument.read();
		String table;
		if (entity instanceof DesignClass) {
			table = CLASS_TABLE;
		} else if (entity instanceof DeployUnit) {
			table = DEPLOY_UNIT_TABLE;
		} else {
			// Instances and any other entities are never looked up, so they produce no warnings.
			return null;
		}
		String name = entity.getName();
		String version = entity.getVersion().toString();
		// The same rule as export picks the database, so the warning is about the row that a
		// release would overwrite.
		String database = getDatabase(fesaDocument);
		try (Connection connection = getConnection(database);
				PreparedStatement statement = connection.prepareStatement(
						"SELECT state, exported FROM " + table + " WHERE name = ? AND version = ?")) {
			statement.setString(1, name);
			statement.setString(2, version);
			try (ResultSet result = statement.executeQuery()) {
				if (!result.next()) {
					return null;
				}
				return new String[] { name, version, database, result.getString(1), result.getTimestamp(2).toString() };
			}
		} catch (SQLException e) {
			throw new FesaException("Could not read " + name + " from the " + database + " database: " + e.getMessage(), e);
		}
	}

	/**
	 * @return a connection to the database of the document (the caller closes it)
	 */
	public Connection getConnection(FesaDocument fesaDocument) throws FesaException {
		// This public variant wraps SQL failures in FesaException, while the private overload lets
		// them through to its callers.
		String database = getDatabase(fesaDocument);
		try {
			return getConnection(database);
		} catch (SQLException e) {
			throw new FesaException("Could not connect to the " + database + " database: " + e.getMessage(), e);
		}
	}

	// the chosen release database, else the one of the document's state
	private String getDatabase(FesaDocument fesaDocument) {
		if (releaseDatabase != null) {
			return releaseDatabase;
		}
		// The state comes from LabUtils.determineFESADocumentState and is matched against
		// PRO_STATES.
		return PRO_STATES.contains(LabUtils.determineFESADocumentState(fesaDocument)) ? PRO : DEV;
	}

	private List<String> getDatabasesToRead() {
		// PRO comes before DEV, which gives PRO priority in both read methods.
		return releaseDatabase != null ? Collections.singletonList(releaseDatabase) : Arrays.asList(PRO, DEV);
	}

	private Connection getConnection(String database) throws SQLException, FesaException {
		String url;
		if (DEV.equals(database)) {
			url = devUrl;
		} else if (PRO.equals(database)) {
			url = proUrl;
		} else {
			throw new FesaException("Unknown database environment " + database);
		}
		// A new data source is built for each connection, with no pooling.
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setURL(url);
		dataSource.setUser(user);
		dataSource.setPassword(password);
		Connection connection = dataSource.getConnection();
		// Holding the lock while the script runs means that concurrent first connections wait, so
		// the script is not run twice at once for an environment.
		synchronized (databasesWithSchema) {
			if (!databasesWithSchema.contains(database)) {
				try {
					createSchema(connection);
				} catch (SQLException | FesaException e) {
					// The connection is closed because it is not returned, and the environment is
					// not recorded, so the next call tries the script again.
					connection.close();
					throw e;
				}
				databasesWithSchema.add(database);
			}
		}
		return connection;
	}

	// creates the tables that are missing
	private static void createSchema(Connection connection) throws SQLException, FesaException {
		String schema;
		// The script is loaded from the classpath root through the class loader.
		try (InputStream in = LabDataBaseManager.class.getClassLoader().getResourceAsStream(SCHEMA)) {
			if (in == null) {
				throw new FesaException("Could not find " + SCHEMA);
			}
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new FesaException("Could not read " + SCHEMA + ": " + e.getMessage(), e);
		}
		try (Statement statement = connection.createStatement()) {
			// Lines that start with "--" are removed, and the rest is split on ";", so no
			// statement may itself contain a semicolon. For example, "CREATE TABLE a(...);\n--
			// c\nCREATE TABLE b(...);" runs two statements, and the blank tail after the last ";"
			// is skipped.
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
		}
	}
}
