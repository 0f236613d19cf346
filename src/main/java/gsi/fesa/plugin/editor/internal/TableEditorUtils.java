/*
 * Helpers for the '{a,b,c}' array strings used by the detailed status editor: stripping and adding
 * braces, splitting, reading '#j' indices, and inserting or removing array entries.
 */
package gsi.fesa.plugin.editor.internal;

/**
 * Provides utility methods to be used in conjunction with the detailed status table editor.
 *
 */
public class TableEditorUtils {
	
	private static final String COMMA = ",";
	private static final String OPEN_BRACKET = "{";
	private static final String CLOSE_BRACKET = "}";
	private static final String HASH_TAG = "#";
	
	/**
	 * Drops the first and last characters without checking them; for example '{a,b}' becomes
	 * 'a,b'.
	 */
	public static String removeCurlyBrackets(String s) {
		return s.substring(1, s.length() - 1);
	}
	
	/**
	 * Braces are stripped only when both appear, so 'a,b' and '{a,b}' both give ['a','b'].
	 */
	public static String[] separateEntries(String s) {
		if (s.contains(OPEN_BRACKET) && s.contains(CLOSE_BRACKET)) {
			return removeCurlyBrackets(s).split(COMMA);	
		}
		return s.split(COMMA);
	}
	
	/**
	 * '#12' gives 12; a string without '#' gives -1.
	 */
	public static int getNumber(String s) {
		if (s.contains(HASH_TAG)) {
			return Integer.valueOf(s.substring(1,s.length()));
		}
		return -1;	
	}
	
	public static String buildStringArray(String[] entries) {
		String sa = OPEN_BRACKET;
			
		for (int i = 0; i < entries.length; i++) {
			sa += entries[i];
			if (i != entries.length -1) {
				sa += COMMA;
			}
		}
		
		sa += CLOSE_BRACKET;
		
		return sa;
	}
	
	/**
	 * Returns a new array one entry longer; for example ['a','c'] with 'b' at index 1 gives
	 * ['a','b','c']. The index may range from 0 to the array length.
	 */
	public static String[] insertElement(String[] original, String element, int index) {
	    int length = original.length;
	    String[] destination = new String[length + 1];
	    System.arraycopy(original, 0, destination, 0, index);
	    destination[index] = element;
	    System.arraycopy(original, index, destination, index + 1, length - index);
	    return destination;
	}
	
	/**
	 * Returns a new array one entry shorter, skipping the entry at index.
	 */
	public static String[] removeElement(String[] original, int index) {
	    int length = original.length;
	    String[] destination = new String[length - 1];
	    
	    for (int i = 0, j = 0; i < length; i++) {
	    	if (i != index) {
	    		destination[j] = original[i];
	    		j++;
	    	}
	    }

	    return destination;
	}
}
