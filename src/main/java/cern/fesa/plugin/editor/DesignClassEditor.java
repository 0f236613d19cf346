package cern.fesa.plugin.editor;

import cern.fesa.plugin.editor.internal.toolbar.BaseToolBarAction;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.editor.internal.toolbar.RtInsertionAction;
import cern.fesa.plugin.editor.internal.toolbar.SubsetDefinitionInsertionAction;

import java.util.Arrays;
import java.util.List;

/**
 * The editor of the class design documents (<code>.design</code>), with the insertion of properties, real-time
 * actions and subset definitions in its toolbar.
 */
public class DesignClassEditor extends FesaEditor {

    @Override
    protected List<BaseToolBarAction> createToolBarActions() {
        // The actions appear in the toolbar in this order, ahead of the design and wiki search
        // boxes that FesaEditor adds after them.
        return Arrays.<BaseToolBarAction> asList(new PropertyInsertionAction(), new RtInsertionAction(),
                new SubsetDefinitionInsertionAction());
    }
}
