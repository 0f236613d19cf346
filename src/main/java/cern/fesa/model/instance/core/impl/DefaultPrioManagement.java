/*
 * Keeps the deploy-unit-wide thread lists of the priority management and renders them as a
 * deploy-unit XML element. Each add or remove edits one of three lists, which keep their insertion
 * order. toXMLString writes the opening tag, then one nested element for each non-empty list in a
 * fixed order (concurrency layers, common event sources, common management threads), then the
 * closing tag. Each thread renders itself at a deeper indent.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.PrioManagement;
import cern.fesa.model.instance.util.Thread;
import cern.fesa.model.instance.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultPrioManagement implements PrioManagement {

	/**
	 * Each list allows duplicates and keeps the order of the add calls, which is also the order
	 * the threads are written in.
	 */
	private List<Thread> concurrencyLayerThreads = new ArrayList<Thread>();
	private List<Thread> commonEventSourceThreads = new ArrayList<Thread>();
	private List<Thread> commonManagementThreads = new ArrayList<Thread>();

	@Override
	public Collection<Thread> getConcurrencyLayerThreads() {
		// Returns the live list, so changes made through it show up in later XML output.
		return concurrencyLayerThreads;
	}

	@Override
	public Collection<Thread> getCommonEventSourceThreads() {
		return commonEventSourceThreads;
	}

	@Override
	public Collection<Thread> getCommonManagementThreads() {
		return commonManagementThreads;
	}

	@Override
	public void addConcurrencyLayerThread(Thread thread) {
		this.concurrencyLayerThreads.add(thread);
	}

	@Override
	public void removeConcurrencyLayerThread(Thread thread) {
		// List.remove drops only the first element equal to the thread, and does nothing if there
		// is none.
		this.concurrencyLayerThreads.remove(thread);
	}

	@Override
	public void addCommonEventSourceThread(Thread thread) {
		this.commonEventSourceThreads.add(thread);
	}

	@Override
	public void removeCommonEventSourceThread(Thread thread) {
		this.commonEventSourceThreads.remove(thread);
	}

	@Override
	public void addCommonManagementThread(Thread thread) {
		this.commonManagementThreads.add(thread);
	}

	@Override
	public void removeCommonManagementThread(Thread thread) {
		this.commonManagementThreads.remove(thread);
	}

	@Override
	public String toXMLString() {
		// Indent widths step by four: 8 for deploy-unit, 12 for each list tag and 16 passed to
		// each thread.
		StringBuilder sb = new StringBuilder(String.format("%s<deploy-unit>\n", StringUtils.nbsp(8)));

		sb.append(threadsToXMLString("concurrency-layers", getConcurrencyLayerThreads()));
		sb.append(threadsToXMLString("common-event-sources", getCommonEventSourceThreads()));
		sb.append(threadsToXMLString("common-management-threads", getCommonManagementThreads()));

		sb.append(String.format("%s</deploy-unit>\n", StringUtils.nbsp(8)));
		return sb.toString();
	}

	private String threadsToXMLString(String tag, Collection<Thread> threads) {
		StringBuilder sb = new StringBuilder();
		// An empty list yields an empty string rather than an empty tag pair, so with no threads
		// at all the output is only the deploy-unit open and close lines.
		if (!threads.isEmpty()) {
			sb.append(String.format("%s<%s>\n", StringUtils.nbsp(12), tag));
			for (Thread t : threads) {
				sb.append(t.toXMLString(16));
			}
			sb.append(String.format("%s</%s>\n", StringUtils.nbsp(12), tag));
		}
		return sb.toString();
	}
}
