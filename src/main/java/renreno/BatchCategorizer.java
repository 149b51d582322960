/*
 * Starts the batch categorizer desktop application in one of two ways. main reads the /Q, /N, /L
 * and /E switches (slash or dash, any case), initializes AppLauncher, gives AppLauncher's user to
 * a StandAloneApp, and passes the parsed settings to an SccBatchCategorizerFrame before starting
 * it. new_main instead stores the arguments in the AppObjectRepository and lets AppLauncher.launch
 * build the frame from m_appsInfo. Both paths report a startup failure the same way: to stderr
 * with exit status 1 in background mode, otherwise in a fatal-error frame. Trace output goes
 * through Report.trace under the "renreno" section.
 */
package renreno;

import zendatra.apps.shared.AppLauncher;
import zendatra.apps.shared.StandAloneApp;
import zendatra.common.AppObjectRepository;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.gui.AppFrameHelper;
import zendatra.util.IdcMessage;

import java.net.URL;

/**
 * All members are static; the class serves only as an entry point with helpers.
 */
public		
class BatchCategorizer
{

    //@{ STATIC DEFINITIONS


    // Static definition for messages displayed on the initializing screen.
    public static String [][] m_appsInfo = { { "BatchCategorizer" , "renreno.SccBatchCategorizerFrame" , "csSccBatCatMainFrameTitle" , "" , "" , "0" } } ;


    //@} END of STATIC DEFINITIONS





    public static void
    new_main (String args[])
    {
        // Trace info
        trace ( false , "main" , "BatchCategorizer/BatchLoader Startup ..." ) ;


        // These are declared outside the try so the catch block can read them; doBackground
        // decides whether a failure goes to the console or to a dialog.
        boolean
            doBackground         = false ,
            localizationLoaded   = false ;


        try {


            // Application name
            String appNameStr = "BatchCategorizer" ;


            // Save command line to the AppObjectRepository.
            trace ( false , "main" , "Save command line ..." ) ;
            // The arguments are stored before init and launch run, so they are available under the
            // key "CommandLine" while the application starts.
            AppObjectRepository.putObject ( "CommandLine" , args ) ;


            // Check for backround job
            trace ( false , "main" , "Check for Background ..." ) ;
            // checkCommandLine matches "/Q" or "-Q" at the start of any argument, ignoring case, so
            // "-q" and "/quiet" both select background mode.
            doBackground = checkCommandLine ( args , "Q" ) ;

            // Startup the application
            trace ( false , "main" , "Call AppLauncher.init( ) ..." ) ;
            // AppLauncher.init must run before launch, because launch looks the application up by
            // the same name given here.
            AppLauncher.init ( appNameStr , true , m_appsInfo ) ;

            // Launch the applicaton
            trace ( false , "main" , "Call AppLauncher.launch( ) ..." ) ;
            AppLauncher.launch ( appNameStr ) ;

            trace ( false , "main" , "Launch underway ..." ) ;
        }

        catch ( Exception e ) {

            // Trace info
            trace ( false , "main" , "Unexpected Exception " + e ) ;


            // Build message
            IdcMessage idc_message = IdcMessageFactory.lc ( ) ;
            // This plain English text is the fallback; the localized csUnableToStartProduct
            // message replaces it only when localizationLoaded is true.
            idc_message.m_msgLocalized = "Unable to start BatchCategorizer." ;
            if ( localizationLoaded )
            {
                String productName = "csSccBatCatMainFrameTitle" ;
                idc_message = IdcMessageFactory.lc ( "csUnableToStartProduct" , new Object [] {productName} ) ;
            }

            // Report the failure
            if ( doBackground ) {

                // Output
                System.err.println ( LocaleResources.localizeMessage ( null , idc_message , null ).toString ( ) ) ;
                // In background mode the message is printed to stderr and logged, then the process
                // exits with status 1 so a calling script can detect the failure.
                Report.error ( null , e , idc_message ) ;

                // Exit
                System.exit ( 1 ) ;

            } else {

                // Set up output
                Report.error ( null , e , idc_message ) ;
                // Attaching the exception's message list as m_prior lets the fatal frame show the
                // underlying cause beneath the startup message.
                idc_message.m_prior = LocaleUtils.createMessageListFromThrowable ( e ) ;


                // Output in a frame
                AppLauncher.reportFatal ( new AppFrameHelper ( ) , idc_message ) ;
            }


        } // end Catch


    } // end new_main




    /**
     * Parses the switches itself and builds the frame directly, rather than going through
     * AppLauncher.launch and m_appsInfo.
     */
    public static void
    main (String args[])
    {
        // Trace info
        trace ( false , "main" , "OLD MAIN Function Entry ..." ) ;

        boolean
            doBackground         = false ,
            localizationLoaded   = false ;

        String
            logFilePath          = "" ;

        boolean
            setLogFilePath       = false ;

        String
            batchLoaderPath      = "" ;

        boolean
            setBatchLoaderPath   = false ;



        boolean
            enableErrorFile      = false ;


        // Standalone Application
        StandAloneApp standAlone = new StandAloneApp ( ) ;


        // Each argument is upper-cased and tested in the order Q, N, L, E; the first switch that
        // begins the argument claims it, and continue skips the remaining tests.
        try {

            // Command line processing
            for (int idx=0 ; idx<args.length ; idx++) {

                // Get the string
                String
                    tempStr = args [idx].toUpperCase( ) ;


                // Get -q option
                int
                    index1 = tempStr.startsWith( "/Q" ) ? 0 : -1 ;

                // The slash form is tried first; the dash form is tried only when the slash form
                // is absent.
                if ( index1 < 0 )
                    index1 = tempStr.startsWith( "-Q" ) ? 0 : -1 ;

                if ( index1 >= 0 ) {

                    // Set the flag
                    doBackground = true ;

                    // Done so get out now.
                    continue ;
                }


                // Get -n option
                index1 = tempStr.startsWith( "/N" ) ? 0 : -1 ;

                if ( index1 < 0 )
                    index1 = tempStr.startsWith( "-N" ) ? 0 : -1 ;

                if ( index1 >= 0 ) {

                    // Get starting position of the batch loader path
                    int begPos = index1 + 2 ;
                    // Example: "-nC:\Loader" gives index1 0 and begPos 2, so the path is
                    // "C:\Loader". A bare "-n" gives begPos equal to the length, so no path is
                    // recorded.
                    int endPos = tempStr.length( ) ;


                    // Check if batch loader path passed on command line
                    if ( begPos < endPos ) {

                        // Get the batch loader path
                        batchLoaderPath    = args [idx].substring( begPos , tempStr.length( ) ) ;


                        // Detected a batch loader path
                        setBatchLoaderPath  = true ;
                    }

                    // Done so get out now.
                    continue ;
                }


                // Get -l option
                index1 = tempStr.startsWith( "/L" ) ? 0 : -1 ;

                if ( index1 < 0 )
                    index1 = tempStr.startsWith( "-L" ) ? 0 : -1 ;

                if ( index1 >= 0 ) {

                    // Get starting position of the log file path
                    int begPos = index1 + 2 ;
                    // The value follows the switch with no space, as with -n; "/Lrun.log" yields
                    // "run.log", and a bare "/L" is ignored.
                    int endPos = tempStr.length( ) ;


                    // Check if log file name passed on command line
                    if ( begPos < endPos ) {

                        // Get the log file path
                        logFilePath    = args [idx].substring( begPos , tempStr.length( ) ) ;


                        // Detected a log file name
                        setLogFilePath  = true ;
                    }

                    // Done so get out now.
                    continue ;
                }



                // Get -e option
                index1 = tempStr.startsWith( "/E" ) ? 0 : -1 ;

                if ( index1 < 0 )
                    index1 = tempStr.startsWith( "-E" ) ? 0 : -1 ;

                // -e takes no value; its presence alone enables the error file.
                if ( index1 >= 0 ) {

                    // Set the flag
                    enableErrorFile = true ;

                    // Done so get out now.
                    continue ;
                }


            }


            // Startup the application
            trace ( false , "main" , "Call AppLauncher.init( ) ..." ) ;
            // This overload of init receives a localhost URL instead of the m_appsInfo table.
            AppLauncher.init( "BatchCategorizer" , true , new URL("http://localhost") ) ;


            // Manually set the user for the stand alone application
            trace ( false , "main" , "Set user for StandaloneApp ..." ) ;
            // The user is read only after init has run, and it must be set on standAlone before
            // the frame is built around it.
            standAlone.setUser ( AppLauncher.getUser( ) ) ;


            // Frame up
            SccBatchCategorizerFrame
                bcf = new SccBatchCategorizerFrame ( standAlone ) ;


            // Set background if the option was passed
            bcf.setDoBackground ( doBackground ) ;


            // Set the batch loader path if the option was passed
            if ( setBatchLoaderPath )
                bcf.setBatchLoaderPath ( batchLoaderPath.trim( ) ) ;


            // Set the log file path if the option was passed
            if ( setLogFilePath )
                bcf.setLogFilePath ( logFilePath.trim( ) ) ;


            // Set for logging error file
            bcf.setEnableErrorFile ( enableErrorFile ) ;


            // Startup the application
            trace ( false , "main" , "Startup BatCat Frame ..." ) ;

            // startUp is called last so that the background, path and error-file settings are all
            // in place before the frame starts.
            bcf.startUp ( "Batch Categorizer" , true ) ;
        }

        catch ( Exception e ) {

            // Trace info
            trace ( false , "main" , "Unexpected Exception " + e ) ;


            // Build message
            IdcMessage idc_message = IdcMessageFactory.lc ( ) ;
            idc_message.m_msgLocalized = "Unable to start BatchCategorizer." ;
            // Same fallback as in new_main: the English text is kept unless localizationLoaded is
            // true.
            if ( localizationLoaded )
            {
                String productName = "csSccBatCatMainFrameTitle" ;
                idc_message = IdcMessageFactory.lc ( "csUnableToStartProduct" , new Object [] {productName} ) ;
            }

            // Report the failure
            if ( doBackground ) {

                // Output
                System.err.println ( LocaleResources.localizeMessage ( null , idc_message , null ).toString ( ) ) ;
                // Background failures bypass the GUI entirely, because no dialog can be shown to
                // the user.
                Report.error ( null , e , idc_message ) ;

                // Exit
                System.exit ( 1 ) ;

            } else {

                // Set up output
                Report.error ( null , e , idc_message ) ;
                idc_message.m_prior = LocaleUtils.createMessageListFromThrowable ( e ) ;


                // Output in a frame
                AppLauncher.reportFatal ( new AppFrameHelper ( ) , idc_message ) ;

            }


        } // end Catch

    } // end main



    //
    // checkCommandLine ( )
    //
    // Check the command line arguments for a given command.
    //
    static boolean
    checkCommandLine (String args [] , String command)
    {

        // Get the count of arguments
        int numArgs = args.length;


        // Upper case the command
        command = command.toUpperCase( ) ;


        // loop through all arguments
        for (int idx=0 ; idx<numArgs ; idx++)
        {

            // Upper case the argument
            String curArg = args [idx].toUpperCase( ) ;


            // Check for command with forward slash
            int index1 = curArg.startsWith ("/" + command) ? 0 : -1 ;

            // The search stops at the first argument that begins with the switch; an empty argument
            // array returns false.
            if ( index1 < 0 )
                index1 = curArg.startsWith ("-" + command) ? 0 : -1 ;   // Command with dash

            // Command found, get out
            if ( index1 >= 0 )
                return ( true ) ;

        }


        // Command not found
        return ( false ) ;
    }




    // Returns version information for this application.
    public static Object
    idcVersionInfo (Object arg)
    {
        // Returns a fixed comma-separated list of key=value pairs; the argument is ignored.
        return "releaseInfo=dev" 
                   + ","
               + "releaseRevision=$Rev: 88053 $" ;
    }




    /**
     * Example: trace(false, "main", "Launch") sends "BatchCategorizer.main( ) - Launch" to
     * Report.trace; the same text is also printed to stdout only when isConsole is true, and every
     * shown call passes false.
     */
    protected static void
    trace ( boolean isConsole , String caller , String message )
    {

        // Generate the trace message
        String
            origin = "BatchCategorizer." + caller + "( )" ,
            traceMsg = origin + " - " + message ;


        // Send the trace message.
        Report.trace ( "renreno" , traceMsg , null ) ;


        // Console trace
        if ( isConsole )
            System.out.println ( traceMsg ) ;


        return ;
    }


    /**
     * This one-argument overload writes only to stdout, with a fixed prefix, and does not go
     * through Report.
     */
    private static void
    trace ( String msg )
    {
        System.out.println ( "BatchCategorizer: "  + msg ) ;
    }


} // end Class
