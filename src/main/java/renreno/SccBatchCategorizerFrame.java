/*
 * Main window and startup logic for the batch categorizer. The launcher creates the frame, sets
 * any command-line options through the setters, and then calls startUp. startUp opens the database
 * workspace, loads the shared configuration binder, fills in defaults and applies the command-line
 * overrides. Unless background mode is set, it then builds the menu and an SccBatchExistingPanel
 * whose fields are bound to the binder's local data. Saving from the menu writes the panel values
 * and the binder. Both exit paths, the menu item and the window close, go through the panel's
 * exitPrompt. startLog, writeLog and endLog wrap one FileWriter, and a null writer means logging
 * is off.
 */
package renreno;

import zendatra.apps.shared.AppLauncher;
import zendatra.apps.shared.MainFrame;
import zendatra.apps.shared.StandAloneApp;
import zendatra.common.FileUtils;
import zendatra.common.GuiUtils;
import zendatra.common.Help;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.gui.AppFrameHelper;
import zendatra.gui.CustomPanel;
import zendatra.gui.CustomText;
import zendatra.gui.DialogHelper;
import zendatra.gui.GridBagHelper;
import zendatra.gui.GuiStyles;
import zendatra.gui.ImageLabel;
import zendatra.gui.PromptHandler;
import zendatra.server.IdcSystemLoader;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.DialogHelpTable;
import zendatra.util.IdcMessage;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * PromptHandler lets the app helper call prompt() when the window is closed, because startUp
 * registers this frame as the close callback.
 */
public class SccBatchCategorizerFrame extends MainFrame implements PromptHandler
  {
   // --------------------------- MEMBER FIELDS --------------------------------
  SccBatchPanel m_GuiPanel = null;
  protected DialogHelper m_dlgHelper;
  /**
   * Loaded by readBinderCfgFile and written back by the Save Settings menu item and by
   * writeBinderCfgFile.
   */
  protected DataBinder   m_ccDataBinder;
  /**
   * Local data of the binder; attaching it to the frame lets loadComponentValues fill the panel
   * fields from it.
   */
  protected Properties   m_binderLocalData;
  protected StandAloneApp  m_standAlone;
  protected Workspace    m_workspace;
  protected SystemPropertiesEditor m_propLoader = null;
  protected Properties   m_idcProperties;
  protected String       m_workingDir;
   
  // options from command line
  String m_logFilePath       = null;
  /**
   * Null means the option was not given on the command line; a non-null value replaces the
   * configured one.
   */
  String m_batchLoaderPath   = null;
  boolean m_enableErrorFile  = false;
  /**
   * Separates "not given" from "given as false", so only an explicit flag overrides the saved
   * setting.
   */
  boolean m_enableErrorFileSet = false;
  /**
   * When true, startUp reads the configuration but builds no window, menu or panel.
   */
  boolean m_doBackground     = false;

  // exit/cleanup options
  protected boolean m_isExiting = false;
  protected boolean m_doCleanUp = false;
  protected String  m_blfErrorMsg;

  // log file
  protected FileWriter m_fwLog = null;

  /**
   * CRLF is written after every log line, whatever the platform.
   */
  protected static final String EOL = "\r\n";
   
  // --------------------------- CONSTRUCTORS ---------------------------------

  // Constructor - for Stand alone launch
  public SccBatchCategorizerFrame( StandAloneApp standAlone ) 
    {
    trace( false, "SccBatchCategorizerFrame", "Constructor entry ... " );
    m_standAlone = standAlone;
    // Working directory captured at construction time, before startUp runs.
    m_workingDir = FileUtils.getWorkingDir( );
    trace( false, "SccBatchCategorizerFrame", "m_workingDir = " + m_workingDir );
    }

  // setters/getters for command line options
   
  public void setDoBackground( boolean doBackground )
      { m_doBackground = doBackground; }
      
  public boolean getDoBackground( )
      { return( m_doBackground ); }
       
  /**
   * A null path is ignored and the earlier value kept; slashes are normalised by
   * FileUtils.fileSlashes.
   */
  public void setBatchLoaderPath( String path )
      { if ( path != null ) m_batchLoaderPath = FileUtils.fileSlashes( path ); }
      
  public String getBatchLoaderPath( )
      { return( m_batchLoaderPath ); }

  public void setLogFilePath( String path )
      { if ( path != null ) m_logFilePath = FileUtils.fileSlashes( path ); }

  public String getLogFilePath( )
      { return( m_logFilePath ); }

  /**
   * Records that the flag was set on purpose, so readBinderCfgFile will override the configured
   * value even with false.
   */
  public void setEnableErrorFile( boolean flag )
      { m_enableErrorFile = flag; m_enableErrorFileSet = true; }
   
  // ---------------------------- INITIALIZATION ------------------------------
  public void startUp( String title, boolean exitOnClose ) 
                          throws ServiceException
    {
    // do the workspace init
    try {
      // A DataException is reported as a fatal startup error.
      m_workspace = IdcSystemLoader.loadDatabase( 2 );
    } catch( DataException de ) {
      AppLauncher.reportFatal( new AppFrameHelper( ),
                    new IdcMessage( "apSccFatalUnexpectedException", (Object[]) null ) );
    }

    // read binder and set from cfg file
    readBinderCfgFile( );

    IdcMessage idcmTitle = new IdcMessage( "csSccBatCatMainFrameTitle", (Object[]) null );
    // the GUI is only built when not running in background mode
    if ( ! m_doBackground ) {
      // m_GuiPanel is created only inside this branch, through initPanel, so the menu and prompt
      // callbacks depend on it having run.
      super.init( idcmTitle, exitOnClose );
      IdcMessage idcmTitleAH = new IdcMessage( "csSccBatCatMainFrameTitle", (Object[]) null ); 
      // The panel must be built at 296 before loadComponentValues at 297, because the values are
      // copied into components that must already exist.
      m_appHelper.attachToAppFrame( this, m_binderLocalData, null, idcmTitleAH );
      // Routes window-close requests to prompt(), so closing the window asks the same question as
      // the Exit menu item.
      m_appHelper.m_isCloseAllowedCallback = this;
      buildMenu( );
      initPanel( );
      m_appHelper.loadComponentValues( );
      pack( );
      setVisible( true ) ;
    }
  }

    //*************************************************************
	// BUILD MENU
    //*************************************************************
    
    protected void buildMenu( )
    {
        // create menu bar
        JMenuBar mb = new JMenuBar( );
		setJMenuBar( mb );

        // options menu
        // save settings
        JMenu optMenu = new JMenu( LocaleResources.localizeMessage( "!csSccBatCatMainFrameMenuOptions", m_cxt ) );
        JMenuItem saveTabMI = new JMenuItem( LocaleResources.localizeMessage( "!csSccBatCatMainFrameMenuSaveSettings", m_cxt ) );
        ActionListener saveListener = new ActionListener() {
        	public void actionPerformed( ActionEvent ae ) {
        		try 
					{
					// The panel pushes its current values into the configuration first, so the
					// binder saved next includes the latest edits.
					m_GuiPanel.doSaveConfig( );
					SccDataBinder.saveSccBinder( m_ccDataBinder );
					}
        		catch( Exception e)	
					{
					// Any failure is reported and the window stays open.
					reportError( e );
					}
        		}
        	};
        saveTabMI.addActionListener( saveListener );
        optMenu.add( saveTabMI );
        // exit
        JMenuItem exitMI = new JMenuItem( LocaleResources.localizeMessage( "!csSccBatCatMainFrameMenuExit", m_cxt ) );
        ActionListener exitListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
                // The frame is disposed and the JVM exits with status 0 only when the panel's
                // prompt agrees.
                if ( askExitPrompt( ) ) {
                    dispose( ) ;
                    System.exit( 0 ) ;
                    }
				}
			};
		exitMI.addActionListener( exitListener );
        optMenu.add( exitMI );
        // add to menu bar
        mb.add( optMenu );

        // help
        addHelpMenu( mb );
    }

    //***********************************************************************
    // PROMPT
    // called when the user asks to close the frame; returns 2 to allow
    // the close, 3 to refuse it.
    //***********************************************************************

    public int prompt() {

        // The default of 3 refuses the close unless askExitPrompt agrees.
        int iAnswer = 3;

        if ( askExitPrompt( ) ) {
            iAnswer = 2;
        }

        return( iAnswer );
    }

    protected boolean askExitPrompt() {

        // Only a result of 1 or 2 allows the exit; any other value cancels it.
        int retVal = m_GuiPanel.exitPrompt( );

        if ( ( retVal != 1 ) && 
             ( retVal != 2 ) ) {
             return( false );
         }

        return( true );
    }
    
  // adds the help menu
  public void addHelpMenu( JMenuBar mb )
      {
      // create help menu
         JMenu helpMenu = new JMenu( LocaleResources.localizeMessage( "!csSccBatCatMainFrameMenuHelp", m_cxt ) );
         mb.add( helpMenu );
   
         // action listener for the items
         ActionListener listener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {

               // The command is set on each item at 415 and 421; anything other than "contents"
               // opens the About dialog.
               String command = e.getActionCommand( );

               if ( command.equals( "contents" ) ) {

                  try {

                     // A ServiceException from the page lookup or from displaying help is reported
                     // and the menu stays usable.
                     String helpPage = DialogHelpTable.getHelpPage("SCC_BatchCategorizer" );
                     Help.display( helpPage, m_cxt );
                    }

                  catch ( ServiceException exp ) {
                     reportError( exp );
                  }
               }
               else {
                  displayAboutInfo( );
               }
   
            }      
         };
         // contents 
         JMenuItem mi1 = new JMenuItem( LocaleResources.localizeMessage( "!csSccBatCatMainFrameMenuHelpContents", m_cxt ) );
         mi1.addActionListener( listener );
         mi1.setActionCommand( "contents" );
         helpMenu.add( mi1 );
      
         // help about
         JMenuItem mi2 = new JMenuItem( LocaleResources.localizeMessage( "!csSccBatCatMainFrameMenuHelpAboutRenreNo", m_cxt ) );
         mi2.addActionListener( listener );
         mi2.setActionCommand( "about" );
         helpMenu.add( mi2 );
      }

  public void displayAboutInfo( ) {

     DialogHelper dlgHelper = new DialogHelper( m_appHelper, LocaleResources.localizeMessage( "!apSctDlgTitleAboutPelraVia", m_cxt ), true );

     ImageLabel gifLabel = new ImageLabel( 495, 59, true );
     JPanel gifPanel = new CustomPanel( );
     gifPanel.setLayout( new BorderLayout( ) );
     JLabel coLabel = new JLabel( LocaleResources.getString( "apSccMenuHelpAboutRenreNoDlgTitle", m_cxt ) );
     GuiStyles.setCustomStyle( coLabel, 4 );
     coLabel.setAlignmentX( 2.0F ); 
     gifPanel.add( "North", gifLabel );
     gifPanel.add( "South", coLabel );

     JPanel mainPanel = dlgHelper.m_mainPanel;
     dlgHelper.makePanelGridBag( mainPanel, 2 );
     GridBagHelper gridBag = dlgHelper.m_gridHelper;
     // Adds the dialog's OK button before the image and text are laid out in rows.
     dlgHelper.addOK( null );
     gridBag.prepareAddLastRowElement( );
     dlgHelper.addComponent( mainPanel, gifPanel );
     
     // logo image
     Image logo = GuiUtils.getAppImage( LocaleResources.getString( "apLogoGifName", m_cxt ) );
     // The image is placed on the label after the label has already been added to the panel.
     gifLabel.setImage( logo );

     // The version number is encoded into a message key here and localized at 454 along with the
     // other text.
     String versionMsg = LocaleUtils.encodeMessage( "apSccHelpAboutRenreNoVersion", null, 
                                                    SccDefs.SCC_VERSION );

     CustomText infoText = new CustomText( LocaleResources.getString( VersionInfo.getProductCopyright( ), m_cxt ) + "\n \n"
                                           + LocaleResources.getString( VersionInfo.getProductThirdParty( ), m_cxt ) + "\n \n"
                                           + LocaleResources.localizeMessage( versionMsg, m_cxt ) + "\n \n"
                                           + LocaleResources.getString( "apContentServerVersion", m_cxt, VersionInfo.getProductVersion( ),
                                                                        VersionInfo.getProductVersionInfo( ) ) + "\n", 70, 0 );

     gridBag.prepareAddLastRowElement( );
     dlgHelper.addComponent( mainPanel, infoText );
     dlgHelper.show( );
     }
 
  // INIT GUI
  protected void initPanel( ) {
     
     // right now you can only create 
     // the existing account gui
     
     m_GuiPanel = new SccBatchExistingPanel( );

     // pass the required classes
     m_GuiPanel.startUp( m_standAlone, this, m_cxt );

     // A grid bag with weights of 1.0 in both directions lets the panel grow with the window.
     JPanel mainPanel = m_appHelper.m_mainPanel;

     m_appHelper.makePanelGridBag( mainPanel, 1 );
     m_appHelper.m_gridHelper.m_gc.weightx = 1.0;
     m_appHelper.m_gridHelper.m_gc.weighty = 1.0;
    
     m_appHelper.addLastComponentInRow( mainPanel, m_GuiPanel );
    }

  // --------------------------- INIT -----------------------------------------
  // READ Binder Config File
  protected void readBinderCfgFile( )
    {
    try {
      // Failure to load the binder is reported as fatal.
      m_ccDataBinder = SccDataBinder.getSccBinder( );
      m_binderLocalData = m_ccDataBinder.getLocalData( );
    } catch ( Exception e ) {
      AppLauncher.reportFatal( new AppFrameHelper( ), new IdcMessage( e ) );
    }

    // insure config values exist
    checkDefault( m_binderLocalData, "sccBatchCatLoaderFile",      "" );
    // Defaults fill only keys that are missing: no loader file, no log file, a limit of 50 loader
    // errors, and the batch loader, cleanup and error-file options off.
    checkDefault( m_binderLocalData, "sccBatchCatLogFile",         "" );
    checkDefault( m_binderLocalData, "sccBatchCatMaxLoaderErrors", "50" );
    checkDefault( m_binderLocalData, "sccBatchCatEnableBatchLoader", "0" );
    checkDefault( m_binderLocalData, "sccBatchCatEnableCleanup",   "0" );
    checkDefault( m_binderLocalData, "sccBatchCatEnableErrorFile", "0" );

    // overrides from command line
    if ( m_batchLoaderPath != null ) 
      m_binderLocalData.put( "sccBatchCatLoaderFile", m_batchLoaderPath );
      
    // Overrides are applied after the defaults, so command-line values win over saved settings for
    // this run.
    if ( m_logFilePath != null )
      m_binderLocalData.put( "sccBatchCatLogFile", m_logFilePath );
        
    // For example, setEnableErrorFile(false) stores "0" here even if the saved setting was "1".
    if ( m_enableErrorFileSet )
      m_binderLocalData.put( "sccBatchCatEnableErrorFile", m_enableErrorFile ? "1" : "0" );
    }

  /**
   * Writes the default only when the key is absent; a stored empty string is kept as is.
   */
  protected void checkDefault( Properties props, String key, String defVal )
    {
    String val = (String)props.get( key );
    if ( val == null ) {
      props.put( key, defVal );
    }
    return;
    }

  /**
   * A failure while saving the binder is reported as fatal.
   */
  protected void writeBinderCfgFile( )
    {
                          // save binder and local data
    try
      {
      SccDataBinder.saveSccBinder( m_ccDataBinder );
      }
    catch( Exception e )
      {
      AppLauncher.reportFatal( new AppFrameHelper( ), 
                               new IdcMessage( "apSccFatalBinderFileWriteErrorBatCatStartup", new Object[] { e } ) );
      }
    return;
    }


  /**
   * A null or empty name turns logging off and still returns true. Otherwise the FileWriter
   * creates the file, or truncates an existing one, and false is returned if it cannot be opened.
   */
  protected boolean startLog( String logFilename )
    {
    if ( ( logFilename == null ) || ( logFilename.length( ) == 0 ) )
      {
      m_fwLog = null;
      return( true );
      }
      
    try
      {
      m_fwLog = new FileWriter( logFilename );
      }
    catch( Exception e )
      {
      reportError( e, new IdcMessage( "apSccFatalLogFileWriteErrorBatCatStartup", (Object[]) null ) );
      return( false );
      }
    return( true );
    }
      
  /**
   * Returns true without writing when logging is off. Each message is followed by CRLF, and output
   * is flushed only in endLog.
   */
  protected boolean writeLog( String logMsg )
    {
    if ( m_fwLog == null )
      return( true );
      
    try
      {
      m_fwLog.write( logMsg, 0, logMsg.length( ) );
      m_fwLog.write( EOL, 0, EOL.length( ) );
      }
    catch( Exception e )
      {
      reportError( e, new IdcMessage( "apSccFatalLogFileWriteErrorBatCatStartup", (Object[]) null ) );
      return( false );
      }
    return( true );
    }
      
  /**
   * Flushes and closes the log, then returns true even when closing fails after the error is
   * reported.
   */
  protected boolean endLog( )
    {
    if ( m_fwLog == null )
      return( true );
    try
      {
      m_fwLog.flush( );
      m_fwLog.close( );
      }
    catch( Exception e )
      {
      reportError( e, new IdcMessage( "apSccFatalLogFileCloseErrorBatCatStartup", (Object[]) null ) );
      }
    return( true );
    }


  /**
   * Returns the version information for this class
   *
   * @return the version information for this class
   */

  public static Object idcVersionInfo( Object userData )
      {
      return( "releaseInfo=dev,releaseRevision=$Rev: 103535 $" );
      }
   
   // TRACE
   protected void trace( boolean bIsLevel, String sCaller, String sMsg ) {
      // Same format as the trace in Scc: the runtime class name, the caller and the message, sent
      // to the renreno trace section.
      String sTrace = ( getClass( ).getName( ) ) + "." + sCaller + "( )" + " - " + sMsg;
      Report.trace( "renreno", sTrace, null );
      if ( bIsLevel ) {
         
         System.out.println( sTrace );
         }
      }

   /**
    * Writes only to standard output with a fixed prefix, bypassing the trace log.
    */
   private void trace( String sMsg ) {
      System.out.println( "BatchCategorizer: " + sMsg );
      }
  }
