/*
 * Turns the FESA instance XML open in a structured-source editor into rows for a detailed-status
 * table, with one DeviceInstance per device-instance element of a given class. The provider's
 * constructor borrows the editor's DOM model for reading and builds an InstantiationClass from it.
 * getModel later asks that InstantiationClass for the device-instance elements. Each
 * DeviceInstance keeps live references to the name attribute and to the label and severity array
 * elements, so getValue reads the shown text from the DOM and setValue writes edits straight back
 * into it.
 */
package gsi.fesa.plugin.editor.internal;

import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jface.text.IDocument;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides the actual data for the FESA instance detailed status editor. It parses the data from a 
 * {@link IDocument} that correlates to a FESA instance file and creates a list of {@link DeviceInstance} objects that contain
 * all instances and their detailed status entries.
 */
public class FesaInstanceDetailedStatusTableModelProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(FesaInstanceDetailedStatusTableModelProvider.class);

	private static final String NAME_TAG = "name";
	private static final String LABEL_TAG = "label";
	private static final String SEVERITY_TAG = "severity";
	
	private static final String DEVICEINSTANCE_TAG = "device-instance";
	
	private static final String DS_LABELS_TAG = "detailedStatus_labels";
	private static final String DS_SEVERITY_TAG = "detailedStatus_severity";

	private static final String EQUALS = "=";
	
	private static final String COMMA = ",";
	private static final String HASH_TAG = "#";
	
	/**
	 * Set only when the document already has a DOM model; getModel reads every device instance
	 * through it.
	 */
	private InstantiationClass instantiationClass;
	
	/**
	 * One table row. It has a 'device-instance' column holding the name attribute, plus one column
	 * '#j' for each position j of the detailed status label array. Each '#j' inner map holds
	 * 'labelj' and, when present, 'severityj', and both point at the whole array element rather
	 * than at a single entry.
	 */
	public class DeviceInstance {
		/**
		 * The root element of a device instance. Contains the attribute 'name'
		 */
		private final Element root;
		
		/**
		 * The table holding all relevant elements (identified by their column headers) and their respective 
		 * node objects that can contain values.
		 */
		private Map<String, Map<String, Node>> values;
	
		public DeviceInstance(Element deviceInstanceNode) {
			root = deviceInstanceNode;
			// Orders keys so that '#2' sorts before '#10', by comparing the digits after '#' as
			// integers. Any other pair falls back to string order, where '#' precedes 'd', so the
			// '#j' columns come before 'device-instance'.
			values = new TreeMap<>(new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					if (o1.contains(HASH_TAG) && o2.contains(HASH_TAG) && o1.length() > 1) {
						String s1 = o1.substring(1, o1.length());
						if (o2.length() > 1) {
							String s2 = o2.substring(1, o2.length());
							return Integer.valueOf(s1).compareTo(Integer.valueOf(s2));
						}
					}
					return o1.compareTo(o2);
				}
			});
			
			//------------- add first column ---------------
			Map<String, Node> innerMap = new TreeMap<String, Node>();
			// The name column is always added; if the attribute is missing it maps to null.
			innerMap.put(NAME_TAG, deviceInstanceNode.getAttributeNode(NAME_TAG));
			values.put(DEVICEINSTANCE_TAG, innerMap);
			
			//------------- add other columns --------------
			NodeList children = deviceInstanceNode.getChildNodes();
			if (children != null && children.getLength() > 0) {
				for (int i = 0; i < children.getLength(); i++) {
					// Every child, element or text, is handed to fillColumns, which ignores
					// anything that is not an element.
					fillColumns(children.item(i));
				}
			}
			else if (deviceInstanceNode.getAttributeNode(NAME_TAG) != null) {
				LOGGER.trace("No detailed status entries found for instance {}.", deviceInstanceNode.getAttributeNode(NAME_TAG).getNodeValue());
			}
		}

		public Set<String> getColumnNames() {
			return values.keySet();
		}
		
		public Element getRoot() {
			return root;
		}
				
		/**
		 * Expects an existing '#j' column and returns its labels array element, which is the same
		 * node shared by all columns of that array.
		 */
		public Node getNode(String columnName) {
			Node node = null;
			String index = columnName.substring(1, columnName.length());
			node = values.get(columnName).get(LABEL_TAG+index);
			return node;
		}
		
		/**
		 * For 'device-instance' returns the name attribute value. For '#j' returns the j-th label,
		 * followed by '=' and the j-th severity when a severity array was linked. With labels
		 * '{ok,warn}' and severities '{0,2}', '#1' yields 'warn=2'. Unknown columns give null, and
		 * an index beyond the array gives an empty label.
		 */
		public String getValue(String columnName) {
			if (values.containsKey(columnName)) {
				if (columnName.equals(DEVICEINSTANCE_TAG)) {
					Map<String, Node> map = values.get(columnName);
					if (map != null) {
						Node node = map.get(NAME_TAG);
						if (node != null)
							return node.getNodeValue();	
					}
				}
				else if (columnName.contains(HASH_TAG)) {
					String index = columnName.substring(1, columnName.length());
					String display = "";
					Node node = null;
					String text = "";
					
					node = values.get(columnName).get(LABEL_TAG+index);
					text = node.getTextContent();
					// removeCurlyBrackets drops the first and last character, so the text is
					// expected to be wrapped as '{a,b,...}'.
					String[] s1 = TableEditorUtils.removeCurlyBrackets(text).split(COMMA);
					
					if (s1.length > 0) {
						for (int j = 0; j < s1.length; j++){
							if (Integer.valueOf(index) == j) {
								display = s1[j];
							}	
						}
					}
					
					// Without a severity node, the bare label is returned with no '='.
					if (values.get(columnName) != null && values.get(columnName).get(SEVERITY_TAG+index) != null) {
						node = values.get(columnName).get(SEVERITY_TAG+index);
						text = node.getTextContent();
						String[] s2 = TableEditorUtils.removeCurlyBrackets(text).split(COMMA);
						if (s2.length > 0) {
							for (int j = 0; j < s2.length; j++){
								if (Integer.valueOf(index) == j) {
									display += EQUALS + s2[j];
								}
							}
							return display;
						}
					}
					return display;
				}	
			}
			return null;
		}
		
		/**
		 * Parses 'label=severity' and writes each half into position j of the label and severity
		 * arrays, then stores both arrays back into their DOM elements. Rejected input is only
		 * logged and leaves the document unchanged. For the 'device-instance' column no severity
		 * node exists, so the method logs and returns.
		 */
		public void setValue(String columnName, String value) {
			if (values.containsKey(columnName) && value.contains(EQUALS)) {
				String index = columnName.substring(1, columnName.length());
				Node l = values.get(columnName).get(LABEL_TAG+index);
				Node s = values.get(columnName).get(SEVERITY_TAG+index);
				if (s == null) {
					LOGGER.error("No detailed status severities found for column " + columnName + ".");
					return;
				}
				// 'a=b=c' splits into three parts and 'a=' into one, because trailing empty
				// strings are dropped, so both are rejected as badly formatted.
				String[] sp = value.split(EQUALS);
				if (sp.length == 2) {
					String labels = l.getTextContent();
					String severities = s.getTextContent();
					String[] labelArray = TableEditorUtils.removeCurlyBrackets(labels).split(COMMA);
					String[] severityArray = TableEditorUtils.removeCurlyBrackets(severities).split(COMMA);
					// Both arrays must have equal length, so a label is never paired with a
					// severity from a different position.
					if (labelArray.length > 0 && severityArray.length > 0 && labelArray.length == severityArray.length) {
						labelArray[Integer.valueOf(index)] = sp[0];
						// buildStringArray rewraps the entries; for example ['ok','err'] becomes
						// '{ok,err}'.
						labels = TableEditorUtils.buildStringArray(labelArray);
						XmlUtils.setNodeValue(l, labels);
						
						severityArray[Integer.valueOf(index)] = sp[1];
						severities = TableEditorUtils.buildStringArray(severityArray);
						XmlUtils.setNodeValue(s, severities);
					}
					else {
						LOGGER.error("Number of detailed status labels and severities should be identical.");
					}
				}
				else {
					LOGGER.error("Format wrong: " + value + " (should be label=severity)");
				}
			}

		}
		
		/**
		 * Looks one level below a child of the device instance for detailedStatus_labels and
		 * detailedStatus_severity elements, and inside each for element entries whose text is a
		 * comma-separated array. A label entry with n items creates columns '#0' to '#(n-1)'. A
		 * severity entry attaches itself to the existing columns with the same indices.
		 */
		private void fillColumns(Node node) {
			if ((node instanceof Element)) {
				Element e = (Element)node;
				if (e.hasChildNodes()) {
					NodeList children = e.getChildNodes();
					for (int i = 0; i < children.getLength(); i++) {
						Node child = children.item(i);
						if (child instanceof Element) {
							String name = child.getNodeName();
							
							if (name.equals(DS_LABELS_TAG) && child.hasChildNodes()) {
								NodeList cchildren = child.getChildNodes();
								for (int k = 0; k < cchildren.getLength(); k++) {
									Node entry = cchildren.item(k);
									if (entry instanceof Element) {
										String text = entry.getTextContent();
										if (text.length() > 0) {
											String[] s = TableEditorUtils.separateEntries(text);
											if (s.length > 0) {
												for (int j = 0; j < s.length; j++){
													Map<String, Node> innerMap = new TreeMap<String, Node>();
													innerMap.put(LABEL_TAG+j, entry);
													// A later label entry with an item at the same index
													// replaces the earlier column map, so the last such
													// entry wins.
													values.put(HASH_TAG+j, innerMap);
												}
											}
										}
									}
								}
							}
							
							if (name.equals(DS_SEVERITY_TAG) && child.hasChildNodes()) {
								NodeList cchildren = child.getChildNodes();
								for (int k = 0; k < cchildren.getLength(); k++) {
									Node entry = cchildren.item(k);
									if (entry instanceof Element) {
										String text = entry.getTextContent();
										if (text.length() > 0) {
											String[] s = TableEditorUtils.separateEntries(text);
											if (s.length > 0) {
												for (int j = 0; j < s.length; j++){
													// Only columns already created by a labels element
													// get a severity. A severity element must therefore
													// follow its labels element in document order to be
													// linked, and any surplus severities are dropped.
													Map<String, Node> innerMap = values.get(HASH_TAG+j);
													if (innerMap != null) {
														innerMap.put(SEVERITY_TAG+j, entry);
														values.put(HASH_TAG+j, innerMap);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Takes a read reference on the editor's shared model instead of parsing the text, so the
	 * InstantiationClass works on the same DOM nodes the editor shows.
	 */
	public FesaInstanceDetailedStatusTableModelProvider(IDocument document) {
		IStructuredModel model = null;

		try {
			model = StructuredModelManager.getModelManager().getExistingModelForRead(document);
			if ((model != null) && (model instanceof IDOMModel)) {
				Document document2 = null;
				document2 = ((IDOMModel)model).getDocument();
				instantiationClass = new InstantiationClass(document2);
			}
		}
		finally {
			// Releases the read reference in every case, including when building the
			// InstantiationClass throws.
			if (model != null)
				model.releaseFromRead();
		}

	}
	
	@SuppressWarnings("deprecation")
	public List<DeviceInstance> getModel(String className) {
		List<Element> elems;
		try {
			// Each returned element becomes one row, and the rows keep direct references into the
			// DOM.
			elems = instantiationClass.getDeviceInstanceElements(className);
			List<DeviceInstance> deviceInstances = new ArrayList<DeviceInstance>(elems.size());
			for (Element e : elems) {
				deviceInstances.add(new DeviceInstance(e));
			}
			return deviceInstances;	
		} catch (FesaException e) {
			e.printStackTrace();
		}

		return Collections.<DeviceInstance>emptyList();
	}
}
