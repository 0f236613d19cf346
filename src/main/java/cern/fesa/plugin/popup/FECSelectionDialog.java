/*
 * A title-area dialog that lists the names of the FEC directories found under an instance
 * directory and collects the ones the user picks. The list is filled once, when the dialog area is
 * built, so the directory must be set before the dialog opens. Changing the selection enables or
 * disables OK. Pressing OK copies the selected names into the result list that getFecs returns,
 * and Cancel records that the user backed out.
 */
package cern.fesa.plugin.popup;

import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FECSelectionDialog extends TitleAreaDialog {
	
	/**
	 * Never null after construction, because the constructor maps null to an empty string; it is
	 * read only in createDialogArea.
	 */
	private String instanceDirectory;
	private ListViewer fecList;
	/**
	 * Set only by cancelPressed; closing the window from its title bar goes through JFace's
	 * shell-close handling instead, which leaves this false.
	 */
	private boolean canceled;
	/**
	 * Result list, filled in okPressed and returned as is by getFecs; it starts empty and nothing
	 * here clears it, so each OK press appends to it.
	 */
	private List<String> fecs = new ArrayList<String>();

	public FECSelectionDialog(Shell parentShell, String instanceDirectory) {
		super(parentShell);
		this.instanceDirectory = instanceDirectory == null ? "" : instanceDirectory;
		canceled = false;
	}

	@Override
	public void create() {
		super.create();
		setTitle(Messages.get(Message.COPY_DEVICE_INSTANCE_TO_FEC_TITLE));
		setMessage(Messages.get(Message.COPY_DEVICE_INSTANCE_TO_FEC_DESCRIPTION));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final GridLayout layout = new GridLayout(2, false);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		container.setLayout(layout);
		
		Label fecLbl = new Label(container, SWT.NONE);
		fecLbl.setText("FECs:");
		
		// The single-argument ListViewer constructor creates a multi-select list, so several FECs
		// can be chosen at once; only directory names, not full paths, are stored as elements.
		fecList = new ListViewer(container);
		List<File> fecDirectories = PluginUtils.findFECDirectories(this.instanceDirectory);
		for (File fec : fecDirectories) {
			fecList.add(fec.getName());
		}
		
		fecList.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// OK is enabled only while at least one entry is selected; until the first
				// selection change the button keeps its initial enabled state.
				IStructuredSelection selection = (IStructuredSelection) fecList.getSelection();
				if (selection.isEmpty()) {
					getButton(OK).setEnabled(false);
				} else {
					getButton(OK).setEnabled(true);
				}
			}
		});

		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {
		// Every selected element is a name added from the directory scan, so all of them pass the
		// String check and are copied in selection order.
		IStructuredSelection selection = (IStructuredSelection) fecList.getSelection();
		Iterator<?> iterator = selection.iterator();
		while (iterator.hasNext()) {
			Object element = iterator.next();
			if (element instanceof String) {
				fecs.add((String) element);
			}
		}
		// With nothing selected the dialog stays open and shows an error instead of closing.
		if (fecs != null && !fecs.isEmpty()) {
			try {
				super.okPressed();
			} catch (Exception e) {
			}
		} else {
			setErrorMessage("Selection empty!");
		}
	}

	public List<String> getFecs() {
		return fecs;
	}

	@Override
	protected void cancelPressed() {
		canceled = true;
		super.cancelPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * The list is filled from the directory when the dialog area is created, so a value set after
	 * the dialog has opened does not change the shown entries.
	 */
	public void setInstanceDirectory(String instanceDirectory) {
		this.instanceDirectory = instanceDirectory;
	}
	
	public boolean wasCanceled() {
		return canceled;
	}
}
