/*
 * Shows the options dialog for categorizing existing content items and keeps its values in step
 * with the owning SccBatchExistingPanel's m_props table. loadComponentValues copies the parent's
 * settings into this dialog's m_props before the controls are filled. On OK, or on Save Settings,
 * retrieved values are copied back into the parent, and Save Settings also calls the parent's
 * saveSettings. The two file path fields are checked in validateComponentValue. enableNDisable
 * keeps the run batch loader checkbox enabled only while the batch loader radio is selected.
 */
package renreno;

import zendatra.apps.shared.AppLauncher;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.Help;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.gui.AppFrameHelper;
import zendatra.gui.CustomCheckbox;
import zendatra.gui.CustomLabel;
import zendatra.gui.DialogCallback;
import zendatra.gui.DialogHelper;
import zendatra.gui.DynamicComponentExchange;
import zendatra.gui.PanePanel;
import zendatra.shared.DialogHelpTable;
import zendatra.util.IdcMessage;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Implements the Existing Content Items Options dialog
 */
public class SccBatchExistingDialogHelper extends DialogHelper 
{
	/**
     * The parent panel for this dialog
     */
    private SccBatchExistingPanel m_parent = null;

    /**
     * The application's execution context
     */
    private ExecutionContext m_cxt;

    /**
     * The live update radio button 
     */
    private CustomCheckbox m_liveUpdateRadio;

    /**
     * The batch loader radio button 
     */
    private CustomCheckbox m_batchLoaderRadio;

    /**
     * The run batch loader checkbox 
     */
    private CustomCheckbox m_runBatchLoaderCheckbox;

    /**
     * The categorize all radio button 
     */
    private CustomCheckbox m_categorizeAllRadio;

    /**
     * The categorize selected radio button 
     */
    private CustomCheckbox m_categorizeSelectedRadio;

    /**
     * The categorize all revisions radio button 
     */
    private CustomCheckbox m_categorizeAllRevisionsRadio;

    /**
     * The categorize latest revision button 
     */
    private CustomCheckbox m_categorizeLatestRevisionRadio;    
    
    /**
     * The continue after error checkbox 
     */
    private CustomCheckbox m_continueAfterError;    
    
    /**
     * Constructor
     * 
     * @param parent The parent panel for this dialog
     * @param cxt The application's execution context
     * @param title The dialog's title
     */
    public SccBatchExistingDialogHelper(SccBatchExistingPanel parent, 
    									ExecutionContext cxt, String title) 
    {
		// The parent supplies the system interface, and m_cxt and m_parent are set before initUI
		// because the label localization and the button listeners read them.
		super(parent.m_systemInterface, title, true);

    	m_cxt = cxt;		    		    	
    	m_parent = parent;
    	    	
    	initUI();
    }

	/** 
	 * Creates the content of the dialog.
	 */
	private void initUI()
	{
		// Each ButtonGroup makes its pair of radios mutually exclusive; the defaults are live
		// update, categorize all and latest revision.
		ButtonGroup groupLiveBatch = new ButtonGroup();
		String lblLU = LocaleResources.localizeMessage("!csSccBatCatExistingDlgControlLiveUpdate", m_cxt);
		m_liveUpdateRadio = new CustomCheckbox(lblLU, groupLiveBatch, true); 
        String lblBL = LocaleResources.localizeMessage("!csSccBatCatExistingDlgControlBatchLoader", m_cxt);
        m_batchLoaderRadio = new CustomCheckbox(lblBL, groupLiveBatch, false);
		// One listener serves both radios, so switching either one re-evaluates whether the run
		// batch loader checkbox may be used.
		ItemListener liveOrBatchListener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				enableNDisable();
			}
		};
		m_liveUpdateRadio.addItemListener(liveOrBatchListener);
		m_batchLoaderRadio.addItemListener(liveOrBatchListener);				
		
		ButtonGroup groupCatAllSelected = new ButtonGroup();
        String lblCA = LocaleResources.localizeMessage("!csSccBatCatExistingDlgControlCategorizeAll", m_cxt);
        m_categorizeAllRadio = new CustomCheckbox(lblCA, groupCatAllSelected, true);
        String lblCS = LocaleResources.localizeMessage("!csSccBatCatExistingDlgControlCategorizeSelected", m_cxt);
        m_categorizeSelectedRadio = new CustomCheckbox(lblCS, groupCatAllSelected, false);

        ButtonGroup groupLatestAll = new ButtonGroup();
        String lblLR = LocaleResources.localizeMessage("!csSccBatCatExistingDlgControlLatestRevision", m_cxt);
		m_categorizeLatestRevisionRadio = new CustomCheckbox(lblLR, groupLatestAll, true);
        String lblAR = LocaleResources.localizeMessage("!csSccBatCatExistingDlgControlAllRevisions", m_cxt);
        m_categorizeAllRevisionsRadio = new CustomCheckbox(lblAR, groupLatestAll, false);
		        
		String lblRBL = LocaleResources.localizeMessage("!csSccBatCatExistingDlgControlRunBatchLoader", m_cxt);
        m_runBatchLoaderCheckbox = new CustomCheckbox(lblRBL);
		
        String lblCAE = LocaleResources.localizeMessage("!csSccBatCatExistingDlgControlContinueAfterError", m_cxt);
        m_continueAfterError = new CustomCheckbox(lblCAE);
        
		// initStandard returns the main content panel that the five sub-panels are added to below.
		JPanel p = initStandard(null, null, 1, false, null);

        // define the Save Settings functionality
        String lblSS = LocaleResources.localizeMessage("!csSccBatCatExistingDlgControlSaveSettings", m_cxt);
        addCommandButton(lblSS, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
    			// If retrieving the control values fails, nothing is copied and the parent does
    			// not save.
    			if (!retrieveComponentValues()) return;

    			// Only keys held by this dialog are written over; parent settings this dialog does
    			// not hold are left as they were.
    			Enumeration en = m_props.keys();
    			while (en.hasMoreElements())
    			{	
    				Object propName = en.nextElement();
    				m_parent.m_props.put(propName, m_props.get(propName));
    			}   				
    			
    			// Unlike OK, which only caches values in the parent, this writes the settings
    			// through the parent right away.
    			m_parent.saveSettings();
            }
        });

        // define the Help push button
        String lblHelp = LocaleResources.localizeMessage("!csSccBatCatExistingDlgControlHelp", m_cxt);
        addCommandButton(lblHelp, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showHelp();
            }
        });
                        
        JPanel p1 = createLiveBatchPanel();
        JPanel p2 = createLogPanel();
        JPanel p3 = createAllSelectedPanel();
        JPanel p4 = createRevisionsPanel();
        JPanel p5 = createContinueOptionPanel();
        
		// Adjust the dialog layout GridBag so as to display the panels 
        m_gridHelper.useGridBag(p);
        // BOTH fill lets each sub-panel stretch across the dialog's width and height cells.
        m_gridHelper.m_gc.fill = GridBagConstraints.BOTH;

       	addLastComponentInRow(p, p1);
       	addLastComponentInRow(p, p2);
       	addLastComponentInRow(p, p3);
       	addLastComponentInRow(p, p4);
       	addLastComponentInRow(p, p5);
       	
		// Run once at build time: the batch loader radio starts unselected, so the run batch
		// loader checkbox starts disabled.
		enableNDisable();
		
        m_okCallback = new DialogCallback()
        {
            public boolean handleDialogEvent(ActionEvent e)
            {
            	// Values reach the parent only through this OK path or Save Settings, so Cancel
            	// leaves the parent's m_props untouched.
            	cacheSettings(); //dialog data are cached to the parent panel only if the user clicks OK;
            	
            	return true;
            }
        };            
	}
	
    private void showHelp()
    {
        try
        {
            // The help page is looked up by its dialog key, and a lookup or display failure is
            // reported through a new frame helper rather than thrown.
            String helpPage = DialogHelpTable.getHelpPage("SCC_BatCat_CatExisting");
            Help.display(helpPage, m_cxt);
        }
        catch (ServiceException ex)
        {
        	AppFrameHelper owner = new AppFrameHelper();
            AppLauncher.reportError(owner, new IdcMessage(ex));
        }
    }	    	

	/** 
	 * Creates the Live Update/Batch Loader panel.
	 */
	private PanePanel createLiveBatchPanel()
	{
		PanePanel p = new PanePanel(8);
		m_gridHelper.useGridBag(p);
		
		// Live update takes a full row, while the batch loader radio starts a row that the file
		// path field completes.
		m_gridHelper.prepareAddLastRowElement(GridBagConstraints.WEST);
        addExchangeComponent(p, m_liveUpdateRadio, "sccBatchCatExistingLiveUpdate");

        m_gridHelper.prepareAddRowElement(GridBagConstraints.WEST);
        addExchangeComponent(p, m_batchLoaderRadio, "sccBatchCatExistingBatchLoader");

        String lblSBLP = LocaleResources.localizeMessage("!csSccBatCatExistingDlgControlSelectBatchLoaderPath", m_cxt);
        // The file path value is exchanged under its own key and is the one checked in
        // validateComponentValue.
        addFilePathComponent(p, 50, lblSBLP, "sccBatchCatExistingBatchLoaderPath");

        // The empty row separates the path field from the run batch loader checkbox below it.
        m_gridHelper.addEmptyRowElement(p);
        m_gridHelper.prepareAddRowElement(GridBagConstraints.WEST);
        addExchangeComponent(p, m_runBatchLoaderCheckbox, "sccBatchCatExistingRunBatchLoader");        		
		
		return p;		
	}

	/** 
	 * Creates the Log control panel.
	 */
	private PanePanel createLogPanel()
	{
		PanePanel p = new PanePanel(8);
		m_gridHelper.useGridBag(p);
		
        m_gridHelper.prepareAddRowElement(GridBagConstraints.WEST);
		String lblLF = LocaleResources.localizeMessage("!csSccBatCatExistingDlgLabelLogFile", m_cxt);
        // The label starts the row and the log file path field follows it in the same row.
        addComponent(p, new CustomLabel(lblLF, 1));

		String lblSLFP = LocaleResources.localizeMessage("!csSccBatCatExistingDlgControlSelectLogFilePath", m_cxt);
		addFilePathComponent(p, 50, lblSLFP, "sccBatchCatExistingLogFilePath");
		
		return p;		
	}
	
	/** 
	 * Creates the All/Selected panel.
	 */
	private PanePanel createAllSelectedPanel()
	{
		PanePanel p = new PanePanel(8);
		m_gridHelper.useGridBag(p);
		
		m_gridHelper.prepareAddLastRowElement(GridBagConstraints.WEST);
        addExchangeComponent(p, m_categorizeAllRadio, "sccBatchCatExistingCategorizeAll");
        addExchangeComponent(p, m_categorizeSelectedRadio, "sccBatchCatExistingCategorizeSelected");

		return p;		
	}
	
	/** 
	 * Creates the LatestRevision/AllRevisions panel.
	 */
	private PanePanel createRevisionsPanel()
	{
		PanePanel p = new PanePanel(8);
		m_gridHelper.useGridBag(p);
		
		m_gridHelper.prepareAddLastRowElement(GridBagConstraints.WEST);
        addExchangeComponent(p, m_categorizeLatestRevisionRadio, "sccBatchCatExistingCategorizeLatestRevision");
        addExchangeComponent(p, m_categorizeAllRevisionsRadio, "sccBatchCatExistingCategorizeAllRevisions");

		return p;		
	}
	
	/** 
	 * Creates the "Continue After Error" option panel.
	 */
	private PanePanel createContinueOptionPanel()
	{
		PanePanel p = new PanePanel(8);
		m_gridHelper.useGridBag(p);
		
		m_gridHelper.prepareAddLastRowElement(GridBagConstraints.WEST);
        addExchangeComponent(p, m_continueAfterError, "sccBatchCatExistingContinueAfterError");

        return p;		
	}
	
	/**
	 * Enables or disables controls, depending on certain conditions.
	 */
	private void enableNDisable()
	{
		// The checkbox is only enabled in batch loader mode; its stored value is kept and still
		// exchanged while disabled.
		m_runBatchLoaderCheckbox.setEnabled(m_batchLoaderRadio.isSelected());
	}		  

    /**
     * Validates the settings and, if there's no error, caches the settings 
     * to the parent panel  
     */
    protected void cacheSettings()
    {
		// Same copy as Save Settings, without calling the parent's saveSettings.
		if (!retrieveComponentValues()) return;

		Enumeration en = m_props.keys();
		while (en.hasMoreElements())
		{	
			Object propName = en.nextElement();
			m_parent.m_props.put(propName, m_props.get(propName));
		}   				    				
    }
    
    /** 
     * Sets up the values of the controls.
     */
	public void loadComponentValues()
	{
		// Each key is copied only when the parent holds a value, so missing settings keep the
		// dialog's current value or the control default.
		loadValueFromParent("sccBatchCatExistingLiveUpdate");
		loadValueFromParent("sccBatchCatExistingContinueAfterError");
		loadValueFromParent("sccBatchCatExistingBatchLoader");
		loadValueFromParent("sccBatchCatExistingBatchLoaderPath");
		loadValueFromParent("sccBatchCatExistingRunBatchLoader");
		loadValueFromParent("sccBatchCatExistingLogFilePath");
		loadValueFromParent("sccBatchCatExistingCategorizeAll");
		loadValueFromParent("sccBatchCatExistingCategorizeSelected");
		loadValueFromParent("sccBatchCatExistingCategorizeLatestRevision");
		loadValueFromParent("sccBatchCatExistingCategorizeAllRevisions");
		
		// The base class then pushes the gathered m_props values into the registered controls.
		super.loadComponentValues();

		// Re-run after loading because the loaded radio selection may differ from the one the
		// checkbox state was last set from.
		enableNDisable();		   	
	}	
	
	/**
	 * Validates the path values of the Batch Loader field and of the Log file field.
	 */
    public boolean validateComponentValue(DynamicComponentExchange exchange)
    {
        // Base validation runs first, and its failure is returned without the path checks.
        if (!super.validateComponentValue(exchange))
        {
            return false;
        }
		try
		{
			// Only the directory part from FileUtils.getDirectory is checked, so the file itself
			// need not exist yet.
			if (exchange.m_compName.equals("sccBatchCatExistingBatchLoaderPath"))
			{				
				String dir = FileUtils.getDirectory(exchange.m_compValue);
				// When the directory part is null or empty the check is skipped, so a blank field
				// passes.
				if ((null != dir) && (0 != dir.length()))
				{
					FileUtils.validatePath(dir, new IdcMessage("!csSccBatCatExistingDlgErrBatchLoaderPath", (Object[])null), 0);				
				}
			}
			if (exchange.m_compName.equals("sccBatchCatExistingLogFilePath"))
			{				
				String dir = FileUtils.getDirectory(exchange.m_compValue);
				if ((null != dir) && (0 != dir.length()))
				{
					FileUtils.validatePath(dir, new IdcMessage("!csSccBatCatExistingDlgErrLogFilePath", (Object[])null), 0);				
				}
			}
		}
		catch(ServiceException e)
		{
			// The failure text goes onto the exchange and returning false marks this value as
			// invalid.
			exchange.m_errorMessage = new IdcMessage(e);
			return false;	
		}                                                                         	
        return true;
	}
	
	/**
	 * Sets the value of the given setting from the parent panel's settings. 
	 * 
	 * @param name The name of the setting
	 */
	private void loadValueFromParent(String name)
	{
	    // A null lookup result is treated as "not set" and leaves the dialog's entry alone.
	    Object val = m_parent.m_props.get(name);
	    if (null != val)
	    {
	        m_props.put(name, val);
	    } 	      
	}
	
    /**
     * Returns the same fixed string every time, whatever locale context is passed.
     */
    public static Object idcVersionInfo(Object localeCxt)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 125043 $";
    }
	 				

}
