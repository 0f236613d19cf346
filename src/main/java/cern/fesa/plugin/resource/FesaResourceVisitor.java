package cern.fesa.plugin.resource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;

/**
 * <code>FesaResourceVisitor</code> extracts model elements (FESA class, deploy unit and instance), while traversing
 * workspace.
 */
public class FesaResourceVisitor implements IResourceVisitor {

    private List<IFile> designClasses;

    private List<IFile> deployUnits;

    private List<IFile> instances;

    /**
     * Initializes member variables.
     */
    public FesaResourceVisitor() {
        // The lists fill in visit order and the getters return them directly, so one instance
        // accumulates results across every traversal it is used for.
        this.designClasses = new ArrayList<>();
        this.deployUnits = new ArrayList<>();
        this.instances = new ArrayList<>();
    }

    /**
     * Processes only Class and Deploy-Unit project instances.In these projects well formed (source folder) is searched
     * for extracting FESA model elements.
     * <p/>
     * Found resource that matches requirements and Method returns true, if this resource should be visited; false, if it
     * should be skipped.
     */
    @Override
    public boolean visit(IResource resource) throws CoreException {
        // Returning true descends into children. Only the workspace root, open FESA class or
        // deploy projects and the allowed folders pass. Files are collected and never descended.
        if (resource instanceof IProject) {
            // Parse only opened Class and Deploy-Unit projects.
            IProject project = (IProject) resource;
            // Closed projects are rejected before their natures are queried.
            if (!project.isOpen()
                    || !(project.hasNature("cern.fesa.plugin.core.fesaClassProjectNature")
                            || project.hasNature("cern.fesa.plugin.core.fesaDeployProjectNature"))) {
                return false;
            }
        } else if (resource instanceof IFolder) {
            // Parse well known (source and test folder) only.
            String folderName = resource.getName();
            // A folder passes if it is named src or test, or if its parent is named test. Any
            // other folder, including those inside src or two levels below test, is pruned with
            // its subtree.
            if (!(folderName.equals("src") || folderName.equals("test"))
                    && !(resource.getParent().getName().equals("test"))) {
                return false;
            }
        } else if (resource instanceof IFile) {
            IFile file = (IFile) resource;
            String extension = file.getFileExtension();
            if (extension != null) {
                // Matching files are sorted into the three lists; files with other extensions are
                // ignored.
                if (".design".endsWith(extension)) {
                    this.designClasses.add(file);
                } else if (".deploy".endsWith(extension)) {
                    this.deployUnits.add(file);
                } else if (".instance".endsWith(extension)) {
                    this.instances.add(file);
                }
            }
            return false;
        } else if (!(resource instanceof IWorkspaceRoot)) {
            return false;
        }

        return true;
    }

    /**
     * Gets extracted designClasses.
     *
     * @return designClasses.
     */
    public List<IFile> getDesignClasses() {
        return designClasses;
    }

    /**
     * Gets extracted deployUnits.
     *
     * @return deployUnits.
     */
    public List<IFile> getDeployUnits() {
        return deployUnits;
    }

    /**
     * Gets extracted instances.
     *
     * @return instances.
     */
    public List<IFile> getInstances() {
        return instances;
    }
}
