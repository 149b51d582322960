/*
 * The definitions of one import: the applications, searches and inputs of an export.
 */
package oracle.imaging;

import java.util.List;

/**
 * Groups the three lists that ImportExportService validates and imports; every list stays null
 * until its setter runs, so code reading an ImportData must treat a null list as no definitions of
 * that kind.
 */
public class ImportData
{
  /**
   * Set and returned as the same list object, with no copy made, so a change through the getter
   * changes the import.
   */
  private List<Application> applications;
  private List<Search> searches;
  private List<Input> inputs;

  public List<Application> getApplications()
  {
    return applications;
  }

  public void setApplications(List<Application> applications)
  {
    this.applications = applications;
  }

  public List<Search> getSearches()
  {
    return searches;
  }

  public void setSearches(List<Search> searches)
  {
    this.searches = searches;
  }

  public List<Input> getInputs()
  {
    return inputs;
  }

  public void setInputs(List<Input> inputs)
  {
    this.inputs = inputs;
  }
}
