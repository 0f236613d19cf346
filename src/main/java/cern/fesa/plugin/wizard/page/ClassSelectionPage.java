/*
 * A wizard page that lets the user pick one locally found design class from a read-only combo and
 * turns that choice into a FesaDocument. createControl asks the ClassFinder for local classes and
 * fills designClasses with one "name (version)" label per class; the same labels fill the combo.
 * getFesaClass maps the selected label back to its DesignClass, then scans the finder's files for
 * one whose base name equals the class name. createControl must run before getFesaClass or
 * handleEvent, because both read fesaClassCombo.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassSelectionPage extends WizardPage implements Listener {
	private static final Logger LOGGER = LoggerFactory.getLogger(ClassSelectionPage.class);
	/**
	 * Fetched once per page instance; createControl uses it to list classes and getFesaClass uses
	 * it to list files.
	 */
	ClassFinder classFinder = ServiceLocator.getService(ClassFinder.class);
	
	private Combo fesaClassCombo;
	/**
	 * Keys are the combo labels, built as the class name, a space, and the version's toString in
	 * parentheses. Two classes that give the same label keep only the last one put.
	 */
	private Map<String, DesignClass> designClasses = new HashMap<String, DesignClass>();
	/*
	 * Constructor
	 */
	public ClassSelectionPage() {
		super(Messages.get(Message.SELECT_CLASS_TITLE));
		setTitle(Messages.get(Message.SELECT_CLASS_TITLE));
		setDescription(Messages.get(Message.SELECT_CLASS_DESCRIPTION));
	}

	/* (non-Javadoc)
 	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
 	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		container.setLayout(layout);
			
		setControl(container);
		
		// Top group (class selection)
		Group fesaClass = new Group(container, SWT.NONE);
		GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		fesaClass.setLayoutData(dataLayout);
		layout = new GridLayout(1, true);
		fesaClass.setLayout(layout);
		fesaClass.setText(Messages.get(Message.SELECT_CLASS_TITLE));
		fesaClassCombo = new Combo(fesaClass, SWT.READ_ONLY);
		dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		fesaClassCombo.setLayoutData(dataLayout);
		fesaClassCombo.addListener(SWT.Modify, this);
		try {
			// If the lookup throws, the error is only logged and the combo stays empty, but the
			// page is still built.
			Set<DesignClass> set = classFinder.findLocalClasses();
			for (DesignClass d : set) {
				designClasses.put(d.getName() + " (" + d.getFesaVersion().toString() +")" , d);
			}
		} catch (FesaException e1) {
			LOGGER.error(e1.getMessage());
		}
		// The combo order follows HashMap iteration, so the labels are not sorted.
		for (Map.Entry<String, DesignClass> entry : designClasses.entrySet()) {
			fesaClassCombo.add(entry.getKey());
		}
		fesaClass.layout();
		container.layout();
	}
	
	/**
	 * Returns null when nothing is selected or when no file name matches the selected class.
	 */
	public FesaDocument getFesaClass() throws FesaException{
		String fesaClassSelection = fesaClassCombo.getText();
		// The read-only combo starts with empty text, so empty means no class has been chosen yet.
		if(fesaClassSelection.isEmpty()) return null;
		FesaDocument fesaClass=null;
		// Matching uses the class name only; the version in the label is not compared with the
		// file. The first matching file in getClasses order wins.
		for (IFile f : classFinder.getClasses()) {  
			for (Map.Entry<String, DesignClass> entry : designClasses.entrySet()) {
				// loop through all the design classes, find the DesignClass entity that corresponds to the selected design class
				if(entry.getKey().equals(fesaClassSelection)){
					// if this is the class chosen by the user, check whether the current IFile matches it by name
					if(entry.getValue().getName().equals(f.getName().replaceFirst("[.][^.]+$", ""))) {
						// if file name and DesignClass name match, then f is the file corresponding to the selected design class
						fesaClass = new FesaDocument(PluginUtils.toFesaDocument(f));
						return fesaClass;
					}
				}
			}
		}
		return fesaClass;
	}
	

	@Override
	public void handleEvent(Event event) {
		// Only SWT.Modify is registered, so this runs on each combo change. It only logs and does
		// not change page completeness.
		if (event.widget == fesaClassCombo){
			// Log the class selected by the user
			String fesaClass = fesaClassCombo.getText();
			if(!fesaClass.isEmpty())
				LOGGER.debug("FESA class " + fesaClass + " has been selected " +
						"for automatic inclusion in deploy-unit.");
		}
	}
}
