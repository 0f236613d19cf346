package cern.fesa.plugin.wizard.page;

import cern.fesa.control.build.BuildManager;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Arrays;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;

/**
 * This class is the wizard page used to select the CPUs on which a deploy-unit will be deployed.
 * 
 */
public class CpuSelectionPage extends WizardPage implements Listener {
	private Button allCpus;
	private List cpuList;
	
	private Label warningLabel;
	
	private String[] cpus;
	/**
	 * Static, so the "all CPUs" choice and the selection carry over to every later instance of
	 * this page and are restored in createControl.
	 */
	private static boolean allCpusSelected;
	/**
	 * Preselected on first use; replaced only when getSelectedCpus runs with "all CPUs" unchecked.
	 */
	private static String[] selectedCpus={"x86_64"};
	
	// If set to true, the CPU list is not complete, it has been 
	// restricted. Will display a warning to inform the user.
	private boolean reducedCpuSet;
	
	/**
	 * Constructor
	 */
	public CpuSelectionPage() {
		super(Messages.get(Message.SELECT_CPU_TITLE));
		setTitle(Messages.get(Message.SELECT_CPU_TITLE));
		setDescription(Messages.get(Message.SELECT_CPU_DESCRIPTION));
		
		// Get cpus from BuildManager service
		cpus = ServiceLocator.getService(BuildManager.class).getCpuList();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param cpus the cpus to display in this list 
	 * @param reducedCpuSet true if the list has been restricted
	 */
	public CpuSelectionPage(String[] cpus, boolean reducedCpuSet) {
		// The BuildManager list is still fetched by this() and then replaced by the given one.
		this();
		this.cpus = cpus;
		this.reducedCpuSet = reducedCpuSet;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Top group (CPUs selection)
		Group cpuGroup = new Group(container, SWT.NONE);
		cpuGroup.setText("CPU");
		layout = new GridLayout(2, false);
		cpuGroup.setLayout(layout);
		GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		cpuGroup.setLayoutData(dataLayout);
		allCpus = new Button(cpuGroup, SWT.CHECK);
		allCpus.setText(Messages.get(Message.SELECT_ALL_CPUS));
		dataLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
		allCpus.setLayoutData(dataLayout);
		cpuList = new List(cpuGroup, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.READ_ONLY);
		cpuList.setItems(cpus);
		dataLayout = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		cpuList.setLayoutData(dataLayout);
		// If the "allCpus" button was selected we set the new button
		// appropriately and deactivate the cpu list.
		if (allCpusSelected) {
			allCpus.setSelection(allCpusSelected);
			cpuList.setEnabled(!allCpusSelected);
		}
		// Clears any default selection before the remembered CPUs are reapplied.
		cpuList.deselectAll();
		
    	// A remembered CPU missing from this list gives index -1, which SWT ignores, so it is
    	// skipped.
    	for(String cpu: selectedCpus){
    		cpuList.select(cpuList.indexOf(cpu));
    	}
		
		warningLabel = new Label(cpuGroup, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false );
		gridData.horizontalSpan = 2;
		warningLabel.setLayoutData(gridData);
		if (reducedCpuSet) {
			warningLabel.setText(Messages.get(Message.CPU_SET_RESTRICTED));
		}
		else {
			warningLabel.setText("");
		}	
		allCpus.addListener(SWT.Selection, this);
		
		setPageComplete(true);
	}
	
	/**
	 * Returns the names of all the CPUs on which the Class will be deployed.
	 * 
	 * @return a list of selected CPUs
	 */	
	public java.util.List<String> getSelectedCpus() {
		// With "all CPUs" checked, every listed CPU is returned and the remembered selection is
		// left as it was.
		if (allCpus.getSelection()) {
			return Arrays.asList(cpus);
		}
		else {
			// Stored in the static field so the next page instance preselects the same CPUs.
			selectedCpus = cpuList.getSelection();
			return Arrays.asList(selectedCpus);
		}
	}
	
	@Override
	public void handleEvent(Event event){
		// Kept in the static field so a new page instance starts with the same box state.
		allCpusSelected = allCpus.getSelection();
		cpuList.setEnabled(!allCpus.getSelection());
		}
	
	/**
	 * @return false if no cpu has been selected
	 */
	public boolean isSelectionValid(){
		if(cpuList.getSelectionCount() == 0 && !allCpus.getSelection()){
			warningLabel.setText("Select a valid cpu from the available list.");
			return false;
		}
		else
			return true;
	}	
	
	@Override
	public boolean isPageComplete() {
		// Judged from the static state, which getSelectedCpus updates, not from the current list
		// selection.
		if(!allCpusSelected && selectedCpus.length<=0)
			return false;
		else
			return true;
	}	
}
