package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.FilteredList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Page used to select the fields a property refers to: one item is created in the property for each
 * selected field.
 *
 */
@SuppressWarnings("deprecation")
public class ReferenceSelectionPage extends AbstractInsertionPage {

	/**
	 * The type argument is this page, so log entries are attributed to it.
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(ReferenceSelectionPage.class);

	/**
	 * Class model whose field elements are offered as possible references.
	 */
	private final DesignClass design;
	/** Property to which the references are added, <code>null</code> for a property not created yet */
	private final Element propertyElement;
	private Text filter;
	private Button alphaSort;
	private Button designSort;
	private FilteredList references;
	private Element[] originalReferencesList;
	private String[] originalReferenceNames;

	/**
	 * Constructor for a property that is still to be created.
	 * 
	 * @param design model of the class currently loaded in the wizard
	 */
	public ReferenceSelectionPage(final DesignClass design) {
		this(design, null);
	}

	/**
	 * Constructor for an existing property.
	 * 
	 * @param propertyElement the property to which the references are added
	 */
	public ReferenceSelectionPage(final Element propertyElement) {
		this(new DesignClass(propertyElement.getOwnerDocument()), propertyElement);
	}

	private ReferenceSelectionPage(final DesignClass design, final Element propertyElement) {
		super(Messages.get(Message.SELECT_REFERENCES_TITLE));
		setTitle(Messages.get(Message.SELECT_REFERENCES_TITLE));
		setDescription(Messages.get(Message.SELECT_REFERENCES_DESCRIPTION));

		this.design = design;
		this.propertyElement = propertyElement;
	}

	@Override
	public void createControl(final Composite parent) {

		final Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayout(new GridLayout(1, false));

		// field filtering
		filter = new Text(container, SWT.BORDER | SWT.ICON_SEARCH | SWT.SEARCH | SWT.CANCEL);
		filter.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
		filter.addListener(SWT.Modify, this);
		references = new FilteredList(container, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI, new FieldLabelProvider(), true, false, true);
		references.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		// field sorting
		alphaSort = new Button(container, SWT.RADIO);
		alphaSort.setText(Messages.get(Message.ALPHABETICAL_SORT_LABEL));
		alphaSort.setSelection(true);
		alphaSort.addListener(SWT.Selection, this);

		designSort = new Button(container, SWT.RADIO);
		designSort.setText(Messages.get(Message.DESIGN_SORT_LABEL));
		designSort.addListener(SWT.Selection, this);
	}

	@Override
	public void setVisible(final boolean visible) {
		if (visible) {
			try {
				// The list is rebuilt each time the page is shown, so fields referenced since the
				// last showing are left out. On failure it becomes empty rather than null, so the
				// loop below and setElements still work.
				originalReferencesList = listPossibleReferences();
			} catch (FesaException e) {
				LOGGER.error(e.getMessage());
				originalReferencesList = new Element[0];
			}
			// Names are kept index-aligned with originalReferencesList, so
			// KeepOriginalOrderComparator can restore the design order.
			originalReferenceNames = new String[originalReferencesList.length];
			for (int i = 0; i < originalReferencesList.length; i++) {
				originalReferenceNames[i] = originalReferencesList[i].getAttribute("name");
			}
			references.setElements(originalReferencesList);
		}
		super.setVisible(visible);
	}

	/**
	 * @return the fields selected to be referenced by the property
	 */
	public List<Element> getFieldsToReference() {
		// The selected objects are the Element instances passed to setElements, so the cast below
		// holds.
		Object[] rawSelection = references.getSelection();
		List<Element> selection = new ArrayList<Element>(rawSelection.length);
		for (Object element : rawSelection) {
			selection.add((Element) element);
		}
		return selection;
	}

	@Override
	public void handleEvent(final Event event) {
		if (event.widget == filter) {
			references.setFilter(filter.getText());
		}
		// A radio group sends Selection to the button being deselected as well. The getSelection
		// check lets only the newly chosen sort act.
		if (event.widget == alphaSort && alphaSort.getSelection()) {
			references.setComparator(new DefaultComparator());
			// The elements are set again so the list is rebuilt under the new comparator.
			references.setElements(originalReferencesList);
		}
		if (event.widget == designSort && designSort.getSelection()) {
			references.setComparator(new KeepOriginalOrderComparator(originalReferenceNames));
			references.setElements(originalReferencesList);
		}
	}

	/**
	 * Lists the fields of the class the property can refer to: those it does not refer to yet and whose
	 * name is not already taken by one of its items.
	 * 
	 * @return the fields, in the order of the design
	 * @throws FesaException if the fields cannot be read
	 */
	Element[] listPossibleReferences() throws FesaException {
		// With no existing property the set stays empty, so every field of the class is offered.
		Set<String> usedNames = new HashSet<String>();
		if (propertyElement != null) {
			// The "*" tag matches every descendant of the property, not only its direct children.
			NodeList children = propertyElement.getElementsByTagName("*");
			for (int i = 0; i < children.getLength(); i++) {
				Element child = (Element) children.item(i);
				// A field is excluded if its name matches an item's name or a field an item
				// already refers to.
				usedNames.add(child.getAttribute("name"));
				usedNames.add(child.getAttribute(DesignClass.FIELD_REF_ATTR));
			}
		}
		List<Element> fields = new ArrayList<Element>();
		for (Element field : design.getFieldElements()) {
			if (!usedNames.contains(field.getAttribute("name"))) {
				fields.add(field);
			}
		}
		return fields.toArray(new Element[fields.size()]);
	}

	@Override
	protected Text[] getTexts() {
		// This page has no text fields of its own.
		return new Text[0];
	}
}
