/*
 * Builds, inside a scrolling area, one checkable tree per deploy-unit file that lists that unit's
 * instantiation definitions read from the database, and reports which of them the user checked.
 * refreshInstances rebuilds every control and the file-to-tree map, so getInstantiations only sees
 * trees from the latest refresh. Each tree holds FEC group rows with instance rows beneath them.
 * The nested listener keeps the checks consistent by pushing a toggle down to the children and
 * recomputing the group's check from its children. Select-all and clear-all buttons find their
 * tree through widget data. A database failure stops the build and shows the error text on the
 * page.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wizard page to select the instantiation units to extract from database.
 */

public class InstantiationUnitSelectionPage extends WizardPage
{
    
    /** The LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(InstantiationUnitSelectionPage.class);
    
    /** The fesa files. */
    private final List<IFile> fesaFiles;

    /** The scroll. */
    private ScrolledComposite scroll;

    /** The instance trees. */
    private Map<IFile, Tree> instanceTrees;

    /**
     * Instantiates a new instantiation unit selection page.
     * 
     * @param fesaFiles the fesa files
     */
    public InstantiationUnitSelectionPage(final List<IFile> fesaFiles)
    {
        super(Messages.get(Message.EXTRACT_INSTANCES_TITLE));
        setTitle(Messages.get(Message.EXTRACT_INSTANCES_TITLE));
        setDescription(Messages.get(Message.EXTRACT_INSTANCES_DESCRIPTION));
        this.fesaFiles = fesaFiles;
    }

    @Override
    public void createControl(final Composite parent)
    {
        // Create the scroll wrapper
        scroll = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);
        setControl(scroll);
        // Must exist before refreshInstances, which clears and refills it.
        instanceTrees = new HashMap<IFile, Tree>(fesaFiles.size());
        refreshInstances();
    }

    /**
     * Refreshes the list of instances.
     */
    public void refreshInstances()
    {
        // Re-create the controls
        Composite container = new Composite(scroll, SWT.NULL);
        // A fresh container replaces the previous content on each refresh, so the earlier trees
        // are no longer shown.
        scroll.setContent(container);

        // Three columns: the heading and the tree each span all three, and the button row is a
        // filler followed by the two buttons.
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        container.setLayout(layout);

        // Drops entries for trees from an earlier refresh so lookups only reach the current
        // widgets.
        instanceTrees.clear();
        GridData dataLayout;
        // One listener instance serves every tree; it works only from the event's item.
        TreeCheckSelectionListener treeListener = new TreeCheckSelectionListener();
        try
        {
            // Create the wizard page for each du
            for (IFile fesaFile : fesaFiles)
            {
                // The file name without its extension is both the heading text and the key for the
                // database query.
                String deployUnintName = FileUtils.getNameWithoutExtension(fesaFile.getLocation().toFile());

                Label name = new Label(container, SWT.NULL);
                dataLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
                dataLayout.horizontalSpan = 3;
                name.setLayoutData(dataLayout);
                name.setText(deployUnintName);
                // The bold font is derived from the label's current font so that only the style
                // changes.
                FontDescriptor boldDescriptor = FontDescriptor.createFrom(name.getFont()).setStyle(SWT.BOLD);
                Font boldFont = boldDescriptor.createFont(name.getDisplay());
                name.setFont(boldFont);

                Tree tree = new Tree(container, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION);
                // Keyed by the file so getInstantiations can find this tree later.
                instanceTrees.put(fesaFile, tree);
                dataLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
                dataLayout.horizontalSpan = 3;
                dataLayout.heightHint = 200;
                tree.setLayoutData(dataLayout);
                tree.setHeaderVisible(true);
                tree.addListener(SWT.Selection, treeListener);

                // Create table columns
                TreeColumn fecName = new TreeColumn(tree, SWT.NULL);
                fecName.setText("FEC Name");
                fecName.setWidth(200);

                TreeColumn serverName = new TreeColumn(tree, SWT.NULL);
                serverName.setText("Server Name");
                serverName.setWidth(250);

                TreeColumn duVersion = new TreeColumn(tree, SWT.NULL);
                duVersion.setText("Version");
                // Sized to the header text, since the other two columns get fixed widths.
                duVersion.pack();

                // Retrieve the instance definitions for this DU from the database
                List<InstantiationDefinition> instances =
                                ServiceLocator.getService(DataBaseManager.class).getInstantiationDefinitions(
                                                deployUnintName);

                // Create tree items
                // Sort it per FEC
                Collections.sort(instances, new Comparator<InstantiationDefinition>()
                {
                    @Override
                    public int compare(InstantiationDefinition def1, InstantiationDefinition def2)
                    {
                        // The sort is what makes the grouping below work, because the loop
                        // compares each FEC name only with the previous group row.
                        return def1.getFecName().compareTo(def2.getFecName());
                    }
                });

                TreeItem fecItem = null;
                for (InstantiationDefinition instance : instances)
                {
                    String fec = instance.getFecName();
                    // Example: FEC names B, A, B sort to A, B, B and give two group rows; unsorted
                    // they would give three.
                    if (fecItem == null || !fecItem.getText().equals(fec))
                    {
                        fecItem = new TreeItem(tree, SWT.CHECK | SWT.BORDER);
                        fecItem.setText(fec);
                    }
                    TreeItem item = new TreeItem(fecItem, SWT.CHECK | SWT.BORDER);
                    // Only instance rows carry data; group rows keep null, which getInstantiations
                    // uses to tell them apart.
                    item.setData(instance);
                    item.setText(new String[] {instance.getFecName(), instance.getServerName(), instance.getVersion()});
                }

                // Add the select/unselect buttons
                Composite emptyComposite = new Composite(container, SWT.NULL);
                // Grabbing the spare width pushes the two buttons to the right edge.
                dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
                emptyComposite.setLayoutData(dataLayout);

                Button selectAll = new Button(container, SWT.NULL);
                // The tree is stored on the button so the shared handler can find which tree to
                // act on.
                selectAll.setData(tree);
                selectAll.setText(Messages.get(Message.SELECT_ALL));
                selectAll.addListener(SWT.Selection, new Listener()
                {
                    @Override
                    public void handleEvent(Event event)
                    {
                        checkTree((Tree) event.widget.getData(), true);
                    }
                });

                Button deselectAll = new Button(container, SWT.NULL);
                deselectAll.setData(tree);
                deselectAll.setText(Messages.get(Message.CLEAR_ALL));
                deselectAll.addListener(SWT.Selection, new Listener()
                {
                    @Override
                    public void handleEvent(Event event)
                    {
                        checkTree((Tree) event.widget.getData(), false);
                    }
                });
                // Recomputed after each file so the scroll area's minimum height covers all the
                // content built so far.
                scroll.setMinSize(0, container.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
            }
        } catch (Exception e)
        {
            // Any failure ends the loop; trees already built stay, and the error text is shown
            // below them.
            LOGGER.error("Error retrieving instances from database", e);
            Label l = new Label(container, SWT.LEFT | SWT.WRAP);
            l.setText(e.getMessage());
        }
        container.layout();
    }

    /**
     * Returns the list of instantiations to extract for the given FESA file.
     * 
     * @param fesaFile the fesa file
     * @return the instantiations
     */
    public List<InstantiationDefinition> getInstantiations(final IFile fesaFile)
    {
        // Reads the check state from the tree built for this file in the latest refresh.
        Tree tree = instanceTrees.get(fesaFile);
        return getInstantiations(tree.getItems());
    }

    /**
     * Check/un-check all items for the specified tree.
     * 
     * @param tree the tree
     * @param checked the checked
     */
    private void checkTree(final Tree tree, final boolean checked)
    {
        for (TreeItem item : tree.getItems())
        {
            checkItems(item, checked);
        }
    }

    /**
     * Check items.
     * 
     * @param item the item
     * @param checked the checked
     */
    private void checkItems(final TreeItem item, final boolean checked)
    {
        // Clears any grayed state so the row shows a plain checked or unchecked box.
        item.setGrayed(false);
        item.setChecked(checked);
        // Recurses so a group toggle reaches every instance row beneath it.
        for (TreeItem child : item.getItems())
        {
            checkItems(child, checked);
        }
    }

    /**
     * Check path.
     * 
     * @param parent the parent item
     */
    private void checkPath(final TreeItem parent)
    {
        // Null for a top-level row, which has no parent to update.
        if (parent != null)
        {
            for (TreeItem child : parent.getItems())
            {
                if (!child.getChecked())
                {
                    // A single unchecked child is enough to uncheck the group.
                    parent.setChecked(false);
                    return;
                }
            }
            // Reached only when every child is checked, including a group with no children.
            parent.setChecked(true);
        }
    }

    /**
     * Returns the list of instantiations that have been checked for the specified items.
     * 
     * @param items the items
     * @return the instantiations
     */
    private List<InstantiationDefinition> getInstantiations(final TreeItem[] items)
    {
        List<InstantiationDefinition> instances = new LinkedList<InstantiationDefinition>();
        for (TreeItem item : items)
        {
            // Null data marks a group row, whose own check state is ignored; only checked instance
            // rows are collected.
            InstantiationDefinition def = (InstantiationDefinition) item.getData();
            if (def == null)
            {
                // Parent container, recursively explore children
                instances.addAll(getInstantiations(item.getItems()));
            } else if (item.getChecked())
            {
                // Example: a group with two instances where only one is checked contributes just
                // that one definition.
                instances.add(def);
            }
        }
        return instances;
    }

    /**
     * The listener class for tree items.
     */
    private class TreeCheckSelectionListener implements Listener
    {
        
        /*
         * (non-Javadoc)
         * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
         */
        @Override
        public void handleEvent(Event event)
        {
            // Reacts only to checkbox toggles, not to plain row selection.
            if (event.detail == SWT.CHECK)
            {
                TreeItem item = (TreeItem) event.item;
                boolean checked = item.getChecked();
                checkItems(item, checked);
                // One level up is enough because the trees are only two levels deep.
                checkPath(item.getParentItem());
            }
        }
    }
}
