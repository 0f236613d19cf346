/*
 * Creates a FEC for each selected deploy unit, synchronizes each unit, and optionally creates and
 * opens a device instance. CreateFecPage is always shown; the instance template page is added only
 * when exactly one file is selected. getNextPage and canFinish together make that page reachable
 * only when an instance is requested, and they require visiting it in that case. performFinish
 * runs the whole process through the wizard container, records per-file exceptions in the
 * inherited failures map, and lets computeReturnCode decide whether the wizard closes.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.page.CreateFecPage;
import cern.fesa.plugin.wizard.page.InstantiationTemplatePage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Allow user to create a fec.
 */
public class CreateFecWizard extends BaseWizard {

   private CreateFecPage createFecPage;
   private InstantiationTemplatePage instantiationTemplatePage;
   /**
    * Exactly one selected file enables the template page and the canFinish restriction.
    */
   private final boolean singleDUMode;

   public CreateFecWizard(List<IFile> fesaFiles) {
      super(fesaFiles);
      singleDUMode = fesaFiles.size() == 1;
   }

   public void addPages() {
      createFecPage = new CreateFecPage();
      addPage(createFecPage);

      if(singleDUMode) {
         String projectPath = fesaFiles.get(0).getProject().getLocation().toOSString();
         // Builds src/test with the platform separator so the template page looks for instances
         // under the project's test folder.
         String testFolder = new StringBuilder("src").append(File.separator).append("test").toString();
         instantiationTemplatePage = new InstantiationTemplatePage(new File(projectPath, testFolder).toString());
         addPage(instantiationTemplatePage);
      }
   }

   public boolean performFinish() {
      try {
         // Running without forking keeps the work on the UI thread, which lets it open editors
         // directly. The job join below therefore blocks the UI until synchronization ends, and
         // the operation cannot be cancelled.
         getContainer().run(false, false, new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
               try {
                  InstantiationManager manager = ServiceLocator.getService(InstantiationManager.class);
                  String fecName = createFecPage.getFecName();
                  Map<String, String> fecConfigs = createFecPage.getFecConfigs();
                  boolean createFecInstance = createFecPage.createFecInstance();
                  String fecMessage = Messages.get(Message.CREATE_FEC_PROCESS);
                  String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS);
                  String instanceMessage = Messages.get(Message.CREATE_INSTANCE_PROCESS);
                  IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

                  // Three units per file, for FEC creation, synchronization and the instance step;
                  // two files give six units.
                  monitor.beginTask(fecMessage, fesaFiles.size() * 3);

                  FesaDocument baseInstance = null;
                  // With several files the template page was never added, so baseInstance stays
                  // null for every createInstance call.
                  if(instantiationTemplatePage != null)
                     baseInstance = instantiationTemplatePage.getInstanceToClone();

                  for(IFile f:fesaFiles) {
                     try {
                        IProject project = f.getProject();
                        FesaDocument deployUnit = new FesaDocument(f.getLocationURI());

                        FesaDocument newInstance = null;

                        monitor.subTask(new StringBuilder(String.valueOf(fecMessage)).append(" ").append(fecName).toString());
                        File fec = manager.createFec(deployUnit, fecName, fecConfigs);
                        monitor.worked(WORK_UNIT);

                        monitor.subTask(new StringBuilder(String.valueOf(syncMessage)).append(" ").append(deployUnit.getName()).toString());
                        SynchronizationJob job = new SynchronizationJob(Collections.singletonList(f));
                        job.schedule();
                        // Joining waits for synchronization so its failures are known before
                        // deciding whether to create the instance.
                        job.join();
                        monitor.worked(WORK_UNIT);

                        Map<IResource, Exception> syncFailure = job.getFailures();
                        // The instance is created only after a clean synchronization. If one was
                        // requested but synchronization failed, those failures are reported; if
                        // none was requested, synchronization failures are not recorded.
                        if(syncFailure.isEmpty() && createFecInstance) {
                           String instanceName = new StringBuilder("DeviceData_").append(project.getName()).toString();

                           monitor.subTask(new StringBuilder(String.valueOf(instanceMessage)).append(" ").append(instanceName).toString());
                           newInstance = manager.createInstance(deployUnit, fec, instanceName, baseInstance);
                        } else if(createFecInstance)
                           failures.putAll(syncFailure);
                        monitor.worked(WORK_UNIT);

                        // The refresh makes the newly written files visible in the workspace
                        // before the editor tries to open the instance.
                        project.refreshLocal(IResource.DEPTH_INFINITE, null);
                        // Pass this completion point before instance edition loading process
                        if(newInstance != null) {
                           // The new instance is expected under src/test/<fec name>/ and is opened
                           // in the instantiation editor.
                           IFile instanceFile = project.getFolder("src").getFolder("test").getFolder(fecName).getFile(newInstance.getName());
                           page.openEditor(new FileEditorInput(instanceFile), "cern.fesa.plugin.editor.instantiationClassEditor");
                        }
                           
                     } catch(Exception e) {
                        // A failure is recorded against its file, and the loop continues with the
                        // next file.
                        failures.put(f, e);
                     }
                  }
               } finally {
                  monitor.done();
               }
            }

         });
      } catch(Exception e) {
         // A failure of the run call itself is recorded against every selected file with the same
         // exception.
         for(IFile f:fesaFiles) {
            failures.put(f, e);
         }
      }
      return computeReturnCode();
   }

   @Override
   public IWizardPage getNextPage(IWizardPage page) {
      IWizardPage result = super.getNextPage(page);
      // Skips the template page when no instance is requested, so Next is not offered on the first
      // page.
      if(result == instantiationTemplatePage && !createFecPage.createFecInstance())
         return null;
      return result;
   }

   @Override
   public boolean canFinish() {
      boolean result = super.canFinish();
      // In single-file mode with an instance requested, Finish stays disabled on the first page,
      // forcing the user onto the template page.
      if(result && getContainer().getCurrentPage() == createFecPage && singleDUMode && createFecPage.createFecInstance())
         result = false;
      return result;
   }
}
