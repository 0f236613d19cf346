/*
 * Wizard page listing the FEC files found in the projects of the given FESA files, without
 * duplicates. The names are sorted and shown in a multi-select list with an "all" checkbox. The
 * constructor collects the FECs, createControl builds the widgets only when there are any, and
 * getSelectedFECs turns the checkbox and list state into names. Ticking the checkbox selects and
 * disables the list, and the list selection decides whether the page is complete.
 */
package gsi.fesa.plugin.wizard.page;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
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

public class FecSelectionPage extends WizardPage implements Listener, SelectionListener {

	private Button allFECs;
	private List fecListBox;
	private java.util.List<File> fecs;
	
	public FecSelectionPage(java.util.List<IFile> fesaFiles) {
		super(Messages.get(Message.SELECT_FEC_TITLE));
		setTitle(Messages.get(Message.SELECT_FEC_TITLE));
		setDescription(Messages.get(Message.SELECT_FEC_DESCRIPTION));

		fecs = new ArrayList<File>();
		for (IFile fesaFile : fesaFiles) {
			IProject project = fesaFile.getProject();
			for (File fec : DeployUnitProjectLocator.getFECs(project.getLocation().toFile())) {
				// contains uses File.equals, so the same FEC found through several projects is
				// added only once.
				if (!fecs.contains(fec)) {
					fecs.add(fec);
				}
			}
		}
	}

	public void createControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		if (!fecs.isEmpty()) {
			GridLayout layout = new GridLayout(1, false);
			container.setLayout(layout);

			allFECs = new Button(container, SWT.CHECK);
			allFECs.setText(Messages.get(Message.SELECT_ALL_FECS));
			GridData dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true,
					true);
			allFECs.setLayoutData(dataLayout);

			// Only file names are shown and returned, so two FECs in different folders with the
			// same name appear as two identical entries.
			String[] fecarray = new String[fecs.size()];
			for(int i = 0; i < fecs.size(); i++) {
				fecarray[i] = fecs.get(i).getName();
			}
				
			fecListBox = new List(container, SWT.MULTI | SWT.V_SCROLL
					| SWT.BORDER);
			fecListBox.addSelectionListener(this);
			fecListBox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true,
					true));
			// Sorting happens after the names are built, so list indices no longer match the order
			// of fecs; only names are read back.
			Arrays.sort(fecarray);
			fecListBox.setItems(fecarray);
			// The first name is preselected so the page can be used without a click.
			fecListBox.select(0);
			allFECs.addListener(SWT.Selection, this);
		} else {
			setDescription("No FECs available / required for FESA classes.");
		}
		// The page is marked complete even with no FECs, so the wizard can finish without a
		// choice.
		setPageComplete(true);
	}

	public java.util.List<String> getSelectedFECs() {

		// allFECs is null when there were no FECs or the page was never built, and then a list
		// holding one empty string is returned rather than an empty list. The same result comes
		// back when nothing is selected.
		if (allFECs != null) {
			if (allFECs.getSelection()) {
				// Returns every item; handleEvent has already selected them all.
				return Arrays.asList(fecListBox.getItems());
			}

			else if (fecListBox.getSelectionCount() == 1) 
				return Collections.singletonList(fecListBox.getItem(fecListBox
						.getSelectionIndex()));

			else if (fecListBox.getSelectionCount() > 1) {
				int[] fa = fecListBox.getSelectionIndices();
				java.util.List<String> list = new ArrayList<String>();

				for (int f : fa) {
					list.add(fecListBox.getItem(f));
				}

				return list;
			}
			return Collections.singletonList("");
		}
		return Collections.singletonList("");
	}


	public void handleEvent(Event event) {
		// selectAll runs on both tick and untick, so unticking leaves every entry selected but
		// enables the list again.
		fecListBox.selectAll();
		fecListBox.setEnabled(!allFECs.getSelection());
	}

	public void widgetDefaultSelected(SelectionEvent arg0) {
		// getSelectionIndex is -1 once the last entry is deselected, which marks the page
		// incomplete.
		if (fecListBox.getItemCount() > 0
				&& fecListBox.getSelectionIndex() != (-1))
			setPageComplete(true);
		else
			setPageComplete(false);
	}

	public void widgetSelected(SelectionEvent arg0) {
		widgetDefaultSelected(arg0);
	}
}
