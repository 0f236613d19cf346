package cern.fesa.control.validation.internal.selection;

/**
 * An operation of a selection criterion.
 */
public interface Operation {
}
