package cern.fesa.model.entity;

/**
 * A value that an attribute of a FESA document can take; <code>toString()</code> gives the value as written in the
 * XML.
 */
interface AttributeValue {

    /**
     * @return true if the attribute text equals this value
     */
    boolean equalsValue(String other);
}
