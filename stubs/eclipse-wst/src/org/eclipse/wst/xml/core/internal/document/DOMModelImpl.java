// Stand-in for Eclipse WST: the structured model of an XML text, whose DOM and text are kept in step both ways.
package org.eclipse.wst.xml.core.internal.document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.sse.core.internal.model.ModelManagerImpl;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.undo.IStructuredTextUndoManager;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.contentmodel.modelqueryimpl.ModelQueryImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * The model of an XML text. A change of the text is read into the DOM at once; a change of the DOM (a node inserted
 * or removed, an attribute or a text changed) rewrites the text of the changed node at once. The changes of the text
 * are recorded for undo, all those between {@link #beginRecording(Object)} and {@link #endRecording(Object)} as one.
 */
public class DOMModelImpl implements IDOMModel {

	private static final String OFFSETS = DOMModelImpl.class.getName() + ".offsets";
	private static final int[] NO_OFFSETS = { -1, -1, -1, 0 };

	private final ModelManagerImpl manager;
	private final IStructuredDocument structuredDocument;
	private final DocumentImpl document;
	private final String baseLocation;
	private final Deque<List<String[]>> undoStack = new ArrayDeque<List<String[]>>();
	private final IDocumentListener textListener = new IDocumentListener() {
		@Override
		public void documentAboutToBeChanged(DocumentEvent event) {
			if (!undoing) {
				try {
					record(event.getOffset(), structuredDocument.get(event.getOffset(), event.getLength()),
							event.getText() == null ? "" : event.getText());
				} catch (BadLocationException e) {
					// the change itself fails on it
				}
			}
		}

		@Override
		public void documentChanged(DocumentEvent event) {
			dirty = true;
			readText();
		}
	};
	private final EventListener domListener = new EventListener() {
		@Override
		public void handleEvent(Event event) {
			if (!syncing) {
				Node target = (Node) event.getTarget();
				if ("DOMNodeRemoved".equals(event.getType())) {
					forget(target);
				} else if ("DOMAttrModified".equals(event.getType())) {
					int[] o = getOffsets(target);
					if (o[0] >= 0) {
						setOffsets(target, o[0], o[1], o[2])[3] = 1;
					}
				} else {
					writeText(target);
				}
			}
		}
	};
	private List<String[]> recording;
	private int recordingDepth;
	private boolean undoing;
	private boolean syncing;
	private boolean dirty;
	private int prologEnd;
	private ModelQuery modelQuery;

	/**
	 * @param manager the manager that shares the model
	 * @param structuredDocument the text
	 * @param baseLocation the file system path of the file, against which the schema location is resolved; or null
	 */
	public DOMModelImpl(ModelManagerImpl manager, IStructuredDocument structuredDocument, String baseLocation) {
		this.manager = manager;
		this.structuredDocument = structuredDocument;
		this.baseLocation = baseLocation;
		this.document = new DocumentImpl(this);
		if (baseLocation != null) {
			document.setDocumentURI(new File(baseLocation).toURI().toString());
		}
		for (String type : new String[] { "DOMSubtreeModified", "DOMNodeRemoved", "DOMAttrModified" }) {
			((EventTarget) document).addEventListener(type, domListener, false);
		}
		readText();
		structuredDocument.addDocumentListener(textListener);
	}

	/**
	 * @return the file system path of the model's file, or null
	 */
	public String getBaseLocation() {
		return baseLocation;
	}

	/**
	 * @return the model query that answers from the schema of the document
	 */
	public synchronized ModelQuery getModelQuery() {
		if (modelQuery == null) {
			modelQuery = new ModelQueryImpl(this);
		}
		return modelQuery;
	}

	/**
	 * Stops following the text; called by the manager when the last user released the model.
	 */
	public void dispose() {
		structuredDocument.removeDocumentListener(textListener);
	}

	@Override
	public IDOMDocument getDocument() {
		return document;
	}

	@Override
	public IStructuredDocument getStructuredDocument() {
		return structuredDocument;
	}

	@Override
	public void aboutToChangeModel() {
		// the DOM and the text are kept in step with every single change, nothing waits for the end of a series
	}

	@Override
	public void changedModel() {
		// see aboutToChangeModel
	}

	@Override
	public void beginRecording(Object requester) {
		beginRecording(requester, null);
	}

	@Override
	public synchronized void beginRecording(Object requester, String label) {
		if (recordingDepth++ == 0) {
			recording = new ArrayList<String[]>();
		}
	}

	@Override
	public synchronized void endRecording(Object requester) {
		if (recordingDepth > 0 && --recordingDepth == 0) {
			if (!recording.isEmpty()) {
				undoStack.push(recording);
			}
			recording = null;
		}
	}

	@Override
	public IStructuredTextUndoManager getUndoManager() {
		return new IStructuredTextUndoManager() {
			@Override
			public void undo() {
				final List<String[]> changes;
				synchronized (DOMModelImpl.this) {
					changes = undoStack.poll();
				}
				if (changes != null) {
					inDisplayThread(new Runnable() {
						@Override
						public void run() {
							undoing = true;
							try {
								for (int i = changes.size() - 1; i >= 0; i--) {
									String[] c = changes.get(i);
									int offset = Integer.parseInt(c[0]);
									structuredDocument.replace(offset, c[2].length(), c[1]);
								}
							} catch (BadLocationException e) {
								throw new IllegalStateException("Undo does not fit the text", e);
							} finally {
								undoing = false;
							}
						}
					});
				}
			}
		};
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void setDirtyState(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public void save(IFile file) throws IOException, CoreException {
		ByteArrayInputStream content = new ByteArrayInputStream(structuredDocument.get().getBytes(file.getCharset()));
		if (file.exists()) {
			file.setContents(content, true, true, null);
		} else {
			file.create(content, true, null);
		}
		dirty = false;
	}

	@Override
	public void releaseFromEdit() {
		manager.release(this, true);
	}

	@Override
	public void releaseFromRead() {
		manager.release(this, false);
	}

	@Override
	public IndexedRegion getIndexedRegion(int offset) {
		IndexedRegion found = null;
		Node parent = document;
		boolean deeper = true;
		while (deeper) {
			deeper = false;
			for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
				int[] o = getOffsets(c);
				if (o[0] <= offset && offset < o[1]) {
					found = (IndexedRegion) c;
					parent = c;
					deeper = true;
					break;
				}
			}
		}
		return found;
	}

	private synchronized void record(int offset, String oldText, String newText) {
		String[] change = { Integer.toString(offset), oldText, newText };
		if (recording != null) {
			recording.add(change);
		} else {
			undoStack.push(new ArrayList<String[]>(List.<String[]> of(change)));
		}
	}

	private void readText() {
		syncing = true;
		try {
			prologEnd = XMLModelParser.read(document, structuredDocument.get());
		} finally {
			syncing = false;
		}
	}

	/**
	 * Rewrites the text of a node whose children or attributes changed.
	 */
	private void writeText(Node changed) {
		Node node = changed;
		while (node != document && (node == null || getOffsets(node)[0] < 0)) {
			if (node == null) {
				return;
			}
			node = node.getParentNode();
		}
		String text = structuredDocument.get();
		int start = 0;
		int end = text.length();
		String newText;
		if (node == document) {
			newText = XMLGeneratorImpl.generateDocument(document, text, prologEnd);
		} else {
			start = getOffsets(node)[0];
			end = getOffsets(node)[1];
			newText = XMLGeneratorImpl.generate(node, text);
		}
		// replace only what differs, so that the caret and the undo stay small
		int prefix = 0;
		while (start + prefix < end && prefix < newText.length() && text.charAt(start + prefix) == newText.charAt(prefix)) {
			prefix++;
		}
		int suffix = 0;
		while (end - suffix > start + prefix && newText.length() - suffix > prefix
				&& text.charAt(end - suffix - 1) == newText.charAt(newText.length() - suffix - 1)) {
			suffix++;
		}
		final int offset = start + prefix;
		final int length = end - suffix - offset;
		final String replacement = newText.substring(prefix, newText.length() - suffix);
		inDisplayThread(new Runnable() {
			@Override
			public void run() {
				try {
					structuredDocument.replace(offset, length, replacement);
				} catch (BadLocationException e) {
					throw new IllegalStateException("Node out of the text", e);
				}
			}
		});
	}

	/**
	 * Runs a change of the text in the display thread when a workbench shows it, otherwise here.
	 */
	private static void inDisplayThread(Runnable change) {
		if (PlatformUI.isWorkbenchRunning() && Display.getCurrent() == null) {
			Display.getDefault().syncExec(change);
		} else {
			change.run();
		}
	}

	/**
	 * Forgets the offsets of a node taken out of the tree, so that it is written anew wherever it goes.
	 */
	private static void forget(Node node) {
		node.setUserData(OFFSETS, null, null);
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			attributes.item(i).setUserData(OFFSETS, null, null);
		}
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			forget(c);
		}
	}

	/**
	 * @param node a node of a model
	 * @return its start, end, start-tag end offsets and whether its start tag must be rewritten (1) or not (0); all
	 *         offsets -1 for a node that is not (yet) in the text
	 */
	static int[] getOffsets(Node node) {
		int[] o = (int[]) node.getUserData(OFFSETS);
		return o != null ? o : NO_OFFSETS;
	}

	static int[] setOffsets(Node node, int start, int end, int tagEnd) {
		int[] o = { start, end, tagEnd, 0 };
		node.setUserData(OFFSETS, o, null);
		return o;
	}
}
