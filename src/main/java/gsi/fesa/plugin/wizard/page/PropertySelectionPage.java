/*
 * Wizard page for picking device interface properties of a design class. The constructor reads
 * each property element's name attribute, and createControl shows the names in document order in a
 * multi-select list with an "all" checkbox. getSelectedProperties reports the choice. As on the
 * FEC page, the checkbox selects all and disables the list, and the list selection decides whether
 * the page is complete.
 */
package gsi.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PropertySelectionPage extends WizardPage implements Listener,
		SelectionListener {

	private Button allProperties;
	private List propertyListBox;
	private java.util.List<String> properties = new ArrayList<String>();

	public PropertySelectionPage(DesignClass design) {
		super(Messages.get(Message.SELECT_PROPERTY_TITLE));
		setTitle(Messages.get(Message.SELECT_PROPERTY_TITLE));
		setDescription(Messages.get(Message.SELECT_PROPERTY_DESCRIPTION));
		try {
			// A FesaException from reading the elements is swallowed and leaves the list empty,
			// which createControl then shows as no properties.
			java.util.List<Element> p = design.getDeviceInterfacePropertyElements();
			for (Node n : p) {
				NamedNodeMap m = n.getAttributes();
				// Elements without a name attribute are skipped, and duplicate names are kept.
				if (m.getNamedItem("name") != null)
				properties.add(m.getNamedItem("name").getNodeValue());
			}
		} catch (FesaException e) {
		}
	}

	public void createControl(Composite parent) {
		
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		if (!properties.isEmpty()) {
			GridLayout layout = new GridLayout(1, false);
			container.setLayout(layout);

			allProperties = new Button(container, SWT.CHECK);
			allProperties.setText(Messages.get(Message.SELECT_ALL_PROPERTIES));
			GridData dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true,
					true);
			allProperties.setLayoutData(dataLayout);

			// Unlike the FEC page, the names are not sorted.
			String[] propertyarray = new String[properties.size()];
			for (int i = 0; i < properties.size(); i++) {
				propertyarray[i] = properties.get(i);
			}

			propertyListBox = new List(container, SWT.MULTI | SWT.V_SCROLL
					| SWT.BORDER);
			propertyListBox.addSelectionListener(this);
			propertyListBox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
					true, true));
			propertyListBox.setItems(propertyarray);
			propertyListBox.select(0);
			allProperties.addListener(SWT.Selection, this);
		} else {
			setDescription("No Properties available.");
		}
		// The page is complete from the start, including when there are no properties.
		setPageComplete(true);
	}

	public java.util.List<String> getSelectedProperties() {
		// Without the checkbox the result is one empty string. With the checkbox present but
		// nothing selected, the result is an empty list.
		if (allProperties != null) {
			if (allProperties.getSelection()) {
				return Arrays.asList(propertyListBox.getItems());
			}
			int[] selIndices = propertyListBox.getSelectionIndices();
			java.util.List<String> selectedProperties = new ArrayList<String>();
			for (int i = 0; i < selIndices.length; i++) {
				selectedProperties.add(propertyListBox.getItem(selIndices[i]));
			}
			return selectedProperties;
		}
		return Collections.singletonList("");
	}

	public void handleEvent(Event event) {
		// Runs on tick and untick alike, so unticking leaves everything selected but enables the
		// list again.
		propertyListBox.selectAll();
		propertyListBox.setEnabled(!allProperties.getSelection());
	}

	public void widgetDefaultSelected(SelectionEvent arg0) {
		// The page turns incomplete once the last selection is removed.
		if (propertyListBox.getItemCount() > 0
				&& propertyListBox.getSelectionIndex() != (-1))
			setPageComplete(true);
		else
			setPageComplete(false);
	}

	public void widgetSelected(SelectionEvent arg0) {
		widgetDefaultSelected(arg0);
	}
}
