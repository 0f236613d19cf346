/*
 * Checks priority ordering for deploy units and instantiation classes. For a deploy unit,
 * concurrency layers are sorted by ascending prio. As prio rises, the prio-order taken from their
 * included scheduling units must not rise. Client notifications are grouped by the class-name
 * prefix of their name and checked the same way within each group. For an instantiation class, the
 * client notification threads of each class must list prio values that never increase. A missing
 * prio counts as 1 when sorting.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Rule which checks the priority ordering of concurrency layers and client notifications.
 */
public class PrioRule implements ValidationRule {
    /**
     * Orders elements by ascending numeric prio attribute. The getPrio helper is also called
     * directly by execute, so sorting and comparison use the same default.
     */
    private class PrioElementComparator implements Comparator<Element> {
        @Override
        public int compare(final Element cl1, final Element cl2) {
            Integer prio1 = getPrio(cl1);
            Integer prio2 = getPrio(cl2);
            return prio1.compareTo(prio2);
        }

        private Integer getPrio(final Element elem) {
            String prio = elem.getAttribute(PrioRule.PRIO_ATTR);
            // An empty prio becomes 1. A non-numeric value makes parseInt throw, which ends the
            // whole rule in execute's catch block.
            if (prio.isEmpty()) {
                prio = DEFAULT_PRIO;
            }
            return Integer.parseInt(prio);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationRule.class);

    private static final String PRIO_ATTR = "prio";
    private static final String DEFAULT_PRIO = "1";

    /**
     * Executes the rule.
     *
     */
    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();
        try {
            if (entity instanceof DeployUnit) {
                PrioElementComparator prioComparator = new PrioElementComparator();

                DeployUnit deploy = (DeployUnit) entity;

                List<Element> concurrencyLayers = deploy.getConcurrencyLayerElements();
                // Sorts the deploy unit's list in place, ascending by prio.
                Collections.sort(concurrencyLayers, prioComparator);
                // MAX_VALUE means the first checked layer never fails the "prio-order increased"
                // test. previousPrio 0 still flags a first layer whose prio is 0 and whose
                // prio-order is not MAX_VALUE.
                int previousPrioOrder = Integer.MAX_VALUE;
                int previousPrio = 0;
                for (Element cl : concurrencyLayers) {

                    String clName = cl.getAttribute("name");

                    // priority order check
                    int prioOrder = getConcurrencyLayerPrioOrder(deploy, cl);

                    // A layer whose scheduling units disagree (-1) gets an error. A layer with no
                    // prio-order (0) is skipped and does not become the previous layer.
                    if (prioOrder < 0) {
                        errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR,
                                "Concurrency layer '" + clName + "' contains scheduling units" + " with different "
                                        + "prio-order", -1, -1, XmlUtils.xPathFromNode(cl)));
                    } else if (prioOrder > 0) {
                        // priority level check
                        int prio = prioComparator.getPrio(cl);
                        // Example: layers with prio 1 and 2 and prio-orders 3 and 2 pass. With
                        // prio-orders 2 and 3 the second fails, since 2 < 3. Two layers with the
                        // same prio but prio-orders 2 and 3 also fail.
                        if (previousPrioOrder < prioOrder || (previousPrio == prio && previousPrioOrder != prioOrder)) {
                            errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR,
                                    "Concurrency layer '" + clName + "' does not respect the prio ordering defined at class level",
                                    -1, -1, XmlUtils.xPathFromNode(cl)));

                        }

                        previousPrioOrder = prioOrder;
                        previousPrio = prio;
                    }
                }

                // for each generic class we check the prio order
                Map<String, List<Element>> cnByClass = getClientNotifications(deploy);

                // Each group starts over from the sentinel values, so ordering is only compared
                // within one class.
                for (List<Element> clientNotifications : cnByClass.values()) {
                    Collections.sort(clientNotifications, prioComparator);

                    previousPrioOrder = Integer.MAX_VALUE;
                    previousPrio = 0;

                    for (Element cn : clientNotifications) {
                        String cnName = cn.getAttribute("name");
                        int prioOrder = getClientNotificationPrioOrder(deploy, cnName);

                        int prio = prioComparator.getPrio(cn);
                        // Unlike layers, any repeated prio is an error here, even when the
                        // prio-orders match.
                        if (previousPrioOrder < prioOrder || previousPrio == prio) {
                            errors.add(
                                    new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR,
                                            "Client notification '" + cnName + "' does not " + "respect the prio"
                                                    + " ordering. '",
                                            -1, -1, XmlUtils.xPathFromNode(cn)));

                        }
                        previousPrioOrder = prioOrder;
                        previousPrio = prio;
                    }
                }
            } else if (entity instanceof InstantiationClass) {
                InstantiationClass instance = (InstantiationClass) entity;
                List<String> classNames = instance.getClassNames();
                for (String className : classNames) {
                    // Threads are checked in document order. A thread whose prio is higher than
                    // the previous thread's is reported; for example 5, 3, 4 flags the 4.
                    int previousPrio = Integer.MAX_VALUE;
                    for (Element e : instance.getClientNotificationThreadsElements(className)) {
                        if (e.hasAttribute("prio")) {
                            int prio = Integer.parseInt(e.getAttribute("prio"));
                            if (prio > previousPrio) {
                                errors.add(
                                        new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR,
                                                "Client notification '" + e.getTagName() + "' does not respect the " + "prio"
                                                        + " ordering", -1, -1, XmlUtils.xPathFromNode(e)));
                            }
                            previousPrio = prio;
                        } else {
                            // A thread without prio is skipped, and the next thread is compared
                            // with the last prio seen.
                            LOGGER.info("Priority check could not be performed, priority attribute"
                                    + " missing in thread configuration in {}", instance.getName());
                        }

                    }
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged; errors found before the failure are still
            // returned.
            LOGGER.error("Could not execute prio rule: {}", e.getMessage());
        }
        return errors;
    }

    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        return false;
    }

    private int getConcurrencyLayerPrioOrder(final DeployUnit deploy, final Element concurrencyLayer) throws
            FesaException {
        // Collects the distinct prio-order values of included scheduling units that this layer
        // references by name. Units with an empty prio-order add nothing.
        List<Element> includedSU = deploy.getIncludedSchedulingUnitElements();

        Set<Integer> prioOrder = new HashSet<>(1);

        List<Element> schedulingUnits = deploy.getElements(concurrencyLayer, "scheduling-unit");
        for (Element su : schedulingUnits) {
            String suName = su.getAttribute("scheduling-unit-name-ref");
            for (Element isu : includedSU) {
                if (isu.getAttribute("name").equals(suName)) {
                    String prioOrderStr = isu.getAttribute("prio-order");
                    if (!prioOrderStr.isEmpty()) {
                        prioOrder.add(Integer.parseInt(prioOrderStr));
                    }
                }
            }
        }

        // 0: no prio-order defined, -1: scheduling units with different prio-orders
        if (prioOrder.isEmpty()) {
            // Example: referenced units with prio-orders 2 and 2 give {2} and return 2; 2 and 3
            // give -1; no values give 0.
            return 0;
        } else if (prioOrder.size() == 1) {
            return prioOrder.iterator().next();
        } else { // > 1
            return -1;
        }

    }

    private Map<String, List<Element>> getClientNotifications(final DeployUnit deploy) throws FesaException {
        Map<String, List<Element>> clByClass = new HashMap<>();
        List<Element> clientNotifications = deploy.getClientNotificationElements();
        for (Element cn : clientNotifications) {
            String cnName = cn.getAttribute("name");
            // A name without ':' makes indexOf return -1, so substring throws and the rule stops.
            String className = cnName.substring(0, cnName.indexOf(':'));
            // Groups are kept in a HashMap, so the order in which classes are checked is
            // unspecified.
            if (clByClass.containsKey(className)) {
                clByClass.get(className).add(cn);
            } else {
                List<Element> classCls = new ArrayList<>();
                classCls.add(cn);
                clByClass.put(className, classCls);
            }
        }
        return clByClass;
    }

    private int getClientNotificationPrioOrder(final DeployUnit deploy, final String clientNotificationName) throws
            FesaException {

        List<Element> includedCN = deploy.getIncludedClientNotificationElements();

        for (Element icn : includedCN) {
            if (icn.getAttribute("name").equals(clientNotificationName)) {
                // The first included notification with the same name supplies the prio-order. An
                // empty or non-numeric prio-order throws NumberFormatException.
                return Integer.parseInt(icn.getAttribute("prio-order"));
            }
        }

        // A notification that is not included returns prio-order 0.
        return 0;

    }
}
