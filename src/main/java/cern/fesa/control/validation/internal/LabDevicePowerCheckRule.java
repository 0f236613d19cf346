/*
 * Checks that a class design defines a DEVICE_POWER custom type whose element items include ON and
 * OFF symbols, and reports each problem as a document error. Severity is WARNING by default and
 * becomes ERROR for operational or inUse designs, or when the lab parameter treats development
 * like operational. Any exception during the checks is logged, and the issues gathered so far are
 * returned. fix never changes anything.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LabDevicePowerCheckRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDevicePowerCheckRule.class);

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {

		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();

		try {

			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;

				String state = design.getHeader().getState();

				FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;

				if (state.equals("operational") || state.equals("inUse") || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL) {
					level = FesaDocumentError.ErrorLevel.ERROR;
				}

				List<String> customTypeElementNames = new ArrayList<String>();

				// Collect the custom type names and check the DEVICE_POWER type
				List<Element> customTypeElements = design.getCustomTypeElements();
				for (Element customTypeElement : customTypeElements) {
					String customTypeElementName = customTypeElement.getAttribute("name");

					// All names are collected, duplicates included, only to test afterwards
					// whether DEVICE_POWER appears at least once.
					customTypeElementNames.add(customTypeElementName);

					// A DEVICE_POWER element without child nodes skips both count checks and
					// raises no issue here.
					if (customTypeElementName.equals("DEVICE_POWER")) {
						// Now check if the children match as expected
						if (customTypeElement.hasChildNodes()) {

							NodeList childNodes = customTypeElement.getChildNodes();

							int nofItems = 0;
							int nameChecks = 0;
							for (int i = 0; i < childNodes.getLength(); i++) {
								Node childNode = childNodes.item(i);

								// Only element children count as items, so whitespace text and
								// comments between them are ignored.
								if (childNode instanceof Element) {
									nofItems++;

									if (childNode.hasAttributes()) {

										NamedNodeMap attributes = childNode.getAttributes();
										Node symbolNode = attributes.getNamedItem("symbol");

										if (symbolNode != null
												&& (symbolNode.getNodeValue().equals("ON") || symbolNode.getNodeValue().equals("OFF"))) {
											// Counts items, not distinct symbols: every item whose
											// symbol attribute is ON or OFF adds one.
											nameChecks++;
										}
									}
								}
							}

							if (nofItems > 3) {
								String message = "Operational class designs: the custom type DEVICE_POWER may not have more than three items.";
								issues.add(new FesaDocumentError( //
										level, //
										message, //
										-1, //
										-1, //
										XmlUtils.xPathFromNode(customTypeElement)));
							}

							// Example: items ON, OFF, STANDBY give nofItems 3 and nameChecks 2, so
							// neither check fires; items STANDBY, ON give nameChecks 1 and raise
							// this issue.
							if (nameChecks < 2 || nameChecks > 3) {
								String message = "Operational class designs: the custom type DEVICE_POWER must have items named ON and OFF at least.";
								issues.add(new FesaDocumentError( //
										level, //
										message, //
										-1, //
										-1, //
										XmlUtils.xPathFromNode(customTypeElement)));
							}
						}
					}
				}

				// Reported without an XPath because there is no element to point at.
				if (!customTypeElementNames.contains("DEVICE_POWER")) {
					String message = "Operational class designs: the custom type DEVICE_POWER must exist in the design.";
					issues.add(new FesaDocumentError( //
							level, //
							message, //
							-1, //
							-1, //
							null));
				}
			}
		} catch (Exception e) {
			// Only the exception message is logged; issues added before the failure are still
			// returned.
			LOGGER.error("Could not apply Lab device status item validation rule: " + e.getMessage());
		}

		return issues;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// No automatic repair is offered for this rule.
		return false;
	}
}
