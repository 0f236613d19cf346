/*
 * Validates a batch of FESA files as a workspace job, leaving one marker per reported problem on
 * each file. For every file a FesaDocument is loaded, then isValid opens the shared editor model,
 * lets the fixer edit it as one undoable recording and saves it when it changed. It then validates
 * only if fixing reported no error, and replaces the file's FESA markers with ones built from the
 * resulting list. An exception thrown for one file is stored in failures and the loop goes on, and
 * the base class turns that into the returned status. If any file came back invalid, the Problems
 * view is shown afterwards on the UI thread.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.core.SchemaHelper;
import cern.fesa.plugin.marker.FesaMarker;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.document.AttrImpl;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.core.internal.document.NodeImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.eclipse.xsd.XSDIdentityConstraintDefinition;
import org.eclipse.xsd.XSDXPathDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ValidationJob extends BaseJob {

	private static final Logger LOGGER = LoggerFactory.getLogger(ValidationJob.class);

	private static final String JOB_NAME = "FESA validation job";
	/**
	 * Looked up once from the ServiceLocator and shared by every instance of this job and its
	 * subclasses.
	 */
	protected static final DocumentFixer DOCUMENT_FIXER = ServiceLocator.getService(DocumentFixer.class);
	protected static final Validator VALIDATOR = new Validator();

	public ValidationJob(List<IFile> fesaFiles) {
		this(JOB_NAME, fesaFiles);
	}

	public ValidationJob(String name, List<IFile> fesaFiles) {
		super(name, fesaFiles);
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		// Set only when a file validates with errors; a file that throws does not set it, so it
		// alone never brings up the Problems view.
		boolean hasErros = false;
		try {
			// Total work equals the file count, and each file gets a SubProgressMonitor worth one
			// unit, which isValid splits into two steps.
			monitor.beginTask(Messages.get(Message.VALIDATION_PROCESS) + " ...",  fesaFiles.size());
			for ( IFile f : fesaFiles ) {
				try {
					FesaDocument d = new FesaDocument(f.getLocationURI());
					if (isValid(f, d, new SubProgressMonitor(monitor, 1))) {
						LOGGER.info("{} is valid", f.getName());
					} else {
						LOGGER.error("{} is not valid", f.getName());
						hasErros = true;
					}
					// Refreshes just this file at depth zero, since fixing may have saved new
					// content to it.
					f.refreshLocal(IResource.DEPTH_ZERO, null);
				} catch (Exception e) {
					// Recorded against the file rather than thrown, so the remaining files are
					// still processed.
					this.failures.put(f, e);
				}
			}
			return computeReturnStatus();
		} finally {
			if (hasErros){
				// Workbench pages may only be touched on the display thread, so the view switch is
				// queued there while the job carries on.
				Display.getDefault().asyncExec( new Runnable() {
					@Override
					public void run() {
						IWorkbenchPage activepage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						// Null when the Problems view is not open in this page; then nothing is
						// activated.
						IViewPart pbv = activepage.findView("org.eclipse.ui.views.ProblemView");
						if (pbv!=null) {
							activepage.activate(pbv);
							// Activating the view puts it in front, and activating the editor
							// again hands focus back to where the user was typing.
							activepage.activate(activepage.getActiveEditor());

						}
					}
				});
			}
	    // In the finally block so the monitor is closed even if something outside the per-file
	    // catch throws.
	    monitor.done();
		}
	}

	/**
	 * Checks if the given file is a valid fesa document.
	 *
	 * @param fesaFile
	 *            a fesa file
	 * @param fesaDocument
	 *            the fesa document loaded from the file
	 * @param monitor
	 *            to report progress and allow cancellation
	 *
	 * @return whether the file is valid with regard to its schema.
	 */
	protected boolean isValid(IFile fesaFile, FesaDocument fesaDocument, IProgressMonitor monitor) throws IOException,
			CoreException {

		// A null monitor is allowed and replaced by one that ignores progress.
		IProgressMonitor mon = monitor;
		if (mon == null) {
			mon = new NullProgressMonitor();
		}
		// Runs at the start of every call, so with the flag set the view is cleared once per file.
		if (LabParameters.VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS) {
			PluginUtils.clearEclipseProblemsView();
		}
		// Two units: one for fixing, one for validating and updating markers.
		mon.beginTask(Messages.get(Message.VALIDATION_PROCESS) + " " + fesaFile.getName(), 2);

		mon.subTask(Messages.get(Message.FIXING_PROCESS) + " " + fesaFile.getName());
		IModelManager modelManager = StructuredModelManager.getModelManager();
		// Each getModelForEdit must be matched by the releaseFromEdit in the outer finally, or the
		// shared model stays checked out.
		IStructuredModel model = modelManager.getModelForEdit(fesaFile);
		try {
			FesaDocumentError error = null;
			DocumentFixer.FixResult result = null;
			try {
				// Paired with changedModel in the inner finally so model listeners see all of the
				// fixer's edits as one change.
				model.aboutToChangeModel();
				FesaEntity entity = FesaEntityFactory.newFesaEntity(((IDOMModel) model).getDocument());
				// Everything the fixer changes after this point forms one recorded command, so a
				// single undo reverts the whole fix.
				model.beginRecording(this, Messages.get(Message.FIXING_PROCESS));
				result = DOCUMENT_FIXER.fix(entity, fesaFile.getParent().getLocation().toFile());
			} catch (FesaXmlException e) {
				error = new FesaDocumentError(e);
			} catch (Exception e) {
				error = new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, "Could not fix document: " + e.getMessage());
			} finally {
				model.endRecording(this);
				// fix is the last call in the try block, so a non-null result means nothing threw,
				// and its error, null on success, decides what happens next.
				if (result != null) {
					error = result.error;
				}
				// Saves only when the model changed; if fixing reported an error the recorded
				// edits are undone first, so the saved content is the undone state.
				if (model.isDirty()) {
					if (error != null) {
						model.getUndoManager().undo();
					}
					model.save(fesaFile);
				}
				model.changedModel();
			}

			mon.worked(1);
			List<FesaDocumentError> errors = null;

			// A fix error stops validation, and that single error becomes the only item turned
			// into a marker.
			if (error == null) {
				mon.subTask(Messages.get(Message.VALIDATION_PROCESS) + " " + fesaFile.getName());
				errors = VALIDATOR.validate(fesaDocument, false);
			} else {
				errors = Collections.singletonList(error);
			}

			if (LabParameters.VALIDATION_RESULTS_ON_FESA_CONSOLE) {
				PluginUtils.printValidationResultsToConsole(errors);
			}
			updateMarkers(fesaFile, model, errors);
			mon.worked(1);

			// The result comes from Validator.containsError on the list, not from whether the list
			// is empty.
			return !Validator.containsError(errors);
		} finally {
			model.releaseFromEdit();
			mon.done();
		}

	}

	/**
	 * Only builds the exception naming the file; it is not thrown here.
	 */
	protected FesaException invalidDocumentException(IFile file) {
		return new FesaException("Document " + file.getName() + " is not valid");
	}

	/**
	 * Deletes only markers of exactly the FESA type on this file (no subtypes, depth zero); a
	 * failed delete is logged and new markers are still created, and a failure on one error skips
	 * only that marker.
	 */
	private void updateMarkers(IFile fesaFile, IStructuredModel model, List<FesaDocumentError> errors) {
		try {
			fesaFile.deleteMarkers(FesaMarker.TYPE, false, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			LOGGER.error(e.getMessage());
		}

		for (FesaDocumentError error : errors) {
			try {
				createMarker(fesaFile, model, error);
			} catch (Exception e) {
				LOGGER.error("could not create marker for " + error);
			}
		}

	}

	/**
	 * Finds the most precise node for the marker: first the node picked by the error's XPath,
	 * then, for identity-constraint errors, the exact attribute or element holding the offending
	 * value. Failing that, the node at the reported line and column replaces the XPath node, and
	 * if no node is found the marker carries only the line.
	 */
	private IMarker createMarker(IFile file, IStructuredModel model, FesaDocumentError error) throws CoreException {
		NodeImpl hintNode = null;
		if (model instanceof IDOMModel) {
			Document document = ((IDOMModel) model).getDocument();
			if (error.xPath != null) {
				try {
					hintNode = (NodeImpl) XPathAPI.selectSingleNode(document, error.xPath);
				} catch (TransformerException e) {
					LOGGER.debug("Could not get location for marker", e);
				}
			}
			try {
				FesaEntity entity = FesaEntityFactory.newFesaEntity(document);
				// False whenever the XPath found nothing, because a null hintNode is not an
				// Element.
				if (error.isIdentityConstraintError() && hintNode instanceof Element) {
					XSDIdentityConstraintDefinition def = SchemaHelper.findIdentityConstraint((Element) hintNode,
							error.violatedKey);
					if (def != null) {
						// search for a location using the incorrectValue
						List<org.w3c.dom.Node> candidates = entity.getNodes(hintNode, def.getSelector().getValue());
						// find part with incorrect value
						for (org.w3c.dom.Node candidate : candidates) {
							for (XSDXPathDefinition field : def.getFields()) {
								List<org.w3c.dom.Node> values = entity.getNodes(candidate, field.getValue());
								for (Node v : values) {
									// The match must be exact: an attribute's value or an
									// element's full text content equal to incorrectValue.
									if ((v instanceof AttrImpl && ((AttrImpl) v).getValue().equals(error.incorrectValue))
											|| (v instanceof Element && ((ElementImpl) v).getTextContent().equals(error.incorrectValue))) {
										return FesaMarker.create(file, error, (NodeImpl) v);
									}
								}
							}

						}
					}
				}
			} catch (FesaException e) {
				LOGGER.debug("Could not get precise location for marker", e);
			}
			// -1 in either field means the position is unknown, and the XPath node (possibly null)
			// is kept.
			if (error.lineNumber != -1 && error.columnNumber != -1) {
				try {
					IRegion region = model.getStructuredDocument().getLineInformation(error.lineNumber - 1);
					NodeImpl node = (NodeImpl) model.getIndexedRegion(region.getOffset() + error.columnNumber - 2);
					if (node != null) {
						// A node found at that offset wins over the XPath node; null keeps the
						// earlier one.
						hintNode = node;
					}
				} catch (BadLocationException e) {
					// ignore
				}
			}
		}

		// hintNode may still be null here, giving a marker with line number only.
		return FesaMarker.create(file, error, hintNode);
	}

	@Override
	protected ISchedulingRule createJobRule() {
		return fesaFilesRule();
	}

}
