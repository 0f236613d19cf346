/*
 * Shared base for the fesa wizards: subclasses record per-resource exceptions in the failures map
 * while finishing, then call computeReturnCode to report them and decide whether the wizard
 * closes.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.wizard.Wizard;

/**
 * Base class for all the wizards.
 */
public abstract class BaseWizard extends Wizard {

   protected final List<IFile> fesaFiles;
   protected final Map<IResource, Exception> failures;
   public static final int WORK_UNIT = 1;

   public BaseWizard(List<IFile> fesaFiles) {
      this.fesaFiles = fesaFiles;
      failures = new HashMap<IResource, Exception>();
      setHelpAvailable(false);
   }

   /**
    * Returns true when nothing failed. Otherwise it shows all failures in one dialog and clears
    * the map so a later attempt starts empty, then returns false, which keeps the wizard open.
    */
   protected boolean computeReturnCode() {
      if(failures.isEmpty()) return true;
      ErrorReportDialog report = new ErrorReportDialog(getShell(), failures);
      report.open();
      failures.clear();
      return false;
   }

   @Override
   public boolean needsProgressMonitor() {
      return true;
   }
}
