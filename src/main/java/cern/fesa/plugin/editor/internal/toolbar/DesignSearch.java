package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Search box in the toolbar of the jface table tree view, selecting the
 * nodes of the design that match the searched text
 */
public class DesignSearch extends ContributionItem implements ModifyListener,
		SelectionListener {
	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(DesignSearch.class);
	
	/** Tree viewer */
	private FesaXMLTableTreeViewer viewer;
	
	/** Search text box */
	private Text searchBox;
	
	/** List of all the found nodes */
	private List<Node> nodeList = new ArrayList<Node>(0);
	
	/** Holds the current node that has been found */
	private int nodeIndex = 0;
	
	/** Contribution item ID */
	public static String ID = "searchNode"; 

	public DesignSearch() {
		super(ID);
	}

	/** Set the treeViewer */
	public void setViewer(FesaXMLTableTreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void fill(ToolBar parent, int index) {
		ToolItem separator = new ToolItem(parent, SWT.SEPARATOR);

		searchBox = new Text(parent, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		searchBox.setMessage(Messages.get(Message.SEARCH_ELEMENT));
		searchBox.setToolTipText(Messages.get(Message.SEARCH_ELEMENT_HELP));

		// The box is 25 average characters of its own font wide. For example, a 7 px average gives
		// 175 px, and the separator hosting it gets the same width.
		int columns = 25;
		GC gc = new GC(searchBox);
		FontMetrics fm = gc.getFontMetrics();
		int width = columns * fm.getAverageCharWidth();
		int height = fm.getHeight();
		// GC holds a native resource and is disposed as soon as the metrics have been read.
		gc.dispose();
		searchBox.setSize(searchBox.computeSize(width, height));
		separator.setWidth(width);
		separator.setControl(searchBox);

		searchBox.addModifyListener(this);
		searchBox.addSelectionListener(this);

	}

	/** Set the focus within this contributionItem */
	public void setFocus() {
		searchBox.setFocus();
		searchBox.selectAll();
	}

	//This event highlights the first instance of the given value specified in the seach box
	@Override
	public void modifyText(ModifyEvent e) {
		// Blank or whitespace-only input is ignored, so the previous results and selection stay as
		// they are.
		String nodeToFind = searchBox.getText().trim();
		if(!nodeToFind.isEmpty()){
			//XPath
			String literal = toXPathLiteral(nodeToFind);
			// The union matches every attribute whose value contains the text and every element
			// whose name contains it.
			String xPathQuery = new StringBuilder("//@*[contains(.,").
				append(literal).append(")] | //*[contains(name(),").append(literal).append(")]").toString();

			FesaEntity entity;
			try {
				entity = FesaEntityFactory.newFesaEntity((IDOMDocument)viewer.getInput());
				nodeList = entity.getNodes(xPathQuery);
				//Highlight the first element if found
				if(nodeList.size() > 0){
					nodeIndex = 0;
					ISelection selection = new StructuredSelection(nodeList.get(nodeIndex));
					viewer.setSelection(selection);

				}
			} catch (FesaException ex) {
				LOGGER.error("could not search fesa entity", ex);
			}
		}
	}

	/**
	 * Quote the given text as an XPath 1.0 string literal, so that quotes in
	 * the searched text cannot alter the query
	 */
	private static String toXPathLiteral(String value) {
		if (!value.contains("'")) {
			return "'" + value + "'";
		}
		// Text containing both kinds of quote cannot be a single literal, so it is built with
		// concat.
		if (!value.contains("\"")) {
			return "\"" + value + "\"";
		}
		StringBuilder builder = new StringBuilder("concat(");
		// A limit of -1 keeps trailing empty parts, so a final apostrophe still gets its
		// separator. For example, a'b"c becomes concat('a',"'",'b"c').
		String[] parts = value.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				builder.append(",\"'\",");
			}
			builder.append('\'').append(parts[i]).append('\'');
		}
		return builder.append(')').toString();
	}

	//This event highlights all the other instance of the value that has been searched
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		if ((e.detail != SWT.ICON_CANCEL) && !nodeList.isEmpty()){
			// Enter steps to the next match and wraps to the first after the last. The cancel icon
			// does not step.
			nodeIndex = (nodeIndex + 1) % nodeList.size();
			ISelection selection = new StructuredSelection(nodeList.get(nodeIndex));
			viewer.setSelection(selection, true);
		}
	}
	@Override
	public void widgetSelected(SelectionEvent e) {	
	}
}
