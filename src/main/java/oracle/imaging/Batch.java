/*
 * A batch of documents filed together into one application from one input: its state, when it
 * started and ended, and how many documents were filed.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB binds the fields themselves, so startTime, which has no setter, still
 * travels in XML.
 */
@XmlRootElement(name = "batch")
@XmlType(name = "Batch")
@XmlAccessorType(XmlAccessType.FIELD)
public class Batch implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static enum BatchState
  {
    OPEN, CLOSED
  }

  /**
   * No initializer: 0 until setBatchId is called.
   */
  private long batchId;
  private NameId targetApp;
  private NameId originatingInput;
  /**
   * A new batch starts OPEN.
   */
  private BatchState currentState = BatchState.OPEN;
  /**
   * Taken from the clock when the object is built; no setter exists, so only construction or field
   * binding sets it.
   */
  private Date startTime = new Date();
  /**
   * Null while the batch has not been given an end.
   */
  private Date endTime;
  /**
   * A boxed Integer: starts at 0, but the setter can make it null, and a caller reading it as an
   * int would then throw NullPointerException.
   */
  private Integer successfulDocCount = 0;

  public long getBatchId()
  {
    return batchId;
  }

  public void setBatchId(long batchId)
  {
    this.batchId = batchId;
  }

  public NameId getTargetApp()
  {
    return targetApp;
  }

  public void setTargetApp(NameId targetApp)
  {
    this.targetApp = targetApp;
  }

  public NameId getOriginatingInput()
  {
    return originatingInput;
  }

  public void setOriginatingInput(NameId originatingInput)
  {
    this.originatingInput = originatingInput;
  }

  public BatchState getCurrentState()
  {
    return currentState;
  }

  public void setCurrentState(BatchState currentState)
  {
    this.currentState = currentState;
  }

  public Date getStartTime()
  {
    return startTime;
  }

  public Date getEndTime()
  {
    return endTime;
  }

  public void setEndTime(Date endTime)
  {
    this.endTime = endTime;
  }

  public Integer getSuccessfulDocCount()
  {
    return successfulDocCount;
  }

  public void setSuccessfulDocCount(Integer successfulDocCount)
  {
    this.successfulDocCount = successfulDocCount;
  }
}
