package cern.fesa.plugin.editor.instance;

import cern.fesa.model.instance.util.Information;
import cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor;
import cern.fesa.plugin.job.ValidationJob;

import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The editor for FESA instance files. Basically, consists of the Graphical and
 * XML views.
 */
public class InstanceMultipageEditor extends MultiPageEditorPart {

  private static final Logger LOGGER = LoggerFactory.getLogger(InstanceMultipageEditor.class);

  /** Constants representing the various foreseen tabs. */
  private final int GRAPHICAL_PAGE_INDEX = 0, SOURCE_PAGE_INDEX = 1;

  /**
   * Above this number of lines the source view uses a plain text editor.
   */
  private final int MAX_INSTANCE_NUMBER_OF_LINES = 10000;

  /** The graphical editor. */
  private InstanceGraphicalEditor graphic;

  /** The text editor. */
  private TextEditor source;


  @Override
  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    super.init(site, input);
  }

  /**
   * Creates the pages of the multi-page editor.
   */
  @Override
  protected void createPages() {
    // The graphical page must exist first, because createSourceEditor reads graphic.getInstance()
    // to pick the editor type.
    createGraphicEditor();
    createSourceEditor();

    setPartName(getEditorInput().getName());

    /* Add the listener. */
    IDocument doc = source.getDocumentProvider().getDocument(getEditorInput());
    // This is attached only once both pages exist. It pushes text changes into the graphical
    // editor only while the graphical page is active.
    doc.addDocumentListener(new IDocumentListener() {

      @Override
      public void documentAboutToBeChanged(DocumentEvent event) {
        /* Do nothing. */
      }

      @Override
      public void documentChanged(DocumentEvent event) {
        /* Sync. the XML contents from the source tab with the
         * graphical one. */
        if (getActivePage() == GRAPHICAL_PAGE_INDEX) {
          graphic.setDocument(doc.get());
          /* Dirty flag is lost when setting the document to the graphical editor */
          if (source.isDirty()) {
            graphic.setDirtyFlag();
          }
        }
      }
    });
  }

  /**
   * Creates the FESA instance graphic editor page.
   */
  private void createGraphicEditor() {
    graphic = new InstanceGraphicalEditor();
    try {
      addPage(GRAPHICAL_PAGE_INDEX, graphic, getEditorInput());
      setPageText(GRAPHICAL_PAGE_INDEX, "GUI");

    } catch (PartInitException e) {
        LOGGER.error("Error setting up graphical editor", e);
    }
  }

  /**
   * Creates the source view page.
   */
  private void createSourceEditor() {
    /* Very large files get a plain text editor instead of the structured one */
    int numberOfLines = graphic.getInstance().toXMLString().split("\n").length;
    // Lines are counted on the model's serialized XML, not on the file. For example, 10001 lines
    // gets a TextEditor, while 10000 still gets a StructuredTextEditor.
    if (numberOfLines > MAX_INSTANCE_NUMBER_OF_LINES) {
      Information info = graphic.getInstance().getInformation();
      LOGGER
          .info(String.format("The instance file (%s on %s) is very large, using plain text editor instead of structured one for the source view",
              info.getDeployUnitName(), info.getFecName()));
      source = new TextEditor();
    } else {
      source = new StructuredTextEditor();
    }

    try {
      addPage(SOURCE_PAGE_INDEX, source, getEditorInput());
      setPageText(SOURCE_PAGE_INDEX, "Source");
    } catch (PartInitException e) {
		LOGGER.error("Error initializing source editor for instance file", e);
    }
  }

  @Override
  protected void pageChange(int newPageIndex) {
    /* Update the contents of the text editor depending on the page
     * which was active. */
    IDocument doc = source.getDocumentProvider().getDocument(getEditorInput());
    String docText = doc.get();
    String instanceText = graphic.getInstance().toXMLString();

    // When both texts already match, nothing is synced and neither editor is touched.
    if (!docText.equals(instanceText)) {
      if (getActivePage() == SOURCE_PAGE_INDEX) {
        // The source document is overwritten only when the graphical editor has unsaved changes.
        // Otherwise the differing source text is kept.
        if (graphic.isDirty()) {
          /* Only update it manually when the view changed. */
          doc.set(instanceText);

          // Notify the document provider of the change
          source.getDocumentProvider().changed(true);
          }
      } else if (getActivePage() == GRAPHICAL_PAGE_INDEX) {
        /* Sync. the XML contents from the source tab with the
         * graphical one. */
        graphic.setDocument(docText);
        /* Dirty flag is lost when setting the document to the graphical editor */
        if (source.isDirty()) {
          graphic.setDirtyFlag();
        }
      }
    }

    // This runs after the sync, so the page being shown already holds the updated content.
    super.pageChange(newPageIndex);
  }

  @Override
  public void doSave(IProgressMonitor monitor) {
    if (getActivePage() == GRAPHICAL_PAGE_INDEX) {
      /* If the graphic editor is active save also the contents of
       * the xml view. */
      IDocument doc = source.getDocumentProvider().getDocument(getEditorInput());
      try {
        // The whole document is replaced with the model's XML so that source.doSave writes the
        // graphical edits. From the source page, the text is saved as typed.
        doc.replace(0, doc.getLength(), graphic.getInstance().toXMLString());
      } catch (BadLocationException e) {
        LOGGER.error("Error saving instance from GUI view", e);
      }
    }
    source.doSave(monitor);
    graphic.doSave(monitor);

    // This lets the workbench re-query isDirty after both pages have saved.
    firePropertyChange(IEditorPart.PROP_DIRTY);

    /* Start a new validation check. */
    IFile fesaFile = ((IFileEditorInput) getEditorInput()).getFile();
    // A validation job is scheduled on every save. The cast above requires the input to be a file
    // editor input.
    ValidationJob job = new ValidationJob(Collections.singletonList(fesaFile));
    job.schedule();
  }

  @Override
  public void doSaveAs() {
    // isSaveAsAllowed returns false, so this only ever saves in place.
    doSave(null);
  }

  @Override
  public boolean isSaveAsAllowed() {
    return false;
  }

}
