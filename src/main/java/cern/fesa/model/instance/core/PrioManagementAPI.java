/*
 * Read-only view of the same three thread groups, typed as wildcards of ThreadAPI, plus XML
 * rendering; nothing here adds or removes threads.
 */
package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.ThreadAPI;

import java.util.Collection;

public interface PrioManagementAPI {
    public Collection<? extends ThreadAPI> getConcurrencyLayerThreads();

    public Collection<? extends ThreadAPI> getCommonEventSourceThreads();

    public Collection<? extends ThreadAPI> getCommonManagementThreads();

    public String toXMLString();
}
