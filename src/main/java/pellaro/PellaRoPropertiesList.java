/*
 * Builds, for one request, a table of named desktop tag properties plus a DISProperties entry
 * naming them. gather clears the table and fills it in a fixed order: first customize include,
 * default task pane URL, prefixed binder fields, custom binder fields, extended user attribute
 * URLs, then the second customize include. Each later step overwrites keys set by an earlier one.
 * Values come from the request binder, server environment settings, nested EC_GET_PROPERTY service
 * calls and resource includes, which share the table through a "desktoptags" result set in the
 * service binder. The constructor only stores its arguments, so gather must be called to populate
 * the table.
 */
package pellaro;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Collects the desktop tag properties to be sent to the client.
 */
public class PellaRoPropertiesList extends Hashtable
{
    private static final long serialVersionUID = 1L;
     /**
      * Constructor  sets up hashtable
      */
    
    public PellaRoPropertiesList(DataBinder rsBinder, Workspace workspace, UserData userData, Service service) {
        super();
        // The binder supplies field values for lookups and @ substitutions. The service supplies
        // configuration list lookups and the page merger, so gather needs it non-null outside the
        // include steps, which check for null themselves.
        m_binder = rsBinder;
        m_workspace = workspace;
        m_userData = userData;
        m_service = service;
    }
    
    /**
     * Set only by the constructor; m_workspace and m_userData are used only for the nested
     * EC_GET_PROPERTY call.
     */
    private DataBinder m_binder = null;
    private Workspace m_workspace = null;
    private UserData m_userData = null;
    private Service m_service = null;
    
    // properties we have determined should be included
    
    /**
     * Rebuilds the list of properties.
     */
    public void gather(){
        // Clearing first means a repeated call starts from an empty table. DISProperties is built
        // from the keys present just before it is stored, so it names every other property but not
        // itself.
        this.clear();
        
        // from customize include first (so it can be overwritten)
       addPropertiesFromResourceInclude("1"); 
        
        // default DISTaskPaneUrl 
        addDefaultUrl();
        
        // entries from binder
        addBinderProperties(PellaRoUtils.getPrefix(), "PellaRoFields", "dID,dDocName,dUser,cgiUrl,IDC_Name(DISidcName)");
            
        // entries from binder customized
        addBinderProperties(PellaRoUtils.getCustomPrefix(), "PellaRoFieldsCustom", "");

         // entries from extended user attributes
        addExtendedProperties(PellaRoUtils.getExtendedPrefix(), "PellaRoFieldsExtended", 
            "WebCenter/@dSecurityGroup/DesktopIntegrationURL(DISTaskPaneUrl)");      
        
        // stuff computed here
        addDate();
        
        // from customize include second (so it can overwritte)
       addPropertiesFromResourceInclude("2"); 
        
        // DISProperties
        put("DISProperties", this.buildPropertiesList());    
    }
    
    private void addDefaultUrl()
    {
        String defUrl=SharedObjects.getEnvironmentValue("DefaultTaskPaneUrl");
        if(defUrl==null) {
            defUrl = "@cgiUrl?ClientControlled=DocMan&coreContentOnly=1&WebdavRequest=1&IdcService=DOC_INFO&dID=@dID";
            put("DISTaskPaneUrl", defUrl);  
            return;
        }
        
        if(defUrl.length()==0) {
            put("DISTaskPaneUrl", "about:blank");  
            return;
        }
        
        defUrl=this.ProcessSubstitutions(defUrl);
        put("DISTaskPaneUrl", defUrl);        
    }
    
    private String ProcessSubstitutions(String defUrl){
        int i;
        char chr;
        String key;
        StringBuilder url = new StringBuilder();
        
        // process for @ substitutions in defUrl
        int L=defUrl.length();
        for(i=0; i<L; ++i) {
            chr=defUrl.charAt(i);
            
            if(chr=='@') {
                // check for @@ 
                StringBuilder keyBuf = new StringBuilder();
                ++i;
                if(i<L)
                    chr=defUrl.charAt(i);

                // The loop leaves i on the first character that ends the key and chr holding it,
                // so the append below copies that delimiter rather than dropping it.
                while(i<L && Character.isLetterOrDigit(chr)) {
                    keyBuf.append(chr);                        
                    ++i;
                    if(i<L)
                        chr = defUrl.charAt(i);
                }   
                key = keyBuf.toString();
                if(key.length()==0 && i<L && chr=='@') {
                    url.append("@");  
                    continue;
                }
                else {
                    String repl = this.getBinderValue(key);
                    url.append(repl);   
                }
            }
            
            // Skipped when a key ran to the end of the string, because chr then still holds the
            // key's last character.
            if(i<L) url.append(chr);
        }
        return url.toString();
    }

    /**
     * Has an empty body, so this step of gather adds no entries.
     */
    private void addDate(){
    }
    
    /**
     * Adds the binder values of the fields listed in the given environment value.
     * 
     * @param propPrefix
     * @param envName
     * @param defaultIfNull
     */
    private void addBinderProperties(String propPrefix, String envName, String defaultIfNull){
        // Each entry is either a field name, stored under the prefix plus that name, or
        // name(property), stored under the given property with no prefix. With prefix DIS, "dID"
        // reads binder field dID into DISdID, and "IDC_Name(DISidcName)" reads IDC_Name into
        // DISidcName. The default list applies only when the setting is unset.
        List fieldsList = PellaRoUtils.getDTEnvValueAsList(envName, defaultIfNull, m_service);
        if(fieldsList!=null) {
            String elem;
            for(Object fieldObj : fieldsList) {
                elem = (String)fieldObj;
                String name = this.getInternalName(elem);
                String get = this.getPropertyName(propPrefix, elem);
                // Entries with an empty name or property, such as "(x)" or "x()", are skipped. An
                // empty or missing value adds nothing, so a key set earlier keeps its value.
                if(get.length()>0 && name.length()>0) {
                    String value = this.getBinderValue(name);
                    if(value!=null && value.length()>0) {
                        put(get, value);
                    }
                }
            }
        }
    }
    
    /**
     * Adds the values of the extended user attributes listed in the given environment value.
     * 
     * @param propPrefix
     * @param includeName
     * @param defaultIfNull
     */
    private void addExtendedProperties(String propPrefix, String includeName, String defaultIfNull){
        // bail fast if extended attributes not installed
        if(!PellaRoUtils.ellaVoInstalled())  
            return;

        // Entries have the form type/key/subkey(property). The default entry queries type
        // WebCenter, with the key taken from the binder's dSecurityGroup value and subkey
        // DesktopIntegrationURL. Any value found is stored under DISTaskPaneUrl after @
        // substitution, replacing the default URL.
        List attrList = PellaRoUtils.getDTEnvValueAsList(includeName, defaultIfNull, m_service);
        if(attrList!=null) {
            String elem;
            for(Object fieldObj : attrList) {
                elem = (String)fieldObj;
                String []parts = this.getAttributeParts(propPrefix, elem);
                // Entries without three slash-separated parts give null and are skipped; a failed
                // or empty lookup leaves the key untouched.
                if(parts!=null) {
                    String distaskPaneUrl = this.getExtendedAttributeValue(parts[0], parts[1], parts[2]);
                    if(distaskPaneUrl!=null) {
                        distaskPaneUrl = this.ProcessSubstitutions(distaskPaneUrl);
                        put(parts[3], distaskPaneUrl);
                    }
                }
            } // for each ec attr
        } // have wc attrs to look for   
    }
    
    /**
     * Runs EC_GET_PROPERTY as a nested service on a fresh binder, so the request binder is not
     * altered. Returns dECPropValue from the first row of PROPERTY_LIST; a missing or empty result
     * set, a missing column or a failing service all give null.
     */
    private String getExtendedAttributeValue(String propType, String propKey, String propSubKey){
        String value = null;
        DataBinder data = new DataBinder();
        zendatra.data.ResultSet attrList=null;
        String service = "EC_GET_PROPERTY";
        
        data.putLocal("IdcService", service);
        data.putLocal("dECPropType", propType);
        data.putLocal("dECPropKey", propKey);
        data.putLocal("dECPropSubKey", propSubKey);
       
        try {
            executeService( data, m_workspace, m_userData, true );
         
            attrList = data.getResultSet("PROPERTY_LIST");
            if(attrList!=null && !attrList.isEmpty()) {
                if(attrList.first()) {
                    int propValueIdx = ResultSetUtils.getIndexMustExist(attrList, "dECPropValue");                  
                    value=attrList.getStringValue(propValueIdx);
                }
            }
        } catch (ServiceException e) {
        } catch (DataException e) {
        }
        
        return value;
    }
       
    /**
     * Returns the part of the element before any "(".
     * 
     * @param elem
     * @return
     */
    private String getInternalName(String elem){
        int i = elem.indexOf("(");
        if(i==-1) 
            return elem;
        
        // For "a(b)" this gives "a"; the text from "(" on is dropped.
        return elem.substring(0, i);
    }
    
    /**
     * Returns the name given in parentheses, or else the prefixed element.
     * 
     * @param propPrefix
     * @param elem
     * @return
     */
    private String getPropertyName(String propPrefix, String elem){
        // An element with "(" but no later ")" falls through and gets the prefix, so "a(b" with
        // prefix DIS becomes "DISa(b".
        int i = elem.indexOf("(");
        if(i!=-1) {
            int j = elem.indexOf(")", i + 1);
                if(j!=-1) {
                    return elem.substring(i+1, j );
                }
        }
        return propPrefix + elem;
    }
    
    private String[] getAttributeParts(String propPrefix, String elem){
        // The limit of 3 keeps further slashes in the last part, so "t/k/a/b(p)" gives subkey
        // "a/b" and property p.
        String parts[] = elem.split("/", 3);

        if( parts.length != 3 )
            return null;

        // Result layout is type, key, subkey and property name; only the first three are resolved
        // from the binder.
        String attrs[] = new String[4];
        attrs[0] = parts[0];
        attrs[1] = parts[1];
        String part=parts[2];
        attrs[2] = getInternalName(part);
        attrs[3] = getPropertyName(propPrefix, part);


        // resolve @-prefixed parts from the binder
        for(int i=0; i<3; ++i) {
            // A leading @ means the rest is a binder field name, so "@dSecurityGroup" becomes that
            // field's value, or null when the field is absent.
            if(attrs[i].startsWith("@")) {
                String part3 = attrs[i].substring(1);
                attrs[i] = getBinderValue(part3);
            }
        }

        return attrs;
    }
    
    /**
     * Looks up a value in the binder; cgiUrl is resolved from the server.
     * 
     * @param name
     * @return
     */
    private String getBinderValue(String name){
        // cgiUrl, in any letter case, is answered from DirectoryLocator rather than the binder.
        // Other names are read from local data first and only then through getEx; a DataException
        // there is ignored and gives null.
        if(name.compareToIgnoreCase("cgiUrl")==0) {
            return DirectoryLocator.getCgiWebUrl(true);
        }
        
        String value = m_binder.getLocal(name);
        try {
            if (value == null) {
                value = m_binder.getEx(name, true, false, false, false);
            }
        } catch (DataException e) {
        }
        return value;
    }
    
    /**
     * Builds a comma separated list of the property names.
     * 
     * @return
     */
    private String buildPropertiesList(){
        Object key;
        String keyStr;
        StringBuilder propsList = new StringBuilder();
        
        // Joins the keys in Hashtable iteration order, which is not the order they were added.
        for(Iterator i = this.keySet().iterator(); i.hasNext(); ) {
            key=i.next();        
            
            if(propsList.length()>0)
                propsList.append(",");
            
            keyStr = (String)key;
            propsList.append(keyStr);
        }
        
        return propsList.toString();
    }

    /**
     * Runs the IdcService named in the binder in-process: its definition is looked up by name and
     * a service is created on the binder. The service is given the user, then taken through the
     * security check and the pre, main and post action phases in that order, leaving its results
     * in the binder. Any failure is rethrown as a ServiceException carrying only the message, and
     * cleanUp always runs once a service was created.
     */
    public static void executeService( DataBinder binder, Workspace workspace, UserData userData,
            boolean logStackTrace ) throws ServiceException
     {
         Service service = null;
    
         String serviceName = binder.getLocal( "IdcService" );
    
         try {
             ServiceData serviceData = ServiceManager.getService( serviceName );
             service = ServiceManager.createService( serviceData.m_classID,
                 workspace, null, binder, serviceData );
    
             service.setSendFlags( true, true );
             service.initDelegatedObjects();
             service.setUserData( userData );
    
             service.globalSecurityCheck();
             service.preActions();
             service.doActions();
             service.postActions();
    
         } catch ( Exception e ) {
             if ( logStackTrace ) {
                 e.printStackTrace();
             }
             throw new ServiceException( e.getMessage() );
         } finally {
             if ( service != null ) {
                 service.cleanUp( true );
             }
         }
     }

    /**
     * Lets a resource include read and change the properties gathered so far. The include name
     * comes from PellaRoCustomizeIncludeName plus the suffix, defaulting to
     * pellaro_customize_1 or pellaro_customize_2 when unset or empty. The values 0 and null
     * turn the step off.
     */
    private void addPropertiesFromResourceInclude(String include){
        // customize dynamically
        if(null == m_service)
            return;
    
        DataBinder binder = m_service.getBinder();
        if(null == binder)
            return;
        
        // check for existence of customize include/flag
        String custom = SharedObjects.getEnvironmentValue("PellaRoCustomizeIncludeName" + include);
        if(custom==null || custom.length()==0)
            custom = "pellaro_customize_" + include;
        else
            if(custom.equals("0") || custom.equals("null"))
                return;

        // drop non-customize dts resultset so unavailable
        ResultSet desktopTags = binder.removeResultSet("desktoptags");
        // An existing "desktoptags" result set is replaced by one with the same fields holding a
        // key and value row for each current property. Rows have exactly two columns, matching the
        // two-field layout read back below. If no such set existed, the include gets no copy of
        // the properties.
        if(null != desktopTags) {          
            // keep the field layout of the original result set
            DataResultSet originalDts = new DataResultSet();
            originalDts.copyFieldInfo(desktopTags);  
            
            // save non-customize
            for(Object key : this.keySet()) {
                String keyStr = (String)key;
                String value = (String)get(key);
                Vector<Comparable> dtVec = new Vector<Comparable>(2);
                dtVec.add(0, keyStr);
                dtVec.add(1, value);
                originalDts.addRow(dtVec);
            }  
            binder.addResultSet("desktoptags", originalDts);
            
        }
        
        // evaluate customize includes
        PellaRoUtils.getResourceInclude(custom, m_service);
        
        // get any customize
        ResultSet dts = binder.getResultSet("desktoptags"); 
        // The include's output text is discarded; only the "desktoptags" set it leaves in the
        // binder matters. Each row's first column becomes a key and its second the value,
        // overwriting existing keys. A set with other than two fields is ignored.
        if(null != dts && dts.getNumFields()==2) {
            dts.first();
            while(dts.isRowPresent()) {
                put(dts.getStringValue(0), dts.getStringValue(1));
                dts.next();
            }                
        }
    }     

}
