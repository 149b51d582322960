/*
 * Holds refinery runtime settings as static fields shared by every class in the process. init
 * fills the directory paths and flags from the Content Server environment. It must set m_sharedDir
 * before the PDF library check and the conversion directory are derived. m_appProps is built by
 * mergeProps, either added to through ConversionDataManager or rebuilt by
 * combineSharedAndLocalData. initProps only keeps references to the local and shared property sets
 * it is given.
 */
package cymevik.data;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.SystemUtils;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class maintains runtime information that is common to multiple 
 * classes.
 * 
 * Warning Do not change the value that are held in this class after
 * they have been initialized.
 */
public class CommonData
{
    
    /**
     * Duplicate of the Content Server application porperties that  is available
     * to all the refinery classes.
     */
    @Deprecated   
    public static Properties m_appProps;

    /** 
     * The Content Server binary directory.
     */
    public static String m_connDir;

    /**
     * The Content Server application name given by the IDC_Name property. 
     */
    @Deprecated
    public static String m_connName;
    

    /** 
     * The Content Server shared directory given by the SharedDir property.
     */
    public static String m_sharedDir;

    /**
     * Physical path on the refinery machine 
     * that contains the conversion tool executables. 
     * 
     * This is usually <sharedDir>/os/<platform_name>/bin/
     * unless the key DocConverterEngineDir is set. 
     */
    @Deprecated
    public static String m_conversionDir;
    
    /**
     * Duplicate of the Content Server applicatio properties from the local
     * configuration file.
     */
    @Deprecated
    public static Properties m_localProps;

    /**
     * Duplicate of the shared configuration from the shared configuration file.
     */
    @Deprecated
    public static Properties m_sharedProps;

    /**
     * Legacy flag set from the EnableAsynchronousConversion property.
     */
    @Deprecated
    public static boolean m_isAsyncConversionEnabled;

    /**
     * Boolean to indicate that file transfer is required. Only value is false.
     */
    @Deprecated
    public static final boolean m_isCopyConvertCopyEnabled = false;

    /** Conversion types and their allowed additional renditions. */
    @Deprecated
    public static Hashtable m_docConversions = null;

    /**
     * Conversion steps and their definitions used in evaluation and execution.
     */
    @Deprecated
    public static Hashtable m_convSteps = null;

    /**
     * List of native conversion options.
     */
    @Deprecated
    public static String[][] m_nativeConversionsOptionTable = null;

    /** 
     * List of additional renditions.
     */
    @Deprecated
    public static Hashtable m_additionalRenditions = null;

    /**
     * Control flag that indicate if native conversion tools are installed.
     */
    @Deprecated
    public static boolean m_isNativeInstalled;

    /**
     * Control flag that indicate is OutsideIn is installed.
     */
    @Deprecated
    public static boolean m_isXmlInstalled;

    /**
     * Controls whether the legacy distiller options is used. 
     */
    @Deprecated
    public static boolean m_useAdobeDistiller;

    /**
     * This is a compile-time constant fixed at false.
     */
    @Deprecated
    public static final boolean m_isAutoCadInstalled = false;

    /**
     * Set only by setIsAdobePdfLibPresent, which runs during init.
     */
    @Deprecated
    public static boolean m_isAdobePDFLibPresent;

    @Deprecated
    public static Properties m_newConnProps;
    
    /**
     * Initialized the static variables with information from the CS 
     * environment.
     */
    public static void init()
    {
        // An existing m_appProps is kept, so values merged before init survive it.
        if(m_appProps == null)
            m_appProps = new Properties();
        
        m_connDir = SystemUtils.getBinDir();
        m_connName =     SharedObjects.getEnvironmentValue("IDC_Name");
        // SharedDir is joined with "os/" without a separator, so the derived path is right only
        // when it ends with one. For example, "/shared/" gives "/shared/os/<os name>/bin/".
        m_sharedDir = SharedObjects.getEnvironmentValue("SharedDir");
        
        // set async mode based on hard config 
        m_isAsyncConversionEnabled = SharedObjects.getEnvValueAsBoolean(
            "EnableAsynchronousConversion", false);

        // This must run after m_sharedDir is assigned, because the check reads it.
        setIsAdobePdfLibPresent();
        
        //the location of the native conversion tools
        String dir = 
            SharedObjects.getEnvironmentValue("DocConverterEngineDir");
        // An explicit DocConverterEngineDir always overrides the path derived from SharedDir.
        if(dir != null)
            m_conversionDir = FileUtils.directorySlashes(dir);
        else
            m_conversionDir = m_sharedDir + "os/" + 
                EnvUtils.getOSName() + "/bin/";
    }

    /**
     * Merges the new props into the common data m_appProps properties.
     */
    static void mergeProps(Properties newProps)
    {
        // Every key in newProps overwrites the same key in m_appProps, so later merges win.
        // m_appProps must already exist, through init or combineSharedAndLocalData.
        Enumeration e = newProps.keys();
        while(e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            String value = newProps.getProperty(key);
            m_appProps.put(key, value);
        }
    }

    /**
     * The Adobe PDF library is a hidden dependency for the AdobePDF tool.
     * Rather than running the conversion and having it get an error from
     * the sytem the CS will detect if the pdf library is present and 
     * allow and disallow its use.
     */
    @Deprecated
    protected static void setIsAdobePdfLibPresent()
    {
        // The flag is reset first, so a repeated init reflects the current file state, and a null
        // shared dir leaves it false.
        m_isAdobePDFLibPresent = false;
        if(m_sharedDir != null)
        {
            String win32libDir = m_sharedDir + "os/win32/lib/";
            // A result of 0 is treated as the DLL being present under the win32 lib directory.
            int libok = FileUtils.checkFile(win32libDir + "PDFL50.dll", true, false);
            if(libok == 0)
            {
                m_isAdobePDFLibPresent = true;
            }
        }
    }
    
    /**
     * Keep the local and shared configuration properties.
     */
    @Deprecated
    public static void initProps(Properties local, Properties shared)
    {
        // Null arguments leave the previously kept property sets unchanged.
        if(local != null)
            m_localProps = local;
        
        if(shared != null)
            m_sharedProps = shared;
    }
        
    /**
     * Rebuilds m_appProps from the safe environment and then the
     * secure environment.
     */
    @Deprecated
    static void combineSharedAndLocalData()
    {
        // Starting from a new Properties discards earlier merges. The secure environment is merged
        // second, so its values win on duplicate keys.
        m_appProps = new Properties();
        mergeProps(SharedObjects.getSafeEnvironment());
        mergeProps(SharedObjects.getSecureEnvironment());
    }
    
    /**
     * Returns a fixed release info string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 59949 $";
    }       
}
