/*
 * A JFace dialog for editing one FEC's setup: OS image, FESA version, timing library version,
 * PRO/DEV environment, the user-comfort flag and the deploy units to install. createDialogArea
 * fills each combo from the lists that FECConfigurationXMLAPI returns. It preselects entries that
 * match the FEC passed in, and builds a table with one checkbox per available deploy unit, kept in
 * duSelectionButtons keyed by unit. On OK, okPressed turns the widget states into a
 * FECconfigResult through getSelectedConfiguration, then clears the button map and closes. Callers
 * read that result afterwards with getFecConfigResult.
 */
package gsi.fesa.plugin.deploymentsystem.dialog;

import cern.fesa.control.deploymentSystem.DSDeployUnit;
import cern.fesa.control.deploymentSystem.FECConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.deploymentSystem.helpers.OSImage;
import cern.fesa.control.deploymentSystem.helpers.TimingVersions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class FecConfigurationDialog extends Dialog implements Listener, SelectionListener {

	// Name of FEC
	private String FECname = null;

	/**
	 * Current configuration of the FEC; it is only read, to preselect widgets, and never written
	 * back.
	 */
	private FEC fecConfiguration;

	/**
	 * Read-only combos; getSelectedConfiguration reads their values by selection index.
	 */
	private Combo osImageselection;
	private Combo fesaVersionselection;
	private Combo timingVersionSelection;

	/**
	 * Both radio buttons sit in one group; if the FEC state contains neither "pro" nor "dev",
	 * neither starts selected.
	 */
	private Button proEnvironment;
	private Button devEnvironment;

	private Button userComfort;

	/**
	 * Assigned only in okPressed, so it stays null if the dialog is closed any other way.
	 */
	private FECconfigResult fecConfigResult;

	/** Available deploy units */
	Set<DSDeployUnit> availableDUs = null;

	/** Selected deploy units */
	Set<DSDeployUnit> selectedDUs = new HashSet<DSDeployUnit>();

	private Table duTable;

	/**
	 * Maps each deploy unit shown in the table to the checkbox built for its row; put replaces the
	 * entry when a row is redrawn, so there is at most one button per unit.
	 */
	private Map<Object, Button> duSelectionButtons = new HashMap<Object, Button>();

	/**
	 * Only stores references; widgets are built later when open() calls createDialogArea, which
	 * needs FECname and fecConfiguration to be non-null.
	 */
	public FecConfigurationDialog(Shell parentShell, String FECname, FEC fecConfiguration, Set<DSDeployUnit> availableDUs) {
		super(parentShell);
		this.FECname = FECname;
		this.fecConfiguration = fecConfiguration;
		this.availableDUs = availableDUs;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		List<OSImage> osImages = FECConfigurationXMLAPI.getOSImages();

		String[] osImageItems = new String[osImages.size()];
		int i = 0;
		int selIndex = -1;

		// Item i is the image name; it is preselected when the FEC's OS string contains that
		// image's script. Later matches overwrite earlier ones, so if images 0 and 2 both match,
		// index 2 is selected.
		for (OSImage osi : osImages) {
			osImageItems[i] = osi.getName();
			// Read the current selected configuration:
			String osImage = fecConfiguration.getOs();
			if (osImage != null && osImage.contains(osi.getScript())) {
				selIndex = i;
			}
			i++;
		}

		Group os = new Group(container, SWT.SHADOW_ETCHED_IN);
		os.setText("Operating System");
		GridLayout fl = new GridLayout();
		fl.marginHeight = 10;
		fl.marginWidth = 20;
		os.setLayout(fl);

		osImageselection = new Combo(os, SWT.READ_ONLY);
		osImageselection.setText("OS Image:");
		osImageselection.setItems(osImageItems);
		osImageselection.setLayoutData(
				new GridData(SWT.LEFT, SWT.LEFT, true, true));
		if (selIndex != -1) {
			osImageselection.select(selIndex);
		}

		osImageselection.pack();
		os.pack();

		// Any FEC name containing "asl" is forced to the first OS image and the combo is locked;
		// with an empty list, SWT ignores select(0).
		if (FECname.contains("asl")) {
			osImageselection.select(0);
			osImageselection.setEnabled(false);
		}

		// FESA versions:
		List<FESAversions> fesaVersions = FECConfigurationXMLAPI.getFESAVersions();

		String[] fv = new String[fesaVersions.size()];

		i = 0;
		selIndex = -1;
		for (FESAversions f : fesaVersions) {
			fv[i] = f.getFESAversion();
			// FESA versions must match exactly, unlike the OS and timing entries, which match by
			// substring; a null current version never matches.
			if (f.getFESAversion().equals(fecConfiguration.getFesaVersion())) {
				selIndex = i;
			}
			i++;
		}

		Group fversion = new Group(container, SWT.SHADOW_ETCHED_IN);
		fversion.setText("FESA Version");
		fl = new GridLayout();
		fl.marginHeight = 10;
		fl.marginWidth = 20;
		fversion.setLayout(fl);
		fesaVersionselection = new Combo(fversion, SWT.READ_ONLY);
		fesaVersionselection.setText("FESA version");
		fesaVersionselection.setItems(fv);
		fesaVersionselection.setLayoutData(
				new GridData(SWT.LEFT, SWT.LEFT, true, true));

		if (selIndex != -1) {
			fesaVersionselection.select(selIndex);
		}
		fesaVersionselection.pack();
		fversion.pack();


		// Timing Versions:
		List<TimingVersions> timingVersions = FECConfigurationXMLAPI.getTimingVersions();
		String[] timingVersionItems = new String[timingVersions.size()];
		i = 0;
		selIndex = -1;

		// Same substring rule as the OS images: the last timing version contained in the FEC's
		// timing string wins.
		if (timingVersions != null) {
			for (TimingVersions t : timingVersions) {
				timingVersionItems[i] = t.getTimingVersion();
				if (fecConfiguration.getTiming() != null) {
					if (fecConfiguration.getTiming().contains(t.getTimingVersion())) {
						selIndex = i;
					}
				}
				i++;
			}
		}

		Group tversion = new Group(container, SWT.SHADOW_ETCHED_IN);
		tversion.setText("Timing Library Version");
		fl = new GridLayout();
		fl.marginHeight = 10;
		fl.marginWidth = 20;
		tversion.setLayout(fl);
		timingVersionSelection = new Combo(tversion, SWT.READ_ONLY);
		timingVersionSelection.setText("Timing version");
		timingVersionSelection.setItems(timingVersionItems);

		timingVersionSelection.setLayoutData(
				new GridData(SWT.LEFT, SWT.LEFT, true, true));

		if (selIndex != -1) {
			timingVersionSelection.select(selIndex);
		}
		timingVersionSelection.pack();
		tversion.pack();

		// Environment:
		Group environment = new Group(container, SWT.SHADOW_ETCHED_IN);
		environment.setText("Environment");
		fl = new GridLayout();
		fl.marginHeight = 10;
		fl.marginWidth = 20;
		environment.setLayout(fl);
		proEnvironment = new Button(environment, SWT.RADIO);
		proEnvironment.setText("PRO");

		proEnvironment.setLayoutData(
				new GridData(SWT.LEFT, SWT.LEFT, true, true));
		proEnvironment.setVisible(true);
		proEnvironment.setLocation(10, -1);

		// The state is matched by substring, so a state containing "pro" checks PRO. Setting a
		// radio button in code does not clear its sibling, so both can end up checked.
		if (fecConfiguration.getState() != null) {
			if (fecConfiguration.getState().contains("pro")) {
				proEnvironment.setSelection(true);
			}
		}
		proEnvironment.pack();

		devEnvironment = new Button(environment, SWT.RADIO);
		devEnvironment.setText("DEV");
		devEnvironment.setLayoutData(
				new GridData(SWT.RIGHT, SWT.RIGHT, true, true));
		devEnvironment.setVisible(true);
		proEnvironment.setLocation(100, -1);

		if (fecConfiguration.getState() != null) {
			if (fecConfiguration.getState().contains("dev")) {
				devEnvironment.setSelection(true);
			}
		}

		devEnvironment.pack();
		environment.pack();

		userComfort = new Button(container, SWT.CHECK);
		userComfort.setText("User Comfort (nice shortcuts)");
		userComfort.setLayoutData(
				new GridData(SWT.LEFT, SWT.LEFT, true, true));

		// The checkbox starts ticked only for the exact string "true".
		if (fecConfiguration.getUserComfort() != null) {
			if (fecConfiguration.getUserComfort().equals("true")) {
				userComfort.setSelection(true);
			}
		}

		// Deploy units currently configured on the FEC (id -> name)
		final Map<String, String> DUsOnFEC = fecConfiguration.getDeployUnits();

		Label duLabel = new Label(container, SWT.NONE);
		duLabel.setText("Deploy-Units in Binary Repository");

		Button clearAll = new Button(container, SWT.NONE);
		clearAll.setText("Clear Selection");
		// Unticks every deploy-unit checkbox; the result comes from button states, so the cleared
		// units are left out on OK.
		clearAll.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent event) {
				Set<Map.Entry<Object, Button>> duButtons = duSelectionButtons.entrySet();
				for (Map.Entry<Object, Button> btn : duButtons) {
					btn.getValue().setSelection(false);
				}
			}

		});

		Composite tableComposite = new Composite(container, SWT.NONE);
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableComposite.setLayout(tableColumnLayout);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// ArrayContentProvider shows the sorted list passed to setInput below, one row per deploy
		// unit.
		TableViewer tv = new TableViewer(tableComposite, SWT.BORDER | SWT.FULL_SELECTION);
		tv.setContentProvider(ArrayContentProvider.getInstance());
		duTable = tv.getTable();

		duTable.setHeaderVisible(true);
		duTable.setLinesVisible(true);

		TableViewerColumn firstTableViewerColumn = new TableViewerColumn(tv, SWT.NONE);

		final TableColumn tc1 = firstTableViewerColumn.getColumn();
		tc1.setWidth(50);
		tc1.setText("Select");

		firstTableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				TableItem item = (TableItem) cell.getItem();
				Button button = null;
				button = new Button((Composite) cell.getViewerRow().getControl(), SWT.CHECK);
				button.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetDefaultSelected(SelectionEvent event) {
					}

					@Override
					public void widgetSelected(SelectionEvent event) {
						// Finds the unit owning the toggled button and adds it to the selectedDUs
						// field on every toggle; the returned selection is built instead from
						// button states in getSelectedDeployUnits.
						Button btn = (Button) event.getSource();
						for (Map.Entry<Object, Button> entry : duSelectionButtons.entrySet()) {
							if (entry.getValue().equals(btn)) {
								selectedDUs.add((DSDeployUnit) entry.getKey());
							}
						}
					}
				});
				if (DUsOnFEC != null) {
					DSDeployUnit du = (DSDeployUnit) cell.getElement();

					// A unit counts as present only when both parts match: entry value equals its
					// name and entry key equals its id as text. For example, entry "7" -> "X"
					// matches a unit named X with id 7.
					for (Map.Entry<String, String> dusf : DUsOnFEC.entrySet()) {
						if (dusf.getValue().equals(du.getName())) {
							if (dusf.getKey().equals(String.valueOf(du.getId()))) {
								button.setSelection(true);
							}
						}
					}

				}
				duSelectionButtons.put(cell.getElement(), button);
				TableEditor editor = new TableEditor(item.getParent());
				editor.grabHorizontal = true;
				editor.grabVertical = true;
				editor.setEditor(button, item, cell.getColumnIndex());
				editor.layout();
			}
		});

		TableViewerColumn secondTableViewerColumn = new TableViewerColumn(tv, SWT.NONE);
		final TableColumn tc2 = secondTableViewerColumn.getColumn();
		tc2.setText("Name");
		tc2.setWidth(120);
		secondTableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DSDeployUnit du = (DSDeployUnit) element;
				return du.getName();
			}
		});

		TableViewerColumn thirdTableViewerColumn = new TableViewerColumn(tv, SWT.NONE);
		final TableColumn tc3 = thirdTableViewerColumn.getColumn();
		tc3.setText("Version");
		tc3.setWidth(70);
		thirdTableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DSDeployUnit du = (DSDeployUnit) element;
				return du.getVersion();
			}
		});

		TableViewerColumn fourthTableViewerColumn = new TableViewerColumn(tv, SWT.NONE);
		final TableColumn tc4 = fourthTableViewerColumn.getColumn();
		tc4.setText("FESA Version");
		tc4.setWidth(70);
		fourthTableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DSDeployUnit du = (DSDeployUnit) element;
				return du.getFesaVersion();
			}
		});

		TableViewerColumn fifthTableViewerColumn = new TableViewerColumn(tv, SWT.NONE);
		final TableColumn tc5 = fifthTableViewerColumn.getColumn();
		tc5.setText("State");
		tc5.setWidth(70);
		fifthTableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DSDeployUnit du = (DSDeployUnit) element;
				return du.getState();
			}
		});

		// With no available units the viewer gets no input and the column weights are never set,
		// leaving the fixed widths given above.
		if (availableDUs != null) {
			List<DSDeployUnit> duList = new ArrayList<DSDeployUnit>();

			for (DSDeployUnit du : availableDUs) {
				duList.add(du);
			}

			if (duList.size() > 0) {
				// Orders rows by name with String.compareTo, which is case-sensitive: "Beta" sorts
				// before "alpha" because upper-case letters come first.
				Collections.sort(duList, new Comparator<DSDeployUnit>() {

					@Override
					public int compare(DSDeployUnit object1, DSDeployUnit object2) {
						return object1.getName().compareTo(object2.getName());
					}
				});
			}

			tv.setInput(duList);

			// Weights 1:2:2:2:2 give the Select column one ninth of the table width and each other
			// column two ninths.
			tableColumnLayout.setColumnData(tc1, new ColumnWeightData(1, true));
			tableColumnLayout.setColumnData(tc2, new ColumnWeightData(2, true));
			tableColumnLayout.setColumnData(tc3, new ColumnWeightData(2, true));
			tableColumnLayout.setColumnData(tc4, new ColumnWeightData(2, true));
			tableColumnLayout.setColumnData(tc5, new ColumnWeightData(2, true));
		}

		duTable.pack();
		duTable.update();
		duTable.redraw();

		return container;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The title carries the FEC name given to the constructor.
		newShell.setText("Configure FEC " + FECname);
	}

	protected Point getInitialSize() {
		// Fixed starting size in pixels; isResizable lets the user change it.
		return new Point(440, 800);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
		// ignored
	}

	/**
	 * Forwards to widgetDefaultSelected, which does nothing, so neither event has any effect here.
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		widgetDefaultSelected(event);
	}

	@Override
	public void handleEvent(Event event) {

	}

	/**
	 * Must run while the widgets still exist. A combo with no selection gives an empty string, and
	 * state is "production", "development" or empty; PRO is checked first, so it wins if both
	 * radios are selected. The helper objects carry only the chosen name, with empty strings for
	 * their other fields.
	 */
	private FECconfigResult getSelectedConfiguration() {
		String osImage = "";
		if (osImageselection.getSelectionIndex() >= 0) {
			osImage = osImageselection.getItem(osImageselection.getSelectionIndex());
		}

		String fesaVersion = "";
		if (fesaVersionselection.getSelectionIndex() >= 0) {
			fesaVersion = fesaVersionselection.getItem(fesaVersionselection.getSelectionIndex());
		}

		String state = "";
		if (proEnvironment.getSelection()) {
			state = "production";
		} else if (devEnvironment.getSelection()) {
			state = "development";
		}

		String timingVersion = "";
		if (timingVersionSelection.getSelectionIndex() >= 0) {
			timingVersion = timingVersionSelection.getItem(timingVersionSelection.getSelectionIndex());
		}

		boolean userComfortSelection = false;

		if (userComfort.getSelection()) {
			userComfortSelection = true;
		}

		OSImage osi = new OSImage(osImage, "", "", "");
		FESAversions fv = new FESAversions(fesaVersion, "", "", "", "", "", "");
		TimingVersions tv = new TimingVersions(timingVersion, "", "", "");
		Misc misc = new Misc("userComfort", userComfortSelection, "", "", "");

		FECconfigResult fcr = new FECconfigResult(FECname, osi, fv, state, tv, misc, getSelectedDeployUnits());

		return fcr;
	}

	/**
	 * Builds a new set from the checkboxes that are ticked right now; the local set hides the
	 * field of the same name. After OK the button map is empty, so this then returns an empty set.
	 */
	public Set<DSDeployUnit> getSelectedDeployUnits() {
		Set<DSDeployUnit> selectedDUs = new HashSet<DSDeployUnit>();
		Set<Map.Entry<Object, Button>> duButtons = duSelectionButtons.entrySet();
		for (Map.Entry<Object, Button> btn : duButtons) {
			if (btn.getValue().getSelection()) {
				selectedDUs.add((DSDeployUnit) btn.getKey());
			}
		}
		return selectedDUs;
	}

	/**
	 * The order matters: the selection is read first, because close disposes the widgets and
	 * reading a disposed button fails. The map is cleared before closing so it does not hold
	 * buttons that are about to be disposed.
	 */
	@Override
	protected void okPressed() {
		// Read selected information
		fecConfigResult = getSelectedConfiguration();

		// Release the deploy unit selection buttons
		duSelectionButtons.clear();

		super.close();
	}

	/**
	 * Holds the configuration captured on OK; it is null if the dialog was not confirmed.
	 */
	public FECconfigResult getFecConfigResult() {
		return fecConfigResult;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

}
