package cern.fesa.plugin.view.workspace.explorer;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filter the library file not related to fesa.
 */
public class FesaFileFilter extends ViewerFilter {

   /**
    * matches() needs the whole name to fit, so "x.cpp.bak" is rejected and extensions are
    * case-sensitive.
    */
   private static final String ACCEPTED_FILE_EXTENSIONS = ".*\\.(cpp|h|xml|xsd|java|design|deploy|instance|xmldoc|txt|specific|docs|html|png|extra)";

   /** Filter the library file that are not related to fesa */
   public boolean select(Viewer viewer, Object parentElement, Object element) {
      if(element instanceof IFile) {
         IFile f = (IFile)element;
         return f.getName().matches(ACCEPTED_FILE_EXTENSIONS);
      }
      // Projects, folders and other non-file elements always pass.
      return true;
   }

}
