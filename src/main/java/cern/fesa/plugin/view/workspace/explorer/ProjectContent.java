/*
 * Supplies a JFace tree with fesa projects, showing each project as a fixed selection of folders
 * and files in a set order instead of its real folder layout. getParent mirrors that flattening,
 * so folders and files shown at project level report the project as their parent. The instance
 * registers itself as a workspace change listener on construction and must be disposed to
 * unregister. inputChanged stores the viewer, and resourceChanged later refreshes that stored
 * viewer.
 */
package cern.fesa.plugin.view.workspace.explorer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

/**
 * Provide Project content.
 */
public class ProjectContent implements ITreeContentProvider, IResourceChangeListener {

   /**
    * Null until inputChanged runs, so resource changes before a viewer is attached trigger no
    * refresh.
    */
   private Viewer attachedViewer;

   private static final Object[] NO_OBJECTS = new Object[0];

   /**
    * Matched against the whole folder name by getParent, so a folder named, say, Server at any
    * depth reports the project as its parent.
    */
   private static final String FIRST_LEVEL_FOLDERS = "test|RealTime|Server|Common|cpp|bean|xml|docs";

   /**
    * Registration happens on construction, so an instance that is never disposed keeps receiving
    * workspace events.
    */
   public ProjectContent() {
      ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
   }

   public void dispose() {
      ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
   }

   public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      this.attachedViewer = viewer;
   }

   /**
    * The workspace root yields all projects, fesa or not; non-fesa projects simply get no children
    * from getChildren.
    */
   public Object[] getElements(Object inputElement) {
      if(inputElement instanceof IWorkspaceRoot) {
         return ((IWorkspaceRoot)inputElement).getProjects();
      } else if(inputElement instanceof IProject || inputElement instanceof IFolder) {
         return getChildren(inputElement);
      }
      return NO_OBJECTS;
   }

   /**
    * Restrict and order the folder that should be shown in the eclipse Viewer.
    */
   public Object[] getChildren(Object parentElement) {
      // For a class project named Foo, the order is src/Foo.design, then src/Foo/RealTime, Server
      // and Common, then generated/cpp, bean and xml, then docs, then files in the project root.
      // Deploy projects put src/test first and use Foo.deploy.
      if(parentElement instanceof IProject) {
         List<Object> children = new ArrayList<Object>();
         IProject p = (IProject)parentElement;

         String name = p.getName();
         IFile mainFile = null;
         try {
            IFolder srcFolder = p.getFolder("src");
            if(p.hasNature("cern.fesa.plugin.core.fesaClassProjectNature")) {
               mainFile = srcFolder.getFile(name + ".design");
            } else if(p.hasNature("cern.fesa.plugin.core.fesaDeployProjectNature")) {
               mainFile = srcFolder.getFile(name + ".deploy");
               // Only deploy projects show their test folder, and it comes before the main file.
               addRessource(children, srcFolder.getFolder("test"));
            } else return NO_OBJECTS; // projects without a fesa nature are not shown
            // Resources that do not exist are skipped by addRessource, so missing folders leave no
            // empty node.
            addRessource(children, mainFile);
            IFolder nameFolder = srcFolder.getFolder(name);
            IFolder generatedFolder = p.getFolder("generated");
            addRessource(children, nameFolder.getFolder("RealTime"));
            addRessource(children, nameFolder.getFolder("Server"));
            addRessource(children, nameFolder.getFolder("Common"));
            addRessource(children, generatedFolder.getFolder("cpp"));
            addRessource(children, generatedFolder.getFolder("bean"));
            addRessource(children, generatedFolder.getFolder("xml"));
            addRessource(children, p.getFolder("docs"));
            // Root-level files go last; the main file lives under src, so it is not listed twice.
            for(IResource r:p.members()) {
               if(r instanceof IFile) addRessource(children, r);
            }
         } catch(CoreException e) {
         }
         return children.toArray();
      } else if(parentElement instanceof IFolder) {
         try {
            // Ordinary folders show all of their members; this method applies no ordering or
            // filtering to them.
            return ((IFolder)parentElement).members();
         } catch(CoreException e) {
            return NO_OBJECTS;
         }
      }
      return NO_OBJECTS;
   }

   /**
    * Null or non-existent resources are ignored, which lets callers pass any computed handle
    * without checking it first.
    */
   private static void addRessource(List<Object> resourceList, IResource resource) {
      if(resource != null && resource.exists()) {
         resourceList.add(resource);
      }
   }

   public Object getParent(Object element) {
      if(element instanceof IProject) {
         return ((IProject)element).getWorkspace().getRoot();
      } else if(element instanceof IFolder) {
         IFolder folder = (IFolder)element;
         // Allow tree shrink to root for only top level folder
         if(folder.getName().matches(FIRST_LEVEL_FOLDERS)) return folder.getProject();
         return folder.getParent();
      } else if(element instanceof IFile) {
         IFile file = (IFile)element;
         // Remove parent for first level file
         String extension = file.getFileExtension();
         // A design or deploy file anywhere in the project reports the project as its parent,
         // matching the main file shown at project level.
         if(extension != null && extension.matches("design|deploy")) return file.getProject();
         return file.getParent();
      }
      return null;
   }

   /**
    * Projects always report children, even when getChildren returns none for them, for example for
    * non-fesa projects. Folders are asked for their members, and files never have children.
    */
   public boolean hasChildren(Object element) {
      IResource[] members = null;
      try {
         if(element instanceof IFolder) members = ((IFolder)element).members();
      } catch(CoreException e) {
         members = null;
      }
      return (element instanceof IProject ||
              (members != null && members.length > 0));
   }

   public void resourceChanged(IResourceChangeEvent event) {
      if(attachedViewer != null &&
         !attachedViewer.getControl().isDisposed()) {
         // Workspace events may arrive off the UI thread, so the refresh is posted to the display
         // thread instead of running here.
         Display.getDefault().asyncExec(new Runnable() {
            public void run() {
               attachedViewer.refresh();
            }
         });
      }
   }
}
