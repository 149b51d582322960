/*
 * Finds new filing jobs and hands them to filing agents. The timer calls timeout, which reloads
 * the check interval and disable flag from system config and then runs checkForWork. checkForWork
 * asks each loaded input source plugin for data blocks on every matching online input. For each
 * job it saves a filing state record and sends the job as a persistent bytes message to the input
 * filing JMS queue. writeInputJob and readInputJob share one fixed field order, which
 * countJobsInQueueForInput depends on when it browses the queue. postConstruct creates loader and
 * sysMgr before any of this runs.
 */
package oracle.imaging.inputagent;

import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.NoResultException;

import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputAgentException;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.commonagent.ImagingAgentBean;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.input.inputagent.FilingStateEJB;
import oracle.imaging.input.inputagent.InputAgent;
import oracle.imaging.input.inputagent.InputAgentLocal;
import oracle.imaging.input.inputsources.DataBlock;
import oracle.imaging.input.inputsources.InputJob;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.input.inputsources.InputSourceLoader;
import oracle.imaging.input.inputsources.csvinputsource.PathSet;
import oracle.imaging.session.SessionContext;
import oracle.imaging.system.SystemManager;

/**
 * Checks for new jobs to start based on input definitions in system.  Communicates filing jobs
 * via JMS queues to filing agents.
 *
 */
@Stateless(name="InputAgent",mappedName="ejb/InputAgent")
@TransactionManagement(TransactionManagementType.BEAN)
@Remote
@Local
public class InputAgentBean extends ImagingAgentBean implements InputAgent, InputAgentLocal
{

    // Factory for creating JMS Classes
    private ConnectionFactory connectionFactory;
    /**
     * Stays null until checkForWork or countJobsInQueueForInput looks it up through JNDI. If it is
     * null, the connection factory is looked up again as well.
     */
    private Queue inputFilingQueue;

    // OLS Timer Service needed for implementing Input Agent
    @Resource
    private TimerService timeService;

    /**
     * Plugin loader created in postConstruct. checkForWork iterates over it, and listAvailableJobs
     * looks up plugins in it by common name.
     */
    private InputSourceLoader loader;

    /**
     * Last check interval given to the timer. timeout compares it with the current config value to
     * detect a change.
     */
    private long timeoutPeriod;

    /**
     * Loads, saves and deletes the filing state records that stop the same data source from being
     * staged twice for one input.
     */
    private SystemManager sysMgr;

    /**
     * Default constructor needed for all EJBs
     */
    public InputAgentBean()
    {
    }

    /**
     * Constructor that sets the dependencies directly instead of relying on injection.
     *
     * @param timerService timer service to use
     * @param connFactory JMS connection factory to use
     * @param sfManager services factory manager to use
     */
    InputAgentBean(TimerService timerService, ConnectionFactory connFactory, ServicesFactoryManager sfManager)
    {
        // Only the timer service and connection factory are supplied. The queue stays null, so the
        // first checkForWork looks up both JMS resources through JNDI and replaces this factory.
        super(sfManager);
        this.timeService = timerService;
        this.connectionFactory = connFactory;
    }

    /**
     * On construction create the system manager and the input source loader
     */
    @Override
    @PostConstruct
    public void postConstruct()
    {
        logger.fine("Constructing Input Agent Bean");
        // Runs the base setup before the loader is built with the inherited
        // createInputSourceLoader.
        super.postConstruct();
        try
        {
            logger.finest("creating the source loader");
            sysMgr = new SystemManager();
            loader = createInputSourceLoader();
        }
        catch (ImagingException e)
        {
            // The failure is logged but not rethrown, so construction finishes without a loader.
            logger.log(Level.SEVERE, "TCM-00114", e);
        }
        logger.log(Level.INFO, "TCM-00110");
    }

    /**
     * Close the input source loader
     */
    @Override
    @PreDestroy
    public void preDestroy()
    {
        logger.fine("Destroying Input Agent Bean");
        super.preDestroy();
        // Releases the plugins held by the loader.
        if (loader != null)
        {
            loader.close();
        }
        logger.log(Level.INFO,"TCM-00111");
    }

    /**
     * Timer triggers checking for available jobs.
     * @param timer Timer that triggered this method
     */
    @Timeout
    public void timeout(Timer timer)
    {
        // Starts as false, so a failure reading the config still lets the work check run.
        boolean isInputAgentDisabled = false;

        //Check with system config to see if the check interval has changed
        try
        {
            int currentTimeout = getIpmSystemConfig().getCheckInterval();

            //Also check if Input Agent is disabled or not
            isInputAgentDisabled = getIpmSystemConfig().getDisableInputAgent();

            // Example: timeoutPeriod is 5 and config now says 10, so the timer is changed to 10
            // and 10 is stored. On the next tick the values are equal and nothing changes.
            if (timeoutPeriod != currentTimeout)
            {
                super.changeTimeoutPeriod(currentTimeout);
                timeoutPeriod = currentTimeout;
            }
        }
        catch (ImagingException e)
        {
            logger.log(Level.FINE, "Received error checking system configuration", e);
        }

        //If Input Agent is not disabled then look for work in Input Agent else ignore the call.
        if(!isInputAgentDisabled)
        {
            // The returned job count is not used here.
            checkForWork();
        }else
        {
            logger.log(Level.FINE, "Input Agent is Diabled. Not looking for work.");
        }
    }

    /**
     * lists currently available jobs for the given input definition
     * @param inputDef InputDefinition
     * @return list of JobDefinitions
     * @throws oracle.imaging.InputAgentException if job retrieval failed
     */
    public List<DataBlock> listAvailableJobs(Input inputDef) throws InputAgentException, ImagingException
    {
        // Rejects a null input before its source properties are read.
        if (inputDef == null)
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70009");
        // The source name must equal the common name of a plugin known to the loader.
        String pluginName = inputDef.getSourceProperties().getInputSource();

        // TODO throw new exception if not enabled/loaded?
        if (!loader.containsInputSource(pluginName))
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70007", new String[]{pluginName});
        InputSource src = loader.loadInputSource(pluginName);

        // Returns the blocks only. Unlike checkForWork, this creates no filing state and queues
        // nothing.
        List<DataBlock> sources = src.listAvailableDataBlocks(inputDef);
        return sources;
    }

    /**
     * @return List<String> of all Input Source class canonical names that can be added to an input
     */
    public List<String> listAvailableInputSources()
    {
        return loader.listInputSources();
    }

    /**
     * Lookup the timer service and create the timer for the input agent.
     * @throws ImagingException if timer lookup or creation fails
     */
    public void initialize() throws ImagingException
    {
        // Every failure is logged here, not thrown, so a failed setup leaves no timer running
        // without telling the caller.
        try
        {
            logger.log(Level.INFO, "TCM-00115");

            //Check to see if the timer service reference has been set
            if (timeService == null)
            {
                logger.log(Level.SEVERE, "TCM-00118");
                return;
            }

            //Make sure the system config object has been properly created
            if (getIpmSystemConfig() == null)
            {
                logger.log(Level.SEVERE, "TCM-00119");
                return;
            }

            //Check to see if the check interval has been set yet
            if (getIpmSystemConfig().getCheckInterval() == null)
            {
                logger.log(Level.SEVERE, "TCM-00120");
                return;
            }

            // Stored so later timeouts can detect a changed interval and reset the timer.
            timeoutPeriod = getIpmSystemConfig().getCheckInterval();
            startTimer(timeoutPeriod);
            logger.log(Level.INFO, "TCM-00116");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "TCM-00114", e);
        }
    }

    /**
     * Check each input definition for new jobs to start.
     */
    public int checkForWork()
    {
        // Counts every data block attempted, including ones whose staging or queueing failed,
        // because the increment sits after the per-job catch.
        int jobCount = 0;
        logger.log(Level.INFO, "TCM-00129");
        if (loader == null)
        {
            return jobCount;
        }
        try
        {
            // Both resources are looked up again if either is missing.
            if (connectionFactory == null || inputFilingQueue == null)
            {
                // look up the JMS resources if they have not been set yet
                Context jndiContext = null;
                try
                {
                    jndiContext = new InitialContext();
                    connectionFactory = (ConnectionFactory) jndiContext.lookup("jms/ipm/IpmConnectionFactory");
                    inputFilingQueue = (Queue) jndiContext.lookup("jms/ipm/InputFilingQueue");
                }
                catch (NamingException e)
                {
                    logger.warning("Skipping checking for work. JMS resources not available.");
                    // Returns 0 without touching any input. The lookup is retried on the next
                    // call.
                    return jobCount;
                }

            }
            InputService inputService = factoryMgr.getServicesFactory().getInputService();
            // A failure here is an ImagingException, which ends the whole pass at the outer catch.
            List<Input> inputs = inputService.getOnlineInputs();
            logger.finer("Found " + inputs.size() + " online inputs");

            // for each plugin (input source) loaded by the plugin loader
            for (InputSource plugin : loader)
            {
                // for each online input
                for (Input input : inputs)
                {
                    logger.finer("Looking for work for Input " + input.getName());
                    Input.SourceProperties source = input.getSourceProperties();
                    // Only the plugin whose common name equals the input's source name handles
                    // that input. Example: with 3 plugins and 4 online inputs there are 12
                    // comparisons, but each input is listed by at most its matching plugin.
                    if (!plugin.getInputSourceCommonName().equals(source.getInputSource()))
                    {
                        continue;
                    }

                    List<DataBlock> jobs = null;
                    try
                    {
                        jobs = plugin.listAvailableDataBlocks(input);
                    }
                    catch (InputAgentException e)
                    {
                        // A listing failure for one input is logged, and the loop moves on to the
                        // next input.
                        ExceptionHandler.logAndIgnoreException(e);
                        continue;
                    }

                    logger.finer("Found " + jobs.size() + " jobs for Input " + input.getName());

                    // for each job (data block) found by the plugin source while using that input source
                    for (DataBlock job : jobs)
                    {
                        FilingStateEJB stateEntry = null;
                        // This is outside the try, so only failures from initFilingState and
                        // queueJob trigger the reset below.
                        InputJob filing = plugin.initJob(job); // This may change the state of the source repository (i.e. move files)
                        try
                        {   //Catch NoResultException and continue if this is the first time the job is being attempted.
                            // Throws InputAgentException if a state record already exists for this
                            // data source and input. The catch then resets the job, and since
                            // stateEntry is still null, the existing record is kept.
                            stateEntry = initFilingState(input.getMappings().getApplication(),
                                                         input.toNameId(),
                                                         filing.getJobInputSource(),
                                                         filing.getJobDataSource());


                            // This next piece of code is really the guts of the Input Agent
                            // Eveyrhing else in this method is architecture and infrastructure
                            queueJob(filing, input.getProperties());
                            // ok, now forget about the job and let the actual filing
                            // agent do all the work filing it and updating the filing state
                        }
                        catch (Exception e)
                        {
                            // reset the job if it was initialized
                            if (filing != null)
                            {
                                try
                                {
                                    // Undoes what initJob changed in the source repository, so the
                                    // data block can be found again on a later pass.
                                    plugin.resetJob(filing, null);
                                    // now reset the filing state records so we don't run into duplicate key errors
                                    if (stateEntry != null)
                                    {
                                        // Removes only the record saved on this attempt. Without
                                        // this, a retry of the same data source would be refused
                                        // as already staged.
                                        sysMgr.deleteFilingState(stateEntry);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    logger.log(Level.SEVERE, "TCM-00121", ex);
                                }
                            }
                            // A failed job is logged, and the loop continues with the next data
                            // block.
                            logger.log(Level.WARNING, "TCM-00122", e);
                        }
                        jobCount++;
                    }
                }
            }
        }
        catch (ImagingException e)
        {
            // Reached when the input service or its online input list fails. The count gathered so
            // far is still returned.
            logger.log(Level.WARNING, "TCM-00122", e);
        }

        logger.fine("found " + jobCount + " total jobs");

        return jobCount;
    }

    /**
     * @param inputId ID for input
     * @return int number of jobs for the given input currently queued and waiting for a filing agent
     * @throws oracle.imaging.ImagingException if job count look up fails
     */
    public int countJobsInQueueForInput(NameId inputId) throws ImagingException
    {
        // Counts queued messages for one input without consuming them.
        QueueBrowser browser = null;
        Connection inputFilingConnection = null;
        Session inputFilingSession = null;
        try
        {
            if (connectionFactory == null || inputFilingQueue == null)
            {
                // look up the JMS resources if they have not been set yet
                Context jndiContext = null;
                try
                {
                    jndiContext = new InitialContext();
                    connectionFactory = (ConnectionFactory) jndiContext.lookup("jms/ipm/IpmConnectionFactory");
                    inputFilingQueue = (Queue) jndiContext.lookup("jms/ipm/InputFilingQueue");
                }
                catch (NamingException e)
                {
                    // Unlike checkForWork, a missing JMS resource is reported to the caller here.
                    throw new ImagingException("JMS resources not available.", null);
                }

            }
            inputFilingConnection = connectionFactory.createConnection();
            inputFilingSession = inputFilingConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // A browser only peeks at the queue, so the messages stay available to filing agents.
            browser = inputFilingSession.createBrowser(inputFilingQueue);
            Enumeration queueEnum = browser.getEnumeration();
            int jobCount = 0;
            while (queueEnum.hasMoreElements())
            {
                Object queueElement = queueEnum.nextElement();
                // Other message types are skipped because readInputJob decodes only the bytes
                // layout that writeInputJob produces.
                if (!(queueElement instanceof BytesMessage))
                {
                    continue;
                }
                // Decodes the whole job even though only the input id is compared. An
                // InputAgentException from here propagates as is, since it is an ImagingException.
                InputJob job = readInputJob((BytesMessage) queueElement);
                if (job.getInputId() == inputId.getId())
                {
                    jobCount++;
                }
            }
            return jobCount;
        }
        catch (JMSException e)
        {
            // Wraps JMS failures from connecting, browsing or reading in a localized
            // ImagingException.
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-70017");
        }     // cleanup
        finally
        {
            // Each close is wrapped in its own try, so a failure closing one resource is logged
            // and the others are still closed.
            if (browser != null)
            {
                try
                {
                    browser.close();
                }
                catch (JMSException e)
                {
                    logger.log(Level.WARNING,"TCM-00128", e);
                }
            }
            if (inputFilingSession != null)
            {
                try
                {
                    inputFilingSession.close();
                }
                catch (JMSException e)
                {
                    logger.log(Level.WARNING,"TCM-00128", e);
                }
            }
            if (inputFilingConnection != null)
            {
                try
                {
                    inputFilingConnection.close();
                }
                catch (JMSException e)
                {
                    logger.log(Level.WARNING,"TCM-00128", e);
                }
            }
        }
    }

    public void shutdown()
    {
        logger.fine("Received shutdown notice in Input Agent");
        // Stops further timeouts. Any checkForWork already running finishes.
        cancelAllTimers();
    }

    protected TimerService getTimerService()
    {
        // Returns the service injected by the container or passed to the package constructor.
        return timeService;
    }

    /**
     * Creates and saves the initial filing state for a job, unless a filing state already exists
     * for the data source.
     *
     * @param targetApp application which the input is set to file to
     * @param filingInput the input name for this filing job
     * @param sourceName input source being filed
     * @param dataSource source of data
     * @return the saved filing state
     * @throws InputAgentException if a filing state already exists for the data source or the check fails
     * @throws ImagingException if the filing state cannot be saved
     */
    protected FilingStateEJB initFilingState(NameId targetApp, NameId filingInput, String sourceName, String dataSource) throws InputAgentException, ImagingException
    {
        // The new record starts with document number and good document count at zero.
        FilingStateEJB stateBean = new FilingStateEJB();
        stateBean.setInputId(filingInput);
        stateBean.setAppId(targetApp);
        stateBean.setInputSourceName(sourceName);
        stateBean.setJobDataSource(dataSource);
        stateBean.setDocumentNumber(0L);
        stateBean.setGoodDocCount(0L);

        try
        {
            logger.log(Level.FINE, "Checking to see if job has already been staged for filing");
            // A non-null record means this data source is already staged for this input. The
            // InputAgentException thrown here is caught by the generic handler below and rethrown
            // with the same message key.
            if (sysMgr.loadFilingStateForDataSource(dataSource, filingInput) != null)
            {
                logger.log(Level.FINE, "Entries exist in the queue for data source " + dataSource + " the job will not be added.");
                throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70024", new String[]{dataSource, filingInput.getName()});
            }
        }
        catch (NoResultException e)
        {
            // A missing record is the normal case for a new job, so it is only logged.
            ExceptionHandler.logAndIgnoreException(e);
            logger.log(Level.FINEST, "A filing state entry was not found, moving on to add entry");
        }
        catch (Exception e)
        {
            logger.log(Level.FINE, "Entries exist in the queue for data source " + dataSource + " the job will not be added.");
            throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70024", e, new String[]{dataSource, filingInput.getName()});
        }

        logger.log(Level.FINE, "Creating initial filing state for Input " + filingInput.getName() + " and Input Source " + sourceName);
        // Saved before the message is sent, so the record exists by the time a filing agent can
        // receive the job.
        sysMgr.saveFilingState(stateBean);

        logger.log(Level.FINE, "Filing state for Input " + filingInput.getName() + " and Input Source " + sourceName + " has been created");

        return stateBean;
    }


    /**
     * Add filing job to queue
     * @param filing filing job to queue
     * @param properties properties of the input, used for the message priority
     * @throws javax.jms.JMSException if job can't be added to the queue
     */
    protected void queueJob(InputJob filing, Input.Properties properties) throws JMSException
    {
        // A new connection, session and producer are opened for each job and closed again in the
        // finally block.
        Connection inputFilingConnection = null;
        Session inputFilingSession = null;
        MessageProducer inputFilingProducer = null;
        try
        {
            inputFilingConnection = connectionFactory.createConnection();
            inputFilingSession = inputFilingConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            inputFilingProducer = inputFilingSession.createProducer(inputFilingQueue);
            BytesMessage message = inputFilingSession.createBytesMessage();
            // Fills the message body in the layout that readInputJob expects.
            writeInputJob(message, filing);
            // Keeps the producer's default time to live. Only the priority comes from the input
            // properties.
            long ttl = inputFilingProducer.getTimeToLive();
            inputFilingProducer.setPriority(properties.getPriority());
            // Persistent delivery keeps the message in the queue across a JMS provider restart
            // until a filing agent takes it.
            inputFilingProducer.send(message, DeliveryMode.PERSISTENT, properties.getPriority(), ttl);
        }
        finally
        {
            // A JMSException from send or from any close propagates to checkForWork, whose per-job
            // catch resets the job and deletes its new state record.
            if (inputFilingConnection != null)
            {
                inputFilingConnection.close();
            }
            if (inputFilingSession != null)
            {
                inputFilingSession.close();
            }
            if (inputFilingProducer != null)
            {
                inputFilingProducer.close();
            }
        }
    }

    /**
     * Write contents of input job to bytes message
     * @param message to write to
     * @param filing job to write from
     * @throws javax.jms.JMSException if any write fails
     */
    private void writeInputJob(BytesMessage message, InputJob filing) throws JMSException
    {
        // Field order is: batch id as a long, flagged input source, flagged data source, input id
        // as a long, flagged tenant, path set flag and fields, then stage flag and string. Any
        // change must be made in readInputJob too.
        message.writeLong(filing.getBatchID());
        writeNullableString(message, filing.getJobInputSource());
        writeNullableString(message, filing.getJobDataSource());
        message.writeLong(filing.getInputId());
        writeNullableString(message, filing.getAssignedTenant());

        // Only a PathSet value is carried. A value of any other type is written as a false flag
        // and lost.
        Object inputPathObj = filing.getCustomValue("InputPath");

        if (inputPathObj instanceof PathSet)
        {
            PathSet pathSet = (PathSet) inputPathObj;
            message.writeBoolean(true);
            writeNullableString(message, pathSet.getInputPath());
            // The path tenant may be null. The reader then builds the PathSet with its
            // single-argument constructor.
            writeNullableString(message, pathSet.getPathTenant());
        }
        else
        {
            message.writeBoolean(false);
        }

        // Only a String value is carried. Anything else is written as a false flag.
        Object stageFileNotAvailable = filing.getCustomValue("STAGEFILENOTAVBL");
        if (stageFileNotAvailable instanceof String)
        {
            message.writeBoolean(true);
            writeNullableString(message, (String) stageFileNotAvailable);
        }
        else
        {
            message.writeBoolean(false);
        }
    }

    /**
     * Read input job from JMS message
     *
     * @param message containing the filing job information
     * @return InputJob read from message
     * @throws JMSException on any errors reading the job
     * @throws InputAgentException on errors loading the input source job writer
     */
    static InputJob readInputJob(BytesMessage message) throws JMSException, InputAgentException
    {
        // Reads in exactly the order writeInputJob writes. If the two differ, later fields are
        // read from the wrong bytes.
        InputJob job = new InputJob();
        job.setBatchID(message.readLong());
        job.setJobInputSource(readNullableString(message));
        job.setJobDataSource(readNullableString(message));
        job.setInputId(message.readLong());
        job.setAssignedTenant(readNullableString(message));
        boolean hasPathSet = message.readBoolean();
        if (hasPathSet)
        {
            String inputPath =  readNullableString(message);
            String pathTenant = readNullableString(message);

            // A null tenant uses the single-argument PathSet constructor, so the tenant is not set
            // to null.
            PathSet pathSet = (pathTenant == null)
                ? new PathSet(inputPath)
                : new PathSet(inputPath, pathTenant);

            job.setCustomValue("InputPath", pathSet);
        }
        boolean hasStageFileNotAvailable = message.readBoolean();
        if (hasStageFileNotAvailable)
        {
            job.setCustomValue("STAGEFILENOTAVBL", readNullableString(message));
        }

        return job;
    }

    /**
     * Write nullable string to JMS message
     *
     * @param message to write to
     * @param value string to write
     * @throws JMSException on writing error
     */
    private void writeNullableString(BytesMessage message, String value) throws JMSException
    {
        // A leading boolean tells null apart from a value. Example: null is written as a single
        // false, and "ab" as true followed by the UTF encoding of "ab".
        if (value == null)
        {
            message.writeBoolean(false);
        }
        else
        {
            message.writeBoolean(true);
            message.writeUTF(value);
        }
    }

    /**
     * Read and parse nullable string from JSM message
     *
     * @param message to read from
     * @return String read
     * @throws JMSException on reading error
     */
    private static String readNullableString(BytesMessage message) throws JMSException
    {
        // A false flag returns null without reading a UTF value, matching writeNullableString.
        if (!message.readBoolean())
        {
            return null;
        }
        return message.readUTF();
    }
}
