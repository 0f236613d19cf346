/*
 * Builds the "Information" section of a form as a two-column grid of labels and text fields bound
 * to an Information object. Deploy unit name and FESA version are shown read-only and disabled.
 * The other four fields write each change straight back to the model and mark the owning editor
 * dirty. The widgets are created once, in the constructor, from the values held at that moment,
 * and are not refreshed if the model changes elsewhere.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.util.Information;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class InstanceInfoSection {

	private Information information;
	private Composite parent;
	private FormToolkit toolkit;
	private Section section;
	private InstanceGraphicalEditor editor;

	public InstanceInfoSection(Information information, Composite parent, FormToolkit toolkit,
			InstanceGraphicalEditor editor) {
		this.information = information;
		this.parent = parent;
		this.toolkit = toolkit;
		this.editor = editor;
		this.section = createSection();
	}

	public Section getSection() {
		return section;
	}

	private Section createSection() {
		Section s = toolkit.createSection(parent, Section.TITLE_BAR);
		s.setText("Information");
		s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite composite = toolkit.createComposite(s);
		s.setClient(composite);

		// Two columns, so each label and its field share one row, in the order they are created.
		composite.setLayout(new GridLayout(2, false));

		Label lDeployUnitName = toolkit.createLabel(composite, "Deploy unit name");
		lDeployUnitName.setText("Deploy unit name");
		Text fDeployUnitName = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		// Disabled as well as read-only, so the value cannot be selected or edited.
		fDeployUnitName.setEnabled(false);
		fDeployUnitName.setText(information.getDeployUnitName());
		fDeployUnitName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lDeployUnitVersion = new Label(composite, SWT.NONE);
		lDeployUnitVersion.setText("Deploy unit version");
		lDeployUnitVersion.setLayoutData(new GridData());
		Text fDeployUnitVersion = new Text(composite, SWT.BORDER | SWT.SINGLE);
		fDeployUnitVersion.setText(information.getDeployUnitVersion());
		fDeployUnitVersion.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The listener is added after the initial setText, so filling the field does not mark the
		// editor dirty; every later keystroke updates the model and sets the dirty flag.
		fDeployUnitVersion.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				information.setDeployUnitVersion(fDeployUnitVersion.getText());
				editor.setDirtyFlag();
			}
		});

		Label lFecName = new Label(composite, SWT.NONE);
		lFecName.setText("FEC name");
		lFecName.setLayoutData(new GridData());
		Text fFecName = new Text(composite, SWT.BORDER | SWT.SINGLE);
		// Only the FEC name is checked for null. The other fields pass the model value straight to
		// setText, which SWT rejects when null.
		if (information.getFecName() != null) {
			fFecName.setText(information.getFecName());
		}
		fFecName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fFecName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				information.setFecName(fFecName.getText());
				editor.setDirtyFlag();
			}
		});

		Label lServerName = new Label(composite, SWT.NONE);
		lServerName.setText("Server name");
		lServerName.setLayoutData(new GridData());
		Text fServerName = new Text(composite, SWT.BORDER | SWT.SINGLE);
		fServerName.setText(information.getServerName());
		fServerName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fServerName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				information.setServerName(fServerName.getText());
				editor.setDirtyFlag();
			}
		});

		Label lTimestamp = new Label(composite, SWT.NONE);
		lTimestamp.setText("Timestamp");
		lTimestamp.setLayoutData(new GridData());
		Text fTimestamp = new Text(composite, SWT.BORDER | SWT.SINGLE);
		fTimestamp.setText(information.getTimestamp());
		fTimestamp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fTimestamp.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				information.setTimestamp(fTimestamp.getText());
				editor.setDirtyFlag();
			}
		});

		Label lFesaVersion = new Label(composite, SWT.NONE);
		lFesaVersion.setText("FESA version");
		lFesaVersion.setLayoutData(new GridData());
		Text fFesaVersion = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		fFesaVersion.setEnabled(false);
		fFesaVersion.setText(information.getFesaVersion());
		fFesaVersion.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return s;
	}
}
