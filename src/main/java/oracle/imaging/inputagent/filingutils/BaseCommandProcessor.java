/*
 * The base of the filing agent's processors of one job: the job's input, its application and
 * batch, its counters, the services it files through, and the tenant it files for.
 */
package oracle.imaging.inputagent.filingutils;

import java.util.logging.Logger;

import oracle.imaging.Application;
import oracle.imaging.Batch;
import oracle.imaging.BatchService;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.ServicesFactory;
import oracle.imaging.input.inputagent.FilingStateEJB;

public abstract class BaseCommandProcessor
{
  protected Logger logger = Logger.getLogger("oracle.imaging.agent");
  protected final Application jobApp;
  protected final Input jobInput;
  protected final Batch filingBatch;
  protected final FilingMetrics filingStats;
  protected final BatchService batchService;
  protected final DocumentService docService;
  protected final String tenant;

  protected BaseCommandProcessor(Application app, Input input, Batch batch, FilingMetrics stats, ServicesFactory services,
                                 String tenant) throws ImagingException
  {
    this.jobApp = app;
    this.jobInput = input;
    this.filingBatch = batch;
    this.filingStats = stats;
    this.batchService = services.getBatchService();
    this.docService = services.getDocumentService();
    this.tenant = tenant;
  }

  /** Sets the job's counters to the documents already filed before the given sequence number. */
  protected void syncFilingCounters(FilingStateEJB state, int nextSeqNum)
  {
    state.setDocumentNumber(nextSeqNum);
    state.setGoodDocCount(nextSeqNum);
    filingStats.setTotalDocCount(nextSeqNum);
  }
}
