/*
 * Adds a search field to an Eclipse toolbar. fill places an SWT Text control inside a separator
 * tool item and sizes it from the font. Releasing Enter in the field opens a FESA Wiki search for
 * the typed text through PluginUtils.openUrl. setFocus works only after fill has created the
 * field.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool bar item with a search box that searches the FESA Wiki.
 */
public class WikiSearch extends ContributionItem {
    private static final Logger LOGGER = LoggerFactory.getLogger(WikiSearch.class);

    /**
     * Null until fill runs; the key listener and setFocus both read it.
     */
    private Text searchBox;

    /**
     * Passed to ContributionItem as this item's id.
     */
    public static String ID = "FESAwikisearch";
    private final String WIKI_SEARCH_HINT = "Search FESA Wiki";
    private final String WIKI_SEARCH_URL = "https://docs.example/wiki/FESA/WebSearch?search=";
    private final String WIKI_SEARCH_URL_SCOPE = "&scope=all&web=FESA";

    public WikiSearch() {
        super(ID);
    }

    @Override
    public void fill(ToolBar parent, int index) {
        ToolItem separator = new ToolItem(parent, SWT.SEPARATOR);
        searchBox = new Text(parent, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
        searchBox.setMessage(Messages.get(Message.SEARCH_FESAWIKI));
        searchBox.setToolTipText(Messages.get(Message.SEARCH_FESAWIKI_HELP));

        // The width equals 30 average characters of the field's font. The GC is disposed right
        // after measuring because it holds a native resource.
        int columns = 30;
        GC gc = new GC(searchBox);
        FontMetrics fm = gc.getFontMetrics();
        int width = columns * fm.getAverageCharWidth();
        int height = fm.getHeight();
        gc.dispose();
        searchBox.setSize(searchBox.computeSize(width, height));
        // The separator item gets the same width and hosts the text control, which is how SWT
        // places a non-button control in a toolbar.
        separator.setWidth(width);
        separator.setControl(searchBox);

        searchBox.addKeyListener(new KeyListener() {

            @Override
            public void keyReleased(KeyEvent event) {
                // Key code 13 is carriage return, so the search fires when Enter is released;
                // empty text opens nothing.
                if (event != null && event.keyCode == 13) {
                    String searchText = searchBox.getText();
                    if (!searchText.isEmpty()) {
                        // The address is the base URL, then the typed text as entered, then the
                        // scope suffix.
                        String url = WIKI_SEARCH_URL + searchText + WIKI_SEARCH_URL_SCOPE;
                        PluginUtils.openUrl(url, WIKI_SEARCH_HINT);
                    }
                }
            }

            @Override
            public void keyPressed(KeyEvent event) {
            }
        });
    }

    /**
     * Sets the focus on the search box and selects its text.
     */
    public void setFocus() {
        // Selecting all text lets a new query replace the previous one when typing starts.
        searchBox.setFocus();
        searchBox.selectAll();
    }
}
