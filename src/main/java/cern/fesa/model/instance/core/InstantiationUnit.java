package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.Information;

import java.util.Collection;

/**
 * <p>
 * Instantiation unit interface.
 * <p>
 * The content of an instance file: its information, its priority management and its FESA class instances.
 * <p>
 */

public interface InstantiationUnit {

	/**
	 * @return The information element of the instance file
	 */
	public Information getInformation();

	/**
	 * @return The FESA class instances
	 */
	public Collection<FesaClassInstance> getFesaClassInstances();

	/**
	 * @return The priority management of the deploy unit
	 */
	public PrioManagement getPrioManagement();

	/**
	 * Sets the information element of the instance file.
	 */
	public void setInformation(Information information);

	/**
	 * Adds a FESA class instance to the unit.
	 */
	public void addFesaClassInstance(FesaClassInstance classInstance);

	public void removeFesaClassInstance(FesaClassInstance classInstance);

	/**
	 * Sets the priority management of the deploy unit.
	 */
	public void setPrioManagement(PrioManagement prioManagement);

	/**
	 * @return The whole instance file as an XML String
	 */
	public String toXMLString();
}
