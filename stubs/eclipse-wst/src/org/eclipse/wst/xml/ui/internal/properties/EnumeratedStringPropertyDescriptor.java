// Stand-in for Eclipse WST: a property whose value is one of some strings (or typed in).
package org.eclipse.wst.xml.ui.internal.properties;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A property edited with a combo box that offers the given values; the values of the editor are strings.
 */
public class EnumeratedStringPropertyDescriptor extends PropertyDescriptor {

	private final String[] values;

	/**
	 * @param id the id of the property
	 * @param displayName its name as shown
	 * @param values the values offered
	 */
	public EnumeratedStringPropertyDescriptor(Object id, String displayName, String[] values) {
		super(id, displayName);
		this.values = values;
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		CellEditor editor = new ComboBoxCellEditor(parent, values, SWT.NONE) {
			@Override
			protected Object doGetValue() {
				int index = (Integer) super.doGetValue();
				return index >= 0 ? values[index] : ((CCombo) getControl()).getText();
			}

			@Override
			protected void doSetValue(Object value) {
				super.doSetValue(Arrays.asList(values).indexOf(value));
				if (!Arrays.asList(values).contains(value)) {
					((CCombo) getControl()).setText(String.valueOf(value));
				}
			}
		};
		if (getValidator() != null) {
			editor.setValidator(getValidator());
		}
		return editor;
	}
}
