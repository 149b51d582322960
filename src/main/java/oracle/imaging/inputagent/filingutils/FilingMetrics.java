/*
 * The counts and timings of one filing job.
 */
package oracle.imaging.inputagent.filingutils;

public class FilingMetrics
{
  private long totalDocCount;
  private long createDocStart;
  private long createDocMillis;

  public long getTotalDocCount()
  {
    return totalDocCount;
  }

  public void setTotalDocCount(long totalDocCount)
  {
    this.totalDocCount = totalDocCount;
  }

  public void incrementTotalDocs()
  {
    totalDocCount++;
  }

  public void startCreateDocTimer()
  {
    createDocStart = System.currentTimeMillis();
  }

  public void stopCreateDocTimer()
  {
    // Adds the time since the latest start to the running total, so each stop needs a start before
    // it; e.g. start at 1000 ms and stop at 1250 ms adds 250.
    createDocMillis += System.currentTimeMillis() - createDocStart;
  }
}
