package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.xml.XmlUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.wst.xml.core.internal.document.CommentImpl;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Comment the given list of nodes (or uncomment when the toggle is false)
 */
public class ToggleCommentAction extends BaseAction {
    
    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ToggleCommentAction.class);
    
    /** Name of the check insertion. */
    private static final String TOGGLE_COMMENT = "Toggle Comment";
    
    /**
     * Holds Elements when commenting and CommentImpl nodes when uncommenting. run() casts each
     * entry to the type the toggle implies.
     */
    private final List list;
    
    private final boolean toggle;

    /**
     * Create an instance on the indicated manager for a single node.
     * 
     * @param manager
     *            The manager.
     * @param node The node
     * @param toggle If true, the node will be commented, if not it will be uncommented
     */
    public ToggleCommentAction(final AbstractNodeActionManager manager, final Node node, boolean toggle) {
        super(manager, TOGGLE_COMMENT);
        
        list = Collections.singletonList(node);
        this.toggle = toggle;
    }
    
    /**
     * Create an instance on the indicated manager for multiple nodes.
     * @param manager The manager
     * @param list The list of nodes
     * @param toggle If true, the node will be commented, if not it will be uncommented
     */
    public ToggleCommentAction(final AbstractNodeActionManager manager, final List list, boolean toggle) {
    	super(manager, TOGGLE_COMMENT);
    	
    	this.list = list;
    	this.toggle = toggle;
    }

    /** {@inheritDoc} */
    public String getUndoDescription() {
        return TOGGLE_COMMENT;
    }
    
    /** {@inheritDoc} */
    @Override
    public void run() {
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);

            Iterator i = list.iterator();
            while (i.hasNext()) {
                //If toggle -> comment the element
            	try {
            		// i.next() is called inside each branch, so every pass consumes exactly one
            		// entry.
            		if(toggle == true) {
                		Element element = (Element) i.next();
                		// The comment text is the element's serialized markup, which is what the
                		// uncomment branch later puts back into the source.
                		Comment comment = element.getOwnerDocument().createComment(XmlUtils.nodeToString(element));
                		Node parent = element.getParentNode();
                		parent.replaceChild(comment, element);
                	}//If not -> replace the comment by its content
                	else {
                		CommentImpl comment = (CommentImpl) i.next();
                		// Uncommenting edits the source text, not the DOM. The whole comment span,
                		// delimiters included, is replaced by its content, so the parser rebuilds
                		// the original elements. For example, offsets 40 to 95 give length 55.
                		int start = comment.getStartOffset();
                		int length = comment.getEndOffset() - start;
                		comment.getStructuredDocument().replace(start, length, comment.getNodeValue());
                	}
                } catch (DOMException | TransformerFactoryConfigurationError | TransformerException | BadLocationException e) {
                	LOGGER.error("could not comment nodes: {}",e.getMessage());
                }
            }

            manager.endNodeAction(this);
        }
    }
}
