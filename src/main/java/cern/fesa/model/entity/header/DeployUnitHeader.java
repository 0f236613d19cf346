package cern.fesa.model.entity.header;

import org.w3c.dom.Element;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

/**
 * The identity of a deploy unit, the <code>information</code> of a <code>.deploy</code> document. Children:
 * <code>deploy-unit-name</code>, <code>deploy-unit-major-version</code>, <code>deploy-unit-minor-version</code>,
 * <code>deploy-unit-tiny-version</code>, <code>state</code>.
 */
public class DeployUnitHeader extends Header {

    public static final String DEPLOY_UNIT_NAME_TAG = "deploy-unit-name"; //$NON-NLS-1$
    private static final String VERSION_PREFIX = "deploy-unit"; //$NON-NLS-1$

    public DeployUnitHeader(Element headerRoot) {
        super(headerRoot, DEPLOY_UNIT_NAME_TAG);
    }

    @Override
    public Version getVersion() throws FesaException {
        // Reads deploy-unit-major-version, deploy-unit-minor-version and deploy-unit-tiny-version.
        // A missing child or a non-integer value throws FesaXmlException.
        return getVersion(VERSION_PREFIX);
    }
}
