/*
 * Builds the scrolled editor page for one instantiation unit. The unit's information model goes
 * into an InstanceInfoSection on the left, and its priority-management model goes into an
 * InstancePrioSection on the right. Both sections share the caller's toolkit and editor. All
 * widgets are created from the constructor, so the getters return both sections as soon as
 * construction finishes.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.core.InstantiationUnit;
import cern.fesa.model.instance.core.PrioManagement;
import cern.fesa.model.instance.util.Information;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class InstantiationUnitForm extends ScrolledForm {

   private InstantiationUnit instance;
   private FormToolkit toolkit;
   private InstanceInfoSection information;
   private InstancePrioSection prio;
   private InstanceGraphicalEditor editor;
   
   public InstantiationUnitForm(InstantiationUnit instance, Composite parent,FormToolkit toolkit,InstanceGraphicalEditor editor) {
      super(parent, SWT.V_SCROLL);
      InstanceGraphicalEditor.initializeForm(this, toolkit);
      this.instance = instance;
      this.toolkit = toolkit;
      this.editor = editor;
      // Runs last because createForm reads the instance, toolkit and editor fields assigned just
      // above.
      createForm();
   }

   public InstanceInfoSection getInfoSection() {
      return this.information;
   }

   public InstancePrioSection getPrioSection() {
      return this.prio;
   }

   private void createForm() {
      Information info = this.instance.getInformation();
      PrioManagement prioManagement = this.instance.getPrioManagement();

      this.setText("Instance");   
      this.toolkit.decorateFormHeading(this.getForm());

      Composite comp = this.getBody();
      // Two columns, one per side panel, with equal widths not forced here; the actual split is
      // applied at the end.
      comp.setLayout(new GridLayout(2,false));
      comp.setLayoutData(new GridData(GridData.FILL_BOTH));

      //Left composite - Instance info
      Composite leftComposite = toolkit.createComposite(comp);
      leftComposite.setLayout(new GridLayout());
      leftComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
      this.information = new InstanceInfoSection(info,leftComposite,this.toolkit,this.editor);

      //Right composite - Instance prio
      Composite rightComposite = this.toolkit.createComposite(comp);
      rightComposite.setLayout(new GridLayout());
      rightComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
      this.prio = new InstancePrioSection(prioManagement,rightComposite,this.toolkit,this.editor);

      // Called only after both panels exist, since it sets layout data on each of them; 0.5 is the
      // split ratio handed to the editor helper.
      InstanceGraphicalEditor.setGridDataSplitPanels(this.getBody(),leftComposite,rightComposite,0.5);
   }
   
}
