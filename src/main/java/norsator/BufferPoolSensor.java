/*
 * Publishes the statistics of one named buffer pool as six text DMS states. There is no singleton
 * here: each constructor call creates a fresh noun for the given pool name under /dmsBufferPool,
 * so one instance per pool is expected. addPool then writes the current figures into that noun's
 * states.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

/**
* DMS sensor for a single buffer pool.
*/
public class BufferPoolSensor
{

  // Hierarchy
  /** dmsBufferPool: top level noun  */
  protected Noun dmsBufferPool = Noun.create("/dmsBufferPool");

  /** CS_BufferPools: noun for this pool  */
  protected Noun bufferPool;

  /** poolName: name of pool */
  private State poolName;

  /** bufferMemory: buffer memory  */
  private State bufferMemory;

  /** totalMemory: total memory for the pool */
  private State totalMemory;

  /** totalBuffers: total number of buffers */
  private State totalBuffers;

  /** reusedBuffers: number of reused buffers */
  private State reusedBuffers;

  /** outstandingBuffers: number of outstanding buffers */
  private State outstandingBuffers;


  /**
   * Creates the noun for the named pool and its states.
   */
  BufferPoolSensor(String poolsName)
  {
    // The pool name becomes the noun name with type CS_BufferPools, so pools with different names
    // appear as sibling entries under the same top-level noun.
    bufferPool = Noun.create(dmsBufferPool, poolsName, "CS_BufferPools");    
    poolName = State.create(bufferPool, "poolName", (byte) 5, "", "Name of Pool");
    bufferMemory = State.create(bufferPool, "bufferMemory", (byte) 5, "", "Buffer memory for that pool");
    totalMemory = State.create(bufferPool, "totalMemory", (byte) 5, "", "Total Memory for that pool");
    totalBuffers = State.create(bufferPool, "totalBuffers", (byte) 5, "", "Total number of Buffers");
    reusedBuffers = State.create(bufferPool, "reusedBuffers", (byte) 5, "", "Total number of reused bufers");
    outstandingBuffers = State.create(bufferPool, "outstandingBuffers", (byte) 5, "","Total number of outstanding buffers");  
  }


  /**
   * Despite its name, this only overwrites the six states of this instance's pool. All values are
   * strings, so the caller formats the numbers, and each call replaces the previous reading
   * entirely.
   */
  public void addPool(String plName, String bfrMem, String totMem, String totBfrs, String rsdBfrs, String otsgBfrs)
  {           
    poolName.update(plName);    
    bufferMemory.update(bfrMem);  
    totalMemory.update(totMem);
    totalBuffers.update(totBfrs);
    reusedBuffers.update(rsdBfrs);
    outstandingBuffers.update(otsgBfrs);  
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


} // class BufferPoolSensor()
