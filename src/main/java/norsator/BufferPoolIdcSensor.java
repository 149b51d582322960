/*
 * Holds one lazily created sensor with two DMS text states, ISBAvgCap and ISBCapChgs, under the
 * CS_BufferPoolIdc noun below /dmsBufferPoolIdc. BufferPoolIdcQuery writes both through
 * getInstance on each polling round.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

/**
* DMS sensor for IdcStringBuilder capacity statistics.
* @version $Revision: 98047 $
*/
public class BufferPoolIdcSensor
{
  private static volatile BufferPoolIdcSensor bufferPoolIdcSensor;
  /**
   * Lock object that guards only the first creation in getInstance.
   */
  private static Object singletonBufferPoolIdcSensor = new Object();

  // Hierarchy
  /** dmsBufferPoolIdc: top level noun  */
  protected Noun dmsBufferPoolIdc = Noun.create("/dmsBufferPoolIdc");

  /** CS_BufferPoolIdc: general noun  */
  protected Noun genBufferPoolIdc = Noun.create(dmsBufferPoolIdc, "CS_BufferPoolIdc", "CS_BufferPoolIdc");

  /** ISBAvgCap : IdcStringBuilder average capacity  */
  private State isbAvgCap;

  /** ISBCapChgs : IdcStringBuilder capacity changes  */
  private State isbCapChgs;

  /**
   * Gets singleton BufferPoolIdcSensor  object
   */
  public static BufferPoolIdcSensor getInstance()
  {

    if (bufferPoolIdcSensor == null)
    {
      // The outer check skips locking once the sensor exists. The inner check, under the lock,
      // stops two threads racing on the first call from both constructing it and registering the
      // nouns and states twice.
      synchronized (singletonBufferPoolIdcSensor)
      {
        if (bufferPoolIdcSensor == null)
        {
          bufferPoolIdcSensor = new BufferPoolIdcSensor();
        }
      }
    }

    return bufferPoolIdcSensor;
  }


  /**
   * Default Constructor
   */
  private BufferPoolIdcSensor()
  {
    // Both states attach to genBufferPoolIdc, which the field initializers have already created
    // before this constructor body runs.
    isbAvgCap =  State.create(genBufferPoolIdc, "ISBAvgCap", (byte) 5, "", "IdcStringBuilder average capacity");
    isbCapChgs =  State.create(genBufferPoolIdc, "ISBCapChgs", (byte) 5, "", "IdcStringBuilder Capacity Changes");
  }


  public void updateIsbAvgCap(String isbAvgCap)
  {
    // Replaces the previous reading with the caller's string as given, unit suffix included.
    this.isbAvgCap.update(isbAvgCap);
  }

  public void updateIsbCapChgs(String isbCapChgs)
  {
    this.isbCapChgs.update(isbCapChgs);
  }

  /**
   * Version Info method.
   * @param unused
   * @return string of version information.
   */
  public static Object idcVersionInfo(final Object unused)
  {
    return("releaseInfo=dev,releaseRevision=$Rev: 98047 $");
  }


} // class BufferPoolIdcSensor()
