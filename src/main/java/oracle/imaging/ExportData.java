/*
 * Carries the applications, dependent applications, searches and inputs, plus a comment and a file
 * date, as one JAXB-bound XML document rooted at exportdata. Field access means JAXB reads and
 * writes the fields directly, so the field annotations, not the accessors, decide the XML names.
 * Each list is wrapped; for example, an applications element holds one application element per
 * entry.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Data transfer object that holds basic objects exported from the Imaging
 * metadata store
 */
@XmlRootElement( name = "exportdata" )
@XmlType( name = "ExportData" )
@XmlAccessorType( XmlAccessType.FIELD )
public class ExportData implements Serializable
{
  /**
   * Set explicitly so the serialized form does not depend on the computed default. An incompatible
   * change to the fields needs a new value here.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Under JAXB, a null list leaves out its wrapper element entirely, while an empty list writes an
   * empty wrapper.
   */
  @XmlElementWrapper( name = "applications" )
  @XmlElement( name = "application" )
  private List<Application> applications;

  @XmlElementWrapper( name = "dependentApplications" )
  @XmlElement( name = "dependentApplication" )
  private List<Application> dependentApplications;

  @XmlElementWrapper( name = "searches" )
  @XmlElement( name = "search" )
  private List<Search> searches;

  @XmlElementWrapper( name = "inputs" )
  @XmlElement( name = "input" )
  private List<Input> inputs;

  /**
   * nillable writes a null value as an element marked xsi:nil instead of dropping the element.
   */
  @XmlElement( name = "exportComments", nillable = true )
  private String exportComments;

  @XmlElement( name = "exportFileDate", nillable = true )
  private Date exportFileDate;

  /**
   * Sets the Applications
   *
   *            List of Application.
   */
  public void setApplications( List<Application> applications )
  {
    // Stores the caller's list reference without copying, so later changes to that list show up in
    // the export. Each getter likewise returns the stored list itself.
    this.applications = applications;
  }

  /**
   * Gets the Applications
   *
   *
   */
  public List<Application> getApplications()
  {
    return applications;
  }

  /**
   * Sets the Inputs
   *
   *            List of Inputs
   */
  public void setInputs( List<Input> inputs )
  {
    this.inputs = inputs;
  }

  /**
   * Gets the Inputs
   *
   *
   */
  public List<Input> getInputs()
  {
    return inputs;
  }

  /**
   * Sets the Searches
   *
   *            List of Search.
   */
  public void setSearches( List<Search> searches )
  {
    this.searches = searches;
  }

  /**
   * Gets the Searches
   *
   *
   */
  public List<Search> getSearches()
  {
    return searches;
  }

  /**
   * Sets the Dependent Applications
   *
   *            List of Dependent Application.
   */
  public void setDependentApplications( List<Application> dependentApplications )
  {
    this.dependentApplications = dependentApplications;
  }

  /**
   * Gets the Dependent Applications
   *
   *
   */
  public List<Application> getDependentApplications()
  {
    return dependentApplications;
  }

  /**
   * Sets the ExportComments
   *
   *            Comments for the export.
   */
  public void setExportComments( String comments )
  {
    this.exportComments = comments;
  }

  /**
   * Gets the ExportComments
   *
   *
   */
  public String getExportComments()
  {
    return exportComments;
  }

  /**
   * Sets the ExportFileDate
   *
   *            Date of the export file.
   */
  public void setExportFileDate( Date fileDate )
  {
    this.exportFileDate = fileDate;
  }

  /**
   * Gets the ExportFileDate
   *
   *
   */
  public Date getExportFileDate()
  {
    return exportFileDate;
  }

  /**
   * Ignores its argument and always returns the same string as DocumentService.IDC_VERSION_INFO.
   */
  public static Object idcVersionInfo( Object obj )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
