/*
 * Declares a mutable set of thread priority settings in three groups: concurrency layer, common
 * event source and common management. Each group has a getter, an add method and a remove method,
 * and the whole set can be rendered as XML.
 */
package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.Thread;

import java.util.Collection;

public interface PrioManagement {
	
	public Collection<Thread> getConcurrencyLayerThreads();
	public Collection<Thread> getCommonEventSourceThreads();
	public Collection<Thread> getCommonManagementThreads();
	public String toXMLString();
	public void addConcurrencyLayerThread(Thread thread);
	public void removeConcurrencyLayerThread(Thread thread);
	public void addCommonEventSourceThread(Thread thread);
	public void removeCommonEventSourceThread(Thread thread);
	public void addCommonManagementThread(Thread thread);
	public void removeCommonManagementThread(Thread thread);
	
	

}
