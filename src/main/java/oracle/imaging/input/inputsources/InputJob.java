/*
 * A filing job: the batch it files into, the input and input source it came from, its data
 * source, the tenant it was assigned to, and values the input source keeps for it.
 */
package oracle.imaging.input.inputsources;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InputJob implements Serializable
{
  private static final long serialVersionUID = 1L;

  private long batchID;
  private String jobInputSource;
  private String jobDataSource;
  private long inputId;
  private String assignedTenant;
  private final Map<String, Object> customValues = new HashMap<String, Object>();

  public long getBatchID()
  {
    return batchID;
  }

  public void setBatchID(long batchID)
  {
    this.batchID = batchID;
  }

  public String getJobInputSource()
  {
    return jobInputSource;
  }

  public void setJobInputSource(String jobInputSource)
  {
    this.jobInputSource = jobInputSource;
  }

  public String getJobDataSource()
  {
    return jobDataSource;
  }

  public void setJobDataSource(String jobDataSource)
  {
    this.jobDataSource = jobDataSource;
  }

  public long getInputId()
  {
    return inputId;
  }

  public void setInputId(long inputId)
  {
    this.inputId = inputId;
  }

  public String getAssignedTenant()
  {
    return assignedTenant;
  }

  public void setAssignedTenant(String assignedTenant)
  {
    this.assignedTenant = assignedTenant;
  }

  public Object getCustomValue(String key)
  {
    return customValues.get(key);
  }

  public void setCustomValue(String key, Object value)
  {
    customValues.put(key, value);
  }
}
