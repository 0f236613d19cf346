package cern.fesa.model.instance.util;

/**
 * An interface for an event configuration element. Every timing event element of a device implements this interface.
 * 
 * 
 */
public interface EventConfigElement {};
