/*
 * Starts the new deploy-unit wizard for one selected FESA class. The selection must resolve to
 * exactly one saved file that is a design class. That file is read and handed to
 * NewDeployUnitProjectWizard, and the outcome is judged from both the dialog's return code and
 * whether the wizard produced a deploy-unit document. Each failure is logged rather than shown to
 * the user, and a nested validator maps project-name errors to user messages.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.NewDeployUnitProjectWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler will create a deploy-unit project for a selected FESA class.
 * 
 */
public class CreateDeployUnitForClassHandler extends BaseHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateDeployUnitForClassHandler.class);

    /**
     * This class is used to validate the name of the deploy-unit project. If the name is valid, <code>null</code> is
     * returned, an error message otherwise.
     * 
     */
    class DeployUnitNameValidator implements IInputValidator {
        /**
         * Returns null for a valid name, or the message of the first failing check. A clash with a
         * workspace project is only looked for once the name passes the empty, length and format
         * checks.
         */
        @Override
        public String isValid(final String newText) {

            FesaProjectCreator.ProjectNameError error = FesaProjectCreator.validateProjectName(newText,
                    ProjectType.DEPLOY_UNIT_PROJECT);
            if (error == FesaProjectCreator.ProjectNameError.NAME_EMPTY) {
                return Messages.getError(ErrorMessage.NAME_EMPTY, "Deploy-unit name");
            } else if (error == FesaProjectCreator.ProjectNameError.NAME_TOO_LONG) {
                return Messages.getError(ErrorMessage.NAME_TOO_LONG, "Deploy-unit name");
            } else if (error == FesaProjectCreator.ProjectNameError.NAME_FORMAT_ERROR) {
                // The pattern text is only put into the message and is not matched here.
                return Messages.getError(ErrorMessage.NAME_INCORRECT, "Deploy-unit name",
                        "[A-Z][A-Za-z0-9_]*");

            } else if (PluginUtils.workspaceContainsProject(newText)) {
                return Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_WORKSPACE, newText);
            }
            return null;
        }
    }

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        List<IFile> fesaFiles = retrieveFesaFiles(event);

        // Zero files, which also happens when saving is declined, and several files are both
        // rejected.
        if (fesaFiles.size() != 1) {
            LOGGER.error("Selection must contain only one file");
        } else {

            FesaDocument fesaDocument = new FesaDocument(fesaFiles.get(0).getLocation().toFile());

            // A deploy file or any other non-class document stops here before it is read.
            if (!fesaDocument.isDesignClass()) {
                LOGGER.error("Selection must be a FESA class");
            } else {
                try {
                    DesignClass fesaClass = fesaDocument.read();

                    NewDeployUnitProjectWizard newDUWizard = new NewDeployUnitProjectWizard(fesaClass);
                    WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), newDUWizard);
                    int rc = wizard.open();

                    FesaDocument deployUnitDocument = newDUWizard.getCreatedDeployUnit();
                    // Cancelling, or finishing without a created deploy unit, only logs a warning.
                    if (rc == Window.OK && deployUnitDocument != null) {
                        LOGGER.info("Deploy-unit successfully created");
                    } else {
                        LOGGER.warn("Deploy-unit was not created");
                    }
                } catch (FesaException e) {
                    // A FESA error, such as a failed read, is logged with its stack trace.
                    LOGGER.error("Error creating deploy-unit", e);
                }
            }
        }
        return null;
    }
}
