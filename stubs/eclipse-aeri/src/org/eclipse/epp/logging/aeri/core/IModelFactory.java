// Stand-in for Eclipse AERI (org.eclipse.epp.logging.aeri.core): creates the objects of the error reporting.
package org.eclipse.epp.logging.aeri.core;

public interface IModelFactory {

    IModelFactory eINSTANCE = new ModelFactory();

    IProblemState createProblemState();

    IReport createReport();
}
