/*
 * Declares the management interface for server configuration and component handling. Under MXBean
 * naming rules, a getX method with no parameters defines a readable attribute X, and a matching
 * setX makes it writable. So names such as MailServer or MajorRevSeq become read-write attributes,
 * while HttpServerAddress, SmtpPort, UseSSL, ServerUptime and CSVersion are read-only. Methods
 * without that get/set shape, such as registerSource, validateMajorRev, changeComponentStatus and
 * userName, are exposed as operations.
 */
package telderel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.openmbean.TabularData;

/**
 * MXBean to expose the Content Server configuration information. The
 * specific getters and setters are used to get and set the values of the attributes.
 */
public interface PropertyConfigMXBean {

    /** @idcVersionInfo */
    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 104757 $";

    /**
     * This attribute will get the Http Server Address
     * @return - The HTTP server address.
     */
    public String getHttpServerAddress();

    /**
     * This attribute will set the mail server name.
     * @param mailserver
     */
    public void setMailServer(String mailserver);

    /**
     * This attribute will get the mail server name.
     * @return - The Mail Server Name
     */
    public String getMailServer();

    public void setSysAdminAddress(String sysAdminAddress);

    public String getSysAdminAddress();

    public String getSmtpPort();

    public void setServerPort(String serverport);

    public String getServerPort();

    public String getUseSSL();

    public void setIpAddressFilter(String ipAddressFilter);

    public String getIpAddressFilter();

    public String getServerUptime();

    public String getCSVersion();

    /**
     * Because the getter is named getGetCopyAccess, the attribute is named GetCopyAccess.
     */
    public void setGetCopyAccess(String getCopyAccess);

    public String getGetCopyAccess();

    public void setExclusiveCheckout(String exclusiveCheckout);

    public String getExclusiveCheckout();

    public void setAuthorDelete(String authorDelete);

    public String getAuthorDelete();

    public void setShowOnlyKnownAccounts(String showOnlyKnownAccounts);

    public String getShowOnlyKnownAccounts();

    public void setIsOverrideFormat(String isOverrideFormat);

    public String getIsOverrideFormat();

    public void setDownloadApplet(String downloadApplet);

    public String getDownloadApplet();

    public void setMultiUpload(String multiUpload);

    public String getMultiUpload();

    public void setUseAccounts(String useAccounts);

    public String getUseAccounts();

    /**
     * validateMajorRev returns a String and lacks a get prefix, so it is invoked as an operation
     * and not read as an attribute; the same holds for validateMinorRev.
     */
    public String validateMajorRev(String majorRevSeq);

    public void setMajorRevSeq(String majorRevSeq);

    public String getMajorRevSeq();

    public String validateMinorRev(String minorRevSeq);

    public void setMinorRevSeq(String minorRevSeq);

    public String getMinorRevSeq();

    public void setIsJspServerEnabled(String isJspServerEnabled);

    public String getIsJspServerEnabled();

    public void setJspEnabledGroups(String jspEnabledGroups);

    public String getJspEnabledGroups();

    public void setIsAutoNumber(String isAutoNumber);

    public String getIsAutoNumber();

    public void setAutoNumberPrefix(String autoNumberPrefix);

    public String getAutoNumberPrefix();

    public void setCfgExtraVariables(String cfgExtraVariables);

    public String getCfgExtraVariables();

    // UCM
    public String unregisterSource();
    
    public String getAdapterInconsistency();
    
    public String getSourceRegistered();

    public String registerSource(TabularData registerSourceTable);

    public String addProvider(TabularData addproviderTable);

    public TabularData getUrmRegisterSource();

    /**
     * No getUcmLevelsItem is declared, so UcmLevelsItem is a write-only attribute.
     */
    public void setUcmLevelsItem(String UcmLevelsItem);

    public String rmUpdate(TabularData rmUpdateTable);

    public TabularData getUrmConfigLevels();

    public TabularData getUrmConfigUcmLevels();

    public TabularData getUrmConfigActions();

    public TabularData getUrmConfigFeatures();

    public String changeComponentStatus(String component, String compStatus);

    public TabularData getComponentTag();

    public TabularData getComponentInfo();

    /**
     * File content travels as a byte array in both directions: downloadFile returns it, and
     * uploadFile takes it together with a file name.
     */
    public byte[] downloadFile(String locationPath);

    public String uploadFile(byte[] binaryData, String fileName);

    public String updateComponentData(TabularData rmUpdateTable, String compName);
    
    public String uninstallComponent(String compName);
    
    /**
     * updateComponentInfo has no get prefix and takes a parameter, so it is an operation; even a
     * getter with a parameter would not define an attribute.
     */
    public TabularData updateComponentInfo(String compName);
    

    /**
     * Members without a modifier are still public, since interface methods are implicitly public.
     */
    TreeMap<String, ArrayList< String>> getComponentList();

    /**
     * Paired with getComponentManager, this makes ComponentManager a read-write attribute.
     */
    void setComponentManager(TreeMap<String, Hashtable<String, String>> ucmComponentManager);

    TreeSet< String> getComponentTypeList();

    TreeMap<String, Hashtable<String, String>> getComponentManager();

    /**
     * userName lacks a get or set prefix, so it is an operation rather than a setter.
     */
    void userName(String name);

    String getConfigLevelUcm();
    
}
