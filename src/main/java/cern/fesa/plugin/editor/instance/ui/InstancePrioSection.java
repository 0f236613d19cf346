/*
 * Builds the "Prio management" section. Each non-empty thread list of a PrioManagement becomes one
 * titled group, added by a ThreadSection to the section's single-column client composite. Empty
 * lists produce no group, so a unit with no threads shows only the section title.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.core.PrioManagement;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class InstancePrioSection {

	private PrioManagement prio;
	private Composite parent;
	private FormToolkit toolkit;
	private Section section;
	private InstanceGraphicalEditor editor;

	public InstancePrioSection(PrioManagement prio, Composite parent, FormToolkit toolkit,
			InstanceGraphicalEditor editor) {
		this.prio = prio;
		this.parent = parent;
		this.toolkit = toolkit;
		this.editor = editor;
		this.section = createSection();
	}

	public Section getSection() {
		return section;
	}

	private Section createSection() {
		Section s = toolkit.createSection(parent, Section.TITLE_BAR);
		s.setText("Prio management");
		s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite comp = toolkit.createComposite(s);
		comp.setLayout(new GridLayout());
		s.setClient(comp);

		// A single ThreadSection, holding the toolkit and editor, builds all three groups in this
		// fixed order.
		ThreadSection ts = new ThreadSection(toolkit, editor);
		if (!prio.getConcurrencyLayerThreads().isEmpty()) {
			ts.threadGroup("Concurrency layers", prio.getConcurrencyLayerThreads(), comp);
		}
		if (!prio.getCommonEventSourceThreads().isEmpty()) {
			ts.threadGroup("Common event sources", prio.getCommonEventSourceThreads(), comp);
		}
		if (!prio.getCommonManagementThreads().isEmpty()) {
			ts.threadGroup("Common management", prio.getCommonManagementThreads(), comp);
		}

		return s;
	}
}
