/*
 * Finds scheduling-unit elements included in a deploy unit by their qualified name, which is the
 * "name" attribute in "class::unit" form. The two-argument lookup builds that name from its parts,
 * and the per-layer lookup resolves each scheduling-unit reference of a named concurrency layer
 * through the single-name lookup.
 */
package cern.fesa.control.finder;

import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.exception.FesaException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class SchedulingUnitFinder {
    public Element getIncludedSchedulingUnitElement(DeployUnit du, String qualifiedSuName) throws FesaException {
        List<Element> includedSus = du.getIncludedSchedulingUnitElements();
        for (Element su : includedSus) {
            // The first element whose name matches is returned; null is returned if none matches.
            if (su.getAttribute("name").equals(qualifiedSuName)) {
                return su;
            }
        }
        return null;
    }

    public Element getIncludedSchedulingUnitElement(DeployUnit du, String className, String suName) throws FesaException {
        // For example, class "A" and unit "B" are looked up as "A::B".
        return getIncludedSchedulingUnitElement(du, className + "::" + suName);
    }

    public List<Element> getIncludedSchedulingUnitElements(DeployUnit du, String concurrencyLayerName) throws FesaException {
        Element layer = du.getConcurrencyLayerByName(concurrencyLayerName);
        if (layer == null) {
            throw new FesaException("No concurrency layer named " + concurrencyLayerName + " was found.");
        } else {
            List<Element> suRefs = du.getElements(layer, "scheduling-unit");
            List<Element> sus = new ArrayList<>();

            for (Element suRef : suRefs) {
                String suRefName = suRef.getAttribute("scheduling-unit-name-ref");
                // A reference with no matching included unit adds null, so the result keeps one
                // entry per reference, in layer order.
                sus.add(getIncludedSchedulingUnitElement(du, suRefName));
            }

            return sus;
        }
    }

}
