package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.nodeaction.ActionRenameAction;
import cern.fesa.plugin.wizard.page.ActionRenamePage;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.wizard.Wizard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Wizard to rename an action. Provide a page to choose the new action name.
 */
public class ActionRenameWizard extends Wizard {

   private static final Logger LOGGER = LoggerFactory.getLogger(ActionRenameWizard.class);

   private ActionRenamePage actionRenamePage;
   private final ActionRenameAction action;
   private final Element actionElement;
   private final DesignClass design;

   /**
    * Create a new instance of <code>ActionRenameWizard</code>.
    * 
    * @param action the action to refactor
    * @param design the design class providing the existing action names
    * @param actionElement the element of the action to rename
    */
   public ActionRenameWizard(final ActionRenameAction action, final DesignClass design, final Element actionElement) {
      this.action = action;
      this.design = design;
      this.actionElement = actionElement;
   }

   @Override
   public void addPages() {
      // With no design, no page is added.
      if (design != null) {
         Collection<String> actionNames;
         try {
            actionNames = this.design.getActionNames();
         }
         catch (final FesaException e) {
            LOGGER.error(e.getMessage());
            // A failed lookup is logged and the page gets no existing names to check against.
            actionNames = Collections.emptyList();
         }
         // The page starts from the action's current "name" attribute.
         this.actionRenamePage = new ActionRenamePage(this.actionElement.getAttribute("name"), actionNames);
         addPage(this.actionRenamePage);
      }
   }

   /** {@inheritDoc} */
   @Override
   public boolean performFinish() {
      // Always returns true, so the wizard closes once the rename has been requested.
      final String newName = this.actionRenamePage.getActionName();
      this.action.renameAction(newName);
      return true;
   }
}
