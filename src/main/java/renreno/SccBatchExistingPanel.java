/*
 * Shows a searchable document list and runs batch categorization of the chosen documents on a
 * background thread, reporting back to the user through callback methods. startUp wires the
 * helpers, pings the server, builds the controls, loads the list and subscribes to "documents"
 * changes, then fills m_props from the parent frame's m_binderLocalData. The Categorize button
 * leads through categorizeDialog and startCategorizeTask, which copies the rows, optionally trims
 * them to top revisions and starts an SccBatchCategorizeExistingThread. That thread reports
 * progress, activity and results back through the SccBatchReportThreadProgress methods.
 * m_categorizerState (READY, CATEGORIZING, ABORTING) is the shared state that decides which
 * buttons are enabled and what haveThreadActive and isCatAbortRequested answer.
 */
package renreno;

import zendatra.apps.shared.ActiveAppInfo;
import zendatra.apps.shared.AppLauncher;
import zendatra.apps.shared.StandAloneApp;
import zendatra.common.ExecutionContext;
import zendatra.common.Help;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.gui.AppFrameHelper;
import zendatra.gui.ContainerHelper;
import zendatra.gui.CustomLabel;
import zendatra.gui.MessageBox;
import zendatra.gui.PanePanel;
import zendatra.gui.ProgressBar;
import zendatra.shared.DialogHelpTable;
import zendatra.shared.DocumentLocalizedProfile;
import zendatra.shared.SharedContext;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.gui.DocView;
import zendatra.shared.gui.FilterUtils;
import zendatra.shared.gui.RefreshView;
import zendatra.shared.gui.ViewData;
import zendatra.util.IdcMessage;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Plays three roles: Observer for "documents" subject changes, RefreshView and SharedContext so
 * the DocView can fetch rows through refresh, and SccBatchReportThreadProgress so the worker
 * thread can report back to the panel.
 */
public class SccBatchExistingPanel
	extends SccBatchPanel
	implements Observer, RefreshView, SharedContext, SccBatchReportThreadProgress
{
	/** Local mode codes */
	protected static final short READY = 0;
	/**
	 * Set by startCategorizeTask just before the thread starts; this is the only state that
	 * enables the Abort button and makes haveThreadActive return true.
	 */
	protected static final short CATEGORIZING = 1;
	/**
	 * Within this class this state is reached only through setCategorizerState; in it both buttons
	 * are disabled and isCatAbortRequested returns true.
	 */
	protected static final short ABORTING = 2;
	
	/** Command strings */
	protected static final String CAT_COMMAND = "categorize";
	protected static final String ABORT_COMMAND = "abort";
	protected static final String HELP_COMMAND = "help";
	
	/**
	 * When this setting is "1", startCategorizeTask forces the batch loader off whatever
	 * UI_RUN_BATCH_LOADER says.
	 */
	public static final String UI_LIVE_UPDATE = "sccBatchCatExistingLiveUpdate";
	
	// Settings parameters
	protected static final String UI_BATCH_LOADER = "sccBatchCatExistingBatchLoader";
	protected static final String UI_BATCH_LOADER_PATH = "sccBatchCatExistingBatchLoaderPath";
	protected static final String UI_RUN_BATCH_LOADER = "sccBatchCatExistingRunBatchLoader";
	protected static final String UI_LOG_FILE_PATH = "sccBatchCatExistingLogFilePath";
	protected static final String UI_CATEGORIZE_ALL = "sccBatchCatExistingCategorizeAll";
	protected static final String UI_CATEGORIZE_SELECTED = "sccBatchCatExistingCategorizeSelected";
	protected static final String UI_CATEGORIZE_LATEST_REVISION = "sccBatchCatExistingCategorizeLatestRevision";
	protected static final String UI_CATEGORIZE_ALL_REVISIONS = "sccBatchCatExistingCategorizeAllRevisions";
	protected static final String UI_CONTINUE_AFTER_ERROR = "sccBatchCatExistingContinueAfterError";

	/** Supported settings collection */
	final String[] m_settings = {
		UI_LIVE_UPDATE,
		UI_BATCH_LOADER,
		UI_BATCH_LOADER_PATH,
		UI_RUN_BATCH_LOADER,
		UI_LOG_FILE_PATH,
		UI_CATEGORIZE_LATEST_REVISION,
		UI_CATEGORIZE_ALL_REVISIONS,
		UI_CONTINUE_AFTER_ERROR,
		UI_CATEGORIZE_ALL,
		UI_CATEGORIZE_SELECTED	};
	
	/**
	 * Kept only to be handed to the worker thread in startCategorizeTask.
	 */
	protected StandAloneApp m_standAlone;

	protected SccBatchCategorizerFrame m_parentFrame;

	protected ExecutionContext m_cxt;

	/**
	 * Copied from the parent frame in startUp, although startCategorizeTask passes the parent's
	 * own flag to the thread rather than this copy.
	 */
	protected boolean m_doBackground = false; 
	
	/**
	 * Set through showBatchLoaderThreadActive; the panel returns to READY only when this flag and
	 * m_batchCategorizerStarted are both false.
	 */
	protected boolean m_batchLoaderStarted = false;

	/**
	 * Set through showCategorizerThreadActive; paired with m_batchLoaderStarted to decide when the
	 * run is over.
	 */
	protected boolean m_batchCategorizerStarted = false;
	
	/** Thread object handling the batch categorization */
	protected SccBatchCategorizeExistingThread m_categorizeTask = null;

	/** The state of this panel */
	protected short m_categorizerState = READY;

	/** The DocView containing query controls and doc list */
	private DocView m_docView;

	/**
	 * Created in initUI and given to the DocView; refresh replaces its user data after every
	 * fetch.
	 */
	private DocumentLocalizedProfile m_docProfile = null;

	/** Settings object */
	protected Properties m_props = null;

	/**
	 * Set to true to prevent processing when showing modal dialog or other
	 * windows. Used to "lock" the document data in the view while the dialog
	 * is opened.
	 */
	private boolean m_doNotUpdate = false;

	/**
	 * Created in initUI, so refreshButtonState must not run before initUI has run.
	 */
	private JButton m_categorizeButton;
	private JButton m_abortButton;
	private JButton m_helpButton;

	/**
	 * Driven with percentages from the worker thread and reset to 0 when a run ends or fails.
	 */
	private ProgressBar m_progress = new ProgressBar(100, 20);

	
	/** Exposes the protected active subjects of AppLauncher. */
	private static class AppLauncherMeToo extends AppLauncher
	{
		/**
		 * m_activeSubjects is a protected static of AppLauncher, so this nested subclass is how
		 * startUp reaches it to add monitor subjects.
		 */
		public static ActiveAppInfo getActiveSubjects()
		{
			return m_activeSubjects;
		}
	}


	/** 
	 * Puts the object into a valid state so it can be accessed.
	 * 
	 * @param standAlone the stand-alone application
	 * @param parentFrame the frame holding this panel
	 * @param cxt an instance of the execution context
	 */
	@Override
	public void startUp(StandAloneApp standAlone,
						SccBatchCategorizerFrame parentFrame,
						ExecutionContext cxt)
	{
		m_standAlone = standAlone;
		m_parentFrame = parentFrame;
		// This value is replaced two lines below by the system interface's own context.
		m_cxt = cxt;
		m_doBackground = m_parentFrame.m_doBackground;
		// m_systemInterface must be set before the next line, which takes the execution context
		// the panel actually uses.
		m_systemInterface = parentFrame.m_appHelper;
		m_cxt = m_systemInterface.getExecutionContext();

		m_helper = new ContainerHelper();
		// Attaching the helper gives initUI the m_gridHelper it lays components out with.
		m_helper.attachToContainer(this, m_systemInterface, null);
		m_helper.m_mainPanel = this;

		// These subjects are added to AppLauncher's monitored set so that change notifications,
		// such as the "documents" one observed below, are delivered.
		String subjects[] = {"documents", "users", "accounts", "aliases",
							 "doctypes", "metadata", "metaoptlists",
							 "usermetaoptlists", "docformats",
							 "dynamicqueries", "renditions",
							 "subscriptiontypes"};

		AppLauncherMeToo.getActiveSubjects().addMonitorObjects(subjects);

		DataBinder binder = new DataBinder();

		try
		{
			// A failed ping only skips this step; startup carries on with building the UI.
			AppLauncher.executeService("PING_SERVER", binder);
		}
		catch (ServiceException e)
		{
			// A failed ping is ignored
		}

		// Init screen controls and routines
		initUI();

		// Initial load of the document view
		update(null,null);
		// Subscribed after the first load, so later "documents" notifications arrive through
		// update, which still honours m_doNotUpdate.
		AppLauncher.addSubjectObserver("documents", this);
				
		// Populate the Properties object with the stored settings
		m_props = new Properties();
		// loadSetting stores "" for any missing key, so every entry of m_settings exists in
		// m_props; haveUnsavedChanges and doSaveConfig depend on that.
		for(int i=0; i < m_settings.length; i++)
		{
			loadSetting(m_props, m_settings[i]);
		}
	}


	/**
	 * Start a categorize-existing request. The user will have been prompted
	 * to provide the options, which are packed into the Properties object
	 * and get delivered here. First we get a list of documents to process
	 * based on the user's selection of just selecteds or all docs. These
	 * may need to be filtered further based on the latest-rev flag. Then
	 * we fork off the thread to do all the real work in background.
	 * 
	 * @param options the properties the user specified in the dialog.
	 */
	private void startCategorizeTask(Properties options)
	{
		// Return if not ready
		if(m_categorizerState != READY)
		{
			// Nothing happens while a run is active or aborting; the Categorize button is also
			// disabled in those states.
			return;
		}
		
		// Every key read here must be present in options, because a missing one makes getProperty
		// return null and the equals call throw; any value other than "1" counts as off.
		boolean isLiveUpdate =
			options.getProperty(UI_LIVE_UPDATE).equals("1");
		String batchLoaderPath = options.getProperty(
			UI_BATCH_LOADER_PATH);
		boolean runBatchLoader =
			options.getProperty(UI_RUN_BATCH_LOADER).equals("1");
		String logFilePath = options.getProperty(UI_LOG_FILE_PATH);
		boolean categorizeAll =
			options.getProperty(UI_CATEGORIZE_ALL).equals("1");
		boolean categorizeLatest =
			options.getProperty(UI_CATEGORIZE_LATEST_REVISION).
			equals("1");
		boolean continueAfterError =
			options.getProperty(UI_CONTINUE_AFTER_ERROR).
			equals("1");

		// If we're doing a live update, don't run the batch loader
		if(isLiveUpdate)
		{
			// Live update and the batch loader are exclusive, so the loader flag passed to the
			// thread is forced off here.
			runBatchLoader = false;
		}
		
		// Copy either all or only the selected docs; if asked, keep
		// only the top rev of each doc
		DataResultSet docs = copyDocs(categorizeAll);
		// With nothing to process the user gets an error and the state stays READY, so no thread
		// is created.
		if (docs.getNumRows() == 0)
		{
			AppLauncher.reportError(new AppFrameHelper(),
				new IdcMessage("csSccBatCatExistingPanelErrNoDocs", (Object[])null));
			return;
		}
		
		if (categorizeLatest)
		{
			// Applied after the emptiness check; stripOldRevisions reads its first row
			// unconditionally and so needs at least one row.
			docs = stripOldRevisions(docs);
		}
		
		// Fork off a thread to do the categorization and pass in all
		// the parameters we need, then kick off the thread.
		m_categorizeTask = new SccBatchCategorizeExistingThread();
		// The thread receives the panel itself as its progress reporter, together with the parent
		// frame's data binder and local settings.
		m_categorizeTask.setup(this, m_cxt, docs, m_parentFrame.m_ccDataBinder,
			isLiveUpdate, continueAfterError, batchLoaderPath, runBatchLoader,
			logFilePath, m_parentFrame.m_doBackground, m_standAlone,
			m_parentFrame.m_binderLocalData);
		// The state is set before start so that a READY reported early by the thread is not
		// overwritten afterwards; the buttons are refreshed later by categorizeDialog's finally
		// block.
		m_categorizerState = CATEGORIZING;
		m_categorizeTask.start();
	}
	
	/***
	 * Create a new DataResultSet and copy either all docs or the
	 * selected docs into it. Return the copied set.
	 */
	public DataResultSet copyDocs(boolean categorizeAll)
	{
		// categorizeAll true takes every listed row; false takes only the rows selected in the
		// view.
		return (categorizeAll ? copyAllDocs() : copySelectedDocs());
	}
	
	/***
	 * Create a new DataResultSet and copy the entire list of docs into it.
	 * Return the copied set.
	 */
	private DataResultSet copyAllDocs()
	{
		DataResultSet drs = new DataResultSet();
		// Reads the whole result set behind the DocView list into a new set that the caller owns.
		drs.copy(m_docView.getList().getResultSet());
		return drs;
	}

	/***
	 * Create a new DataResultSet and copy the currently selected
	 * docs into it. Return the copied set.
	 */
	private DataResultSet copySelectedDocs()
	{
		DataResultSet drs = new DataResultSet();
		// With nothing selected this yields an empty set, which startCategorizeTask rejects.
		drs.copy(m_docView.getList().getSelectedAsResultSet());
		return drs;
	}

	// Remove all but the top rev of each doc from a DataResultSet.
	// Returns a copy of the stripped set.
	protected DataResultSet stripOldRevisions(DataResultSet docs)
	{
		// Rows are deleted from strippedDocs only, never from the docs argument.
		DataResultSet strippedDocs = new DataResultSet();
		strippedDocs.copy(docs);

		// Get the column indexes
		FieldInfo fi = new FieldInfo();
		// The same FieldInfo is reused, so each m_index must be read right after its own lookup.
		strippedDocs.getFieldInfo("dDocName", fi);
		int ciDocName = fi.m_index;
		strippedDocs.getFieldInfo("dRevLabel", fi);
		int ciRevLabel = fi.m_index;
		
		// Scan the loaded docs to build a list of the doc names
		// and the latest rev for each. Any incoming rev greater
		// than the stored rev will wipe out the stored rev.
		Hashtable<String,String> revList = new Hashtable<String,String>();
		// The do-while reads the first row before any check, so the set must not be empty.
		strippedDocs.first();
		do
		{
			String docName = strippedDocs.getStringValue(ciDocName);
			String revLabel = strippedDocs.getStringValue(ciRevLabel);
			String oldRev = revList.get(docName);
			if(oldRev == null)
			{
				// New, add it
				revList.put(docName,revLabel);
			}
			else
			{
				// Replace only if the new rev is later
				int oldRevInt = Integer.parseInt(oldRev);
				int newRevInt = Integer.parseInt(revLabel);
				if(newRevInt > oldRevInt)
				{
					// It is later, replace oldRev with revLabel
					revList.remove(docName);
					revList.put(docName,revLabel);
				}
			}
		} while (strippedDocs.next());
		// Rewound so the second pass sees every row again.
		strippedDocs.first();

		// Now that we have the top rev, run through the doc
		// list and remove all but the top rev for each doc
		while (strippedDocs.isRowPresent())
		{
			String docName = strippedDocs.getStringValue(ciDocName);
			String revLabel = strippedDocs.getStringValue(ciRevLabel);
			String topRev = revList.get(docName);
			// String equality decides which rows are kept. With A/1, A/3, A/2 only A/3 survives;
			// two rows sharing the top label are both kept.
			if (topRev.equals(revLabel))
			{
				// Retain this copy
				strippedDocs.next();	
			}
			else
			{
				strippedDocs.deleteCurrentRow();				
			}
		}		

		return strippedDocs;
	}

	
	/**
	 * Show the status of the batch load in the status bar and
	 * the progress bar.
	 * 
	 * @param msg The message to display.
	 * @param pctDone The percentage done.
	 */
	public void showBatchStatus(String msg, int pctDone)
	{
		// Called by reportProgess, so the status line and the bar always change together.
		m_systemInterface.displayStatus(msg);
		m_progress.updateProgressBar(pctDone); 
	}

	
	/**
	 * Determine if an abort request has been received. If so, inform
	 * the caller. This is most useful for the batch loader to call to
	 * know if it should abort.
	 * 
	 * @return true if an abort request has been received, false if not.
	 */
	public boolean isCatAbortRequested()
	{
		// Depends only on the state, so it stays true until setCategorizerState or a final report
		// moves the panel back to READY.
		return (m_categorizerState == ABORTING);
	}


	// -----------------------------------------------------------------
	//
	//							 UI Handling
	//
	// -----------------------------------------------------------------

	
	/**
	 * Create actual UI elements for SCC BatchCatExisting functions. This
	 * version consists of the push button and related controls to do the
	 * work plus the document view containing the document list.
	 */
	protected void initUI()
	{
		// Create the DocView container and tie it to the document data.
		UserData userData = AppLauncher.getUserData();
		m_docProfile = new DocumentLocalizedProfile(userData, 8, null);
		m_docView = new DocView(m_helper, this, m_docProfile); 

		// Initialize the DocView
		ViewData viewData = new ViewData(1);
		// Multiple selection lets the user pick several documents; categorizeDialog counts them to
		// choose between all and selected.
		viewData.m_isMultipleMode = true;
		m_docView.initUI(viewData);

		// Create the buttons
		m_categorizeButton = new JButton(LocaleResources.localizeMessage(
			"!csSccBatCatExistingPanelControlCategorize", m_cxt));
		m_abortButton = new JButton(LocaleResources.localizeMessage(
			"!csSccBatCatExistingPanelControlAbort", m_cxt));
		m_helpButton = new JButton(LocaleResources.localizeMessage(
			"!csSccBatCatExistingPanelControlHelp", m_cxt));
	
		// Set up the button tray
		JPanel buttonPanel = new PanePanel();
		ContainerHelper bpHelper = new ContainerHelper();
		bpHelper.m_mainPanel = buttonPanel;
		bpHelper.makePanelGridBag(buttonPanel, 3);
		bpHelper.m_gridHelper.m_gc.insets.left = 5;
		bpHelper.m_gridHelper.m_gc.insets.right = 5;
		bpHelper.m_gridHelper.prepareAddRowElement(GridBagConstraints.CENTER);
		bpHelper.addComponent(buttonPanel, m_categorizeButton);
		
		bpHelper.m_gridHelper.prepareAddRowElement(GridBagConstraints.CENTER);
		bpHelper.addComponent(buttonPanel, m_abortButton);

		bpHelper.m_gridHelper.prepareAddLastRowElement(GridBagConstraints.CENTER);
		bpHelper.addComponent(buttonPanel, m_helpButton);

		// Add the button tray to the panel
		m_helper.m_gridHelper.prepareAddLastRowElement();
		// A zero vertical weight keeps the button tray from taking extra height, leaving that
		// space to the document view.
		m_helper.m_gridHelper.m_gc.weighty = 0;
		m_helper.addComponent(this, buttonPanel);
		
		// Set the button action commands
		m_categorizeButton.setActionCommand(CAT_COMMAND);
		m_abortButton.setActionCommand(ABORT_COMMAND);
		m_helpButton.setActionCommand(HELP_COMMAND);
		// One listener serves all three buttons and dispatches on the action command strings set
		// just above.
		ActionListener buttonsListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String action = e.getActionCommand();
				if(action.equals(CAT_COMMAND))
				{
					categorizeDialog();
				}
				else if(action.equals(ABORT_COMMAND))
				{
					abort();
				}
				else if(action.equals(HELP_COMMAND))
				{
					showHelp();
				}
			}
		};
		m_categorizeButton.addActionListener(buttonsListener);
		m_abortButton.addActionListener(buttonsListener);
		m_helpButton.addActionListener(buttonsListener);

		// Add the progress bar and its label
		PanePanel progressPanel = new PanePanel();
		ContainerHelper progressHelper = new ContainerHelper();
		progressHelper.m_gridHelper.useGridBag(progressPanel); 
		// The label keeps its natural width (weightx 0) while the tray that holds the bar gets
		// weightx 1 and stretches horizontally.
		progressHelper.m_gridHelper.m_gc.weightx = 0;
		String lblProgress = LocaleResources.localizeMessage(
			"!csSccBatCatExistingPanelControlProgress", m_cxt);
		progressHelper.addComponent(progressPanel, new CustomLabel(
			lblProgress, 1));
		
		progressHelper.m_gridHelper.m_gc.weightx = 1;
		progressHelper.m_gridHelper.m_gc.fill =	GridBagConstraints.HORIZONTAL;

		PanePanel progressTray = new PanePanel(8);
		progressHelper.addLastComponentInRow(progressPanel, progressTray);
		
		progressHelper.m_gridHelper.useGridBag(progressTray);
		progressHelper.m_gridHelper.m_gc.fill =	GridBagConstraints.HORIZONTAL;
		progressHelper.m_gridHelper.m_gc.weightx = 1;
		progressHelper.addComponent(progressTray, m_progress);
		m_helper.addComponent(this, progressPanel);
		
		// The state is READY at this point, so Categorize starts enabled and Abort starts
		// disabled.
		refreshButtonState();
	}

	/**
	 *	Open the categorize dialog and start the task if confirmed.
	 */
	private void categorizeDialog()
	{
		// Blocks update while the dialog is open so a view refresh cannot change the list or
		// selection being read; the finally block clears the flag even if the dialog throws.
		m_doNotUpdate = true;
		
		// Set the categorizeAll and categorizeSelected properties in m_props
		// depending on whether anything is selected.
		int sel = m_docView.getList().getSelectedAsResultSet().getNumRows();
		// Seeds the scope defaults: no selection means "all", while any selection, for example 3
		// rows, means "selected".
		if(sel == 0)
		{
			// No selection, categorize all
			m_props.put(UI_CATEGORIZE_ALL, "1");
			m_props.put(UI_CATEGORIZE_SELECTED, "0");					
		}
		else
		{
			m_props.put(UI_CATEGORIZE_ALL, "0");
			m_props.put(UI_CATEGORIZE_SELECTED, "1");
		}
		
		try
		{
			String bedhTitle = LocaleResources.localizeMessage(
				"!csSccBatCatExistingDlgTitle", m_cxt);
			SccBatchExistingDialogHelper dh = 
				new SccBatchExistingDialogHelper(this, m_cxt, bedhTitle);
			// Only a prompt result of 1 starts a run; any other result leaves the panel as it was.
			if (dh.prompt() == 1)
			{
				startCategorizeTask(dh.m_props);
			}
		} finally
		{
			m_doNotUpdate = false;
			refreshButtonState();
		}
	}

	/**
	 * Reached only from the Abort button, which is enabled only in CATEGORIZING, a state set after
	 * m_categorizeTask has been assigned.
	 */
	private void abort()
	{
		// Tell the thread to quit.
		m_categorizeTask.requestAbort();
		// The state is left unchanged here; it changes when the thread reports through
		// setCategorizerState or a final report.
		refreshButtonState();
	}

	private void showHelp()
	{
		try
		{
			// A failed lookup or display is reported to the user rather than thrown.
			String helpPage = DialogHelpTable.getHelpPage("SCC_BatchCategorizer");
			Help.display(helpPage, m_cxt);
		}
		catch (ServiceException ex)
		{
			AppLauncher.reportError(new AppFrameHelper(), new IdcMessage(ex));
		}
	}

	private void refreshButtonState()
	{
		// READY enables only Categorize, CATEGORIZING enables only Abort, and ABORTING disables
		// both.
		m_categorizeButton.setEnabled(m_categorizerState == READY);
		m_abortButton.setEnabled(m_categorizerState == CATEGORIZING);
	}

	protected void loadSetting(Properties props, String name)
	{
		// A key missing from the parent's data is stored as "" so later code can call string
		// methods on every setting without a null check.
		String val = (String)m_parentFrame.m_binderLocalData.get(name);   	
		if(val != null)
		{
			props.put(name, val);
		}
		else
		{
			props.put(name, "");
		}
	}


	// -----------------------------------------------------------------
	//							 Thread Reporting
	// -----------------------------------------------------------------

	/**
	 * Receive a message that the Categorizer thread active state has
	 * changed. If the Categorizer is no longer active, and the
	 * BatchLoader thread isn't active either, we set the class state
	 * to READY and adjust the display around it.
	 * 
	 * @param active true for on, false for off.
	 */
	@Override
	public void showCategorizerThreadActive(boolean active)
	{
		m_batchCategorizerStarted = active;
		// The panel returns to READY only when both workers are idle; for example, if the
		// categorizer stops while the loader is still active, the state is kept.
		if((m_batchCategorizerStarted == false) &&
		   (m_batchLoaderStarted == false))
		{
			setCategorizerState(READY);
		}
	}
	
	/**
	 * Receive a message from the BatchLoader that the thread active
	 * state has changed. If the BatchLoader is no longer active, and
	 * the Categorizer thread isn't active either, we set the class
	 * state to READY and adjust the display around it.
	 * 
	 * @param active true for on, false for off.
	 */
	@Override
	public void showBatchLoaderThreadActive(boolean active)
	{
		m_batchLoaderStarted = active;
		if((m_batchCategorizerStarted == false) &&
		   (m_batchLoaderStarted == false))
		{
			setCategorizerState(READY);
		}
	}
	
	/**
	 * Report on the progress of an ongoing operation by showing the
	 * message and percentage in the status bar and progress bar.
	 * 
	 * @param title the text string containing the dialog title, which is
	 *	usually the name of the module reporting the operation.
	 * @param msg the text string containing the progress message
	 * @param percent the numeral 0 to 100 indicating the percentage of 
	 *	the total job done.
	 */
	@Override
	public void reportProgess(String title, String msg, int percent)
	{
		// The title is ignored; only the message and the percentage are shown.
		showBatchStatus(msg, percent);
	}
	
	
	/**
	 * Report the final stats of a load or categorize run by displaying 
	 * the supplied message in a dialog, then reset the panel.
	 * 
	 * @param title the text string containing the dialog title, which is
	 *	usually the name of the module reporting the operation.
	 * @param msg the text string containing the final stats message
	 */
	@Override
	public void reportFinalStats(String title, String msg)
	{
		MessageBox.doMessage(m_parentFrame.
			m_appHelper, title, msg, 1);
		m_progress.updateProgressBar(0);
		// Sets READY directly without clearing m_batchLoaderStarted or m_batchCategorizerStarted.
		m_categorizerState = READY;
		refreshButtonState();

		// Refresh the document view
		try
		{
			// The list is reloaded so it reflects the results of the run; a failure here is
			// reported as fatal instead of being thrown back to the thread.
			m_docView.refreshView();
		}
		catch( ServiceException se ) {
			AppLauncher.reportFatal( new AppFrameHelper(), new IdcMessage(
			"apSccFatalUnexpectedExceptionBatCatRefreshView", new Object[] { se } ) );
		}		
	}
	
	
	/**
	 * Report an error that doesn't prohibit reasonable completion of
	 * the operation by displaying the supplied message. Ask the user
	 * if they want to continue and return the answer.
	 * 
	 * @param title the text string containing the dialog title, which is
	 *	usually the name of the module reporting the operation.
	 * @param msg the text string containing the warning message
	 * @return true if the user answered with code 2, false otherwise.
	 */
	@Override
	public boolean reportWarning(String title, String msg)
	{
		// Not forced, so the entry goes to the trace log and not to standard output.
		trace(false, "reportWarning", "Function entry with title = " + title + "; msg = " + msg);
		
		// The caller's title is inserted into the localized warning title message.
		String errMsg = LocaleResources.localizeMessage(
			LocaleUtils.encodeMessage("csSccBatExistingWarningTitle", null, title), m_cxt);
		
		int retVal = MessageBox.doMessage(m_parentFrame.
			m_appHelper, errMsg, msg, 4);
		// Only a dialog result of 2 counts as permission to continue; any other answer returns
		// false.
		return (retVal == 2);
	}
	
	/**
	 * Report an error prohibiting reasonable completion of the operation
	 * by displaying the supplied message, then reset the panel.
	 * 
	 * @param title the text string containing the dialog title, which is
	 *	usually the name of the module reporting the operation.
	 * @param msg the text string containing the fatal error message
	 */
	@Override
	public void reportError(String title, String msg)
	{
		// Same reset as reportFinalStats, except that the title is wrapped in the localized error
		// title message first.
		String errMsg = LocaleResources.localizeMessage(
			LocaleUtils.encodeMessage("csSccBatExistingErrorTitle", null, title), m_cxt);
		
		MessageBox.doMessage(m_parentFrame.
			m_appHelper, errMsg, msg, 1);
		m_progress.updateProgressBar(0);
		m_categorizerState = READY;
		refreshButtonState();

		// Refresh the document view
		try
		{
			m_docView.refreshView();
		}
		catch( ServiceException se ) {
			AppLauncher.reportFatal( new AppFrameHelper(), new IdcMessage(
			"apSccFatalUnexpectedExceptionBatCatRefreshView", new Object[] { se } ) );
		}		
	}
	
	
	/**
	 * Public accessor for m_categorizerState. Called by the thread doing
	 * the work to set its state to one of the defined states.
	 * 
	 * @param state the state the thread wants to be in.
	 */
	@Override
	public void setCategorizerState(short state)
	{
		// Every state change refreshes the buttons at once, whichever thread or method reports it.
		m_categorizerState = state;
		refreshButtonState();
	}
	
	
	// -----------------------------------------------------------------
	//							 Settings Handling
	//
	//	These are called by the master GUI to deal with saving the 	
	//	settings data maintained here.
	// -----------------------------------------------------------------

	/**
	 * Call the standard save routine to write current panel info to the
	 * class local data, then write the config file.
	 */
	public void saveSettings()
	{
		// The panel's values are put into the shared binder first, so the file written next
		// contains them.
		doSaveConfig();
		m_parentFrame.writeBinderCfgFile();
	}


	/**
	 * Save the panel-local settings in m_props back to the master
	 * m_binderLocalData.
	 */
	@Override
	public void doSaveConfig()
	{		
		// Every key is present in m_props because startUp loads all of them, so each put has a
		// value.
		for(int i=0; i<m_settings.length ; i++)
		{
			m_parentFrame.m_binderLocalData.put( m_settings[i], 
				(String) m_props.get(m_settings[i])); 
		}
	}
	
	
	/**
	 * Check if there are any unsaved changes. A change is "unsaved" if the
	 * values in the local binder are different from those in the class
	 * Properties object. The last two settings are not checked.
	 * 
	 * @return true if there are any changes in m_props that are different
	 * 	from the values in the master binder, false if not or if all the
	 *  changes have been saved to the master binder.
	 */
	@Override
	public boolean haveUnsavedChanges()
	{		
		// Stops two entries early, skipping UI_CATEGORIZE_ALL and UI_CATEGORIZE_SELECTED, which
		// categorizeDialog rewrites on every open; this relies on those two staying last in
		// m_settings.
		for(int i=0; i < m_settings.length - 2 ; i++)
		{
			String master = (String) m_parentFrame.m_binderLocalData.get(
				m_settings[i]);
			String local = (String) m_props.get(m_settings[i]); 
			// A key absent from the master data never counts as changed: master null with local
			// "1" returns nothing, while master "1" with local "0" returns true.
			if((master != null) || (local.trim().length() != 0))
			{
				if((master != null) && (!master.equals(local)))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Determine if the categorizer thread is actively doing work. If it is
	 * the caller might want to know that, before doing things like exiting
	 * the execution environment or resetting something.
	 * 
	 * @return true if the categorizer thread is doing work, false if not.
	 */
	@Override
	public boolean haveThreadActive()
	{
		return (m_categorizerState == CATEGORIZING);
	}
	
	
	/**
	 * Prompts the user for input regarding things that should be done before
	 * a parent action (such as app exit) takes place. In this case we check
	 * for a current active categorizer thread and allow the user to abort
	 * it, and then check for unsaved changes. If neither applies we return
	 * code 2.
	 * 
	 * @return an action code for the caller to indicate the user's
	 * 	instructions on how to proceed.
	 */
	@Override
	public int exitPrompt()
	{
		// Defaults to 2 when there is neither an active run nor an unsaved change to ask about.
		int retVal = 2;
		if(haveThreadActive() == true)
		{
			String msg = LocaleResources.localizeMessage(
				"!csSccBatCatExistingPanelMsgExitWhileActive", m_cxt);
			retVal = MessageBox.doMessage(
				m_parentFrame.m_appHelper, msg, 4);
			// Answering 1 to the active-run prompt only requests an abort; the thread is not
			// waited for.
			if((retVal == 1) && (m_categorizeTask != null))
			{
				m_categorizeTask.requestAbort();
			}
		}
		if(haveUnsavedChanges() == true)
		{
			String msg = LocaleResources.localizeMessage(
				"!csSccBatCatExistingPanelMsgExitWithoutSavingChanges", m_cxt);
			// When both prompts are shown, this second answer replaces the first as the return
			// value.
			retVal = MessageBox.doMessage(
			 m_parentFrame.m_appHelper, msg, 4);
		}
		return retVal;
	}


	
	// -----------------------------------------------------------------
	//											 DocView Handling
	// -----------------------------------------------------------------
	
	public void checkSelection()
	{
	}
	
	
	public DataResultSet getMetaData() 
	{
		// Supplies the DocView with the shared DocMetaDefinition table.
		DataResultSet metaData = 
			SharedObjects.getTable("DocMetaDefinition");
		return metaData;
	}
	
	public SharedContext getSharedContext()
	{
		return this;
	}
	
	
	/**
	 * Refresh the result set.
	 *
	 * This is the workhorse routine. It is the main entry point for the view
	 * from inside the view. When this routine is called, it is expected that
	 * a DataBinder will be populated and a result set will be returned with
	 * data.
	 *
	 * @param rsetName 	The name of the result set to fill.
	 * @param filterData User-specified filter descriptions.
	 * @param defSet The filter definitions.
	 * @return A Databinder with the result set filled in.
	 * @exception ServiceException
	 */
	public DataBinder refresh
		(String rsetName, Vector filterData, DataResultSet defSet)
		throws ServiceException
	{
		DataBinder binder = new DataBinder();
		ViewData viewData = m_docView.getViewData();
		// Filter edits are registered under the view name followed by ":filter".
		FilterUtils.createTopicEdits(
			viewData.m_viewName + ":filter", binder, defSet);


		// The where clause comes from the user's filters; rows are ordered by dDocName and read
		// from the "Documents" source by the GET_DATARESULTSET service.
		String whereClause = m_docView.buildSQL(filterData);
		binder.putLocal("whereClause", whereClause);
		binder.putLocal("orderClause", "ORDER by dDocName");
		binder.putLocal("resultName", rsetName); 
		binder.putLocal("dataSource", "Documents");
		
		try
		{
			// Execute the service
			AppLauncher.executeService("GET_DATARESULTSET", binder, 
				m_systemInterface);
		}
		catch (Exception e)
		{
			// Every failure, whatever its type, reaches the DocView as a ServiceException.
			throw new ServiceException(e);
		}
	
		UserData userData = AppLauncher.getUserData();
		// The profile gets the current user data after each fetch.
		m_docProfile.m_userData = userData; 
		return binder;
	}
	
	
	/**
	 * Execute a service through the AppLauncher.
	 *
	 * @param action		The action to perform.
	 * @param binder		The DataBinder to use.
	 * @param isRefresh 	A flag indicating whether or this is a refresh
	 *						operation.
	 * 
	 * @exception ServiceException
	 */
	public void executeService (String action, DataBinder binder,
								boolean isRefresh)
		throws ServiceException
	{
		// The isRefresh flag is ignored; every action goes through AppLauncher the same way.
		AppLauncher.executeService(action, binder);
	}
	
	
	/**
	 * Get the user data.
	 * 
	 * @return The UserData structure.
	 */
	public UserData getUserData()
	{
		return AppLauncher.getUserData();
	}

	/**
	 * Update at the specified request of the observable.
	 * 
	 * @param obs    The Observable that called this.
	 * @param arg    The event information that led to the update call.
	 */
	@Override
	public void update(Observable obs, Object arg)
	{
		// Skipped while categorizeDialog has a dialog open.
		if( m_doNotUpdate )
		{
			return;
		}

		try
		{
			m_docView.refreshView();
		}
		catch( Exception e )
		{
			// Refresh errors are shown to the user, not passed on to the Observable.
			MessageBox.reportError( m_systemInterface, e );
		}
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 103535 $";
	}
	
	/**
	 * Use this to show a quick-and-dirty message during development.
	 * 
	 * @param msg The message to show on the screen.
	 */
	protected void trace(String msg)
	{
		// Shows the message in a modal dialog owned by the parent frame's app helper.
		MessageBox.doMessage(m_parentFrame.
			m_appHelper, msg, 1);
	}
	
	/**
	 * Write a trace message, and also to standard output if forced.
	 */
	protected void trace(boolean force, String caller, String msg)
	{
		// getClass gives the runtime class, so a caller of "reportWarning" produces
		// "renreno.SccBatchExistingPanel.reportWarning( ) - msg" for this class.
		String origin = getClass().getName() + "." + caller + "( )";
		String fullMsg = origin + " - " + msg;
		
		Report.trace("renreno", fullMsg, null);
		if(force)
		{
			// Forced messages are also printed to standard output.
			System.out.println(fullMsg);
		}
	}
}
