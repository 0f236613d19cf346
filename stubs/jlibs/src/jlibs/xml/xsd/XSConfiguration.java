// Stand-in for the FESA fork of jlibs (jlibs.xml.xsd): the options with which XSPromoter generates and promotes
// instance documents of a schema. The defaults are those of XSInstance.
package jlibs.xml.xsd;

public class XSConfiguration {

    /** Whether the content model of an element is written as a comment before it (null: where it helps). */
    public Boolean showContentModel = null;

    /** Whether fixed attributes, optional attributes and optional elements are generated (null: at random). */
    public Boolean generateFixedAttributes = Boolean.TRUE;
    public Boolean generateOptionalAttributes = Boolean.TRUE;
    public Boolean generateOptionalElements = Boolean.TRUE;

    /** Random sample values, or else the same plain values on every run. */
    public boolean randomizeValues = true;

    /** How many times a repeated element is generated, and how many items a list value has. */
    public int minimumElementsGenerated = 2;
    public int maximumElementsGenerated = 2;
    public int minimumListItemsGenerated = 2;
    public int maximumListItemsGenerated = 2;
}
