package cern.fesa.plugin.editor.internal.nodeaction;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerFactoryConfigurationError;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Uncomment the given list of comments and turn them back into plain text
 */
public class UnCommentAction extends BaseAction {
    
    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ToggleCommentAction.class);
    
    /** Name of the action */
    private static final String UNCOMMENT = "Uncomment";
    
    /**
     * Entries must be Comment nodes that have a parent, since run() casts each one and replaces it
     * in its parent.
     */
    private final List list;
    
    /**
     * Create an instance on the indicated manager for a single node.
     * 
     * @param manager
     *            The manager.
     * @param node The node
     */
    public UnCommentAction(final AbstractNodeActionManager manager, final Node node) {
        super(manager, UNCOMMENT);
        
        list = Collections.singletonList(node);
    }
    
    /**
     * Create an instance on the indicated manager for multiple nodes.
     * @param manager The manager
     * @param list The list of nodes
     */
    public UnCommentAction(final AbstractNodeActionManager manager, final List list) {
    	super(manager, UNCOMMENT);
    	
    	this.list = list;
    }

    /** {@inheritDoc} */
    public String getUndoDescription() {
        return UNCOMMENT;
    }
    
    /** {@inheritDoc} */
    @Override
    public void run() {
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);

            Iterator i = list.iterator();
            while (i.hasNext()) {
                //Replace the comment by a text node holding its content
            	Comment comment = (Comment) i.next();
            	try {
                	// The content becomes one text node, so markup inside the comment stays as
                	// literal characters and is not parsed into elements.
                	Text text = comment.getOwnerDocument().createTextNode(comment.getNodeValue());
                	Node parent = comment.getParentNode();
                	parent.replaceChild(text, comment);
                } catch (DOMException | TransformerFactoryConfigurationError e) {
                	LOGGER.error("could not comment nodes: {}",e.getMessage());
                }
            }

            manager.endNodeAction(this);
        }
    }
}
