/*
 * Builds form sections of editable controls for the fields of a device instance and its timing
 * domain, writing each edit straight back into the field model and marking the editor dirty.
 * createTimingDomainFieldsSection reuses createDeviceFieldsSection for the plain fields and then
 * appends one read-only combo per timing field, filled with values from the device configuration
 * manager. createDeviceField gives each field a label and a text box; a multi-dimensional field
 * gets a titled group with one extra label and text row per dimension. The configuration manager
 * is a static service fetched once from the ServiceLocator and shared by all factories.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.instance.core.FieldInstance;
import cern.fesa.model.instance.core.MultiDimensionalFieldInstance;
import cern.fesa.model.instance.core.TimingDomainDataInstance;
import cern.fesa.model.instance.core.TimingFieldInstance;
import cern.fesa.model.instance.core.impl.DefaultTimingFieldInstance;
import cern.fesa.model.instance.util.Dimension;
import cern.fesa.model.instance.util.MultiDimensionalFieldType;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Collection;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/** Factory class to create the device instance sub-section in the ui.
 */
public class FieldSectionFactory {
	private FormToolkit toolkit;
	private InstanceGraphicalEditor editor;
	private FormColors colors;
	/**
	 * Fetched when the class is loaded and shared by every factory instance.
	 */
	private static DeviceConfigurationManager DEV_CONF_MANAGER = ServiceLocator
							.getService(DeviceConfigurationManager.class);

	/**
	 * Constructor.
	 */
	public FieldSectionFactory(final FormToolkit toolkit, final InstanceGraphicalEditor editor) {
		this.toolkit = toolkit;
		this.editor = editor;
		this.colors = toolkit.getColors();
	}

	/**
	 * Creates a Section for the timing domain according to the passed timing
	 * domain instance.
	 */
	public void createTimingDomainFieldsSection(final TimingDomainDataInstance timing,
			final String name, final Composite parent) {
		// Each timing-domain field is cast to FieldInstance so the generic device section builder
		// can be reused for it.
		Collection<FieldInstance> fields = timing.getFields().stream().map(x -> (FieldInstance) x)
				.collect(Collectors.toList());
		Composite comp = createDeviceFieldsSection(fields, name, parent);

		// The values are requested by the timing domain's name, and the same sorted set fills the
		// combo of every timing field in that domain.
		SortedSet<String> timingValues = DEV_CONF_MANAGER.getTimingFields(timing.getName());
		timing.getTimingFields().forEach(field -> createTimingField(timingValues, field, comp));
	}

	/**
	 * Creates a Composite for the single timing field according to the passed
	 * timing field instance.
	 */
	public void createTimingField(final SortedSet<String> timingValues, final TimingFieldInstance field,
			final Composite parent) {
		Composite comp = toolkit.createComposite(parent);
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comp.setLayout(new GridLayout(2, true));

		toolkit.createLabel(comp, field.getName());

		Combo tValue = new Combo(comp, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		// With no known values the combo holds only the field's current value, so it still shows
		// it while offering no other choice.
		if (timingValues.size() == 0) {
			tValue.setItems(new String[] { field.getValueAsString() });
		} else {
			tValue.setItems(timingValues.toArray(new String[timingValues.size()]));
		}
		// A read-only SWT combo only accepts a text that matches one of its items, so a current
		// value missing from the set leaves the combo empty.
		tValue.setText(field.getValueAsString());
		tValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tValue.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent evt) {
				((DefaultTimingFieldInstance) field).setValue(tValue.getText());
				editor.setDirtyFlag();
			}
		});
	}

	/**
	 * Creates a Section for the device fields according to the passed fields
	 * field instances.
	 */
	public Composite createDeviceFieldsSection(final Collection<FieldInstance> fields, final String name,
			final Composite parent) {
		final Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		section.setText(name);

		final Composite comp = toolkit.createComposite(section);
		comp.setLayout(new GridLayout());
		// The composite becomes the section's body, and every field control below is added to it.
		section.setClient(comp);

		fields.forEach(field -> createDeviceField(field, comp));
		return comp;
	}

	/**
	 * Creates the controls for a single field. For a multi dimensional field
	 * also the controls of its dimensions are created; dimensions given by a
	 * field reference only change the labels and are non-editable.
	 */
	@SuppressWarnings("unchecked")
	private void createDeviceField(final FieldInstance field, final Composite parent) {
		Composite comp;
		// A multi-dimensional field puts its name on the group title and labels its value row
		// "Value"; a plain field puts its name on the label itself, and both use two equal columns
		// so labels and text boxes line up.
		if (field instanceof MultiDimensionalFieldInstance) {
			Group g = new Group(parent, SWT.NONE);
			g.setBackground(colors.getBackground());
			g.setText(field.getName());
			g.setLayout(new GridLayout());
			g.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			comp = toolkit.createComposite(g);
			comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			comp.setLayout(new GridLayout(2, true));
			toolkit.createLabel(comp, "Value");
		} else {
			comp = toolkit.createComposite(parent);
			comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			comp.setLayout(new GridLayout(2, true));
			toolkit.createLabel(comp, field.getName());
		}

		final Text tValue = toolkit.createText(comp, field.getValueAsString(), SWT.SINGLE | SWT.BORDER);
		tValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		tValue.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent evt) {
				// Every keystroke writes the raw text into the model, with no validation here.
				field.setValue(tValue.getText());
				editor.setDirtyFlag();
			}
		});

		if (field instanceof MultiDimensionalFieldInstance) {
			MultiDimensionalFieldInstance multi = (MultiDimensionalFieldInstance) field;

			MultiDimensionalFieldType type = multi.getFieldType();
			for (int i = 0; i < multi.getDimensions().size(); i++) {
				Label lType = toolkit.createLabel(comp, "");

				// ARRAY dimensions are labelled Dim1, Dim2 and so on; for any other type the last
				// dimension is labelled Points and all earlier ones Functions, e.g. three
				// dimensions give Functions, Functions, Points.
				if (type.equals(MultiDimensionalFieldType.ARRAY)) {
					lType.setText("Dim" + (i + 1));
				} else {
					if (i == multi.getDimensions().size() - 1) {
						lType.setText("Points");
					} else {
						lType.setText("Functions");
					}
				}

				Text tDim;
				final Dimension dim = multi.getDimensions().get(i);
				// A dimension with a fixed size gets an editable number box and the label suffix "
				// val", e.g. "Dim1 val".
				if (dim.getDimension() != null) {
					lType.setText(lType.getText() + " val");
					tDim = toolkit.createText(comp, "", SWT.SINGLE | SWT.BORDER);
					tDim.setText(dim.getDimension().toString());
					tDim.addModifyListener(new ModifyListener() {
						public void modifyText(final ModifyEvent evt) {
							try {
								// Input that is not an integer, such as "12a" or an empty box,
								// stores 0 instead of keeping the previous size.
								dim.setDimension(Integer.parseInt(tDim.getText()));
							} catch (NumberFormatException e) {
								dim.setDimension(0);
							}
							editor.setDirtyFlag();
						}
					});
				} else {
					// A dimension taken from another field shows that field's name in a disabled
					// box, labelled e.g. "Dim2 field-ref" or "Dim2 global-field-ref".
					String fieldRef = "field-ref";
					if (dim.isGlobalField()) {
						fieldRef = "global-" + fieldRef;
					}
					lType.setText(lType.getText() + " " + fieldRef);
					tDim = toolkit.createText(comp, "", SWT.SINGLE | SWT.BORDER);
					tDim.setText(dim.getFieldName());
					tDim.setEnabled(false);
				}
				tDim.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			}
		}
	}
}
