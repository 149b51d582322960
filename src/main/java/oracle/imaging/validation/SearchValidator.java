/*
 * Checks a Search definition against several rule sets and reports every failure together as one
 * ValidationException. The top-level validate runs the definition, required-section, properties
 * and display-column rules in that order through Validator.validate. That helper catches each
 * ValidationException and appends its errors to one shared list, so a later rule set still runs
 * after an earlier one fails. Security rules run only when the requested sections include
 * SECURITY. Every rule set reads the same Context, which holds the requested sections and whether
 * the search's application was missing.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.session.SessionContext;

public class SearchValidator extends Validator.ContextValidator<Search, SearchValidator.Context> {

    public static class Context extends DefinitionValidator.Context {

        /**
         * Set only by the constructor; PropertiesValidator fails the search with VM-09009 whenever
         * it is true, without looking at the Search itself.
         */
        boolean missingApplication = false;

        public Context(Search.SectionSet sectionSet, boolean missingApplication) {
            super(sectionSet.getEnumSet());
            this.missingApplication = missingApplication;
        }
    }

    public static class RequiredSectionsValidator extends Validator.ContextValidator<Search, Context> {

        @Override
        public void validate(Search value, Context context) throws ValidationException {
            // Both checks add to this list, so a search lacking both properties and result columns
            // reports two errors rather than one.
            List<ValidationError> validationErrors = new ArrayList<ValidationError>();

            // A section is required only when the caller requested it; without PROPERTIES in the
            // set, null properties pass.
            if (context.sectionSet.contains(Search.SectionFlag.PROPERTIES) && value.getProperties() == null) {
                validationErrors.add(newValidationError("VM-07008", SessionContext.getUserLocale(), Search.SectionFlag.PROPERTIES.name()));
            }

            // An empty column list counts as missing; both checks use VM-07008 and differ only in
            // the section name argument.
            if (context.sectionSet.contains(Search.SectionFlag.RESULT_COLUMNS) && (value.getResultColumns() == null || value.getResultColumns().size() == 0)) {
                validationErrors.add(newValidationError("VM-07008", SessionContext.getUserLocale(), Search.SectionFlag.RESULT_COLUMNS.name()));
            }

            // Throw the validation exception aggregated across all errors
            if (validationErrors.size() > 0) {
                throw new ValidationException(validationErrors);
            }

        }
    }

    public static class PropertiesValidator extends Validator.ContextValidator<Search, Context> {

        @Override
        public void validate(Search value, Context context) throws ValidationException {
            if (context.missingApplication) {
                throw newValidationException("VM-09009", SessionContext.getUserLocale());
            }
        }
    }

    /**
     * Runs whatever sections were requested and throws at the first problem, so it contributes at
     * most one error per call.
     */
    public static class SearchDisplayColumnsValidator extends Validator.ContextValidator<Search, Context> {

        @Override
        public void validate(Search value, Context context) throws ValidationException {
            if (!context.sectionSet.contains(Search.SectionFlag.RESULT_COLUMNS)) {
                return;
            }

           // Validate result columns (display fields)
            if (value.getResultColumns() == null || value.getResultColumns().size() == 0) {
                throw newValidationException("VM-09002", SessionContext.getUserLocale());
            }

            // Holds each distinct application referenced by a valid selected field; membership is
            // decided by NameId equality through contains.
            List applicationList = new ArrayList();

            // Iterate through the result columns
            for (Search.ResultColumn column : value.getResultColumns()) {

                if (column.getColumnTitle() == null || column.getColumnTitle().isEmpty()) {
                    throw newValidationException("VM-09006", SessionContext.getUserLocale());
                }

                // Process the selected fields
                for (Search.SelectedField field : column.getSelectedFields()) {
                    // Null entries are skipped rather than reported.
                    if (field != null) {
                        //1.  Validate the selected column field
                        NameId appName = field.getApplicationId();

                        if (!ServerUtils.isValidRequestNameId(appName)) {
                            throw newValidationException("VM-09003", SessionContext.getUserLocale());
                        }

                        // 2.  Validate the selected column field refers to a field or a property
                        if (ServerUtils.isValidRequestNameId(field.getFieldId())) {
                            // A field must name a valid field id or, failing that, carry a
                            // property; either way its application is recorded.
                            updateAppList(applicationList, appName);
                        } else if (field.getProperty() != null) {
                            updateAppList(applicationList, appName);
                        } else {
                            throw newValidationException("VM-09004", SessionContext.getUserLocale());
                        }

                    }
                }

            }

            // To search, at least one selected column has to be there.
            if (applicationList.isEmpty()) {
                // Columns are known to exist here, so an empty list means every selected field was
                // null or no column selected any field.
                throw newValidationException("VM-09008", SessionContext.getUserLocale());
            }

            //3. Validate search expression contains selected applications.
            if (value.getSearchExpressions() != null) {
                for (Search.ApplicationExpression applicationExpression : value.getSearchExpressions()) {
                    // For example, columns selecting only from application A with an expression on
                    // application B fail here, naming the search and B.
                    if (!applicationList.contains(applicationExpression.getApplicationId())) {
                        String appName = applicationExpression.getApplicationId().getName();
                        // Falls back to the numeric id when the NameId carries no name.
                        if (appName == null) {
                            appName = Long.toString(applicationExpression.getApplicationId().getId());
                        }
                        throw newValidationException("VM-09011", SessionContext.getUserLocale(), value.getName(), appName);
                    }
                }
            }
        }

        private void updateAppList(List applicationList, NameId appNameId) {

            // Keeps entries unique, so two fields from the same application add it only once.
            if (!applicationList.contains(appNameId)) {
                applicationList.add(appNameId);
            }
        }
    }

    @Override
    public void validate(Search value, Context context) throws ValidationException, ImagingException {

        // Shared by the rule sets below; each appends here instead of throwing, and one exception
        // is thrown at the end if any were added.
        List<ValidationError> validationErrors = new ArrayList<ValidationError>();

        // Validate the definition
        Validator.validate(value, context, validationErrors, DefinitionValidator.class);

        // Verify the required sections are present
        Validator.validate(value, context, validationErrors, RequiredSectionsValidator.class);

        // Verify the properties section
        Validator.validate(value, context, validationErrors, PropertiesValidator.class);

        // Verify the search display columns and ensure all search expressions are included in display columns.
        Validator.validate(value, context, validationErrors, SearchDisplayColumnsValidator.class);

        // Verify the security
        if (context.sectionSet.contains(Search.SectionFlag.SECURITY)) {
            // This overload drops any incoming error whose message text already appears in the
            // list.
            Validator.validate(value.getSecurity(), validationErrors, SecurityValidator.class);
        }

        if (validationErrors.size() > 0) {
            throw new ValidationException(validationErrors);
        }

    }
}
