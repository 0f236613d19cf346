package cern.fesa.control.validation.internal;

import cern.fesa.control.finder.SchedulingUnitFinder;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the validation rules written in Java on a FESA entity.
 */
public class JavaValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(JavaValidator.class);

    /**
     * Rules run in this order. Errors appear in this order, and each fix sees the changes made by
     * earlier rules.
     */
    private final List<ValidationRule> rules = Arrays.asList(
            new ConcurrencyLayerCriteriaRule(new SchedulingUnitFinder()),
            new CustomActionRule(),
            new DataMeaningRule(),
            new DefaultValueRule(),
            new DeviceConfigurationRule(),
            new ForbiddenNamesRule(),
            new GloballyUniqueNamesRule(),
            new ManualNotificationRule(),
            new MinMaxValueItemRule(),
            new MissingNotificationRule(),
            new OnSubscribablePropertyRule(),
            new PrioRule(),
            new SubsetRules(),
            new UnsignedIntegersRule(),
            new ValueItemUniqueNameRule(),
            new VariableDimArrayRule(),
            new LabDevicePowerCheckRule(),
            new LabDevicePowerStateCheckRule());

    /**
     * Applies every rule to an entity, first fixing it if asked to.
     * @param projectPath the path of the project the entity belongs to
     * @param entity the entity to validate
     * @param attemptToFix true to let the rules repair the entity before checking it
     * @param errors the list the errors found are added to
     * @return true if the entity was modified by a fix
     */
    public boolean validate(final File projectPath, final FesaEntity entity, final boolean attemptToFix, final List<FesaDocumentError> errors) {
        boolean modified = false;
        for (final ValidationRule rule : rules) {
            // The fix runs before the check, so the check sees the repaired entity. The result is
            // true if any rule modified it.
            if (attemptToFix) {
                modified |= rule.fix(projectPath, entity);
            }
            final List<FesaDocumentError> ruleErrors = rule.execute(projectPath, entity);
            LOGGER.debug("{}: {} error(s)", rule.getClass().getSimpleName(), ruleErrors.size());
            // Errors are appended to the caller's list, which is never cleared here.
            errors.addAll(ruleErrors);
        }
        return modified;
    }
}
