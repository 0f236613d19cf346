package cern.fesa.plugin.wizard.page;

import cern.fesa.control.build.BuildManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the user pick a CPU and the deploy units to build for a set of design class files. The
 * constructor parses each file into a DesignClass and gathers the deploy-unit files found for it.
 * createControl then embeds a CpuSelectionPage, whose CPUs are computed from those deploy units or
 * from the classes when none were found, above a checkbox table with one row per deploy unit
 * labelled by its project name. getDeployUnitsToBuild maps checked rows back to files by project
 * name, and the Refresh button redoes the lookup for every class.
 */
public class BuildDeployUnitsWizardPage extends WizardPage {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(BuildDeployUnitsWizardPage.class);	
	
	@SuppressWarnings("deprecation")
	DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
	
	private List<DesignClass> fesaClasses = new ArrayList<DesignClass>();
	private boolean canceled;
	private CpuSelectionPage cpuSelectionPage;
	private Button selectAllDUs;
	private Button deselectAllDUs;
	private Button refresh;
	private Table duTable;
	/**
	 * Deploy-unit files for all classes; because this is a set, a unit found for several classes
	 * is held once.
	 */
	private Set<IFile> dus = new HashSet<IFile>();

	
	/**
	 * @return if the wizard was caneceled
	 */
	public boolean getCanceled() {
		return this.canceled;
	}
	
	
	/**
	 * @return  selected deployunits as IFile
	 */
	public Set<IFile> getDeployUnitsToBuild() {
		Set<IFile> result = new HashSet<IFile>();
		
		// Every file whose project name equals a checked row's text is returned, so two files in
		// one project are both included from a single row. With no rows checked, the result is
		// empty.
		for (int i = 0; i < duTable.getItemCount(); i++) {
			if(duTable.getItem(i).getChecked()) {
				String duName = duTable.getItem(i).getText();
				Iterator<IFile> it = dus.iterator();
				
				while (it.hasNext()) {
					IFile f = it.next();
					if (f.getProject().getName().equals(duName)) {
						result.add(f);
					}
				}
				
			}
		}
		return result;
	}
	

	public BuildDeployUnitsWizardPage(final List<IFile> designClasses) throws FesaException {
		super(Messages.get(Message.SELECT_CPU_AND_DU_TITLE));
		setTitle(Messages.get(Message.SELECT_CPU_AND_DU_TITLE));
		setDescription(Messages.get(Message.SELECT_CPU_AND_DU_DESCRIPTION));
		// dus is still empty when the first class is handled, so that class always gets a second
		// lookup with true and its first result is dropped. refreshed then blocks the second
		// lookup for later classes, which use only the false lookup.
		boolean refreshed = false;
		
		for (IFile designClass: designClasses) {
			FesaDocument doc = new FesaDocument(designClass.getLocation().toFile());
			DesignClass fesaClass = (DesignClass) doc.read();
			fesaClasses.add(fesaClass);
			
			// A FesaException from the lookup propagates out of the constructor.
			Set<IFile> dusForClass = deployUnitFinder.findDeployUnitsForClass(fesaClass, false);
			if (!refreshed && dus.isEmpty()) {
				dusForClass = deployUnitFinder.findDeployUnitsForClass(fesaClass, true);
				refreshed = true;
			}
			dus.addAll(dusForClass);
		}
	}
	
	
	public void createControl(final Composite parent) {
		
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(1, false);
		container.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, false));
		container.setLayout(layout);
		
		BuildManager.CpuSet cpuSet;
		// The CPU set comes from the deploy units when any exist and otherwise from the classes
		// themselves. Its restricted flag is passed on together with the CPU list.
		if(!dus.isEmpty()) {
		    cpuSet = ServiceLocator.getService(BuildManager.class).getCompatibleCpus(PluginUtils.toFesaEntities(new ArrayList<>(dus)));
		} else {
            cpuSet = ServiceLocator.getService(BuildManager.class).getCompatibleCpus(new ArrayList<>(fesaClasses));
		}
		cpuSelectionPage = new CpuSelectionPage(cpuSet.cpus, cpuSet.restricted);
		// The CPU page's controls are placed inside this container, and the wizard reaches that
		// page through getCpuSelectionPage.
		cpuSelectionPage.createControl(container);
		
		GridData dataLayout = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		Group duGroup = new Group(container, SWT.NULL );
		duGroup.setText(Messages.get(Message.DEPLOY_UNITS));
		layout = new GridLayout(2, false);
		duGroup.setLayout(layout);
		duGroup.setLayoutData(dataLayout);
		
		duTable = new Table(duGroup, SWT.CHECK | SWT.RADIO | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		duTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		fillTable();
		
		GridData innerdataLayout = new GridData(SWT.CENTER | SWT.PUSH, SWT.RIGHT, false, true);
		GridLayout innerlayout = new GridLayout(1, false);
		Composite innerduGroup = new Composite(duGroup, SWT.NULL);
		innerduGroup.setLayout(innerlayout);
		innerduGroup.setLayoutData(innerdataLayout);

		// The rows must already exist here, because this only checks the items currently in the
		// table.
		selectAllDeployUnits();

        selectAllDUs = new Button (innerduGroup, SWT.NO_FOCUS);
        selectAllDUs.setText(Messages.get(Message.SELECT_ALL));
		selectAllDUs.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				selectAllDeployUnits();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		deselectAllDUs = new Button (innerduGroup, SWT.NO_FOCUS);
		deselectAllDUs.setText(Messages.get(Message.CLEAR_ALL));
		deselectAllDUs.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Unchecks every row, after which getDeployUnitsToBuild returns an empty set.
				duTable.setFocus();
				for (int i = 0; i < duTable.getItemCount(); i++) {
					duTable.getItem(i).setChecked(false);
				}
				duTable.update();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		refresh = new Button (innerduGroup, SWT.NO_FOCUS);
		refresh.setText(Messages.get(Message.REFRESH));
		refresh.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// The set is emptied before re-querying every class with true. If a lookup throws,
				// the error is logged and the table shows only the units gathered before the
				// failure. Rebuilding the rows checks all of them again, so rows the user had
				// unchecked are lost.
				dus.clear();
				try {
					for (DesignClass fesaClass: fesaClasses) {
						dus.addAll(deployUnitFinder.findDeployUnitsForClass(fesaClass, true));
					}
				} catch (FesaException e1) {
					LOGGER.error("Error refreshing deploy-units list", e1);
				}
				duTable.removeAll();
				duTable.clearAll();
				fillTable();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
	}
	
	/**
	 * Adds one checked row per file, labelled with the file's project name; files from the same
	 * project give rows with the same text.
	 */
	private void fillTable() {
		Iterator<IFile> it = dus.iterator();
		
		while (it.hasNext()) {
			TableItem item = new TableItem(duTable, SWT.NONE);
			IFile f = it.next();
			item.setText(f.getProject().getName());
			item.setChecked(true);
		}
	}
	
	private void selectAllDeployUnits() {
		duTable.setFocus();
		for (int i = 0; i < duTable.getItemCount(); i++) {
			duTable.getItem(i).setChecked(true);
		}
	}

	/**
	 * Set in createControl, so this returns null before that call.
	 */
	public CpuSelectionPage getCpuSelectionPage() {
		return cpuSelectionPage;
	}

	
}
