/*
 * Checks that a class design defines a DEVICE_POWER_STATE custom type with six items whose symbols
 * come from UNKNOWN, ON, OFF, STANDBY, POWER_DOWN and POWER_UP. It uses the same severity choice
 * as the DEVICE_POWER rule: WARNING, raised to ERROR for operational or inUse designs or under the
 * lab development-as-operational parameter. A missing type is reported without an XPath. Failures
 * are logged, and fix makes no change.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LabDevicePowerStateCheckRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDevicePowerStateCheckRule.class);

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

				// Collect the custom type names and check the DEVICE_POWER_STATE type
				List<Element> customTypeElements = design.getCustomTypeElements();
				for (Element customTypeElement : customTypeElements) {
					String customTypeElementName = customTypeElement.getAttribute("name");

					customTypeElementNames.add(customTypeElementName);

					if (customTypeElementName.equals("DEVICE_POWER_STATE")) {
						// Now check if the children match as expected
						List<String> allowedSymbolNames = new ArrayList<String>();
						// The allowed list is rebuilt for each custom type named
						// DEVICE_POWER_STATE.
						allowedSymbolNames.add("UNKNOWN");
						allowedSymbolNames.add("ON");
						allowedSymbolNames.add("OFF");
						allowedSymbolNames.add("STANDBY");
						allowedSymbolNames.add("POWER_DOWN");
						allowedSymbolNames.add("POWER_UP");

						// Counters are declared outside the child-node test so the six-items and
						// symbol rules below still run, with zero, for an element that has no
						// children.
						int nofItems = 0;
						int nofAllowedSymbolNames = 0;

						if (customTypeElement.hasChildNodes()) {

							NodeList childNodes = customTypeElement.getChildNodes();

							for (int i = 0; i < childNodes.getLength(); i++) {
								Node childNode = childNodes.item(i);

								if (childNode instanceof Element) {
									nofItems++;

									if (childNode.hasAttributes()) {

										// getAttribute yields an empty string when symbol is
										// absent, and that never matches the allowed list.
										String attrName = ((Element) childNode).getAttribute("symbol");

										// Counts matching items, not distinct symbols, so each
										// item with an allowed symbol adds one.
										if (allowedSymbolNames.contains(attrName)) {
											nofAllowedSymbolNames++;
										}
									}
								}
							}

							if (nofItems > 6) {
								String message = "Operational class designs: the DEVICE_POWER_STATE may not have more than six items.";
								issues.add(new FesaDocumentError( //
										level, //
										message, //
										-1, //
										-1, //
										XmlUtils.xPathFromNode(customTypeElement)));
							}
						}

						// issues is shared across the whole method, so this check is skipped
						// whenever any issue is already recorded. For example, seven items raise
						// only the more-than-six issue, while five items reach this one.
						if (nofItems != 6 && issues.isEmpty()) {
							String message = "Operational class designs: the DEVICE_POWER_STATE must have six items.";
							issues.add(new FesaDocumentError( //
									level, //
									message, //
									-1, //
									-1, //
									XmlUtils.xPathFromNode(customTypeElement)));
						}

						// Example: with no children both counters stay zero, so this issue and the
						// six-items issue are both reported.
						if (nofAllowedSymbolNames != 6) {
							String message = "Operational class designs: the DEVICE_POWER_STATE must contain the symbols UNKNOWN, ON, OFF, STANDBY, POWER_DOWN, POWER_UP once.";
							issues.add(new FesaDocumentError( //
									level, //
									message, //
									-1, //
									-1, //
									XmlUtils.xPathFromNode(customTypeElement)));
						}
					}
				}

				// Reported without an XPath because there is no element to point at.
				if (!customTypeElementNames.contains("DEVICE_POWER_STATE")) {
					String message = "Operational class designs: the custom type DEVICE_POWER_STATE must exist in the design.";
					issues.add(new FesaDocumentError( //
							level, //
							message, //
							-1, //
							-1, //
							null));
				}
			}
		} catch (Exception e) {
			// Only the message is logged; issues gathered before the failure are still returned.
			LOGGER.error("Could not apply Lab device status state item validation rule: " + e.getMessage());
		}

		return issues;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// No automatic repair is offered for this rule.
		return false;
	}
}
