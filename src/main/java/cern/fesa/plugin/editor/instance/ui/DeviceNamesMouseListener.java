/*
 * Turns a clicked row of the device names table into an inline text editor and writes the edited
 * name back to the device model, the device tree item and the table row. mouseDown removes any
 * earlier editor, then hides or shows the names menu, then places a Text over column 0 through the
 * shared TableEditor. Losing focus or pressing Return calls updateDeviceName, which ignores empty
 * or unchanged names, rejects duplicates and disposes the Text in each case. The device is looked
 * up by the row index in table.devices, so the table rows and that list must stay in the same
 * order.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.util.impl.InstanceUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/** A mouselistener that makes a clicked device name editable and
 *  shows the names menu on right click
 */
class DeviceNamesMouseListener extends org.eclipse.swt.events.MouseAdapter {
	final DeviceInstancesTable table;
	private final org.eclipse.swt.custom.TableEditor tableEditor;

	DeviceNamesMouseListener(final DeviceInstancesTable table, final org.eclipse.swt.custom.TableEditor editor) {
		this.table = table;
		this.tableEditor = editor;
	}

	@Override
	public void mouseDown(final org.eclipse.swt.events.MouseEvent e) {
		// Only one inline editor exists at a time; disposing the previous one first keeps a stale
		// Text from staying over another row.
		Control old = tableEditor.getEditor();
		if (old != null) {
			old.dispose();
		}

		final Point pt = new Point(e.x, e.y);
		final TableItem item = table.deviceNamesTable.getItem(pt);
		if (item != null) {
			// The last row is never made editable and only hides the menu; on any other row a
			// right click (button 3) shows the names menu instead of opening an editor.
			if (table.deviceNamesTable.indexOf(item) == table.deviceNamesTable.getItemCount() - 1) {
				table.namesMenu.setVisible(false);
				return;
			} else if (e.button == 3) {
				table.namesMenu.setVisible(true);
				return;
			}
			table.namesMenu.setVisible(false);

			final Text text = new Text(table.deviceNamesTable, SWT.NONE);
			text.setText(item.getText());
			text.setSize(table.deviceNamesTable.getColumn(0).getWidth(), -1);
			// The editor's minimum width equals column 0, so the Text covers the whole name cell.
			tableEditor.minimumWidth = table.deviceNamesTable.getColumn(0).getWidth();

			text.setFocus();
			text.selectAll();
			tableEditor.setEditor(text, item, 0);

			// Focus loss and Return both commit through the same method, so clicking away saves
			// the edit just like pressing Return.
			text.addFocusListener(new org.eclipse.swt.events.FocusListener() {
				@Override
				public void focusLost(final org.eclipse.swt.events.FocusEvent e) {
					updateDeviceName(item, text);
				}

				@Override
				public void focusGained(final org.eclipse.swt.events.FocusEvent e) {
				}
			});

			text.addListener(SWT.Traverse, (final Event event) -> {
				if (event.detail == SWT.TRAVERSE_RETURN) {
					updateDeviceName(item, text);
				}
			});
			table.addEscapeKey(text);
		}
	}

	final void updateDeviceName(final TableItem item, final Text text) {
		// Example: an empty text, or a text equal to the row's current name, changes nothing and
		// only disposes the editor.
		if (!text.getText().equals("") && !item.getText().equals(text.getText())) {
			DeviceInstance dev = table.devices.get(table.deviceNamesTable.indexOf(item));
			// Uniqueness is checked only among devices of the same class instance as the edited
			// device.
			if (InstanceUtils.getDeviceFromClass(dev.getFesaClassInstance(), text.getText()) != null) {
				MessageBox mDialog = new MessageBox(table.deviceNamesTable.getShell(),
						SWT.ICON_ERROR | SWT.OK);
				mDialog.setText("FESA Instance");
				mDialog.setMessage("The new device name has to be unique");
				mDialog.open();
			} else {
				// The tree item, the table row and the model are all renamed together so the views
				// stay consistent; setDirtyFlag marks the editor as unsaved.
				TreeItem ti = table.editor.getDeviceTreeItem(dev);
				ti.setText(text.getText());
				item.setText(text.getText());
				dev.setName(text.getText());
				table.editor.setDirtyFlag();
			}
		}
		// The Text is disposed on every path, including after the error box, so a rejected name
		// must be typed again after a new click.
		text.dispose();
	}
}
