/*
 * Checks the editor platform's structured XML model against a copy of a device file in a temporary
 * folder. Each test opens the model for edit through the model manager over a proxied workspace
 * file and releases it in a finally block, so the manager's hold on it is dropped even when an
 * assertion fails. The first test changes the DOM inside one recorded change, saves, checks text
 * offsets and undoes. The second edits the raw text and reads the schema's content model through a
 * model query.
 */
package cern.fesa.plugin.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.document.NodeImpl;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The structured model of an XML file: DOM and text in step, save, undo, and the content model of the schema.
 */
public class WstModelTest {

	/**
	 * A fresh folder for each test; copy() places resources here, so a test that also copies
	 * device.xsd has it beside device.xml.
	 */
	@TempDir
	Path dir;

	@Test
	public void editedElementReachesSavedFileAndUndoRestoresIt() throws Exception {
		File xml = copy("device.xml");
		String original = Files.readString(xml.toPath());
		IFile file = file(xml);
		IDOMModel model = (IDOMModel) StructuredModelManager.getModelManager().getModelForEdit(file);
		try {
			Element field = (Element) model.getDocument().getElementsByTagName("field").item(0);
			// Recording with the same requester on both ends groups the attribute change and the
			// appended child into one undoable command, so the single undo() below reverts both.
			model.beginRecording(this);
			field.setAttribute("type", "int32_t");
			Element scalar = model.getDocument().createElement("scalar");
			field.appendChild(scalar);
			model.endRecording(this);
			assertTrue(model.isDirty());
			model.save(file);

			String saved = Files.readString(xml.toPath());
			// The self-closing field must become an open and close pair around the new child,
			// while every other character, including the wide spacing before type, stays as it
			// was.
			assertEquals(original.replace("<field name=\"current\"   type=\"double\"/>",
					"<field name=\"current\"   type=\"int32_t\"><scalar/></field>"), saved);
			// The new node's start offset must equal its position in the saved text, and an offset
			// two characters into <scalar/> must map back to that same element, so DOM and text
			// agree.
			assertEquals(saved.indexOf("<scalar/>"), ((NodeImpl) scalar).getStartOffset());
			assertEquals(scalar, model.getIndexedRegion(saved.indexOf("<scalar/>") + 2));

			// Undo and then save again: the file must match the original exactly, and the DOM
			// objects held from before must show the reverted state.
			model.getUndoManager().undo();
			model.save(file);
			assertEquals(original, Files.readString(xml.toPath()));
			assertEquals("double", field.getAttribute("type"));
			assertFalse(field.hasChildNodes());
			// An ampersand in XML text must be written escaped, so this checks that the text still
			// decodes to a plain ampersand after the round trip.
			assertEquals("Power & current", model.getDocument().getElementsByTagName("description").item(0).getTextContent());
		} finally {
			model.releaseFromEdit();
		}
	}

	@Test
	public void textEditIsReadIntoTheDomAndSchemaTellsAllowedChildren() throws Exception {
		// Copied only so the schema sits beside device.xml; the returned file is not needed.
		copy("device.xsd");
		IDOMModel model = (IDOMModel) StructuredModelManager.getModelManager().getModelForEdit(file(copy("device.xml")));
		try {
			Element device = model.getDocument().getDocumentElement();
			Element field = (Element) device.getElementsByTagName("field").item(0);
			String text = model.getStructuredDocument().get();
			// Replaces the seven characters after the opening quote of "current" in the text
			// buffer; if that quote is at i, the range i+1 to i+7 becomes voltage. The field
			// element fetched earlier must show the new name without being fetched again.
			model.getStructuredDocument().replace(text.indexOf("\"current\"") + 1, "current".length(), "voltage");
			assertEquals("voltage", field.getAttribute("name"));

			ModelQuery query = ModelQueryUtil.getModelQuery(model);
			CMElementDeclaration declaration = query.getCMElementDeclaration(device);
			List<String> children = new ArrayList<String>();
			// Collects the names of the child elements the schema allows under device, in the
			// order the content model returns them.
			for (CMNode child : query.getAvailableContent(device, declaration, ModelQuery.INCLUDE_CHILD_NODES)) {
				children.add(child.getNodeName());
			}
			assertEquals(List.of("description", "field", "notes"), children);
			CMNode description = query.getCMNode(device.getElementsByTagName("description").item(0));
			// The position after the last child; at that point the schema refuses description but
			// accepts another field.
			int end = device.getChildNodes().getLength();
			assertFalse(query.canInsert(device, description, end, ModelQuery.VALIDITY_STRICT));
			assertTrue(query.canInsert(device, query.getCMNode(field), end, ModelQuery.VALIDITY_STRICT));
			// The values the schema allows for field's type attribute, in the order the schema
			// gives them.
			assertEquals(List.of("int32_t", "double"),
					List.of(query.getPossibleDataTypeValues(field, query.getCMNode(field.getAttributeNode("type")))));
		} finally {
			model.releaseFromEdit();
		}
	}

	/**
	 * Copies a classpath resource under /wst/ into the temp folder, replacing any earlier copy. A
	 * missing resource yields a null stream, and the copy then fails.
	 */
	private File copy(String name) throws Exception {
		Path target = dir.resolve(name);
		try (InputStream in = getClass().getResourceAsStream("/wst/" + name)) {
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
		}
		return target.toFile();
	}

	/** A workspace file over a file of the file system, with the members the model uses. */
	private static IFile file(File file) {
		return (IFile) Proxy.newProxyInstance(WstModelTest.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> {
					// Dispatches on the method name only. getContents and setContents read and
					// write the real file, getCharset reports UTF-8 and getLocation gives the
					// absolute path. hashCode follows the file, equals holds only for this same
					// proxy, and any other call returns the file's path string.
					switch (method.getName()) {
					case "getContents":
						return Files.newInputStream(file.toPath());
					case "getCharset":
						return StandardCharsets.UTF_8.name();
					case "getLocation":
						return IPath.fromOSString(file.getAbsolutePath());
					case "exists":
						return file.exists();
					case "setContents":
						// args[0] holds the new contents; copying it over the file with
						// REPLACE_EXISTING is what makes a save show up on disk.
						Files.copy((InputStream) args[0], file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						return null;
					case "hashCode":
						return file.hashCode();
					case "equals":
						return args[0] == proxy;
					default:
						return file.toString();
					}
				});
	}
}
