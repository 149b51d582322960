/*
 * The filing agent: takes the filing jobs the input agent queues on jms/ipm/InputFilingQueue and,
 * as the agent user, files each record of a job's data as a document of its input's application in
 * a new batch of the input (NewDocumentProcessor, through the batch service), submitting it to the
 * application's workflow where that is on. A record that fails is logged and the next one filed;
 * then the batch is committed, the job's data goes where its input source keeps processed data and
 * the job's filing state is removed. A job that fails as a whole stays held by its input source.
 */
package oracle.imaging.inputagent;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import oracle.imaging.Application;
import oracle.imaging.Batch;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.input.inputagent.FilingStateEJB;
import oracle.imaging.input.inputsources.InputJob;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.input.inputsources.InputSourceLoader;
import oracle.imaging.input.inputsources.ParsedInput;
import oracle.imaging.inputagent.filingutils.FilingMetrics;
import oracle.imaging.inputagent.filingutils.NewDocumentProcessor;
import oracle.imaging.session.SessionContext;
import oracle.imaging.system.SystemManager;

@MessageDriven(name = "FilingAgent", mappedName = "jms/ipm/InputFilingQueue", activationConfig = { @ActivationConfigProperty(propertyName = "destinationName", propertyValue = "jms/ipm/InputFilingQueue") })
@TransactionManagement(TransactionManagementType.BEAN)
public class FilingAgentBean implements MessageListener
{
  private final Logger logger = Logger.getLogger("oracle.imaging.agent");
  private ServicesFactoryManager factoryMgr;
  private InputSourceLoader loader;

  @PostConstruct
  public void postConstruct()
  {
    factoryMgr = new ServicesFactoryManager();
    loader = new InputSourceLoader();
  }

  public void onMessage(Message message)
  {
    InputJob job;
    try
    {
      job = InputAgentBean.readInputJob((BytesMessage) message);
    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, "TCM-00122", e);
      return;
    }
    SessionContext.setSessionData(factoryMgr.getSessionData());
    SystemManager sysMgr = new SystemManager();
    try
    {
      ServicesFactory services = factoryMgr.getServicesFactory();
      Input input = services.getInputService().getInput(new NameId(job.getInputId()),
        Input.SectionSet.of(Input.SectionFlag.NAME, Input.SectionFlag.PROPERTIES, Input.SectionFlag.MAPPINGS));
      Application app = services.getApplicationService().getApplication(input.getMappings().getApplication(),
        Application.SectionSet.of(Application.SectionFlag.NAME, Application.SectionFlag.FIELDDEFINITIONS,
          Application.SectionFlag.WORKFLOWCONFIG));
      InputSource source = loader.loadInputSource(job.getJobInputSource());
      List<ParsedInput> records = source.parseJob(job, input);

      Batch batch = services.getBatchService().createBatch(app.toNameId(), input.toNameId());
      FilingMetrics stats = new FilingMetrics();
      NewDocumentProcessor processor = new NewDocumentProcessor(app, input, stats, batch, services, job.getAssignedTenant());
      List<String> filed = new ArrayList<String>();
      for (int i = 0; i < records.size(); i++)
      {
        try
        {
          String docId = processor.process(records.get(i));
          if (docId != null && !docId.isEmpty())
          {
            stats.incrementTotalDocs();
            processor.workflowInjectDocument(docId);
            filed.add(docId);
          }
        }
        catch (Exception e)
        {
          logger.log(Level.WARNING, "Record " + (i + 1) + " of " + job.getJobDataSource() + " not filed", e);
        }
      }
      services.getBatchService().commitBatch(batch);
      source.finishJob(job);
      FilingStateEJB state = sysMgr.loadFilingStateForDataSource(job.getJobDataSource(), input.toNameId());
      sysMgr.deleteFilingState(state);
      logger.info("Input " + input.getName() + " filed " + filed.size() + " of " + records.size() + " records of "
        + job.getJobDataSource() + " into application " + app.getName() + ", batch " + batch.getBatchId() + ": " + filed);
    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, "Job " + job.getJobDataSource() + " of input " + job.getInputId() + " not filed", e);
    }
  }
}
