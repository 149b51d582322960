/*
 * The filing state of one staged job: the input and application, the input source and data
 * source, the number of the document being filed and how many were filed well. A data source is
 * staged once per input while its state exists.
 */
package oracle.imaging.input.inputagent;

import java.io.Serializable;

import oracle.imaging.NameId;

public class FilingStateEJB implements Serializable
{
  private static final long serialVersionUID = 1L;

  private NameId inputId;
  private NameId appId;
  private String inputSourceName;
  private String jobDataSource;
  private long documentNumber;
  private long goodDocCount;

  public NameId getInputId()
  {
    return inputId;
  }

  public void setInputId(NameId inputId)
  {
    this.inputId = inputId;
  }

  public void setAppId(NameId appId)
  {
    this.appId = appId;
  }

  public void setInputSourceName(String inputSourceName)
  {
    this.inputSourceName = inputSourceName;
  }

  public String getJobDataSource()
  {
    return jobDataSource;
  }

  public void setJobDataSource(String jobDataSource)
  {
    this.jobDataSource = jobDataSource;
  }

  public void setDocumentNumber(long documentNumber)
  {
    this.documentNumber = documentNumber;
  }

  public void setGoodDocCount(long goodDocCount)
  {
    this.goodDocCount = goodDocCount;
  }
}
