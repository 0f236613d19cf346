/*
 * Shows a set of device instances as side-by-side SWT tables that share one row per device: a
 * fixed names table on the left, and a horizontally scrolled area holding tables for the main
 * configuration, each extra base configuration field, event mappings and field values. Column
 * headers come from the first device, each device then adds one row to every table, and each table
 * ends with an empty trailing row that the handlers treat as the end marker. Clicking a cell pops
 * a combo or text box over it, and the chosen value is written to both the cell and the matching
 * DeviceInstance before the editor is marked dirty. Row i of every table stands for
 * devices.get(i), which the scroll and selection syncing, the context menu actions, duplicate and
 * remove all rely on.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.EventConfig;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.FieldInstance;
import cern.fesa.model.instance.util.DeviceBaseConfigurationField;
import cern.fesa.model.instance.util.impl.DefaultAccelerator;
import cern.fesa.model.instance.util.impl.DefaultAcceleratorZone;
import cern.fesa.model.instance.util.impl.DefaultTimingDomain;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeDataType;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form displaying device instances in a set of synchronized, editable tables.
 */
public class DeviceInstancesTable extends ScrolledForm {

    /**
     * Column indices of the main configuration table; they match the order in which createForm
     * adds its four columns and the order in which insertDeviceInTables fills each row.
     */
    private final int TIMING_DOMAIN_COLUMN = 0;
    private final int ACCELERATOR_COLUMN = 1;
    private final int ACCELERATOR_ZONE_COLUMN = 2;
    private final int MUX_CRITERION_COLUMN = 3;
    /**
     * Static, so one manager is shared by every instance and looked up once when the class loads;
     * it supplies the accelerators for a timing domain and the zones for an accelerator.
     */
    private static DeviceConfigurationManager DEV_CONF_MANAGER = ServiceLocator
    		.getService(DeviceConfigurationManager.class);

    private final FormToolkit toolkit;

    /**
     * Working copy of the shown devices; entry i is the device behind row i of every table, so an
     * entry and its rows must always be added or removed together.
     */
    final List<DeviceInstance> devices;
    /**
     * Choices for the timing domain combo, parsed from the first device; stays null when the form
     * is built with no devices.
     */
    private String[] timingDomainValues = null;
    /**
     * Event column last clicked, set by the event table's mouse handler and read by the apply
     * mapping menu item.
     */
    private int lastEventSelected = 0;
    /**
     * Field column last clicked, set by the field table's mouse handler and read by the apply
     * field value menu item.
     */
    private int lastFieldSelected = 0;
    /**
     * One clicked-column slot per base field table, in baseFields order; null when there are no
     * devices, in which case no base tables or base handlers exist.
     */
    private int[] lastBaseSelected;

    /**
     * Events in display order; the event editor and the apply item map event column i to
     * events.get(i).
     */
    private final List<EventInstance> events;
    /**
     * Base configuration fields that get a table of their own; index i lines up with
     * baseFieldTables and baseMenus.
     */
    private final List<DeviceBaseConfigurationField> baseFields;

    /**
     * Every table built by createForm, used for resizing, scroll and selection syncing, duplicate
     * and remove; a HashSet, so iterating it does not follow the display order.
     */
    private Set<Table> allTables;

    Table deviceNamesTable;
    private Table deviceEventsTable;
    private Table deviceMainConfTable;
    private List<Table> baseFieldTables;
    private Table deviceFieldsTable;

    /**
     * Context menus, created by addContextualMenus only when at least one device exists, so they
     * stay null otherwise.
     */
    Menu namesMenu;
    private Menu confMenu;
    private Menu eventMenu;
    private Menu fieldMenu;
    private List<Menu> baseMenus;
    /**
     * Host editor, told of every change through setDirtyFlag and asked to clone, remove or open
     * devices.
     */
    final InstanceGraphicalEditor editor;

    /**
     * Copies the collection so that duplicate and remove change only this form's list, and derives
     * events, timing domains and the extra base fields from the first device before building
     * widgets, because createForm sizes its grid from baseFields.
     */
    public DeviceInstancesTable(Collection<DeviceInstance> deviceInstances,
            Composite parent, FormToolkit toolkit,
            InstanceGraphicalEditor editor) {
        super(parent, SWT.NONE);

        this.toolkit = toolkit;
        this.devices = new ArrayList<DeviceInstance>(deviceInstances);
        this.editor = editor;
        this.allTables = new HashSet<Table>();
        this.baseFields = new ArrayList<DeviceBaseConfigurationField>();
        this.baseFieldTables = new ArrayList<Table>();
        this.baseMenus = new ArrayList<Menu>();
        
        InstanceGraphicalEditor.initializeForm(this, toolkit);

        // With no devices, events is empty, baseFields stays empty and lastBaseSelected stays
        // null, so createForm builds only the fixed tables and skips the editors and menus.
        if (!deviceInstances.isEmpty()) {
            this.timingDomainValues = DeviceInformationSection
                    .parseTimingDomainValues(deviceInstances.iterator().next());
            // Events come from the class instance of the first device, so all rows are laid out
            // against that device's event list.
            this.events = new ArrayList<EventInstance>(
                    deviceInstances.iterator().next().getFesaClassInstance()
                            .getEventInstances());
            // Filtering is by identity: a base field is dropped only when it is the very object
            // the device returns for its accelerator, timing domain, zone or main mux criterion.
            // Example: with fields timing domain, accelerator, main mux criterion and one other,
            // only the other remains and gets its own table.
            DeviceInstance dev = devices.get(0);
            for(DeviceBaseConfigurationField base : dev.getBaseConfFields().stream().filter(
            		x -> (x != dev.getAccelerator() && x != dev.getTimingDomain() && 
            				x != dev.getAcceleratorZone() && x != dev.getMainMuxCriterion()))
            		.collect(Collectors.toList())){
            	baseFields.add(base);
            }
            this.lastBaseSelected = new int[baseFields.size()];
        } else {
            this.events = new ArrayList<EventInstance>();
        }

        createForm();
    }

    /**
     * Appends one header per name in iteration order, so each name's column index is its position
     * in colNames.
     */
    private void addTableColumns(Table table, Collection<String> colNames) {
        for (String colName : colNames) {
            TableColumn firstColumn = new TableColumn(table, SWT.NONE);
            firstColumn.setText(colName);
        }
    }

    /**
     * Appends a single row whose cell j takes itemsNames[j], so the array must follow the table's
     * column order.
     */
    private void addTableItems(Table table, String[] itemsNames) {
        TableItem firstTableItem = new TableItem(table, SWT.NONE);
        firstTableItem.setText(itemsNames);
    }

    /**
     * Builds the grids, sections and tables, attaches the listeners, adds headers, rows and
     * trailing empty rows, and installs editors and menus only when a device exists. Within each
     * grid the sections fill the first row and the tables the second, so the k-th section heads
     * the k-th table.
     */
    private void createForm() {
        String title;

        title = "Devices";
        setText(title);
        toolkit.decorateFormHeading(getForm());

        // Left column holds the names table with no horizontal scrolling; the right column scrolls
        // horizontally over all the other tables.
        getBody().setLayout(new GridLayout(2, false));
        getBody().setLayoutData(
        		new GridData(GridData.FILL_BOTH));

        Composite fixedComp = toolkit.createComposite(getBody());
        fixedComp.setLayout(new GridLayout());
        fixedComp.setLayoutData(
        		new GridData(SWT.FILL, SWT.FILL, false, true));
        
        final ScrolledComposite rightScroll = new ScrolledComposite(getBody(), SWT.H_SCROLL);
        rightScroll.setExpandHorizontal(true);
        rightScroll.setExpandVertical(true);
        rightScroll.setAlwaysShowScrollBars(true);
        rightScroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));        

        Composite rightComp = toolkit.createComposite(rightScroll);
        rightScroll.setContent(rightComp);
        // One grid column per right-hand table: configuration, one per base field, event mappings
        // and fields, which makes 3 plus the base field count. Example: two base fields give five
        // columns, with each section above its table.
        rightComp.setLayout(new GridLayout(3 + baseFields.size(), false));
        rightComp.setLayoutData(
        		new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        
        Section sName = toolkit.createSection(fixedComp, Section.TITLE_BAR);
        sName.setText("Name");
        sName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        // Only the names table has a vertical scrollbar; the others use NO_SCROLL and follow it
        // through setTopIndex in addListeners.
        deviceNamesTable = toolkit.createTable(fixedComp, SWT.BORDER | SWT.V_SCROLL);
        deviceNamesTable.setHeaderVisible(true);
        deviceNamesTable.setLinesVisible(true);
        deviceNamesTable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        allTables.add(deviceNamesTable);

        Section sConf = toolkit.createSection(rightComp, Section.TITLE_BAR);
        sConf.setText("Configuration");
        sConf.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        for(DeviceBaseConfigurationField base : baseFields){
            Section sBase = toolkit.createSection(rightComp, Section.TITLE_BAR);
            sBase.setText(base.getName());
            sBase.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
        
        Section sEventConf = toolkit.createSection(rightComp, Section.TITLE_BAR);
        sEventConf.setText("Event mappings");
        sEventConf.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Section sFields = toolkit.createSection(rightComp, Section.TITLE_BAR);
        sFields.setText("Fields");
        sFields.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        deviceMainConfTable = toolkit.createTable(rightComp,
                SWT.BORDER | SWT.NO_SCROLL);
        deviceMainConfTable.setHeaderVisible(true);
        deviceMainConfTable.setLinesVisible(true);
        deviceMainConfTable
                .setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        allTables.add(deviceMainConfTable);
        
            // Headers come from the first device's field attributes minus idref, added in
            // baseFields order, so baseFieldTables.get(i) belongs to baseFields.get(i).
            for (DeviceBaseConfigurationField base : baseFields) {
                final Table baseTable = toolkit.createTable(rightComp,
                        SWT.BORDER | SWT.NO_SCROLL);
                baseTable.setHeaderVisible(true);
                baseTable.setLinesVisible(true);
                baseTable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                for(String attr : filterAttributes(base)){
                	TableColumn tC = new TableColumn(baseTable, SWT.NONE);
                	tC.setText(attr);
                }
                baseFieldTables.add(baseTable);
                allTables.add(baseTable);
            }
        
        deviceEventsTable = toolkit.createTable(rightComp,
                SWT.BORDER | SWT.NO_SCROLL);
        deviceEventsTable.setHeaderVisible(true);
        deviceEventsTable.setLinesVisible(true);
        deviceEventsTable
                .setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        allTables.add(deviceEventsTable);

        deviceFieldsTable = toolkit.createTable(rightComp,
                SWT.BORDER | SWT.NO_SCROLL);
        deviceFieldsTable.setHeaderVisible(true);
        deviceFieldsTable.setLinesVisible(true);
        deviceFieldsTable
                .setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        allTables.add(deviceFieldsTable);
        
        // Listeners are attached before any column or row exists; they only need allTables, which
        // is complete at this point.
        addListeners(rightScroll, sName);

        new TableColumn(deviceNamesTable, SWT.NONE).setText("Name");

        // Added in the order fixed by the column index constants.
        new TableColumn(deviceMainConfTable, SWT.NONE)
                .setText("Timing domain");
        new TableColumn(deviceMainConfTable, SWT.NONE).setText("Accelerator");
        new TableColumn(deviceMainConfTable, SWT.NONE)
                .setText("Accelerator zone");
        new TableColumn(deviceMainConfTable, SWT.NONE)
                .setText("MainMuxCriterion");
        
        if (devices.size() != 0) {
            DeviceInstance device = devices.iterator().next();
            
            // Headers come from the keys of the first device's mapping map, while cells are filled
            // in events order; the editor reads events.get(column), so both must list the events
            // in the same order.
            addTableColumns(deviceEventsTable, device.getEventMappings()
            		.keySet().stream().map(EventInstance::getName)
            		.collect(Collectors.toList()));
            // Headers follow the first device's field order; the field editor finds a device field
            // by this header text, so each device needs a field of the same name.
            addTableColumns(deviceFieldsTable, device.getFields().stream()
                    .map(FieldInstance::getName).collect(Collectors.toList()));

            // Editors and menus look devices up by row and read the derived lists, so they are
            // installed only when a device exists.
            addDeviceNameEditor();
            addDeviceConfigurationEditor();
            addBaseFieldsEditor();
            addEventConfigurationEditor();
            addFieldEditor();
            addContextualMenus();
        }

        // Rows are appended in list order, which makes row i of every table belong to
        // devices.get(i).
        for (DeviceInstance device : devices) {
            insertDeviceInTables(device);
        }

        // Packs each column to its header and cell text, then appends the empty row that marks the
        // end of the table; mouse handlers do not edit it and the apply loops stop before it.
        for (Table table : new Table[] { 
        		deviceNamesTable, deviceEventsTable,
                deviceMainConfTable, deviceFieldsTable}) {
            for (TableColumn column : table.getColumns()) { column.pack(); }

            // Adds an empty row at the end of the table
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText("");
        }
        
        for(Table table : baseFieldTables){
            for (TableColumn column : table.getColumns()) { column.pack(); }

            // Adds an empty row at the end of the table
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText("");
        }
        
        // Sets the scrolled content's minimum to its preferred size, so the horizontal bar scrolls
        // once the tables are wider than the view.
        rightScroll.setMinSize(rightComp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        getBody().getShell().layout((new Control[] { getBody() }), SWT.DEFER);
    }

	/**
	 * Appends one row for the device to every table at the same position; callers must take the
	 * trailing empty row out first, as duplicate does, or the device's rows end up below it.
	 */
	private void insertDeviceInTables(DeviceInstance device) {
		new TableItem(deviceNamesTable, SWT.NONE).setText(device.getName());
		// The zone cell is empty for a device without an accelerator zone; the configuration
		// editor then will not edit that cell, and apply-to-all neither compares nor sets its
		// zone.
		new TableItem(deviceMainConfTable, SWT.NONE)
		        .setText(new String[] {
		                device.getTimingDomain().getValue(),
		                device.getAccelerator().getValue(),
		                device
		                        .getAcceleratorZone() != null ? device.getAcceleratorZone().getValue() : "",
		                device.getMainMuxCriterion().getValue() });
		
		// Each base field is found by the name taken from the first device and cast; cell j holds
		// the value of attribute j of this device's own filtered list, which matches header j only
		// while attribute order is the same for every device.
		for(int i = 0; i < baseFields.size(); i++){
		    DeviceBaseConfigurationField field = (DeviceBaseConfigurationField)device.getField(baseFields.get(i).getName());

		    Table t = baseFieldTables.get(i);
		    TableItem ti = new TableItem(t, SWT.NONE);
		    List<String> attributes = filterAttributes(field);
		    for(int j = 0; j < attributes.size(); j++){
		    	ti.setText(j, field.getValue(attributes.get(j)));
		    }
        }

		// One cell per event in events order: the name of the mapped config, or the event's unused
		// config name when the device has no mapping. Example: events [A, B] with only A mapped to
		// X give the cells X and B's unused name.
		Map<EventInstance, EventConfig<?>> eventMappings = device
		        .getEventMappings();
		addTableItems(deviceEventsTable, events.stream()
				.map(e -> (eventMappings.get(e) == null) ? 
						e.getUnusedEventConfigName() : eventMappings.get(e).getName())
				.toArray(String[]::new));

		// Values follow this device's own field order, which must match the headers taken from the
		// first device.
		addTableItems(deviceFieldsTable, device.getFields()
		        .stream().map(FieldInstance::getValueAsString)
		        .toArray(String[]::new));
	}

	/**
	 * Keeps every table as tall as the visible area and keeps the same row in view and selected
	 * across all tables.
	 */
	private void addListeners(final ScrolledComposite rightScroll,
			final Section sName) {
		final ScrolledForm form = this;
		form.getBody().addListener(SWT.Resize, new Listener() {
		    @Override
		    public void handleEvent(Event event) {
		        // Available height is the form's client height minus the heading and the
		        // horizontal bar. Example: a client area of 600 with a 40 high heading and a 15
		        // high bar gives a body and scroll area 545 high.
		        int height = form.getClientArea().height - (form.getForm().getHead().getSize().y + rightScroll.getHorizontalBar().getSize().y);
		        form.getBody().setSize(form.getBody().getSize().x, height);
		        rightScroll.setSize(rightScroll.getSize().x, height);
		        for(Table t : allTables){
		            // Each table fills the right scroll area below its section heading: client
		            // height less the horizontal bar, the name section's height and its vertical
		            // spacing.
		            t.setSize(t.getSize().x, rightScroll.getClientArea().height - rightScroll.getHorizontalBar().getSize().y - sName.getSize().y - sName.clientVerticalSpacing);
		        }
		    }
		});
		
		// Reapplies that height whenever a table is resized, so a layout pass that sizes a table
		// by its rows does not leave it shorter than the view.
		for(Table t : allTables){
		    t.addListener(SWT.Resize,e -> {
		        t.setSize(t.getSize().x, rightScroll.getClientArea().height - rightScroll.getHorizontalBar().getSize().y - sName.getSize().y - sName.clientVerticalSpacing);
		    });
		}
		
		// Scrolling the names table moves every table to the same top row, keeping the NO_SCROLL
		// tables aligned with it.
		deviceNamesTable.getVerticalBar().addListener(SWT.Selection, event -> {
		    int topIndex = deviceNamesTable.getTopIndex();
		    for(Table t : allTables){
		        t.setTopIndex(topIndex);
		    }
		});
		

		// Selecting rows in any table selects the same indices in all the others, so a context
		// menu action reaches the same device whichever table it is started from.
		for(Table t : allTables){
		    t.addListener(SWT.Selection, e -> {
		        for(Table t2 : allTables){
		            if(t!=t2){
		                t2.setSelection(t.getSelectionIndices());
		            }
		        }
		    });
		}
	}

    /**
     * Installs the name cell editor; click handling lives in DeviceNamesMouseListener, which
     * receives this form and the table editor.
     */
    private void addDeviceNameEditor() {
        final TableEditor tableEditor = new TableEditor(deviceNamesTable);
        tableEditor.grabHorizontal = true;

        deviceNamesTable.addMouseListener(new DeviceNamesMouseListener(this, tableEditor));

    }

    /**
     * Edits the four main configuration cells with read-only combos. Picking a new timing domain
     * or accelerator also resets the dependent columns to the first value the configuration
     * manager lists for the new choice.
     */
    private void addDeviceConfigurationEditor() {
        final TableEditor tableEditor = new TableEditor(deviceMainConfTable);
        tableEditor.horizontalAlignment = SWT.LEFT;
        tableEditor.grabHorizontal = true;
        deviceMainConfTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {

                // Disposes last editor
                Control old = tableEditor.getEditor();
                if (old != null) {
                    old.dispose();
                }

                // Retrieves the selected item
                Point pt = new Point(e.x, e.y);
                final TableItem item = deviceMainConfTable.getItem(pt);
                if (item == null) { return; }
                
                // Last row
                if (deviceMainConfTable.indexOf(item) == deviceMainConfTable.getItemCount() - 1){
                    confMenu.setVisible(false);
                    return;
                }
                else if (e.button == 3) {
                    confMenu.setVisible(true);
                    return;
                }
                
                confMenu.setVisible(false);

                // Retrieves the column of the selected item
                int column = -1;
                int n = deviceMainConfTable.getColumnCount();
                // Finds the column by testing the click point against each cell's bounds; a point
                // outside every cell leaves -1, which ends handling.
                for (int i = 0; i < n; i++) {
                    Rectangle rect = item.getBounds(i);
                    if (rect.contains(pt)) {
                        column = i;
                        break;
                    }
                }

                if (column < 0) { return; }

                // Pops a combo to edit the configuration when the user
                // clicks an item
                final DeviceInstance device = devices.get(deviceMainConfTable
                        .indexOf(item));
                // The device is taken by row index, which matches devices because rows and list
                // entries are added and removed in step.
                final Combo combo = new Combo(deviceMainConfTable, SWT.READ_ONLY);
                // Prevents the mouse wheel from changing the selection
                combo.addListener(SWT.MouseWheel, new Listener() {
                    public void handleEvent(Event event) {
                        event.doit = false;
                    }
                });

                // Fills the combo with the choices for the clicked column and preselects the
                // device's current value.
                if (column == TIMING_DOMAIN_COLUMN) {
                    combo.setItems(timingDomainValues);
                    combo.setText(device.getTimingDomain().getValue());
                } else if (column == ACCELERATOR_COLUMN) {
                    // Accelerator choices depend on the timing domain shown in column 0 of the
                    // same row, and zone choices on the accelerator shown in column 1.
                    SortedSet< String> accelerators = DEV_CONF_MANAGER.getAccelerators(item.getText(0));
                    combo.setItems(accelerators.toArray(new String[accelerators.size()]));
                    combo.setText(device.getAccelerator().getValue());
                } else if (column == ACCELERATOR_ZONE_COLUMN) {
                    // A device without an accelerator zone has nothing to edit in that column, so
                    // handling stops before the combo is placed in the cell.
                    if (device.getAcceleratorZone() == null) { return; }
                    SortedSet< String> aZones = DEV_CONF_MANAGER.getAcceleratorZones(item.getText(1));
                    combo.setItems(aZones.toArray(new String[aZones.size()]));
                    combo.setText(device.getAcceleratorZone().getValue());
                } else if (column == MUX_CRITERION_COLUMN) {
                    combo.setItems(DeviceInformationSection.MUX_CRITERION_VALUES);
                    combo.setText(device.getMainMuxCriterion().getValue());
                }

                // The editor is at least as wide as the combo's preferred width, and the column is
                // repacked so the cell can hold it.
                tableEditor.minimumWidth = combo.computeSize(SWT.DEFAULT,
                        SWT.DEFAULT).x;
                deviceMainConfTable.getColumn(column).pack();
                tableEditor.setEditor(combo, item, column);
                combo.setFocus();

                final int col = column;
                // Escape disposes the combo without writing anything.
                addEscapeKey(combo);

                // Updates both the instance and the table item when editing
                // is over
                if (column == TIMING_DOMAIN_COLUMN) {
                    combo.addSelectionListener(new SelectionAdapter() {

                        @Override
                        public void widgetSelected(SelectionEvent selectedEvent) {
                            // Only a changed value updates the cell, the device and the dirty
                            // flag; the combo is disposed after every choice.
                            if (!item.getText(col).equals(combo.getText())) {
                                item.setText(col, combo.getText());
                                ((DefaultTimingDomain) device.getTimingDomain())
                                        .setValue(combo.getText());
                                // A new timing domain resets the accelerator to the first entry of
                                // the manager's sorted set for that domain, and the zone, when the
                                // device has one, to the first zone of that accelerator. Example:
                                // accelerators {A1, A2} give A1, and zones {Z1, Z3} for A1 give
                                // Z1. SortedSet.first throws on an empty set, so every domain
                                // needs an accelerator and every accelerator a zone.
                                String fAccelerator = DEV_CONF_MANAGER
                                        .getAccelerators(combo.getText())
                                        .first();
                                ((DefaultAccelerator) device
                                        .getAccelerator())
                                                .setValue(fAccelerator);
                                item.setText(ACCELERATOR_COLUMN,
                                        fAccelerator);

                                if (device.getAcceleratorZone() != null) {
                                    String fAcceleratorZone = DEV_CONF_MANAGER
                                            .getAcceleratorZones(fAccelerator)
                                            .first();
                                    ((DefaultAcceleratorZone) device
                                            .getAcceleratorZone())
                                                    .setValue(fAcceleratorZone);
                                    item.setText(ACCELERATOR_ZONE_COLUMN,
                                            fAcceleratorZone);
                                }

                                editor.setDirtyFlag();
                            }
                            combo.dispose();
                        }
                    });
                } else if (column == ACCELERATOR_COLUMN) {
                    combo.addSelectionListener(new SelectionAdapter() {

                        @Override
                        public void widgetSelected(SelectionEvent selectedEvent) {
                            if (!item.getText(col).equals(combo.getText())) {
                                item.setText(col, combo.getText());
                                device.getAccelerator()
                                        .setValue(combo.getText());

                                // A new accelerator resets the zone, when the device has one, to
                                // the first zone listed for it; the timing domain is left as it
                                // is.
                                if (device.getAcceleratorZone() != null) {
                                    String fAcceleratorZone = DEV_CONF_MANAGER
                                            .getAcceleratorZones(combo.getText())
                                            .first();
                                    device.getAcceleratorZone()
                                            .setValue(fAcceleratorZone);
                                    item.setText(ACCELERATOR_ZONE_COLUMN,
                                            fAcceleratorZone);
                                }
                                editor.setDirtyFlag();
                            }
                            combo.dispose();
                        }
                    });
                } else if (column == ACCELERATOR_ZONE_COLUMN) {
                    combo.addSelectionListener(new SelectionAdapter() {

                        @Override
                        public void widgetSelected(SelectionEvent selectedEvent) {
                            if (!item.getText(col).equals(combo.getText())) {
                                item.setText(col, combo.getText());
                                device.getAcceleratorZone()
                                        .setValue(combo.getText());
                                editor.setDirtyFlag();
                            }
                            combo.dispose();
                        }
                    });
                } else if (column == MUX_CRITERION_COLUMN) {
                    combo.addSelectionListener(new SelectionAdapter() {

                        @Override
                        public void widgetSelected(SelectionEvent selectedEvent) {
                            if (!item.getText(col).equals(combo.getText())) {
                                item.setText(col, combo.getText());
                                device.getMainMuxCriterion()
                                        .setValue(combo.getText());
                                editor.setDirtyFlag();
                            }
                            combo.dispose();
                        }
                    });
                }

            }

        });
    }

    /**
     * Returns the field's attributes minus idref, in the order getAttributes gives them; the base
     * table headers and every row's cells use it, so header j and cell j name the same attribute.
     */
    private List<String> filterAttributes(DeviceBaseConfigurationField baseField){
    	 return(baseField.getAttributes().stream().filter(
    			 x -> !(x.equals("idref"))).collect(Collectors.toList()));
    }
    
    /**
     * Gives each base field table its own table editor and click handler, with baseIndex tying the
     * handler to the matching field, clicked-column slot and menu. Cells are edited as free text,
     * committed on focus loss or Return and dropped on Escape.
     */
    private void addBaseFieldsEditor() {
    	for(int i = 0; i < baseFieldTables.size(); i++){
    		final int baseIndex = i;
    		final Table t = baseFieldTables.get(i);
    		final TableEditor tableEditor = new TableEditor(t);
    		tableEditor.grabHorizontal = true;
    		
    		t.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseDown(MouseEvent e) {
    		
	    			// Disposes last editor
	    			Control old = tableEditor.getEditor();
	    			if (old != null) {
	    				old.dispose();
	    			}
	    
	    			// Retrieves the selected item
	    			Point pt = new Point(e.x, e.y);
					final TableItem item = t.getItem(pt);
	    			if (item == null) { 
	    				return; 
	    			}
	    
	    			// Retrieves the column of the selected item
	    			int column = -1;
	    			int n = t.getColumnCount();
	    			for (int i = 0; i < n; i++) {
	    				Rectangle rect = item.getBounds(i);
	    				if (rect.contains(pt)) {
	    					column = i;
	    					break;
	    				}
	    			}
	    
	    			if (column < 0) { 
	    				return; 
	    			}
	    
	    			// The column is recorded before the last-row and right-click checks, so a
	    			// right click on a cell tells the apply menu item which attribute to copy.
	    			lastBaseSelected[baseIndex] = column;
	    			
	    			// Last row
	    			if (t.indexOf(item) == t.getItemCount() - 1){
	    				baseMenus.get(baseIndex).setVisible(false);
	    				return;
	    			}
	    			else if (e.button == 3) {
	    				baseMenus.get(baseIndex).setVisible(true);
	    				return;
	    			}
	    			
	    			baseMenus.get(baseIndex).setVisible(false);
	
	    			// The header text is the attribute name, because headers come from
	    			// filterAttributes.
	    			final String attrName = (t.getColumn(column).getText());
	    			
	    			// Pops a text to edit the value when the user clicks
	    			// an item
	    			final Text text = new Text(t, SWT.NONE);
	    			text.setText(item.getText(column));
	    			text.setSize(t.getColumn(column).getWidth(), -1);
	    			tableEditor.minimumWidth = t.getColumn(column).getWidth();
	    			text.setFocus();
	    			text.selectAll();
	    			tableEditor.setEditor(text, item, column);
	    
	    			final int col = column;
	    			// Leaving the box commits a changed value to the cell and to this device's
	    			// base field attribute; the box is disposed either way.
	    			text.addFocusListener(new FocusListener() {
	    				@Override
	    				public void focusLost(FocusEvent focusEvent) {
	    					if (!item.getText(col).equals(text.getText())) {
	    						item.setText(col, text.getText());
	    						// The row index picks the device, relying on rows and devices
	    						// being kept in step.
	    						final DeviceInstance device = devices.get(t.indexOf(item));
	    			            DeviceBaseConfigurationField field = (DeviceBaseConfigurationField) device.getField(baseFields.get(baseIndex).getName());
	    						field.setAttribute(attrName, text.getText());
	    						editor.setDirtyFlag();
	    					}
	    					text.dispose();
	    				}
	    
	    				@Override
	    				public void focusGained(FocusEvent focusEvent) {
	    					// Nothing to do
	    				}
	    			});
	    
	    			// Return commits exactly as focus loss does and then disposes the box.
	    			text.addListener(SWT.Traverse, evt -> {
	    				if (evt.detail == SWT.TRAVERSE_RETURN) {
	    					if (!item.getText(col).equals(text.getText())) {
	    						item.setText(col, text.getText());
	    						final DeviceInstance device = devices.get(t.indexOf(item));
	    			            DeviceBaseConfigurationField field = (DeviceBaseConfigurationField) device.getField(baseFields.get(baseIndex).getName());
	    						field.setAttribute(attrName, text.getText());
	    						editor.setDirtyFlag();
	    					}
	    					text.dispose();
	    				}
	    			});
	    
	    			addEscapeKey(text);
	    		}
    		});
    	}
    }
    
    /**
     * Edits one device's mapping for one event through a read-only combo that lists the event's
     * unused config name first and then its config names.
     */
    private void addEventConfigurationEditor() {
        final TableEditor tableEditor = new TableEditor(deviceEventsTable);
        tableEditor.horizontalAlignment = SWT.LEFT;
        tableEditor.grabHorizontal = true;
        deviceEventsTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {

                // Disposes last editor
                Control old = tableEditor.getEditor();
                if (old != null) {
                    old.dispose();
                }

                // Retrieves the selected item
                Point pt = new Point(e.x, e.y);
                final TableItem item = deviceEventsTable.getItem(pt);
                if (item == null) { 
                	return; 
                }

                // Retrieves the column of the selected item
                int column = -1;
                int n = deviceEventsTable.getColumnCount();
                for (int i = 0; i < n; i++) {
                    Rectangle rect = item.getBounds(i);
                    if (rect.contains(pt)) {
                        column = i;
                        break;
                    }
                }

                if (column < 0) { return; }

                // Recorded before the right-click check, so the apply mapping item knows which
                // event column was clicked.
                lastEventSelected = column;
                
                // Last row
                if (deviceEventsTable.indexOf(item) == deviceEventsTable.getItemCount() - 1){
                    eventMenu.setVisible(false);
                    return;
                }
                else if (e.button == 3) {
                    eventMenu.setVisible(true);
                    return;
                }
                
                eventMenu.setVisible(false);
                
                // Pops a read-only combo to edit the value when the
                // user clicks an item
                final EventInstance event = events.get(column);
                final Combo combo = new Combo(deviceEventsTable, SWT.READ_ONLY);
                // Prevents the mouse wheel from changing the selection
                combo.addListener(SWT.MouseWheel, new Listener() {
                    public void handleEvent(Event comboEvent) {
                        comboEvent.doit = false;
                    }
                });
                
                combo.add(event.getUnusedEventConfigName());
                String[] configNames = event.getEventConfigs().stream().map(EventConfig::getName)
                						.toArray(String[]::new);
                for (String eventConfigName : configNames) {
                    combo.add(eventConfigName);
                }
                // Preselects the cell's current text, either a config name or the unused name
                // written by insertDeviceInTables.
                combo.setText(item.getText(column));
                // Sizes the combo for the column width; its resulting width becomes the editor's
                // minimum.
                combo.setSize(combo.computeSize(
                        deviceEventsTable.getColumn(column).getWidth(), -1));
                tableEditor.minimumWidth = combo.getSize().x;
                combo.setFocus();
                tableEditor.setEditor(combo, item, column);

                // Updates both the instance and the table item when
                // selection changes

                final int col = column;
                combo.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent selectedEvent) {
                        if (!item.getText(col).equals(combo.getText())) {
                            item.setText(col, combo.getText());

                            final DeviceInstance device = devices
                                    .get(deviceEventsTable.indexOf(item));
                            // Choosing the unused name sets the mapping to null; any other entry
                            // maps the event to the config of that name.
                            if (combo.getText().equals(event.getUnusedEventConfigName())) {
                                device.setEventMapping(event, null);
                            } else {
                                device.setEventMapping(event,
                                        event.getEventConfig(combo.getText()));
                            }
                            editor.setDirtyFlag();
                        }
                        combo.dispose();
                    }
                });
                
                addEscapeKey(combo);

            }

        });

    }

    /**
     * Edits field values as free text, committing on focus loss or Return and dropping the edit on
     * Escape.
     */
    private void addFieldEditor() {
        final TableEditor tableEditor = new TableEditor(deviceFieldsTable);
        tableEditor.grabHorizontal = true;
        deviceFieldsTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {

                // Disposes last editor
                Control old = tableEditor.getEditor();
                if (old != null) {
                    old.dispose();
                }

                // Retrieves the selected item
                Point pt = new Point(e.x, e.y);
                final TableItem item = deviceFieldsTable.getItem(pt);
                if (item == null) { return; }

                // Retrieves the column of the selected item
                int column = -1;
                int n = deviceFieldsTable.getColumnCount();
                for (int i = 0; i < n; i++) {
                    Rectangle rect = item.getBounds(i);
                    if (rect.contains(pt)) {
                        column = i;
                        break;
                    }
                }

                if (column < 0) { return; }


                // Recorded before the right-click check, so the apply field value item knows which
                // field column was clicked.
                lastFieldSelected = column;
                
                // Last row
                if (deviceFieldsTable.indexOf(item) == deviceFieldsTable.getItemCount() - 1){
                    fieldMenu.setVisible(false);
                    return;
                }
                else if (e.button == 3) {
                    fieldMenu.setVisible(true);
                    return;
                }
                
                fieldMenu.setVisible(false);
                
                // The header text is the field name, used to find the same field on the row's
                // device.
                final String fieldName = (deviceFieldsTable.getColumn(column)
                        .getText());
                
                // Pops a text to edit the value when the user clicks
                // an item
                final Text text = new Text(deviceFieldsTable, SWT.NONE);
                text.setText(item.getText(column));
                text.setSize(deviceFieldsTable.getColumn(column).getWidth(), -1);
                tableEditor.minimumWidth = deviceFieldsTable.getColumn(column).getWidth();
                text.setFocus();
                text.selectAll();
                tableEditor.setEditor(text, item, column);

                final int col = column;
                text.addFocusListener(new FocusListener() {

                    @Override
                    public void focusLost(FocusEvent focusEvent) {
                        if (!item.getText(col).equals(text.getText())) {
                            item.setText(col, text.getText());

                            final DeviceInstance device = devices.get(
                                    deviceFieldsTable.indexOf(item));
                            FieldInstance field = (FieldInstance) device
                                    .getField(fieldName);
                            // An empty entry is stored as null rather than as an empty string.
                            if(text.getText().equals("")){
                            	field.setValue(null);
                            }
                            else{
                            	field.setValue(text.getText());
                            }
                            editor.setDirtyFlag();
                        }
                        text.dispose();
                    }

                    @Override
                    public void focusGained(FocusEvent focusEvent) {
                        // Nothing to do
                    }
                });

                // Return commits exactly as focus loss does, including the empty-to-null rule, and
                // then disposes the box.
                text.addListener(SWT.Traverse, evt -> {
                    if (evt.detail == SWT.TRAVERSE_RETURN) {
                        if (!item.getText(col).equals(text.getText())) {
                            item.setText(col, text.getText());

                            final DeviceInstance device = devices.get(
                                    deviceFieldsTable.indexOf(item));
                            FieldInstance field = (FieldInstance) device
                                    .getField(fieldName);
                            if(text.getText().equals("")){
                            	field.setValue(null);
                            }
                            else{
                            	field.setValue(text.getText());
                            }
                            editor.setDirtyFlag();
                        }
                        text.dispose();
                    }
                });

                addEscapeKey(text);

            }

        });

    }

    /**
     * Gives every table a context menu with go to, duplicate and remove items, plus an
     * apply-to-all item on every table but the names table. Each item acts on the first selected
     * row, so a row must be selected when it fires; selection syncing makes that the same device
     * in every table.
     */
    private void addContextualMenus() {
        // Devices' names table
        namesMenu = new Menu(deviceNamesTable);
        deviceNamesTable.setMenu(namesMenu);
        
        createGoToDeviceMenuItem(namesMenu, deviceNamesTable);
        
        createDuplicateDeviceMenuItem(namesMenu, deviceNamesTable);
        createRemoveDeviceMenuItem(namesMenu, deviceNamesTable);
        
        // Devices' configurations table
        confMenu = new Menu(deviceMainConfTable);
        deviceMainConfTable.setMenu(confMenu);
        
        createGoToDeviceMenuItem(confMenu, deviceMainConfTable);

        MenuItem mApplyConf = new MenuItem(confMenu, SWT.NONE);
        mApplyConf.setText("Apply same configuration to all devices");
        mApplyConf.addListener(SWT.Selection, e -> {
            // Copies the four values of the selected row to every device.
            final TableItem item = deviceMainConfTable.getSelection()[0];
            
            String timing = item.getText(TIMING_DOMAIN_COLUMN);
            String accelerator = item.getText(ACCELERATOR_COLUMN);
            String acceleratorZone = item.getText(ACCELERATOR_ZONE_COLUMN);
            String muxCriterion = item.getText(MUX_CRITERION_COLUMN);
            
            for(DeviceInstance dev : devices){
                // A device is rewritten only when some value differs, and the zone counts only
                // when the device has a zone and the copied zone is not empty. Example: copying
                // (D, A1, empty, M) to a device with zone Z2 compares only D, A1 and M and leaves
                // Z2 in place.
                if(!(dev.getTimingDomain().getValue().equals(timing) && 
                		dev.getAccelerator().getValue().equals(accelerator) && 
                		dev.getMainMuxCriterion().getValue().equals(muxCriterion) && 
                		(dev.getAcceleratorZone() == null || acceleratorZone.isEmpty() ? true : dev.getAcceleratorZone().getValue().equals(acceleratorZone) ) ) ){
                	dev.getTimingDomain().setValue(timing);
                	dev.getAccelerator().setValue(accelerator);
                	if(dev.getAcceleratorZone() != null && !acceleratorZone.isEmpty()){ dev.getAcceleratorZone().setValue(acceleratorZone); }
                	dev.getMainMuxCriterion().setValue(muxCriterion);
                    editor.setDirtyFlag();
                }
            }

            // Rewrites every row but the trailing empty one; the zone cell is left alone when the
            // copied zone is empty.
            for(int i = 0; i < deviceMainConfTable.getItemCount() - 1; i++){
                TableItem ti = deviceMainConfTable.getItem(i);
                ti.setText(TIMING_DOMAIN_COLUMN, timing);
                ti.setText(ACCELERATOR_COLUMN, accelerator);
                if (!acceleratorZone.isEmpty()) { ti.setText(ACCELERATOR_ZONE_COLUMN, acceleratorZone); }
                ti.setText(MUX_CRITERION_COLUMN, muxCriterion);
            }

        });
        
        createDuplicateDeviceMenuItem(confMenu, deviceMainConfTable);
        createRemoveDeviceMenuItem(confMenu, deviceMainConfTable);

        // Base fields tables
        for(int i = 0; i < baseFieldTables.size(); i++){
            
            // Each base table's menu is stored at its table's index, so the base mouse handler can
            // show and hide it by baseIndex.
            final int baseIndex = i;
            final Table t = baseFieldTables.get(i);
            final Menu baseMenu = new Menu(t);
            baseMenus.add(baseMenu);

            createGoToDeviceMenuItem(baseMenu, t);
            
            MenuItem mApplyBase = new MenuItem(baseMenu, SWT.NONE);
            mApplyBase.setText("Apply the same attribute value to all devices");
            mApplyBase.addListener(SWT.Selection, e -> {
                // The value comes from the selected row at the column last clicked in this table,
                // and that column's header names the attribute.
                String value = t.getSelection()[0].getText(lastBaseSelected[baseIndex]);
                final String attrName = (t.getColumn(lastBaseSelected[baseIndex]).getText());

                // Rewrites the cell in every row but the trailing empty one, then updates only the
                // devices whose attribute differs.
                for(int i2 = 0; i2 < t.getItemCount() - 1; i2++){
                    TableItem ti = t.getItem(i2);
                    ti.setText(lastBaseSelected[baseIndex], value);
                }

                for(DeviceInstance dev : devices){
                    DeviceBaseConfigurationField field = (DeviceBaseConfigurationField) dev.getField(baseFields.get(baseIndex).getName());
                    if (!field.getValue(attrName).equals(value)) {
                        field.setAttribute(attrName, value);
                        editor.setDirtyFlag();
                    }
                }

            });
            
            createDuplicateDeviceMenuItem(baseMenu, t);
            createRemoveDeviceMenuItem(baseMenu, t);
        }

        // Event mappings table
        eventMenu = new Menu(deviceEventsTable);
        deviceEventsTable.setMenu(eventMenu);
        
        createGoToDeviceMenuItem(eventMenu, deviceEventsTable);

        MenuItem mApplyEvent = new MenuItem(eventMenu, SWT.NONE);
        mApplyEvent.setText("Apply same event mapping to all devices");
        mApplyEvent.addListener(SWT.Selection, e -> {
            // The selected row's device supplies the mapping for the event column last clicked; it
            // is null when that device has no mapping for the event.
            final TableItem item = deviceEventsTable.getSelection()[0];
            int deviceIndex = deviceEventsTable.indexOf(item);
            final DeviceInstance device = devices.get(deviceIndex);
            
            final EventInstance event = events.get(lastEventSelected);
            final EventConfig<?> eventConf = device.getEventMappings().get(event);

            for(DeviceInstance dev : devices){
            	// Compared by reference; every differing device gets the same EventConfig object,
            	// or null, put into the map returned by getEventMappings.
            	if(dev.getEventMappings().get(event) != eventConf){
            	    dev.getEventMappings().put(event, eventConf);
                    editor.setDirtyFlag();
            	}
            }

            // Copies the selected cell's text into that column of every row but the trailing one.
            for(int i = 0; i < deviceEventsTable.getItemCount() - 1; i++){
                TableItem ti = deviceEventsTable.getItem(i);
                ti.setText(lastEventSelected, item.getText(lastEventSelected));
            }
        });
        
        createDuplicateDeviceMenuItem(eventMenu, deviceEventsTable);
        createRemoveDeviceMenuItem(eventMenu, deviceEventsTable);

        // Mapped fields table
        fieldMenu = new Menu(deviceFieldsTable);
        deviceFieldsTable.setMenu(fieldMenu);
        
        createGoToDeviceMenuItem(fieldMenu, deviceFieldsTable);

        MenuItem mApplyField = new MenuItem(fieldMenu, SWT.NONE);
        mApplyField.setText("Apply same field value to all devices");
        mApplyField.addListener(SWT.Selection, e -> {
            // The selected text goes to the rows as it is; afterwards an empty value becomes null
            // for the devices, matching the field editor.
            String value = deviceFieldsTable.getSelection()[0].getText(lastFieldSelected);
            final String fieldName = (deviceFieldsTable.getColumn(lastFieldSelected).getText());
            for(int i = 0; i < deviceFieldsTable.getItemCount() - 1; i++){
                TableItem ti = deviceFieldsTable.getItem(i);
                ti.setText(lastFieldSelected, value);
            }
            if (value.equals("")) {
            	value = null;
            }
            // When value is null, equals returns false, so every device is set and the editor is
            // marked dirty.
            for(DeviceInstance dev : devices){
                if(!(dev.getField(fieldName).getValueAsString().equals(value))){
                    ((FieldInstance)dev.getField(fieldName)).setValue(value);
                    editor.setDirtyFlag();
                }
            }
        });
        
        createDuplicateDeviceMenuItem(fieldMenu, deviceFieldsTable);
        createRemoveDeviceMenuItem(fieldMenu, deviceFieldsTable);
    }
    
	/**
	 * Opens the device of the selected row as the editor's top form.
	 */
	private void createGoToDeviceMenuItem(Menu menu, final Table table){
		MenuItem mDevice = new MenuItem(menu, SWT.NONE);
        mDevice.setText("Go to device");
        mDevice.addListener(SWT.Selection, e -> {
            TableItem item = table.getSelection()[0];
            int deviceIndex = table.indexOf(item);
            DeviceInstance dev = devices.get(deviceIndex);
            
            editor.changeTopForm(InstanceEditorTreeDataType.DEVICE, dev);
        });
	}
	
    /**
     * Asks the editor to clone the selected row's device; a null result leaves the list and tables
     * unchanged.
     */
    private void createDuplicateDeviceMenuItem(Menu menu, final Table table) {
        MenuItem mDuplicate = new MenuItem(menu, SWT.NONE);
        mDuplicate.setText("Duplicate device instance");
        mDuplicate.addListener(SWT.Selection, e -> {
            TableItem item = table.getSelection()[0];
            int deviceIndex = table.indexOf(item);
            DeviceInstance dev = devices.get(deviceIndex);

            DeviceInstance newDev = editor.cloneDevice(dev);
            if(newDev != null) {
            
        		// Removing the trailing empty row first makes the clone's row land at the index
        		// the clone gets in devices below.
        		for(Table t : allTables){
        		    t.remove(t.getItemCount() - 1);
        		}
        		
        		insertDeviceInTables(newDev);
        		devices.add(newDev);
        		editor.setDirtyFlag();
        		
        		// Restores the trailing empty row that the handlers treat as the end of each
        		// table.
        		for(Table t : allTables){
        		    TableItem ti = new TableItem(t, SWT.NONE);
        		    ti.setText("");
        		}
            }
        });
    }
    
    /**
     * Removes the selected row's device only when the editor reports success.
     */
    private void createRemoveDeviceMenuItem(Menu menu, final Table table) {
        MenuItem mRemove = new MenuItem(menu, SWT.NONE);
        mRemove.setText("Remove device instance");
        mRemove.addListener(SWT.Selection, e -> {
            TableItem item = table.getSelection()[0];
            int deviceIndex = table.indexOf(item);
            DeviceInstance dev = devices.get(deviceIndex);
            
            boolean success = editor.removeDevice(dev);
            if(success){
                // The list and every table lose the same index, so later rows and entries move up
                // together.
                devices.remove(deviceIndex);

                for(Table t : allTables){
                    t.remove(deviceIndex);
                }
                editor.setDirtyFlag();
            }
        });
    }

    /**
     * Pressing Escape disposes the given editing control; nothing in this listener writes to the
     * cell or the device.
     */
    final void addEscapeKey(final Control control) {
        control.addKeyListener(new KeyListener() {

            @Override
            public void keyReleased(KeyEvent e) {

            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.ESC) {
                    control.dispose();
                }
            }
        });
    }
    
}
