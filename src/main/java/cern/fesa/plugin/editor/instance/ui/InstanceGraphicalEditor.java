/*
 * Shows an instantiation unit, parsed from the XML text of a workspace file, as a tree on the left
 * and a detail form on the right of a horizontal sash. createPartControl builds the widgets and
 * only then loads the file, because setDocument needs treeViewer, rightComp and stackLayout.
 * Selecting a tree node makes changeTopForm replace the right-hand form. Forms and the rename,
 * duplicate and remove context-menu actions edit the model in place and call setDirtyFlag, which
 * does nothing while the shared refresh flag is false, as it is while a form is being built.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.core.GlobalDeviceInstance;
import cern.fesa.model.instance.core.InstantiationUnit;
import cern.fesa.model.instance.serialize.InstanceSerializer;
import cern.fesa.model.instance.util.impl.InstanceUtils;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.editor.instance.InstanceEditorContentProvider;
import cern.fesa.plugin.editor.instance.InstanceEditorLabelProvider;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeData;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeDataType;

import java.io.IOException;
import java.util.Collection;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class InstanceGraphicalEditor extends EditorPart {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstanceGraphicalEditor.class);

	private FormToolkit toolkit;
	private SashForm main;
	private TreeViewer treeViewer;
	private Composite rightComp;
	private StackLayout stackLayout;
	private ScrolledForm topForm;
	/**
	 * Reported to the workbench through isDirty; every change is followed by a PROP_DIRTY
	 * notification.
	 */
	private boolean dirty = false;
	/**
	 * While false, setDirtyFlag ignores calls; changeTopForm clears it around form construction
	 * and setRefresh lets other code do the same.
	 */
	private boolean refresh = true;
	/**
	 * Model currently shown; stays null until the first successful parse.
	 */
	private InstantiationUnit instance;

	public void setRefresh(boolean value) {
		refresh = value;
	}

	public InstantiationUnit getInstance() {
		return instance;
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}
	
	/**
	 * The "\\A" delimiter matches only at the start of input, so a single next() returns the whole
	 * stream; an empty file gives "". A CoreException is logged and the shown model stays as it
	 * was.
	 */
	private void setDocument() {
		IFile document = ((FileEditorInput) getEditorInput()).getFile();
		String contents = "";
		try {
			Scanner s = new Scanner(document.getContents());
			s.useDelimiter("\\A");
			contents = s.hasNext() ? s.next() : "";
			s.close();
			setDocument(contents);
		} catch (CoreException e) {
			LOGGER.error("Error reading contents from instance file", e);
		}
	}

	/**
	 * Skips parsing when the text equals the current model's serialization. contents must be
	 * non-null, since equals is called on it.
	 */
	public void setDocument(String contents) {
		if (instance == null || (instance != null && !contents.equals(instance.toXMLString()))) {
			try {
				Document doc = XmlUtils.buildDocument(contents);
				InstantiationUnit newInstance = InstanceSerializer.deserialize(doc);
				// Compares serializations rather than raw text, so input whose text differs but
				// which deserializes to the same XML keeps the current tree and form, yet still
				// clears the dirty flag below.
				if (instance == null || !newInstance.toXMLString().equals(instance.toXMLString())) {
					this.instance = newInstance;
					treeViewer.setInput(instance);
					treeViewer.expandAll();
					// The top-level unit form is shown after a reload, whatever node was selected
					// before.
					topForm = new InstantiationUnitForm(instance, rightComp, toolkit, this);
					stackLayout.topControl = topForm;
					topForm.reflow(true);
					topForm.getBody().getShell().layout(new Control[] { topForm.getBody() }, SWT.DEFER);
				}

				// Dirty is false because we either loaded the document or we discarded the
				// changes
				this.dirty = false;
				firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
			} catch (ParserConfigurationException | SAXException | IOException e) {
				LOGGER.error("Error loading the instance file while creating the model editor", e);
			}
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Saving only resets the flag and fires PROP_DIRTY so the workbench updates its save
		// state.
		dirty = false;
		firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
	}

	@Override
	public void doSaveAs() {
		doSave(null);
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// createPartControl later casts the input to FileEditorInput, so only file inputs can be
		// opened.
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	public void setDirtyFlag() {
		if (refresh) {
			this.dirty = true;
			firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
		}
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		toolkit = new FormToolkit(parent.getDisplay());
		main = new SashForm(parent, SWT.HORIZONTAL);
		main.setLayout(new FillLayout());
		treeViewer = new TreeViewer(main);
		rightComp = new Composite(main, SWT.NONE);
		// Weights 2 and 5 give the tree about 2/7 of the width and the form pane about 5/7.
		main.setWeights(new int[] { 2, 5 }); // For the left and right sashs

		stackLayout = new StackLayout();
		rightComp.setLayout(stackLayout);
		treeViewer.getTree().setLayout(new FillLayout());
		treeViewer.setContentProvider(new InstanceEditorContentProvider());
		treeViewer.setLabelProvider(new InstanceEditorLabelProvider());

		Menu contextMenu = new Menu(treeViewer.getTree());
		treeViewer.getTree().setMenu(contextMenu);
		MenuItem mRename = new MenuItem(contextMenu, SWT.NONE);
		mRename.setText("Rename");
		mRename.addListener(SWT.Selection, evt -> {
			// The cast assumes the first selected node wraps a DeviceInstance; the MouseDown
			// handler below shows the menu only over device nodes.
			InstanceEditorTreeData data = (InstanceEditorTreeData) treeViewer.getStructuredSelection().getFirstElement();
			DeviceInstance dev = (DeviceInstance) data.getObject();
			renameDevice(dev);
		});
		MenuItem mDuplicate = new MenuItem(contextMenu, SWT.NONE);
		mDuplicate.setText("Duplicate");
		mDuplicate.addListener(SWT.Selection, evt -> {
			InstanceEditorTreeData data = (InstanceEditorTreeData) treeViewer.getStructuredSelection().getFirstElement();
			DeviceInstance dev = (DeviceInstance) data.getObject();
			cloneDevice(dev);
		});
		MenuItem mRemove = new MenuItem(contextMenu, SWT.NONE);
		mRemove.setText("Remove");
		mRemove.addListener(SWT.Selection, evt -> {
			InstanceEditorTreeData data = (InstanceEditorTreeData) treeViewer.getStructuredSelection().getFirstElement();
			DeviceInstance dev = (DeviceInstance) data.getObject();
			// After a confirmed removal no form is left on top, so the right pane is emptied.
			if (removeDevice(dev)){
				topForm = null;
				stackLayout.topControl = null;
				rightComp.layout();
			}
		});

		treeViewer.getTree().addListener(SWT.MouseDown, (event) -> {
			Point p = new Point(event.getBounds().x, event.getBounds().y);
			ViewerCell cell = treeViewer.getCell(p);
			// Button 3 is the right button. For global devices only Rename stays enabled; any
			// click not on a device node hides the menu.
			if (event.button == 3 && cell != null) {
				InstanceEditorTreeData data = (InstanceEditorTreeData) cell.getElement();
				if (data.getObject() instanceof DeviceInstance) {
					if (data.getObject() instanceof GlobalDeviceInstance) {
						mRemove.setEnabled(false);
						mDuplicate.setEnabled(false);
					} else {
						mRemove.setEnabled(true);
						mDuplicate.setEnabled(true);
					}
					contextMenu.setVisible(true);
				} else {
					contextMenu.setVisible(false);
				}
			} else {
				contextMenu.setVisible(false);
			}
		});

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = treeViewer.getStructuredSelection();
				InstanceEditorTreeData data = (InstanceEditorTreeData) selection.getFirstElement();
				// An empty selection yields null, and the current form is kept.
				if (data != null) {
					changeTopForm(data.getType(), data.getObject());
				}
			}
		});

		// Must run last, after the viewer and stack layout exist.
		setDocument();
	}

	/**
	 * Returns true only when the device was renamed. Cancel, an empty name, or a name already used
	 * by a device of the same class returns false, and the last two also show an error box.
	 */
	public boolean renameDevice(DeviceInstance dev) {
		RenameDuplicateDeviceDialog dialog = new RenameDuplicateDeviceDialog(main.getShell(),
				"Introduce a new device name for " + dev.getName());
		if (dialog.open() == Window.OK) {
			String name = dialog.getName();
			if (name.equals("")) {
				MessageBox mDialog = new MessageBox(main.getShell(), SWT.ICON_ERROR | SWT.OK);
				mDialog.setText("FESA Instance");
				mDialog.setMessage("The device name can't be empty");
				mDialog.open();
			} else if (InstanceUtils.getDeviceFromClass(dev.getFesaClassInstance(), name) == null) {
				topForm.setText(topForm.getText().replace(dev.getName(), name));
				String title = "Device information - " + name;
				String treeTitle = name;
				if (dev instanceof GlobalDeviceInstance) {
					title = "Global " + title;
					treeTitle = "[Global] " + treeTitle;
				}
				topForm.setText(title);
				topForm.getBody().getShell().layout(new Control[] { topForm.getBody() }, SWT.DEFER);
				// Relabels the selected tree item directly instead of refreshing the viewer, so
				// the renamed device must be the selected node. A global device is labelled
				// "[Global] name".
				treeViewer.getTree().getSelection()[0].setText(treeTitle);
				// The model is renamed only after the uniqueness check, which looked the name up
				// in the device's own class.
				dev.setName(name);
				setDirtyFlag();
				return true;
			} else {
				MessageBox mDialog = new MessageBox(main.getShell(), SWT.ICON_ERROR | SWT.OK);
				mDialog.setText("FESA Instance");
				mDialog.setMessage("The device name has to be unique");
				mDialog.open();
			}
		}
		return false;
	}

	/**
	 * Returns true and marks the editor dirty only when the user confirms with OK; the device
	 * leaves its class and its tree item is disposed.
	 */
	public boolean removeDevice(DeviceInstance dev) {
		MessageBox dialog = new MessageBox(main.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		dialog.setText("FESA Instace");
		dialog.setMessage(
				"Do you want to remove the device " + dev.getName() + "?");
		if (dialog.open() == SWT.OK) {
			dev.getFesaClassInstance().removeDeviceInstance(dev);
			getDeviceTreeItem(dev).dispose();
			setDirtyFlag();
			return true;
		}
		return false;
	}

	/**
	 * Returns the new device, added to the same class as the source, or null under the same rules
	 * as renameDevice. The viewer is refreshed and fully expanded so the new node becomes visible.
	 */
	public DeviceInstance cloneDevice(DeviceInstance dev) {
		RenameDuplicateDeviceDialog dialog = new RenameDuplicateDeviceDialog(main.getShell(),
				"Introduce a name for the new device");
		if (dialog.open() == Window.OK) {
			String name = dialog.getName();
			if (name.equals("")) {
				MessageBox mDialog = new MessageBox(main.getShell(), SWT.ICON_ERROR | SWT.OK);
				mDialog.setText("FESA Instance");
				mDialog.setMessage("The device name can't be empty");
				mDialog.open();
			} else if (InstanceUtils.getDeviceFromClass(dev.getFesaClassInstance(), name) == null) {
				DeviceInstance newDevice = InstanceUtils.cloneDevice(dev);
				newDevice.setName(dialog.getName());
				newDevice.getFesaClassInstance().addDeviceInstance(newDevice);
				treeViewer.refresh();
				treeViewer.expandAll();
				setDirtyFlag();
				return newDevice;
			} else {
				MessageBox mDialog = new MessageBox(main.getShell(), SWT.ICON_ERROR | SWT.OK);
				mDialog.setText("FESA Instance");
				mDialog.setMessage("The new device name has to be unique");
				mDialog.open();
			}
		}
		return null;
	}

	/**
	 * Finds the node by its labels. Under the first root item, the class node is matched by class
	 * name. That node's third child (index 2) holds the device nodes, which are matched by device
	 * name. Returns null if nothing matches.
	 */
	public TreeItem getDeviceTreeItem(DeviceInstance dev) {
		Tree tree = treeViewer.getTree();

		for (TreeItem ti : tree.getItems()[0].getItems()) {
			if (ti.getText().equals(dev.getFesaClassInstance().getName())) {
				for (TreeItem devTi : ti.getItems()[2].getItems()) {
					if (devTi.getText().equals(dev.getName())) {
						return devTi;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void setFocus() {
		treeViewer.getTree().setFocus();
	}

	/**
	 * Disposes the previous form, then builds one for the node type. Any setDirtyFlag call made by
	 * the new form's constructor is ignored because refresh is false. A type without a case leaves
	 * no form, so the right pane is empty.
	 */
	public void changeTopForm(InstanceEditorTreeDataType type, Object object) {
		if (topForm != null)
			topForm.dispose();
		ScrolledForm form = null;
		refresh = false;
		switch (type) {
		case INSTANCE:
			form = new InstantiationUnitForm((InstantiationUnit) object, rightComp, toolkit, this);
			break;
		case CLASS:
			form = new ClassInstanceForm((FesaClassInstance) object, rightComp, toolkit, this);
			break;
		case DEVICES:
			// A DEVICES node carries the whole device collection as its object, not a single
			// device.
			@SuppressWarnings("unchecked")
			Collection<DeviceInstance> devices = (Collection<DeviceInstance>) object;
			form = new DeviceInstancesTable(devices, rightComp, toolkit, this);
			break;
		case DEVICE:
		case GLOBAL_DEVICE:
			form = new DeviceInstanceForm((DeviceInstance) object, rightComp, toolkit, this);
			break;
		case EVENT:
			form = new EventInstanceForm((EventInstance) object, rightComp, toolkit, this);
			break;
		default:
			break;
		}
		refresh = true;
		stackLayout.topControl = form;
		topForm = form;

		if (topForm != null) {
			topForm.reflow(true);
			topForm.getBody().getShell().layout(new Control[] { topForm.getBody() }, SWT.DEFER);
		}

	}

	/**
	 * Common setup for the detail forms: the form fills both directions, takes the toolkit's
	 * background and title colours, and uses the header font. Each body resize resets the minimum
	 * width to SWT.DEFAULT.
	 */
	public static void initializeForm(ScrolledForm form, FormToolkit toolkit) {
		form.setExpandHorizontal(true);
		form.setExpandVertical(true);

		final FormColors colors = toolkit.getColors();
		form.setBackground(colors.getBackground());
		form.setForeground(colors.getColor(IFormColors.TITLE));
		form.setFont(JFaceResources.getHeaderFont());
		form.getBody().addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				form.setMinWidth(SWT.DEFAULT);
			}
		});
	}

	/**
	 * On each resize of parent, the minimum widths are derived from the width of parent's own
	 * parent. For example, 1000 pixels with 0.3 gives the left panel 300 and the right 700; the
	 * int cast truncates, and the right panel takes the remainder. The same GridData objects are
	 * changed in place, so the next layout picks the new values up.
	 */
	public static <T extends Composite> void setGridDataSplitPanels(T parent, T left, T right,
			double leftWidthPercentage) {
		GridData gdLeft = new GridData(SWT.FILL, SWT.FILL, true, true);
		GridData gdRight = new GridData(SWT.FILL, SWT.FILL, true, true);

		parent.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event evt) {
				int x = parent.getParent().getSize().x;
				gdLeft.minimumWidth = (int) (x * leftWidthPercentage);
				gdRight.minimumWidth = x - gdLeft.minimumWidth;
			}
		});
		left.setLayoutData(gdLeft);
		right.setLayoutData(gdRight);
	}
}
