/*
 * The checks of the search service: a search is given, its sections and name id are valid, and
 * its definition passes the search validator (name, required sections, applications, result
 * columns and security), with a unique name among the stored searches.
 */
package oracle.imaging.search;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.SearchValidator;
import oracle.imaging.validation.Validator;

public class Validation
{
  public static void validateSearchParameter(Search search) throws ImagingException
  {
    if (search == null)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00023", new String[] {"search"});
    }
  }

  public static void validateSearchNameId(NameId nameId) throws ImagingException
  {
    DefinitionManager.validateNameId(nameId);
  }

  /** A call names its sections; a change cannot set the permissions or history, which are only read. */
  public static void validateSectionSet(Search.SectionSet sectionSet, boolean forModify) throws ImagingException
  {
    if (sectionSet == null || sectionSet.size() == 0
        || (forModify && (sectionSet.contains(Search.SectionFlag.PERMISSIONS) || sectionSet.contains(Search.SectionFlag.HISTORY))))
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00024", new String[] {String.valueOf(sectionSet)});
    }
  }

  private static void validate(Search search, Search.SectionSet sections, boolean missingApplications) throws ImagingException
  {
    List<ValidationError> errors = new ArrayList<ValidationError>();
    Validator.validate(search, new SearchValidator.Context(sections, missingApplications), errors, SearchValidator.class);
    if (!errors.isEmpty())
    {
      throw new ValidationException(errors);
    }
  }

  public static void validateCreateSearch(DefinitionManager<PersistedSearch> definitionManager, Search search,
                                          boolean missingApplications, boolean ignoreSecurity) throws ImagingException
  {
    Search.SectionSet sections = ignoreSecurity
      ? Search.SectionSet.allExcept(Search.SectionFlag.PERMISSIONS, Search.SectionFlag.HISTORY, Search.SectionFlag.SECURITY)
      : Search.SectionSet.allExcept(Search.SectionFlag.PERMISSIONS, Search.SectionFlag.HISTORY);
    validate(search, sections, missingApplications);
    definitionManager.performUniqueNameValidation(new SearchServiceUtils().createPersistedSearch(search), null);
  }

  public static void validateModifySearch(DefinitionManager<PersistedSearch> definitionManager, Search.SectionSet sectionSet,
                                          PersistedSearch existing, Search updated, boolean missingApplications)
    throws ImagingException
  {
    validate(updated, sectionSet, missingApplications);
    definitionManager.performUniqueNameValidation(new SearchServiceUtils().createPersistedSearch(updated), existing);
  }

  public static void validateImportSearchModify(DefinitionManager<PersistedSearch> definitionManager, Search search,
                                                boolean missingApplication, Search.SectionSet sectionSet) throws ImagingException
  {
    validate(search, sectionSet, missingApplication);
  }

  /** A search to run shows result columns. */
  public static void validateExecuteSearch(Search search) throws ImagingException
  {
    validate(search, Search.SectionSet.of(Search.SectionFlag.RESULT_COLUMNS), false);
  }

  /** A search to run or store holds the sections its columns and conditions need. */
  public static void validateSearch(PersistedSearch search) throws ImagingException
  {
    validateSearch(search, false);
  }

  public static void validateSearch(Search search, boolean missingApplications) throws ImagingException
  {
    validate(search, Search.SectionSet.of(Search.SectionFlag.RESULT_COLUMNS, Search.SectionFlag.PROPERTIES), missingApplications);
  }
}
