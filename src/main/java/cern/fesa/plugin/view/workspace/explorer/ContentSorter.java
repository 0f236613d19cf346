/*
 * Orders entries in a JFace viewer so that files whose names end in one of the listed fesa
 * extensions come before all other files; every other pair of elements, including two fesa files,
 * is ordered by the resource name comparator.
 */
package cern.fesa.plugin.view.workspace.explorer;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.ui.views.navigator.ResourceComparator;

/**
 * Regroup the fesa file to be first show on the viewer.
 */
public class ContentSorter extends ViewerSorter {

   /**
    * Fallback ordering by resource name, used for every pair not settled by the fesa test.
    */
   private ResourceComparator resourceComparator = new ResourceComparator(ResourceComparator.NAME);

   public int compare(Viewer viewer, Object e1, Object e2) {
      if(e1 instanceof IFile && e2 instanceof IFile) {
         // The name may only contain letters, digits, underscores, hyphens and dots before the
         // extension, so a name like my class.design does not match and sorts with ordinary files.
         boolean isf1Fesa = ((IFile)e1).getName().matches("([A-Za-z0-9_-]|\\.)+\\.(design|deploy|instance|xmldoc|subset|deploysubset|instancesubset)");
         boolean isF2Fesa = ((IFile)e2).getName().matches("([A-Za-z0-9_-]|\\.)+\\.(design|deploy|instance|xmldoc|subset|deploysubset|instancesubset)");
         if(isf1Fesa && !isF2Fesa) return -1;
         if(!isf1Fesa && isF2Fesa) return 1;
      }
      return resourceComparator.compare(viewer, e1, e2);
   }
}
