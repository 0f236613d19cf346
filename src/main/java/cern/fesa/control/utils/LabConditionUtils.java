package cern.fesa.control.utils;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The timing conditions of a FESA class: one per timing event of its design. The condition file
 * <code>&lt;class&gt;Conditions.xml</code> beside the design lists them, the condition database stores it and numbers
 * its conditions, and the header <code>&lt;class&gt;/Common/Conditions.h</code> gives these numbers to the code.
 */
public class LabConditionUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabConditionUtils.class);

	private static final String CONDITION_FILE_SUFFIX = "Conditions.xml";
	private static final String HEADER_FILE = "Conditions.h";
	private static final String ROOT_TAG = "conditions";
	private static final String CONDITION_TAG = "condition";
	private static final String CLASS_NAME_ATTR = "class-name";
	private static final String CLASS_VERSION_ATTR = "class-version";
	private static final String NAME_ATTR = "name";

	private LabConditionUtils() {
	}

	/**
	 * Writes the condition file of the design: one condition per timing event.
	 * 
	 * @return true if the design has no timing event, hence no conditions (nothing is written)
	 */
	public static boolean generateConditionXML(FesaDocument design) throws FesaException {
		DesignClass designClass = readDesign(design);
		SortedSet<String> events = getTimingEventNames(designClass);
		if (events.isEmpty()) {
			LOGGER.info("{} has no timing event, hence no conditions.", design.getName());
			return true;
		}
		File conditionFile = getConditionFile(design, designClass);
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement(ROOT_TAG);
			root.setAttribute(CLASS_NAME_ATTR, designClass.getName());
			root.setAttribute(CLASS_VERSION_ATTR, designClass.getVersion().toString());
			document.appendChild(root);
			for (String event : events) {
				Element condition = document.createElement(CONDITION_TAG);
				condition.setAttribute(NAME_ATTR, event);
				root.appendChild(condition);
			}
			XmlUtils.writeDocument(conditionFile, document);
		} catch (ParserConfigurationException | TransformerException e) {
			throw new FesaException("Could not write " + conditionFile.getAbsolutePath() + ": " + e.getMessage(), e);
		}
		LOGGER.info("Condition file {} written.", conditionFile.getAbsolutePath());
		return false;
	}

	/**
	 * Checks the condition file of the design: it is of the design's class and version, and each of its conditions
	 * names a timing event of the design, once.
	 * 
	 * @return whether the condition file is valid; the problems are logged
	 */
	public static boolean checkConditionXML(FesaDocument design) throws FesaException {
		DesignClass designClass = readDesign(design);
		File conditionFile = getConditionFile(design, designClass);
		if (!conditionFile.isFile()) {
			LOGGER.error("There is no condition file {}.", conditionFile.getAbsolutePath());
			return false;
		}
		Element root;
		try {
			root = XmlUtils.buildDocument(conditionFile).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			LOGGER.error("Could not read the condition file {}: {}", conditionFile.getAbsolutePath(), e.getMessage());
			return false;
		}
		if (!ROOT_TAG.equals(root.getNodeName()) || !designClass.getName().equals(root.getAttribute(CLASS_NAME_ATTR))
				|| !designClass.getVersion().toString().equals(root.getAttribute(CLASS_VERSION_ATTR))) {
			LOGGER.error("{} is not the condition file of {} {}.", conditionFile.getName(), designClass.getName(),
					designClass.getVersion());
			return false;
		}
		SortedSet<String> events = getTimingEventNames(designClass);
		Set<String> names = new HashSet<String>();
		boolean valid = true;
		for (Element condition : XmlUtils.getChildElements(root, CONDITION_TAG)) {
			String name = condition.getAttribute(NAME_ATTR);
			if (!events.contains(name)) {
				LOGGER.error("Condition '{}' of {} is no timing event of the design.", name, conditionFile.getName());
				valid = false;
			} else if (!names.add(name)) {
				LOGGER.error("Condition '{}' is twice in {}.", name, conditionFile.getName());
				valid = false;
			}
		}
		if (names.isEmpty()) {
			LOGGER.error("{} holds no condition.", conditionFile.getName());
			valid = false;
		}
		return valid;
	}

	/**
	 * Inserts the condition file of the design and its conditions into the condition database.
	 * 
	 * @return false if the database holds the conditions of this class version already (nothing is inserted)
	 */
	public static boolean insertConditionXMLintoDatabase(FesaDocument design) throws FesaException {
		DesignClass designClass = readDesign(design);
		File conditionFile = getConditionFile(design, designClass);
		String className = designClass.getName();
		String classVersion = designClass.getVersion().toString();
		try (Connection connection = getDataBaseManager().getConnection(design)) {
			connection.setAutoCommit(false);
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO condition_set (class_name, class_version, document)"
					+ " VALUES (?, ?, ?) ON CONFLICT DO NOTHING")) {
				insert.setString(1, className);
				insert.setString(2, classVersion);
				insert.setString(3, readText(conditionFile));
				if (insert.executeUpdate() == 0) {
					LOGGER.info("The conditions of {} {} are in the database already.", className, classVersion);
					connection.rollback();
					return false;
				}
				insertConditions(connection, className, classVersion, getConditionNames(conditionFile));
				connection.commit();
			} catch (SQLException | FesaException e) {
				connection.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new FesaException("Could not insert the conditions of " + className + " " + classVersion + ": " + e.getMessage(), e);
		}
		LOGGER.info("Conditions of {} {} inserted into the database.", className, classVersion);
		return true;
	}

	/**
	 * Replaces the condition file of the design in the condition database. The conditions that stay keep their
	 * numbers, the new ones are numbered, the ones no longer in the file are removed.
	 */
	public static void updateConditionXMLinDatabase(FesaDocument design) throws FesaException {
		DesignClass designClass = readDesign(design);
		File conditionFile = getConditionFile(design, designClass);
		String className = designClass.getName();
		String classVersion = designClass.getVersion().toString();
		try (Connection connection = getDataBaseManager().getConnection(design)) {
			connection.setAutoCommit(false);
			try (PreparedStatement update = connection.prepareStatement("UPDATE condition_set SET document = ?, updated = CURRENT_TIMESTAMP"
					+ " WHERE class_name = ? AND class_version = ?");
					PreparedStatement delete = connection.prepareStatement("DELETE FROM timing_condition"
							+ " WHERE class_name = ? AND class_version = ? AND name <> ALL (?)")) {
				update.setString(1, readText(conditionFile));
				update.setString(2, className);
				update.setString(3, classVersion);
				if (update.executeUpdate() == 0) {
					throw new FesaException("The conditions of " + className + " " + classVersion + " are not in the database");
				}
				List<String> names = getConditionNames(conditionFile);
				delete.setString(1, className);
				delete.setString(2, classVersion);
				delete.setArray(3, connection.createArrayOf("varchar", names.toArray()));
				delete.executeUpdate();
				insertConditions(connection, className, classVersion, names);
				connection.commit();
			} catch (SQLException | FesaException e) {
				connection.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new FesaException("Could not update the conditions of " + className + " " + classVersion + ": " + e.getMessage(), e);
		}
		LOGGER.info("Conditions of {} {} updated in the database.", className, classVersion);
	}

	/**
	 * Writes the header of the conditions of the design with the numbers the condition database gave them.
	 */
	public static void generateConditionHeader(FesaDocument design) throws FesaException {
		DesignClass designClass = readDesign(design);
		String className = designClass.getName();
		String classVersion = designClass.getVersion().toString();
		StringBuilder conditions = new StringBuilder();
		try (Connection connection = getDataBaseManager().getConnection(design);
				PreparedStatement select = connection.prepareStatement("SELECT name, id FROM timing_condition"
						+ " WHERE class_name = ? AND class_version = ? ORDER BY id")) {
			select.setString(1, className);
			select.setString(2, classVersion);
			try (ResultSet result = select.executeQuery()) {
				while (result.next()) {
					conditions.append("        const int ").append(result.getString(1)).append(" = ").append(result.getInt(2)).append(";\n");
				}
			}
		} catch (SQLException e) {
			throw new FesaException("Could not read the conditions of " + className + " " + classVersion + ": " + e.getMessage(), e);
		}
		if (conditions.length() == 0) {
			throw new FesaException("The conditions of " + className + " " + classVersion + " are not in the database");
		}
		String guard = className.toUpperCase() + "_CONDITIONS_H_";
		String header = "// Timing conditions of the FESA class " + className + " " + classVersion + ", numbered by the condition database.\n"
				+ "// Generated file: do not edit.\n"
				+ "#ifndef " + guard + "\n#define " + guard + "\n\n"
				+ "namespace " + className + "\n{\n    namespace Conditions\n    {\n" + conditions + "    }\n}\n\n"
				+ "#endif\n";
		File headerFile = new File(design.getParentFile(), className + File.separator + "Common" + File.separator + HEADER_FILE);
		try {
			headerFile.getParentFile().mkdirs();
			Files.write(headerFile.toPath(), header.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new FesaException("Could not write " + headerFile.getAbsolutePath() + ": " + e.getMessage(), e);
		}
		LOGGER.info("Condition header {} written.", headerFile.getAbsolutePath());
	}

	private static DesignClass readDesign(FesaDocument design) throws FesaException {
		FesaEntity entity = design.read();
		if (!(entity instanceof DesignClass)) {
			throw new FesaException(design.getName() + " is not a class design");
		}
		return (DesignClass) entity;
	}

	private static SortedSet<String> getTimingEventNames(DesignClass designClass) throws FesaException {
		SortedSet<String> names = new TreeSet<String>();
		for (Element event : designClass.getLogicalEventElements()) {
			if (DesignClass.LogicalEventType.TIMING.equalsValue(event.getAttribute(DesignClass.TYPE_ATTR))) {
				names.add(event.getAttribute(NAME_ATTR));
			}
		}
		return names;
	}

	private static File getConditionFile(FesaDocument design, DesignClass designClass) throws FesaException {
		return new File(design.getParentFile(), designClass.getName() + CONDITION_FILE_SUFFIX);
	}

	private static List<String> getConditionNames(File conditionFile) throws FesaException {
		List<String> names = new ArrayList<String>();
		try {
			for (Element condition : XmlUtils.getChildElements(XmlUtils.buildDocument(conditionFile).getDocumentElement(), CONDITION_TAG)) {
				names.add(condition.getAttribute(NAME_ATTR));
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new FesaException("Could not read " + conditionFile.getAbsolutePath() + ": " + e.getMessage(), e);
		}
		return names;
	}

	private static void insertConditions(Connection connection, String className, String classVersion, List<String> names)
			throws SQLException {
		try (PreparedStatement insert = connection.prepareStatement("INSERT INTO timing_condition (class_name, class_version, name)"
				+ " VALUES (?, ?, ?) ON CONFLICT DO NOTHING")) {
			for (String name : names) {
				insert.setString(1, className);
				insert.setString(2, classVersion);
				insert.setString(3, name);
				insert.executeUpdate();
			}
		}
	}

	private static String readText(File file) throws FesaException {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new FesaException("Could not read " + file.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	private static LabDataBaseManager getDataBaseManager() {
		return (LabDataBaseManager) ServiceLocator.getService(DataBaseManager.class);
	}
}
