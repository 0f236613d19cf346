/*
 * Collects build options for the selected fesa files and schedules a background build job on
 * finish. The constructor picks one of two page layouts. When every selected file is a design
 * class, a deploy-unit page with its own CPU selection page is shown. Otherwise a CPU selection
 * page is shown, listing only CPUs compatible with the selected files. performFinish reads
 * whichever page was added and passes the files and CPUs to BuildAllJob.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.build.BuildManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.BuildAllJob;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.page.BuildDeployUnitsWizardPage;
import cern.fesa.plugin.wizard.page.CpuSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This wizard is used to build all the systems.
 */
public class BuildAllWizard extends BaseWizard {

   private static final Logger LOGGER = LoggerFactory.getLogger(BuildAllWizard.class);

   private CpuSelectionPage cpuSelectionPage;
   private BuildDeployUnitsWizardPage deployUnitsDialog;
   private boolean showDeployUnits;

   public BuildAllWizard(List<IFile> fesaFiles) {
      super(fesaFiles);
      // An empty selection never shows the deploy-unit page; any non-design file then turns it
      // off.
      showDeployUnits = fesaFiles.size() != 0;

      for (final IFile fesaFile : fesaFiles) {

         // Each selected file is parsed from its file-system location just to test whether it is a
         // design class.
         final FesaDocument fesaDocument = new FesaDocument(fesaFile.getLocation().toFile());
         if (!fesaDocument.isDesignClass()) {
            showDeployUnits = false;
         }
      }

   }

   /**
    * Adds the pages of the wizard.
    */
   @Override
   public void addPages() {
      if(showDeployUnits) {
         try {
            deployUnitsDialog = new BuildDeployUnitsWizardPage(fesaFiles);
         }
         catch (final FesaException e) {
            LOGGER.error("Error building wizard", e);
         }
         addPage(deployUnitsDialog);
      } else {
         // The compatible CPU set also says whether the choice is restricted, and both values are
         // handed to the page.
         BuildManager.CpuSet cpuSet = ServiceLocator
               .getService(BuildManager.class)
               .getCompatibleCpus(PluginUtils.toFesaEntities(fesaFiles));
        cpuSelectionPage = new CpuSelectionPage(cpuSet.cpus, cpuSet.restricted);
        addPage(cpuSelectionPage);
      }
   }

   /**
    * This method is called when 'Finish' button is pressed in the wizard.
    * 
    * @return true or false
    */
   @Override
   public boolean performFinish() {

      BuildAllJob job;

      if(showDeployUnits) {
         List<IFile> filesToBuild = new ArrayList<IFile>();
         filesToBuild.addAll(deployUnitsDialog.getDeployUnitsToBuild());
         
         // If no deploy unit is ticked, the selected design files themselves are built with the
         // chosen CPUs.
         if(filesToBuild.isEmpty())
            job = new BuildAllJob(fesaFiles, deployUnitsDialog.getCpuSelectionPage().getSelectedCpus());
         else
            job = new BuildAllJob(filesToBuild, deployUnitsDialog.getCpuSelectionPage().getSelectedCpus());

      } else {
         job = new BuildAllJob(fesaFiles, cpuSelectionPage.getSelectedCpus());
      }

      // The failure report is attached before scheduling so it is in place before the job can
      // finish.
      ErrorReportDialog.openErrorReportOnFailure(job);
      job.schedule();
      
      return true;
   }
}
