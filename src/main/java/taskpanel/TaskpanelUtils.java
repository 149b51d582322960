package taskpanel;

import folios.FolioIterator;
import folios.FolioManager;
import folios.FolioXmlSerializer;
import folios.iterators.FolioCopyIterator;

import zendatra.common.DynamicHtml;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcComparator;
import zendatra.common.IdcDateFormat;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ParseSyntaxException;
import zendatra.common.Report;
import zendatra.common.ResourceContainer;
import zendatra.common.ScriptInfo;
import zendatra.common.ServiceException;
import zendatra.common.Sort;
import zendatra.common.StringUtils;
import zendatra.common.TaskpanelDynamicHtmlMergerUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcManager;
import zendatra.jdbc.JdbcResultSet;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.resource.ResourceCacheInfo;
import zendatra.resource.ResourceCacheState;
import zendatra.resource.ResourceLoader;
import zendatra.resource.ResourceUtils;
import zendatra.serialize.HttpProtocolUtils;
import zendatra.server.Action;
import zendatra.server.BinderPreservation;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcServerManager;
import zendatra.server.InternetFunctions;
import zendatra.server.PageMerger;
import zendatra.server.PageMergerData;
import zendatra.server.SecurityImplementor;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.ServiceSecurityImplementor;
import zendatra.server.SubjectManager;
import zendatra.server.TaskpanelPageMergerUtils;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.server.utils.DeletesTableUtils;
import zendatra.shared.MetaFieldData;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.ResultSetTreeSort;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.Users;
import zendatra.util.IdcMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TaskpanelUtils
{
    public static final String PRODUCT_VERSION_80 = "7.2.0.177";

    static Method m_mTrace;

    static
    {
        try {
            @SuppressWarnings("rawtypes")
			Class c = Class.forName("zendatra.common.SystemUtils");
            m_mTrace = c.getMethod("trace", new Class[] {String.class, String.class});
        }
        catch (Exception e)
        {
			m_mTrace = null;
		}
    }

    public static void trace(String strName, String strMessage)
    {
        if (null != m_mTrace) {
            try
            {
                m_mTrace.invoke(null, new Object[] {strName, strMessage});
            } catch (Exception e) {
                throw (RuntimeException)new RuntimeException().initCause(e);
            }
        }
    }

    public static void loadStrings(ResourceContainer res, String filePath) throws IOException, ParseSyntaxException
	{
		BufferedReader reader = null;
		File file = null;
		try
		{
			file = new File(filePath);
			reader = ResourceLoader.openResourceReader(file, null);
			res.parseAndAddResources(reader, filePath);
		}
		finally
		{
			if (reader != null)
			{
				FileUtils.closeReader(reader);
			}
		}
	}

    public static String cleanupEmptyNamespace(String str) {
        return str.replaceAll("xmlns=\"\\s*\"", "");
    }

    public static void rsSetValues(DataResultSet drs, ResultSet rs) throws DataException
    {
        for (int i = 0; i < rs.getNumFields(); ++i)
        {
            FieldInfo fi = new FieldInfo();
            rs.getIndexFieldInfo(i, fi);

            int nIndex = TaskpanelUtils.getIndex(drs, fi.m_name);
            if (nIndex != -1)
            {
                if (rs.isRowPresent())
                {
                    if (fi.m_type == 5) {
                        Date d = rs.getDateValue(i);
                        if (d == null)
                            drs.setCurrentValue(nIndex, "");
                        else
                            drs.setCurrentValue(nIndex, drs.getDateFormat().format(d));
                    }
                    else {
                        drs.setCurrentValue(nIndex, rs.getStringValue(i));
                    }
                }
                else
                {
                    Object value = drs.getStringValue(nIndex);
                    if (value == null)
                        drs.setCurrentValue(nIndex, "");
                }
            }
        }
    }

    public static List getList(Object[] objs) {
        List l = new ArrayList();
        for (int i = 0; i < objs.length; ++i) {
            l.add(objs[i]);
        }

        return l;
    }

    public static DataBinder filterBinder(DataBinder db, ResultSet rs) throws DataException {
        DataBinder dbFiltered = new DataBinder();

        int nIndexName = ResultSetUtils.getIndexMustExist(rs, "dName");
        int nIndexDefaultValue = ResultSetUtils.getIndexMustExist(rs, "dDefaultValue");

        if (rs.first()) {
            do {
                String strKey = rs.getStringValue(nIndexName);
                if (db.getLocalData().containsKey(strKey)) {
                    dbFiltered.putLocal(strKey, db.getLocal(strKey));

                    try {
                        String strValue = (String)((Map)db.getClass().getField("m_blFieldTypes").get(db))
                            .get(strKey);
                        if (strValue != null)
                            dbFiltered.setFieldType(strKey, strValue);
                    }
                    catch (Exception e) {
                        throw ((DataException)new DataException(e.getMessage()).initCause(e));
                    }
                }
                else {
                    String strDefault = SharedObjects.getEnvironmentValue(strKey);
                    if (strDefault == null)
                        dbFiltered.putLocal(strKey, rs.getStringValue(nIndexDefaultValue));
                }
            }
            while (rs.next());
        }

        return dbFiltered;
    }

    public static String decodeEx(DataBinder data, String in)
    {

        int length = in.length();
        if (length == 0)
        {
            return "";
        }
        if ((data.m_tmpCharArray == null) || (data.m_tmpCharArray.length < length))
        {
            data.m_tmpCharArray = new char[length];
        }

        char[] chars = data.m_tmpCharArray;
        in.getChars(0, length, chars, 0);

        int i = 0;
        int j = 0;
        int range = 0;
        boolean isMutated = false;
        char ch;
        if (data.m_isCgi)
        {
            while (i < length)
            {
                ch = chars[i];
                if ((ch == '+') || (ch == '%'))
                {
                    isMutated = true;
                    break;
                }
                ++i;
            }
            j = i;
            while (i < length)
            {
                boolean doAppend = true;

                ch = chars[(i++)];
                switch (ch)
                {
                case '%':
                    range = 0;
                    if ((i + 4 < length) && (chars[i] == 'u'))
                    {
                        ++i;
                        range = 4;
                    }
                    else if (i + 1 < length)
                    {
                        range = 2;
                    }

                    if (range > 0)
                    {
                        String str = in.substring(i, i + range);
                        try
                        {
                            ch = (char)Integer.parseInt(str, 16);
                            if (range == 4)
                            {
                                str = "" + ch;
                                String m_systemEncoding = DataSerializeUtils.getSystemEncoding();
                                String encoding = (null != data.m_clientEncoding) ? data.m_clientEncoding : m_systemEncoding;
                                byte[] bytes = str.getBytes(encoding);
                                for (int index = 0; index < bytes.length; ++index)
                                {
                                    chars[(j++)] = (char)bytes[index];
                                }
                                doAppend = false;
                            }
                            i += range;
                        }
                        catch (Exception e)
                        {
                            String errMsg = LocaleUtils.encodeMessage("syErrorDecodingIntInString", ServiceException.getFullErrorMessage(e), str, in);
                            Report.trace(null, errMsg, e);
                        }
                    } else {
                        String errMsg = LocaleUtils.encodeMessage("syErrorDecodingString", null, in);
                        Report.trace(null, errMsg, null);
                    }
                    break;
                case '+':
                    ch = ' ';
                }

                if (doAppend)
                    chars[(j++)] = ch;
            }
        }
        else
        {
            while (i < length)
            {
                ch = chars[i];
                if (ch == '\\')
                {
                    isMutated = true;
                    break;
                }
                ++i;
            }
            j = i;
            while (i < length)
            {
                ch = chars[i];
                if ((ch == '\\') && (i + 1 < length))
                {
                    ++i;
                    ch = chars[i];
                    switch (ch)
                    {
                    case 'n':
                        ch = '\n';
                        break;
                    case 'r':
                        ch = '\r';
                    }

                }
                ++i;

                chars[(j++)] = ch;
            }
        }
        return isMutated ? new String(chars, 0, j) : in;
    }

    public static void parseLocalParameters(DataBinder data, String params, String delimiter, boolean allowRaw)
    {
        StringTokenizer envTokenizer = new StringTokenizer(params, delimiter);

        data.m_previousValues.clear();
        while (envTokenizer.hasMoreTokens())
        {
            String envPair = decodeEx(data, envTokenizer.nextToken());
            parseNameValue(data, envPair, "=", allowRaw);
        }
    }

    public static void parseNameValue(DataBinder data, String envPair, String delimiter, boolean allowRaw)
    {
        String key = null;
        String value = null;
        int index = envPair.indexOf(delimiter);

        if (index < 0)
        {
            key = envPair;
            value = "";
        }
        else
        {
            key = envPair.substring(0, index);
            if (index + 1 == envPair.length())
            {
                value = "";
            }
            else
            {
                value = envPair.substring(index + 1);
            }
        }
        if (key.equals("ClientEncoding"))
        {
            if ((value != null) && (value.length() > 0))
            {
                data.m_determinedEncoding = true;
                data.m_clientEncoding = value;
            }
        }

        if ((data.m_determinedEncoding) || (!allowRaw))
        {
            try {
                String m_systemEncoding = DataSerializeUtils.getSystemEncoding();
                String encoding;
                if (allowRaw) {
                    encoding = data.m_clientEncoding;
                }
                else
                {
                    encoding = m_systemEncoding;
                }
                DataSerializeUtils.translateAndSetRawValueEx(data.m_localData, key, value, encoding, data.m_previousValues);
            } catch (IOException e) {
                Report.trace(null, null, e);
                e.printStackTrace();

                DataSerializeUtils.addCollatedProps(data.m_localData, key, value, data.m_previousValues);
            }
        }
    }

    static Map m_mEnvironment;
    static {
        m_mEnvironment = new HashMap();
    }

    static boolean m_bDoResultSetLog = true;
    static {
        try {
            ResourceUtils.class.getMethod("doResultSetLog", new Class[] { DataResultSet.class, String.class, String.class, String.class });
        } catch (NoSuchMethodException nsme) {
            m_bDoResultSetLog = false;
        }
    }

    public static void addEnvironment(DataBinder db) {
        for (Iterator it = db.getLocalData().keySet().iterator(); it.hasNext(); ) {
            String strKey = (String)it.next();
            SharedObjects.putEnvironmentValue(strKey, db.getLocal(strKey));
        }
    }

    public static UserData getUserData(String strUser)
        throws DataException, ServiceException
    {
        Users users = (Users)(Object)SharedObjects.getTable("Users");
        if (!users.isAllLocalAttributesLoaded()) {
            executeService("UPDATE_FILTER_INFO", null, null, null, true, null);

            users = (Users)(Object)SharedObjects.getTable("Users");
        }

        UserData userData = users.getLocalUserData(strUser);

        return userData;
    }

    public static String toString(Iterator it, String strSeparator) {
        StringBuffer sb = new StringBuffer();

        int i = 0;
        while (it.hasNext()) {
            if (i != 0) sb.append(strSeparator);
            sb.append(it.next());
            ++i;
        }

        return sb.toString();
    }

    public static void addAll(Set s, Iterator it) {
        while (it.hasNext())
            s.add(it.next());
    }

    public static List clone(List l)
        throws ServiceException
    {
        try
        {
            List lNew = (List)l.getClass().newInstance();
            for (Iterator it = l.iterator(); it.hasNext(); ) {
                lNew.add(it.next());
            }

            return lNew;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public static Map getMap(ResultSet rs, String strSrc, String strDst) {
        Map map = new HashMap();
        if (rs.isRowPresent())
            do {
                String strKey = ResultSetUtils.getValue(rs, strSrc);
                String strValue = ResultSetUtils.getValue(rs, strDst);
                map.put(strKey, strValue);
            }while (rs.next());

        return map;
    }

    public static Object getFieldObject(Object obj, String strName)
    {
        try
        {
            return obj.getClass().getField(strName).get(obj);
        }
        catch (NoSuchFieldException | IllegalAccessException e) {
        }
        return null;
    }

    static long m_lOffset = 0L;
    public static long getTimeOffset() {
        return m_lOffset;
    }

    public static DataBinder getActiveBinder(String strQuery, DataBinder db, Workspace ws)
        throws DataException
    {
        DataBinder dbDst = new DataBinder();
        TaskpanelUtils.setBinderHeaders(dbDst, db);

        String[] strParameters = ws.getQueryParameters(strQuery);
        for (int i = 0; i < strParameters.length; ++i) {
            String strParameter = strParameters[i];
            String strValue = null;
            try {
                strValue = db.getActiveValueSearchAll(strParameter);
                if (strValue != null) {
                    dbDst.putLocal(strParameter, strValue);
                    try {
                        Map blFieldTypes = (Map)db.getClass().getField("m_blFieldTypes").get(db);

                        String strType = (String)blFieldTypes.get(strParameter);
                        if (strType != null) {
                            Map blFieldTypesDst = (Map)db.getClass().getField("m_blFieldTypes").get(dbDst);
                            blFieldTypesDst.put(strParameter, strType);
                        }
                    }
                    catch (Exception e) {
                        throw ((DataException)new DataException(e.getMessage()).initCause(e));
                    }
                }
            }
            catch (DataException e)
            {
            }
        }

        return dbDst;
    }

    public static DataResultSet getFieldsAsResultSet(ResultSet rs)
    {
        DataResultSet drs = new DataResultSet(new String[] { "name", "type", "maxLen" });
        for (int i = 0; i < rs.getNumFields(); ++i) {
            Vector vRow = new Vector();
            FieldInfo fi = new FieldInfo();
            rs.getIndexFieldInfo(i, fi);

            vRow.add(fi.m_name);

            vRow.add(getFieldInfoTypeAsString(fi.m_type));

            vRow.add(String.valueOf(fi.m_maxLen));
            drs.addRow(vRow);
        }

        return drs;
    }

    public static boolean isNumber(String number)
    {
        boolean isNumber = true;
        for (int i = 0; i < number.length(); ++i) {
            if (Character.isDigit(number.charAt(i)))
                continue;
            isNumber = false;
            break;
        }

        return isNumber;
    }

    public static Node peekCachedXML(ExecutionContext ec, String strName) {
        Object obj = ec.getCachedObject(strName);
        if (obj instanceof List) {
            List lStack = (List)obj;
            return (Node)lStack.get(lStack.size() - 1);
        }
        return (Node)obj;
    }

    public static void setCachedXML(ExecutionContext ec, String strName, Node node) {
        List lStack = new ArrayList();
        lStack.add(node);
        ec.setCachedObject(strName, lStack);
    }

    public static void pushCachedXML(ExecutionContext ec, String strName, Node node) {
        Object obj = ec.getCachedObject(strName);
        List lStack;
        if ((obj != null) && (obj instanceof List)) {
            lStack = (List)obj;
        }
        else
        {
            lStack = new ArrayList();
            if (obj != null)
                lStack.add(obj);

            ec.setCachedObject(strName, lStack);
        }

        lStack.add(node);
    }

    public static Node popCachedXML(ExecutionContext ec, String strName) {
        List lStack = (List)ec.getCachedObject(strName);
        return (Node)lStack.remove(lStack.size() - 1);
    }

    public static Document newDocument()
        throws DataException
    {
        return getDocument((String)null);
    }

    public static Document getDocument(String strXML)
        throws DataException
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setExpandEntityReferences(true);
        dbf.setIgnoringComments(true);
        dbf.setNamespaceAware(true);
        try
        {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (ParserConfigurationException pce)
        {
            // a parser without these features keeps its defaults
        }
        try
        {
            DocumentBuilder db = dbf.newDocumentBuilder();
            if (strXML == null) {
                return db.newDocument();
            }

            InputSource is = new InputSource(new CharArrayReader(strXML.toCharArray()));
            try {
                db.setErrorHandler(null);
                return db.parse(is); } catch (IOException e) {
                throw ((DataException)new DataException(e.getMessage()).initCause(e));
            } catch (SAXException e) {
                throw ((DataException)new DataException(e.getMessage()).initCause(e));
            }
        }
        catch (ParserConfigurationException pce)
        {
            throw ((DataException)new DataException(pce.getMessage()).initCause(pce)); }
    }

    public static Node getNode(Node n, String[] strElements, boolean bCreate) {
        Node nCurrent = n;
        for (int i = 0; i < strElements.length; ++i) {
            String[] strPair = strElements[i].split(";");

            String strNamespace = strPair[0];
            String strLocalName = strPair[1];

            Node nLast = null;
            Iterator it;
            if ((!bCreate) || (i != strElements.length - 1))
                for (it = getChildren(nCurrent, strNamespace, strLocalName); it.hasNext(); ) {
                    nLast = (Node)it.next();
                }

            if ((bCreate) && (nLast == null)) {
                nLast = getDocument(n).createElementNS(strNamespace, strLocalName);
                nCurrent.appendChild(nLast);
            }

            nCurrent = nLast;
        }

        return nCurrent;
    }

    public static Document getDocument(Node node) {
        if (node instanceof Document)
            return (Document)node;

        return node.getOwnerDocument();
    }

    public static boolean matches(Node node, String strNamespace, String strLocalName) {
        String strChildNamespace = node.getNamespaceURI();
        String strChildLocalName = node.getLocalName();

        if ((strChildNamespace != null) && (strChildNamespace.equals(strNamespace)) && 
            (strChildLocalName != null) && (strChildLocalName.equals(strLocalName))) {
            return true;
        }

        return false;
    }

    public static Iterator getChildren(Node node, String strNamespace, String strLocalName) {
        final NodeList nl = node.getChildNodes();
        return new Iterator()
        {
            Node m_next = null;

            int m_nPosition = 0;

            public boolean hasNext()
            {
                while ((this.m_next == null) && (this.m_nPosition < nl.getLength())) {
                    Node child = nl.item(this.m_nPosition++);
                    if (TaskpanelUtils.matches(child, strNamespace, strLocalName)) {
                        this.m_next = child;
                    }
                }
                return this.m_next != null;
            }

            public Object next()
            {
                if (hasNext()) try {
                        return this.m_next;
                    } finally {
                        this.m_next = null;
                    }

                return null;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    public static boolean hasField(ResultSet rs, String strField) {
        FieldInfo fi = new FieldInfo();
        return rs.getFieldInfo(strField, fi);
    }

    public static Iterator getUsers(final Workspace ws)
        throws DataException
    {
        return new Iterator() { ResultSet rs = ws.createResultSet("QallUserNames", null);

            public boolean hasNext() {
                return this.rs.isRowPresent();
            }

            public Object next()
            {
                try {
                    return ResultSetUtils.getValue(this.rs, "dName");
                }
                finally {
                    this.rs.next();
                }
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    static Method m_cCacheUtils_CreateResultSet;
    static Method m_cCacheUtils_Execute;
    static Method m_cCacheUtils_ClearCache;
    static Class m_cCacheUtils;
    public static ResultSet createResultSet(ExecutionContext ec, Workspace ws, String strQuery, Parameters p)
        throws ServiceException, DataException
    {
        try
        {
            if ((p instanceof DataBinder))
                p = TaskpanelUtils.getActiveBinder(strQuery, (DataBinder)p, ws);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        ResultSet rs;
        if (m_cCacheUtils_CreateResultSet != null) {
            try {
                rs = (ResultSet)m_cCacheUtils_CreateResultSet.invoke(null, new Object[] { ec, ws, strQuery, p });
            }
            catch (Exception e) {
                throw ((DataException)new DataException(e.getMessage()).initCause(e));
            }
        }
        else {
            rs = ws.createResultSet(strQuery, p);
        }

        if ((rs instanceof JdbcResultSet)) {
            ((JdbcResultSet)rs).setDateFormat(LocaleResources.m_odbcFormat);
        }

        return rs;
    }

    static Map m_mStatuses = new HashMap();
    static {
        // HTTP status constants keyed by their name without the SC_ prefix
        try {
            Class.forName("zendatra.serialize.HttpProtocolUtils");
            Field[] fields = HttpProtocolUtils.class.getFields();
            String strPrefix = "SC_";
            for (int i = 0; i < fields.length; ++i) {
                Field field = fields[i];
                if (field.getName().startsWith(strPrefix)) {
                    try {
                        String strName = field.getName().substring(strPrefix.length());
                        Object objValue = field.get(null);
                        m_mStatuses.put(strName, objValue);
                    } catch (IllegalAccessException e) {
                        throw ((RuntimeException)new RuntimeException().initCause(e));
                    }
                }
            }
        } catch (ClassNotFoundException e) {
        }
    }

    static int[] m_break = { 1000, 60, 60, 24 };
    static String[] m_durations = { "wwMillisecond", "wwSecond", "wwMinute", "wwHour", "wwDay" };

    public static boolean isVersionAtLeast(long[] lArgs)
    {
        String[] strVersion = getProductVersionInfo().split("\\.");
        if ((strVersion.length > 0) && (strVersion[0].equals("0"))) {
			return true;
		}
        for (int i = 0; (i < lArgs.length) && (i < strVersion.length); ++i)
        {
            long ver = lArgs[i];
            try {
                long defver = Long.valueOf(strVersion[i]).longValue();
                if (ver > defver)
                    return false;
                if (ver < defver)
                    return true;
            }
            catch (NumberFormatException e) {
                Report.error("taskpanel", e, null);
                return false;
            }
        }

        return lArgs.length <= strVersion.length;
    }

    public static long execute(ExecutionContext ec, Workspace ws, String strQuery, Parameters p)
        throws ServiceException, DataException
    {
        try
        {
            if ((p instanceof DataBinder)) {
                p = getActiveBinder(strQuery, (DataBinder)p, ws);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        long longValue;
        boolean bExecuted = false;
        try
        {
            if (m_cCacheUtils_Execute == null) {
                longValue = ws.execute(strQuery, p);
                bExecuted = true;
                return longValue;
            }
            try {
                longValue = ((Long)m_cCacheUtils_Execute.invoke(null, new Object[] { ec, ws, strQuery, p })).longValue(); } catch (Exception e) {
                throw ((DataException)new DataException(e.getMessage()).initCause(e));
            }
            bExecuted = true;
        }
        finally {
            if ((m_bDeletesTableUtils) && (bExecuted)) {
                DataResultSet drsInsertDeleteEntries = SharedObjects.getTable("InsertDeleteEntries");
                drsInsertDeleteEntries.first();
                if (findRow(drsInsertDeleteEntries, new String[] { "name" }, new String[] { strQuery })) {
                    int nPrimaryKeysIndex = ResultSetUtils.getIndexMustExist(drsInsertDeleteEntries, "primaryKeys");
                    String strPrimaryKeys = drsInsertDeleteEntries.getStringValue(nPrimaryKeysIndex);
                    String[] strPrimaryKeyNames = strPrimaryKeys.split(",");

                    StringBuffer sbValues = new StringBuffer();
                    for (int i = 0; i < strPrimaryKeyNames.length; ++i) {
                        if (i != 0)
                            sbValues.append(",");

                        sbValues.append(p.getSystem(strPrimaryKeyNames[i]));
                    }

                    int nTableIndex = ResultSetUtils.getIndexMustExist(drsInsertDeleteEntries, "table");
                    String strTable = drsInsertDeleteEntries.getStringValue(nTableIndex);

                    int nPrimaryKeyTypesIndex = ResultSetUtils.getIndexMustExist(drsInsertDeleteEntries, "primaryKeyTypes");
                    String strPrimaryKeyTypes = drsInsertDeleteEntries.getStringValue(nPrimaryKeyTypesIndex);
                    DeletesTableUtils.insertEntry(ws, strTable, sbValues.toString(), strPrimaryKeys, strPrimaryKeyTypes);
                }
            }
        }
        return longValue;
    }

    public static DataBinder loadSystemBinder(String strProfile, String strName)
        throws ServiceException
    {
        String strDir = DirectoryLocator.getAppDataDirectory() + strProfile;
        File f = new File(strDir, strName + ".hda");
        if (f.exists()) {
            return ResourceUtils.readDataBinder(strDir, strName + ".hda");
        }

        return null;
    }

    public static void loadBinder(Service service, String strConfig, String strBinder)
        throws ServiceException
    {
        DataBinder binderCached = (DataBinder)service.getCachedObject(strConfig);
        DataBinder binder = new DataBinder();
        TaskpanelUtils.setBinder(binder, binderCached);

        DataBinder binderDst = null;

        if (strBinder == null) {
            binderDst = service.getBinder();
        }
        else {
            binderDst = (DataBinder)service.getCachedObject(strBinder);
        }

        binderDst.merge(binder);

        Enumeration e = binder.getResultSetList();
        while (e.hasMoreElements()) {
            String strResultSet = (String)e.nextElement();

            ResultSet rsSrc = binder.getResultSet(strResultSet);
            if ((rsSrc instanceof DataResultSet)) {
                DataResultSet drsSrc = (DataResultSet)rsSrc;
                int nCurrentRow = drsSrc.getCurrentRow();

                ResultSet rsDst = binderDst.getResultSet(strResultSet);
                if ((rsDst instanceof DataResultSet)) {
                    DataResultSet drsDst = (DataResultSet)rsDst;
                    drsDst.setCurrentRow(nCurrentRow);
                }
            }
        }
    }

    public static void clearBinder(DataBinder binder, String[] strLocals, String[] strResultSets)
    {
        Set set = new HashSet();
        Iterator it;
        for (it = binder.getLocalData().keySet().iterator(); it.hasNext(); ) {
            String strKey = (String)it.next();

            if (strLocals != null) {
                boolean bFound = false;
                for (int i = 0; i < strLocals.length; ++i) {
                    if (strKey.equals(strLocals[i])) {
                        bFound = true;
                        break;
                    }
                }

                if (bFound)
                {
                    continue;
                }
            }

            set.add(strKey);
        }

        for (it = set.iterator(); it.hasNext(); ) {
            binder.removeLocal((String)it.next());
        }

        Enumeration e = binder.getResultSetList();
        Set setResultSets = new HashSet();
        while (e.hasMoreElements()) {
            String strResultSet = (String)e.nextElement();

            if (strResultSets != null) {
                boolean bFound = false;
                for (int i = 0; i < strResultSets.length; ++i) {
                    if (strResultSet.equals(strResultSets[i])) {
                        bFound = true;
                        break;
                    }
                }

                if (bFound)
                {
                    continue;
                }
            }

            setResultSets.add(strResultSet);
        }

        Iterator itResultSets = setResultSets.iterator();
        List l = getActiveResultSets(binder);
        if (strResultSets == null) l.clear();
        while (itResultSets.hasNext()) {
            String strName = (String)itResultSets.next();
            binder.removeResultSet(strName);

            for (Iterator itActive = l.iterator(); itActive.hasNext(); ) {
                Object[] obj = (Object[])itActive.next();
                if (obj[0].equals(strName)) {
                    itActive.remove();
                }
            }
        }
    }

    public static void cloneBinder(Service service, String strConfig, String strBinderSrc)
        throws ServiceException
    {
        DataBinder db = new DataBinder();
        TaskpanelUtils.setBinder(db, (strBinderSrc == null) ? service.getBinder() : (DataBinder)service.getCachedObject(strBinderSrc));

        service.setCachedObject(strConfig, db);
    }

    public static String getFieldInfoTypeAsString(int nType)
    {
        if (7 == nType) {
            return "BINARY";
        }
        if (1 == nType) {
            return "BOOLEAN";
        }
        if (2 == nType) {
            return "CHAR";
        }
        if (5 == nType) {
            return "DATE";
        }
        if (4 == nType) {
            return "FLOAT";
        }
        if (3 == nType) {
            return "INT";
        }
        if (8 == nType) {
            return "MEMO";
        }
        if (6 == nType) {
            return "STRING";
        }
        if (9 == nType) {
            return "BLOB";
        }
        return null;
    }

    public static ResultSet getFieldInfo(Workspace ws, String strTable)
        throws DataException
    {
        return ws.createResultSetSQL("SELECT * FROM " + strTable + " WHERE 1=0");
    }

    public static DataResultSet getMetaDefinitionFromTable(Workspace ws, String strTableSrcName, String[] strAllow, String[] strDeny)
        throws DataException
    {
        ResultSet rsSrcFields = getFieldInfo(ws, strTableSrcName);

        DataResultSet drs = new DataResultSet(new String[] { "dName", "dType", "maxLength" });
        for (int i = 0; i < rsSrcFields.getNumFields(); ++i)
        {
            FieldInfo fi = new FieldInfo();
            rsSrcFields.getIndexFieldInfo(i, fi);

            if ((strAllow != null) && (strAllow.length > 0)) {
                boolean bFound = false;
                for (int j = 0; j < strAllow.length; ++j)
                {
                    if (strAllow[j].equals(fi.m_name)) {
                        bFound = true;
                        break;
                    }
                }
                if (!bFound) {
                    continue;
                }
            }
            if ((strDeny != null) && (strDeny.length > 0)) {
                boolean bFound = false;
                for (int j = 0; j < strDeny.length; ++j)
                {
                    if (strDeny[j].equals(fi.m_name)) {
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    continue;
                }
            }
            Vector vRow = new Vector();
            vRow.add(fi.m_name);

            String strType = MetaFieldData.getMetaType(fi);
            if ((strType.equalsIgnoreCase("memo")) && 
                (fi.m_maxLen <= SharedObjects.getEnvironmentInt("MemoFieldSize", 2000))) {
                strType = "bigtext";
            }

            vRow.add(strType);
            vRow.add(String.valueOf(fi.m_maxLen));
            drs.addRow(vRow);
        }

        return drs;
    }

    public static void buildUpdateQuery(Workspace ws, String strTableSrcName, String strUpdateName, Set sUpdateExclude)
        throws DataException
    {
        if (strUpdateName == null) {
            strUpdateName = "U" + strTableSrcName;
        }

        String[] strPrimaryKeys = ws.getPrimaryKeys(strTableSrcName);

        ResultSet rsSrcFields = ws.createResultSetSQL("SELECT * FROM " + strTableSrcName + " WHERE 1=0");

        StringBuffer sbUpdateSQL = new StringBuffer();
        StringBuffer sbUpdateData = new StringBuffer();
        StringBuffer sbUpdateParams = new StringBuffer();

        sbUpdateSQL.append("UPDATE " + strTableSrcName + " SET ");

        int nCount = 0;
        int nNumFields = rsSrcFields.getNumFields();
        for (int i = 0; i < nNumFields; ++i)
        {
            FieldInfo fi = new FieldInfo();
            rsSrcFields.getIndexFieldInfo(i, fi);

            boolean bIsKey = false;
            for (int j = 0; j < strPrimaryKeys.length; ++j)
            {
                if (fi.m_name.equalsIgnoreCase(strPrimaryKeys[j])) {
                    bIsKey = true;
                    break;
                }
            }

            if ((bIsKey) || (sUpdateExclude.contains(fi.m_name))) continue;
            if (nCount != 0) {
                sbUpdateSQL.append(",");
                sbUpdateData.append(",");
                sbUpdateParams.append("\n");
            }

            sbUpdateSQL.append(fi.m_name + "=?");
            sbUpdateData.append(fi.m_name);

            sbUpdateParams.append(fi.m_name + " " + getType(fi.m_type));

            ++nCount;
        }
        if (nCount == 0) {
            sbUpdateSQL.append("0=0");
        }

        sbUpdateSQL.append(" WHERE ");

        StringBuffer sbUpdateSelect = new StringBuffer();
        for (int i = 0; i < strPrimaryKeys.length; ++i)
        {
            if (i != 0) {
                sbUpdateSQL.append(" AND ");
                sbUpdateSelect.append(",");
            }

            sbUpdateSQL.append(strPrimaryKeys[i] + "=?");

            FieldInfo fi = new FieldInfo();
            rsSrcFields.getFieldInfo(strPrimaryKeys[i], fi);

            sbUpdateParams.append("\n");

            sbUpdateParams.append(fi.m_name + " " + getType(fi.m_type));

            sbUpdateSelect.append(fi.m_name);
        }

        if (nCount == 0) {
            sbUpdateSQL = null;
        }

        String[] queryDefCols = { "name", "queryStr", "parameters" };
        DataResultSet qlist = new DataResultSet(queryDefCols);
        QueryUtils.addQueryDef(qlist, strUpdateName, (sbUpdateSQL != null) ? sbUpdateSQL.toString() : "", sbUpdateParams.toString());

        ws.addQueryDefs(qlist);

        Vector vRow = new Vector();
        vRow.add(strUpdateName);
        vRow.add(sbUpdateData.toString());
        vRow.add(sbUpdateSelect.toString());

        DataResultSet drs = SharedObjects.getTable("CacheUpdateColumns");
        if ((drs != null) && (drs.first())) {
            List lRow = drs.findRow(ResultSetUtils.getIndexMustExist(drs, "query"), strUpdateName);
            if (lRow != null) {
                drs.deleteCurrentRow();
            }
            addRow(drs, vRow);
            drs.first();

            SharedObjects.putTable("CacheUpdateColumns", drs);
        }
    }

    public static void buildInsertQuery(Workspace ws, String strTableSrcName, String strInsertName)
        throws DataException
    {
        if (strInsertName == null) {
            strInsertName = "I" + strTableSrcName;
        }

        ResultSet rsSrcFields = ws.createResultSetSQL("SELECT * FROM " + strTableSrcName + " WHERE 1=0");

        StringBuffer sbInsertSQL = new StringBuffer();
        StringBuffer sbInsertParams = new StringBuffer();
        StringBuffer sbInsertQuery = new StringBuffer();

        sbInsertSQL.append("INSERT INTO " + strTableSrcName + " (");

        int nNumFields = rsSrcFields.getNumFields();
        for (int i = 0; i < nNumFields; ++i)
        {
            FieldInfo fi = new FieldInfo();
            rsSrcFields.getIndexFieldInfo(i, fi);

            if (i != 0) {
                sbInsertSQL.append(",");
                sbInsertQuery.append(",");
                sbInsertParams.append("\n");
            }

            sbInsertSQL.append(fi.m_name);

            sbInsertQuery.append("?");

            sbInsertParams.append(fi.m_name + " " + getType(fi.m_type));
        }

        sbInsertSQL.append(") VALUES (" + sbInsertQuery.toString() + ")");

        String[] queryDefCols = { "name", "queryStr", "parameters" };
        DataResultSet qlist = new DataResultSet(queryDefCols);

        QueryUtils.addQueryDef(qlist, strInsertName, sbInsertSQL.toString(), sbInsertParams.toString());

        ws.addQueryDefs(qlist);
    }

    public static void insertRow(Workspace ws, String strTable, DataBinder db) throws DataException
    {
        buildInsertQuery(ws, strTable, "Taskpanel.insertRow");

        ResultSet rsSrcFields = ws.createResultSetSQL("SELECT * FROM " + strTable + " WHERE 1=0");

        for (int i = 0; i < rsSrcFields.getNumFields(); ++i) {
            String strParameter = rsSrcFields.getFieldName(i);

            if (db.getAllowMissing(strParameter) == null) {
                db.putLocal(strParameter, "");
            }
        }

        ws.execute("Taskpanel.insertRow", db);
    }

    public static int getMaxLength(String strType)
    {
        FieldInfo fi = MetaFieldUtils.createFieldInfo(null, strType);

        return fi.m_maxLen;
    }

    public static int getType(String strType) throws DataException
    {
        if (strType.equals("varchar"))
            return 6;
        if (strType.equals("date"))
            return 5;
        if (strType.equals("int"))
            return 3;
        if (strType.equals("boolean"))
            return 1;

        throw new DataException(strType + " does not have an associated type");
    }

    public static String getType(int nType)
        throws DataException
    {
        if ((6 == nType) || (2 == nType)) {
            return "varchar";
        }
        if (5 == nType) {
            return "date";
        }
        if (3 == nType) {
            return "int";
        }
        if (1 == nType) {
            return "boolean";
        }
        throw new DataException(nType + " does not have an associated type");
    }

    public static void syncTableFields(Workspace ws, String strTableSrcName, String strTableDstName)
            throws DataException
    {
        ResultSet rsSrcFields = ws.createResultSetSQL("SELECT * FROM " + strTableSrcName + " WHERE 1=0");
        DataResultSet drsSrcFields = new DataResultSet();
        drsSrcFields.copy(rsSrcFields);

        ResultSet rsDstFields = ws.createResultSetSQL("SELECT * FROM " + strTableDstName + " WHERE 1=0");

        syncTableFields(ws, drsSrcFields, strTableDstName, rsDstFields);
    }

    public static void syncTableFields(Workspace ws, ResultSet rsSrcFields, String strTableDstName, ResultSet rsDstFields)
            throws DataException
    {
        syncTableFields(ws, rsSrcFields, strTableDstName, rsDstFields, true, true, false);
    }

    public static void syncTableFields(Workspace ws, ResultSet rsSrcFields, String strTableDstName, ResultSet rsDstFields, boolean bAdd, boolean bChange, boolean bRemove)
        throws DataException
    {
        Vector addFields = new Vector();
        Vector changeFields = new Vector();
        Vector deleteFields = new Vector();

        for (int i = 0; i < rsSrcFields.getNumFields(); ++i)
        {
            FieldInfo fiSrc = new FieldInfo();
            rsSrcFields.getIndexFieldInfo(i, fiSrc);

            boolean bFound = false;

            for (int j = 0; j < rsDstFields.getNumFields(); ++j)
            {
                FieldInfo fiDst = new FieldInfo();
                rsDstFields.getIndexFieldInfo(j, fiDst);

                if (!fiDst.m_name.equalsIgnoreCase(fiSrc.m_name)) continue;
                bFound = true;

                if ((fiDst.m_type != fiSrc.m_type) && (
                    (fiDst.m_type != fiSrc.m_type) || 
                    (fiDst.m_type != 3)) && 
                    (bChange)) {
                    changeFields.add(fiSrc);
                }

                break;
            }

            if ((!bFound) && (bAdd)) {
                addFields.add(fiSrc);
            }
        }

        if (bRemove) {
            FieldInfo[] fiDst = getFieldInfo(rsDstFields);
            FieldInfo[] fiSrc = getFieldInfo(rsSrcFields);
            for (int i = 0; i < fiDst.length; ++i) {
                boolean bFound = false;
                for (int j = 0; j < fiSrc.length; ++j)
                {
                    if (fiDst[i].m_name.equalsIgnoreCase(fiSrc[j].m_name)) {
                        bFound = true;
                        break;
                    }
                }

                if (!bFound) {
                    deleteFields.add(fiDst[i].m_name);
                }
            }
        }

        updateTableDesign(ws, strTableDstName, new String[0], addFields, changeFields, deleteFields, rsDstFields);
    }

    public static void remove(List lList, String[] strIgnore) {
        if (strIgnore != null) {
            Set sRemove = new HashSet();

            for (Iterator it = lList.iterator(); it.hasNext(); ) {
                FieldInfo fi = (FieldInfo)it.next();

                for (int i = 0; i < strIgnore.length; ++i) {
                    if (fi.m_name.equalsIgnoreCase(strIgnore[i])) {
                        sRemove.add(fi);
                    }
                }
            }

            lList.removeAll(sRemove);
        }
    }

    public static List[] syncMetaFieldData(Workspace ws, String strTable, MetaFieldData mData, boolean bAdd, boolean bChange, boolean bDelete, boolean bDo, String[] strIgnore)
        throws ServiceException, DataException
    {
        if (!doesTableExist(ws, strTable)) {
            return null;
        }

        ResultSet rsFieldInfo = getFieldInfo(ws, strTable);

        Vector addFields = new Vector();
        Vector changeFields = new Vector();
        Vector deleteFields = new Vector();

        mData.createDiffList(rsFieldInfo, addFields, changeFields, deleteFields);

        if (!bDelete)
            deleteFields = new Vector();
        else {
            remove(deleteFields, strIgnore);
        }

        if (!bAdd)
            addFields = new Vector();
        else {
            remove(addFields, strIgnore);
        }

        if (!bChange)
            changeFields = new Vector();
        else {
            remove(changeFields, strIgnore);
        }

        if (bDo) {
            updateTableDesign(ws, strTable, new String[0], addFields, changeFields, deleteFields, rsFieldInfo);
        }

        return new List[] { addFields, changeFields, deleteFields };
    }

    public static void updateTableDesign(Workspace ws, String tableName, String[] keys, List lAddFields, List lChangeFields, List lDelFields, ResultSet rsFieldInfo)
        throws DataException
    {
        SubjectManager.notifyChanged("databaseupdate");

        Set sAdd = new HashSet();
        Set sAddAfter = new HashSet();
        Set sDel = new HashSet();

        for (int i = 0; i < lAddFields.size(); ++i) {
            sAdd.add(lAddFields.get(i));
        }
        for (int i = 0; i < lDelFields.size(); ++i) {
            sDel.add(lDelFields.get(i));
        }

        FieldInfo[] fis = getFieldInfo(rsFieldInfo);

        for (int i = 0; i < lChangeFields.size(); ++i) {
            FieldInfo fi = (FieldInfo)lChangeFields.get(i);
            for (int j = 0; j < fis.length; ++j) {
                if (fis[j].m_name.equalsIgnoreCase(fi.m_name))
                {
                    sDel.add(fis[j].m_name);
                    sAddAfter.add(fi);
                    break;
                }
            }
        }
        FieldInfo[] fiAdds = new FieldInfo[sAdd.size()];
        Iterator it = sAdd.iterator();

        for (int i = 0; it.hasNext(); ++i) {
            fiAdds[i] = ((FieldInfo)it.next());
        }

        String[] strDels = new String[sDel.size()];
        it = sDel.iterator(); int nDelIndex = 0;
        while (it.hasNext()) {
            Object obj = it.next();
            if ((obj instanceof String))
                strDels[nDelIndex] = ((String)obj);
            else {
                strDels[nDelIndex] = ((FieldInfo)obj).m_name;
            }

            ++nDelIndex;
        }

        ws.alterTable(tableName, fiAdds, strDels, keys);

        if (!sAddAfter.isEmpty()) {
            FieldInfo[] fiAddAfters = new FieldInfo[sAddAfter.size()];
            it = sAddAfter.iterator();
            int nAddAfterIndex = 0;
            while (it.hasNext()) {
                fiAddAfters[nAddAfterIndex] = ((FieldInfo)it.next());
                ++nAddAfterIndex;
            }
            ws.alterTable(tableName, fiAddAfters, new String[0], keys);
        }
    }

    static Set m_sUpperCase = null;
    static boolean m_bUpperCase = false;

    public static String getUpper(String key) throws ServiceException, DataException {
        if ((!SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false)) || 
            (TaskpanelUtils.isAccess()) || 
            (TaskpanelUtils.isTamino())) {
            return key;
        }

        int nIndex = key.lastIndexOf('.');

        String strSubKey = (nIndex != -1) ? key.substring(nIndex + 1) : key;

        Set upperCaseColumns = getUpperCaseColumns();
        if ((upperCaseColumns != null) && (upperCaseColumns.contains(strSubKey))) {
            return key;
        }

        return "upper(" + key + ")";
    }

    public static boolean doesTableExist(Workspace ws, String table)
    {
        Hashtable h = (Hashtable)SharedObjects.getObject("existing tables", "collection");

        if (h == null) {
            h = new Hashtable();
            SharedObjects.putObject("existing tables", "collection", h);
        }

        if (h.get(table) != null) return true;

        String query = "SELECT count(*) FROM " + table;
        try
        {
            ws.createResultSetSQL(query);
        }
        catch (DataException e) {
            return false;
        }

        h.put(table, new Boolean(true));
        return true;
    }

    public static void fillInLocalIfNotDefinedFromBinder(DataBinder binder, DataBinder cached)
    {
        fillInIfNotDefinedFromBinder(binder, cached, true, false);
    }

    public static void fillInIfNotDefinedFromBinder(DataBinder binder, DataBinder cached, boolean bLocal, boolean bRetainEmpty) {
        if (cached != null) {
            Enumeration e = cached.getLocalData().keys();
            while (e.hasMoreElements()) {
                String strKey = (String)e.nextElement();

                if (contains(binder, strKey, bLocal, bRetainEmpty))
                    continue;
                binder.putLocal(strKey, cached.getLocal(strKey));
                try
                {
                    Map blFieldTypes = (Map)cached.getClass().getField("m_blFieldTypes").get(cached);
                    String strType = (String)blFieldTypes.get(strKey);
                    if (strType != null) {
                        Map blFieldTypesDst = (Map)binder.getClass().getField("m_blFieldTypes").get(binder);
                        blFieldTypesDst.put(strKey, strType);
                    }
                } catch (Exception ex) {
                    throw ((RuntimeException)new RuntimeException().initCause(ex));
                }
            }
        }
    }

    public static void fillInLocalFromBinder(DataBinder binder, DataBinder cached)
    {
        if (cached != null) {
            Enumeration e = cached.getLocalData().keys();
            while (e.hasMoreElements()) {
                String strKey = (String)e.nextElement();

                String strValue = cached.getLocal(strKey);
                if (strValue.length() == 0) continue;
                binder.putLocal(strKey, strValue);
                try
                {
                    Map blFieldTypes = (Map)cached.getClass().getField("m_blFieldTypes").get(cached);
                    String strType = (String)blFieldTypes.get(strKey);
                    if (strType != null) {
                        Map blFieldTypesDst = (Map)binder.getClass().getField("m_blFieldTypes").get(binder);
                        blFieldTypesDst.put(strKey, strType);
                    }
                } catch (Exception ex) {
                    throw ((RuntimeException)new RuntimeException().initCause(ex));
                }
            }
        }
    }

    public static boolean contains(DataBinder db, String strKey, boolean bLocal, boolean bRetainEmpty)
    {
        if (bLocal) {
            boolean bContains = db.getLocalData().containsKey(strKey);
            if (bContains) {
                String strValue = db.getLocal(strKey);
                if ((!bRetainEmpty) && ((strValue == null) || (strValue.length() == 0))) {
                    return false;
                }

            }

            return bContains;
        }

        try
        {
            String strValue = db.get(strKey);
            if ((bRetainEmpty) || ((strValue != null) && (strValue.length() != 0))) {
                return true;
            }

            return false;
        }
        catch (Exception e) {
        }
        return false;
    }

    public static void fillInIfNotDefinedFromResultSet(DataBinder db, ResultSet rs, String[] strAllows, String[] strDenys, boolean bAllowEmpty, boolean bRetainEmpty)
        throws DataException
    {
        fillInIfNotDefinedFromResultSet(db, rs, strAllows, strDenys, false, bAllowEmpty, bRetainEmpty);
    }

    public static void fillInLocalIfNotDefinedFromResultSet(DataBinder db, ResultSet rs, String[] strAllows, String[] strDenys, boolean bAllowEmpty, boolean bRetainEmpty)
        throws DataException
    {
        fillInIfNotDefinedFromResultSet(db, rs, strAllows, strDenys, true, bAllowEmpty, bRetainEmpty);
    }

    public static void fillInIfNotDefinedFromResultSet(DataBinder db, ResultSet rs, String[] strAllows, String[] strDenys, boolean bLocal, boolean bAllowEmpty, boolean bRetainEmpty)
        throws DataException
    {
        for (int i = 0; i < rs.getNumFields(); ++i) {
            FieldInfo fi = new FieldInfo();
            rs.getIndexFieldInfo(i, fi);

            String strKey = fi.m_name;

            if (strAllows != null) {
                boolean bFound = false;
                for (int j = 0; j < strAllows.length; ++j) {
                    if (strKey.equals(strAllows[j])) {
                        bFound = true;
                        break;
                    }
                }

                if (!bFound) {
                    continue;
                }
            }

            if (strDenys != null) {
                boolean bFound = false;
                for (int j = 0; j < strDenys.length; ++j) {
                    if (strKey.equals(strDenys[j])) {
                        bFound = true;
                        break;
                    }
                }

                if (bFound) {
                    continue;
                }
            }

            if (contains(db, strKey, bLocal, bRetainEmpty)) {
                continue;
            }

            if (rs.isRowPresent()) {
                if (fi.m_type == 5) {
                    Date date = rs.getDateValue(i);
                    if (date != null) {
                        db.putLocalDate(strKey, date);
                    }
                }
                else {
                    String strString = rs.getStringValue(i);

                    if (strString != null)
                        if ((bAllowEmpty) || ((strString != null) && (strString.length() > 0)))
                            db.putLocal(strKey, strString);
                        else
                            db.removeLocal(strKey);
                }
            }
            else if (bAllowEmpty)
                db.putLocal(strKey, "");
            else
                db.removeLocal(strKey);
        }
    }

    public static void fillInLocalFromResultSet(DataBinder db, ResultSet rs)
        throws DataException
    {
        for (int i = 0; i < rs.getNumFields(); ++i) {
            FieldInfo fi = new FieldInfo();
            rs.getIndexFieldInfo(i, fi);

            String strKey = fi.m_name;

            if (rs.isRowPresent()) {
                if (fi.m_type == 5) {
                    Date date = rs.getDateValue(i);
                    if (date != null) {
                        db.putLocalDate(strKey, date);
                    }
                }
                else {
                    String value = rs.getStringValue(i);

                    if ((value != null) && (value.length() != 0))
                        db.putLocal(strKey, value);
                }
            }
        }
    }

    public static DataBinder getSystemBinder(String strName, ExecutionContext context)
        throws ServiceException
    {
        File file = new File(DirectoryLocator.getAppDataDirectory() + "system/" + strName + ".hda");
        if (file.exists()) {
            return ResourceUtils.readDataBinderFromPath(DirectoryLocator.getAppDataDirectory() + "system/" + strName + ".hda");
        }

        return null;
    }

    public static boolean cacheSystemBinder(String strName, String strBinder, ExecutionContext context)
        throws DataException, ServiceException
    {
        DataBinder db = getSystemBinder(strName, context);
        if (db != null) {
            context.setCachedObject(strBinder, db);
            return true;
        }

        return false;
    }

    public static void evaluateLocalData(DataBinder binder, PageMerger pm) throws IOException
    {
        for (Enumeration e = binder.getLocalData().keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();

            String strIdocScript = binder.getLocal(key);
            String strValue = pm.evaluateScript(strIdocScript);

            binder.putLocal(key, strValue);
        }
    }

    static JdbcManager jdbcmanager = null;
    public static synchronized JdbcManager getJdbcManager()
        throws DataException
    {
        if (jdbcmanager != null) {
            return jdbcmanager;
        }
        Provider provider = Providers.getProvider("SystemDatabase");
        JdbcManager man = new JdbcManager();
        man.init(provider);
        jdbcmanager = man;
        return man;
    }

    public static boolean useUnicode()
        throws ServiceException, DataException
    {
        if (!TaskpanelUtils.isJDBC()) {
            return false;
        }

        return getJdbcManager().useUnicode();
    }

    public static boolean isJDBC()
        throws ServiceException, DataException
    {
        return SharedObjects.getEnvValueAsBoolean("IsJdbc", false);
    }

    public static boolean isSybase()
        throws ServiceException, DataException
    {
        if (!TaskpanelUtils.isJDBC()) {
            return false;
        }

        return getJdbcManager().isSybase();
    }

    public static boolean isOracle()
        throws ServiceException, DataException
    {
        if (!TaskpanelUtils.isJDBC()) {
            return false;
        }

        return getJdbcManager().isOracle();
    }

    public static boolean isDB2()
        throws ServiceException, DataException
    {
        if (!TaskpanelUtils.isJDBC()) {
            return false;
        }

        return getJdbcManager().isDB2();
    }

    public static boolean isInformix()
        throws ServiceException, DataException
    {
        if (!TaskpanelUtils.isJDBC()) {
            return false;
        }

        return getJdbcManager().isInformix();
    }

    public static boolean isTamino()
        throws ServiceException, DataException
    {
        @SuppressWarnings("rawtypes")
		Class c = getJdbcManager().getClass();
        try {
            @SuppressWarnings("rawtypes")
			Class[] array = new Class[0];
            Method isTamino = c.getMethod("isTamino", array);
            if (isTamino != null) {
                return getJdbcManager().isTamino();
            }
        }
        catch (Exception e) {
        }
        return SharedObjects.getEnvValueAsBoolean("UseTamino", false);
    }

    public static boolean isPostgreSQL()
            throws ServiceException, DataException
        {
            @SuppressWarnings("rawtypes")
			Class c = getJdbcManager().getClass();
            try {
                @SuppressWarnings("rawtypes")
				Class[] array = new Class[0];
                Method isPostgreSQL = c.getMethod("isPostgreSQL", array);
                if (isPostgreSQL == null) {
                    return false;
                }
                return getJdbcManager().isPostgreSQL();
            }
            catch (Exception e) {
            }
            return false;
        }

    public static boolean isAccess()
        throws ServiceException, DataException
    {
        return !isJDBC();
    }

    public static String getDatabase()
        throws ServiceException, DataException
    {
        String strDatabase = "";
        if (!isJDBC())
            strDatabase = "ODBC";
        else if (isOracle())
            strDatabase = "ORACLE";
        else if (isSybase())
            strDatabase = "SYBASE";
        else if (isInformix())
            strDatabase = "INFORMIX";
        else if (isDB2())
            strDatabase = "DB2";
        else if (isTamino())
            strDatabase = "TAMINO";
        else if (isPostgreSQL())
            strDatabase = "POSTGRESQL";
        else {
            strDatabase = "JDBC";
        }

        return strDatabase;
    }

    public static String getTag(Workspace ws, String strDatabase, String strEncoding, String strQuery)
        throws DataException
    {
        String strQueryCheck;
        try
        {
            strQueryCheck = strDatabase + "_" + strEncoding + "_" + strQuery;

            ws.checkQuery(strQueryCheck, new PropParameters(new Properties()));

            return strQueryCheck; } catch (Throwable e) {
        }
        try
        {
            strQueryCheck = strDatabase + "_" + strQuery;

            ws.checkQuery(strQueryCheck, new PropParameters(new Properties()));

            return strQueryCheck; } catch (Throwable e) {
        }
        return strQuery;
    }

    public static Properties getPropertiesFromResultSet(ResultSet rs)
    {
        Properties p = null;
        if ((rs != null) && (rs.isRowPresent())) {
            p = new Properties();
            for (int i = 0; i < rs.getNumFields(); ++i) {
                FieldInfo fi = new FieldInfo();
                rs.getIndexFieldInfo(i, fi);

                p.put(fi.m_name, rs.getStringValue(i));
            }
        }

        return p;
    }

    public static class FieldInfoType extends FieldInfo
    {
        IdcDateFormat m_dateFormat;
        Object m_value;
    }

    public static Iterator getKeys(final DataBinder db, final boolean bLocal, final boolean bResultSets, final boolean bActive)
    {
        return new Iterator() {
            class ResultSetState
            {
                Iterator m_it = null;

                int m_nIndex = 0;

                ResultSet m_rs = null;

                public void nextResultSetField() {
                    while (this.m_rs != null) {
                        while (this.m_nIndex < this.m_rs.getNumFields()) {
                            FieldInfo fi = new FieldInfo();
                            this.m_rs.getIndexFieldInfo(this.m_nIndex, fi);
                            if (!m_sKeys.contains(fi.m_name)) {
                                m_sKeys.add(fi.m_name);
                                return;
                            }
                            ++this.m_nIndex;
                        }

                        this.m_rs = null;

                        nextResultSet();
                    }
                }

                public void nextResultSet() {
                    while ((this.m_rs == null) || (!this.m_rs.isRowPresent()) || (this.m_rs.getNumFields() == 0)) {
                        if (!this.m_it.hasNext()) {
                            this.m_rs = null;
                            break;
                        }
                        this.m_rs = ((ResultSet)this.m_it.next());
                        this.m_nIndex = 0;
                    }
                }
            }

            Iterator m_itKeys = db.getLocalData().keySet().iterator();

            ResultSetState m_rssActive = new ResultSetState();

            ResultSetState m_rss = new ResultSetState();

            String m_strKey = null;

            final Set m_sKeys = new HashSet();

            {
                this.m_rssActive.m_it = TaskpanelUtils.getActiveResultSetsIterator(db);
                this.m_rss.m_it = TaskpanelUtils.getResultSets(db).iterator();
                if (bActive) {
                    this.m_rssActive.nextResultSet();
                    this.m_rssActive.nextResultSetField();
                }

                if (this.m_rssActive.m_rs == null) {
                    if (bLocal)
                        nextKey();
                    if ((this.m_strKey == null) && (bResultSets)) {
                        this.m_rss.nextResultSet();
                        this.m_rss.nextResultSetField();
                    }
                }
            }

            public void nextKey()
            {
                while (this.m_itKeys.hasNext()) {
                    this.m_strKey = ((String)this.m_itKeys.next());
                    if (this.m_sKeys.contains(this.m_strKey)) continue;
                    this.m_sKeys.add(this.m_strKey);
                    return;
                }

                this.m_strKey = null;
            }

            public boolean hasNext()
            {
                return ((bLocal) && ((this.m_itKeys.hasNext()) || (this.m_strKey != null))) || ((bActive) && ((this.m_rssActive.m_it.hasNext()) || (this.m_rssActive.m_rs != null))) || ((bResultSets) && ((this.m_rss.m_it.hasNext()) || (this.m_rss.m_rs != null)));
            }

            public Object next()
            {
                if (this.m_rssActive.m_rs != null) {
                    FieldInfoType fit = new FieldInfoType();
                    this.m_rssActive.m_rs.getIndexFieldInfo(this.m_rssActive.m_nIndex, fit);
                    fit.m_value = TaskpanelUtils.getResultSetObject(this.m_rssActive.m_rs, fit.m_name);

                    ++this.m_rssActive.m_nIndex;
                    this.m_rssActive.nextResultSetField();

                    if (this.m_rssActive.m_rs == null) {
                        if (bLocal) nextKey();
                        if ((this.m_strKey == null) && (bResultSets)) {
                            this.m_rss.nextResultSet();
                            this.m_rss.nextResultSetField();
                        }
                    }
                    return fit;
                }
                if (this.m_strKey != null) {
                    FieldInfoType fit = new FieldInfoType();
                    fit.m_name = this.m_strKey;
                    try {
                        Map blFieldTypes = (Map)db.getClass().getField("m_blFieldTypes").get(db);
                        String strType = (String)blFieldTypes.get(fit.m_name);
                        if ((strType != null) && (strType.equals("date"))) {
                            fit.m_type = 5;
                            if ((db.m_checkLocalLocalization) && (db.m_localeDateFormat != null))
                                fit.m_dateFormat = db.m_localeDateFormat;
                            else {
                                fit.m_dateFormat = db.m_blDateFormat;
                            }
                        }
                        else {
                            fit.m_type = 6;
                        }
                        fit.m_value = TaskpanelUtils.getLocalObject(db, fit.m_name);
                    } catch (Exception e) {
                        throw ((RuntimeException)new RuntimeException().initCause(e));
                    }

                    nextKey();
                    if ((this.m_strKey == null) && (bResultSets)) {
                        this.m_rss.nextResultSet();
                        this.m_rss.nextResultSetField();
                    }

                    return fit;
                }if (this.m_rss.m_rs != null) {
                    FieldInfoType fit = new FieldInfoType();
                    this.m_rss.m_rs.getIndexFieldInfo(this.m_rss.m_nIndex, fit);
                    fit.m_value = TaskpanelUtils.getResultSetObject(this.m_rss.m_rs, fit.m_name);

                    ++this.m_rss.m_nIndex;

                    this.m_rss.nextResultSetField();

                    return fit;
                }

                return null;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    public static DataResultSet getResultSetFromDataBinder(DataBinder db, boolean bLocal, boolean bResultSets, boolean bActive)
        throws ServiceException, DataException
    {
        Iterator it = getKeys(db, bLocal, bResultSets, bActive);

        Vector vFieldInfos = new Vector();
        Vector vRow = new Vector();

        IdcDateFormat idcDateFormat = getDateFormat(db);

        while (it.hasNext()) {
            FieldInfoType fi = (FieldInfoType)it.next();

            Object obj = fi.m_value;
            if (obj == null)
                vRow.add("");
            else if ((obj instanceof Date))
                vRow.add(idcDateFormat.format(obj));
            else {
                vRow.add(obj);
            }
            vFieldInfos.add(fi);
        }

        DataResultSet drs = new DataResultSet();
        drs.setDateFormat(idcDateFormat);
        drs.mergeFieldsWithFlags(vFieldInfos, 0);
        drs.addRow(vRow);

        return drs;
    }

    public static Service executeService(String cmd, ExecutionContext cxt, Workspace ws, DataBinder db, boolean bSecure, String[] strConditions)
        throws DataException, ServiceException
    {
        return executeService(cmd, cxt, ws, null, db, bSecure, strConditions);
    }

    public static Service executeService(String cmd, ExecutionContext cxt, Workspace ws, OutputStream os, DataBinder db, boolean bSecure, String[] strConditions)
        throws DataException, ServiceException
    {
        return executeService(cmd, cxt, ws, os, db, bSecure, strConditions, false);
    }

    public static Service executeService(String cmd, ExecutionContext cxt, Workspace ws, OutputStream os, DataBinder db, boolean bSecure, String[] strConditions, boolean bTransaction)
        throws DataException, ServiceException
    {
        return executeService(cmd, cxt, ws, os, db, bSecure, strConditions, bTransaction, null);
    }

    public static Service executeService(String cmd, ExecutionContext cxt, Workspace ws, OutputStream os, DataBinder db, boolean bSecure, String[] strConditions, boolean bTransaction, TaskpanelUtils.ServiceCreatedInterface sci)
        throws DataException, ServiceException
    {
        ServiceData serviceData = ServiceManager.getService(cmd);
        if (serviceData == null) {
            throw new ServiceException("!csNoServiceDefined," + cmd);
        }
        UserData ud = null;

        if ((cxt == null) || (!(cxt instanceof Service))) {
            if (db == null) {
                db = new DataBinder();
            }
            if (ws == null) {
                ws = (Workspace)Providers.getProvider("SystemDatabase").getProvider();
            }

            if (bSecure) {
                String strUser = db.getAllowMissing("dUser");
                if (strUser != null)
                    ud = getUserData(strUser);
            }
        }
        else {
            if (db == null) {
                db = new DataBinder();
                TaskpanelUtils.setBinder(db, ((Service)cxt).getBinder());
            }
            if (ws == null) {
                ws = ((Service)cxt).getWorkspace();
            }
            if (bSecure) {
                ud = ((Service)cxt).getUserData();
            }
        }

        Service service = ServiceManager.createService(serviceData.m_classID, ws, os, db, serviceData);

        if (strConditions != null) {
            for (int i = 0; i < strConditions.length; ++i) {
                service.setConditionVar(strConditions[i], true);
            }
        }

        Integer count = (Integer)service.getCachedObject("serviceCount");
        if (count == null) {
            count = new Integer(0);
        }
        count = new Integer(count.intValue() + 1);

        try
        {
            service.setSendFlags(true, true);

            service.initDelegatedObjects();

            service.setCachedObject("serviceCount", count);

            if (cxt != null) {
                Hashtable hashtable = (Hashtable)cxt.getCachedObject("sharedObjects");
                if (hashtable != null) {
                    service.setCachedObject("sharedObjects", hashtable);
                }
                Object conditionVariables = cxt.getCachedObject("ConditionVariables");
                if (conditionVariables != null) {
                    service.setCachedObject("ConditionVariables", conditionVariables);
                }
                Object userLocale = cxt.getCachedObject("UserLocale");
                if (userLocale != null) {
                    service.setCachedObject("UserLocale", userLocale);
                }

                Object userTimeZone = cxt.getCachedObject("UserTimeZone");
                if (userTimeZone != null) {
                    service.setCachedObject("UserTimeZone", userTimeZone);
                }
                Object userDateFormat = cxt.getCachedObject("UserDateFormat");
                if ((userDateFormat == null) && ((cxt instanceof Service))) {
                    userDateFormat = ((Service)cxt).getClientDateFormat();
                }
                if (userDateFormat != null) {
                    service.setCachedObject("UserDateFormat", userDateFormat);
                }
            }

            if ((bSecure) && (ud != null)) {
                service.setUserData(ud);
                service.globalSecurityCheck();
            }

            if (sci != null) {
                sci.created(service);
            }
            if (!service.executeFilter("prepareDoActions")) return service;

            service.preActions();

            boolean bError = false;
            try
            {
                if (bTransaction) {
                    service.getWorkspace().beginTran();
                }
                try
                {
                    service.doActions();
                    if (bTransaction)
                        service.getWorkspace().commitTran();
                }
                catch (Throwable t) {
                    if (bTransaction)
                        service.getWorkspace().rollbackTran();
                    throw new ServiceException(t);
                }
            } catch (ServiceException e) {
                bError = true;
                if (cxt != null) {
                    cxt.setCachedObject("CurrentRequestError", e);
                    if ((cxt instanceof Service)) {
                        ((Service)cxt).executeFilter("onServiceRequestError");
                    }
                }

                String errCode = db.getLocal("StatusCode");
                int code = NumberUtils.parseInteger(errCode, -1);
                if ((code < 0) && (code != -64) && (code != -65) && 
                    (code != -66))
                {
                    throw e;
                }
            }

            service.postActions();

            service.updateSubjectInformation(true);

            if ((cxt != null) && ((cxt instanceof Service)) && (!bError))
                ((Service)cxt).executeFilter("onEndServiceRequestActions");
            if ((cxt != null) && ((cxt instanceof Service)) && (((Service)cxt).getBinder() == db))
                InternetFunctions.sendMailInQueue(service);
            else
                service.cleanUp(bError);
        } catch (ServiceException | DataException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        return service;
    }

    public static boolean find(ResultSet rs, Map p)
    {
        if ((rs == null) || (rs.isEmpty()) || (!rs.isRowPresent())) return false;
        do
        {
            boolean bEqual = true;
            for (Iterator it = p.keySet().iterator(); it.hasNext(); ) {
                String strKey = (String)it.next();

                Object value = ResultSetUtils.getValue(rs, strKey);
                if (value == null) {
                    bEqual = false;
                    break;
                }
                String strValue = (String)p.get(strKey);
                if (!value.equals(strValue)) {
                    bEqual = false;
                    break;
                }
            }

            if (bEqual) return true; 
        }
        while (rs.next());

        return false;
    }

    public static DataResultSet getDataResultSet(ResultSet rs)
    {
        if ((rs instanceof DataResultSet)) {
            return (DataResultSet)rs;
        }
        DataResultSet drs = new DataResultSet();
        drs.copy(rs);
        return drs;
    }

    public static DataResultSet getDataResultSet(DataBinder binder, String strResultSet)
    {
        ResultSet rs = binder.getResultSet(strResultSet);
        if (rs == null) {
            return null;
        }
        if (!(rs instanceof DataResultSet)) {
            DataResultSet drs = new DataResultSet();
            drs.copy(rs);
            return drs;
        }

        return (DataResultSet)rs;
    }

    public static void sortResultSet(DataResultSet drset, String[] strFields, boolean[] bDirection)
        throws DataException
    {
        for (int i = strFields.length - 1; i >= 0; --i) {
            int nIndex = ResultSetUtils.getIndexMustExist(drset, strFields[i]);
            ResultSetTreeSort sorter = new ResultSetTreeSort(drset, nIndex, false);
            sorter.m_isAscending = bDirection[i];

            FieldInfo fi = new FieldInfo();
            drset.getIndexFieldInfo(nIndex, fi);
            if (fi.m_type == 5)
                sorter.determineFieldType("date");
            else if (fi.m_type == 3) {
                sorter.determineFieldType("int");
            }
            sorter.sort();
        }
    }

    public static void setAction(Action adst, Action asrc)
    {
        Action.m_codeMap.putAll(Action.m_codeMap);
        adst.m_controlFlag = asrc.m_controlFlag;
        adst.m_errorMsg = asrc.m_errorMsg;
        adst.m_function = asrc.m_function;
        Action.m_isInitialized = Action.m_isInitialized;
        adst.m_params = ((Vector)asrc.m_params.clone());
        adst.m_type = asrc.m_type;
    }

    public static void setServiceData(ServiceData sddst, ServiceData sdsrc)
    {
        sddst.m_name = sdsrc.m_name;
        sddst.m_classID = sdsrc.m_classID;
        sddst.m_accessLevel = sdsrc.m_accessLevel;
        sddst.m_htmlPage = sdsrc.m_htmlPage;
        sddst.m_serviceType = sdsrc.m_serviceType;
        sddst.m_errorMsg = sdsrc.m_errorMsg;
        sddst.m_subjects = ((Vector)sdsrc.m_subjects.clone());
        sddst.m_actionList = ((Vector)sdsrc.m_actionList.clone());
    }

    public static void setBinder(DataBinder bdst, DataBinder bsrc)
        throws ServiceException
    {
        setBinder(bdst, bsrc, true, null, null, null, null, null, null);
    }

    public static void setBinder(DataBinder bdst, DataBinder bsrc, boolean bClone)
        throws ServiceException
    {
        setBinder(bdst, bsrc, bClone, null, null, null, null, null, null);
    }

    public static void setBinder(DataBinder bdst, DataBinder bsrc, boolean bClone, Set sPreserveAllow, Set sPreserveDeny, Set sPreserveLocalsAllow, Set sPreserveLocalsDeny, Set sPreserveResultSetsAllow, Set sPreserveResultSetsDeny)
            throws ServiceException
    {
        try
        {
            if (((sPreserveAllow == null) || (sPreserveAllow.isEmpty()) || (sPreserveAllow.contains("environment"))) && ((sPreserveDeny == null) || (sPreserveDeny.isEmpty()) || (!sPreserveDeny.contains("environment"))))
            {
                if (!bClone)
                    bdst.setEnvironment(bsrc.getEnvironment());
                else {
                    bdst.setEnvironment((Properties)bsrc.getEnvironment().clone());
                }
            }

            if (((sPreserveAllow == null) || (sPreserveAllow.isEmpty()) || (sPreserveAllow.contains("localdata"))))
            {
                if (((sPreserveLocalsAllow != null) && (!sPreserveLocalsAllow.isEmpty())) || ((sPreserveLocalsDeny != null) && (!sPreserveLocalsDeny.isEmpty())))
                {
                    if ((sPreserveLocalsAllow == null) || (sPreserveLocalsAllow.isEmpty())) {
                        Set sRemove = new HashSet();
                        for (Iterator it = bdst.getLocalData().keySet().iterator(); it.hasNext(); ) {
                            String strKey = (String)it.next();
                            if ((sPreserveLocalsDeny != null) && (!sPreserveLocalsDeny.isEmpty()) && (sPreserveLocalsDeny.contains(strKey)))
                            {
                                continue;
                            }
                            sRemove.add(strKey);
                        }
                        Iterator itRemove;
                        for (itRemove = sRemove.iterator(); itRemove.hasNext(); ) {
                            bdst.removeLocal((String)itRemove.next());
                        }
                    }
                    Iterator it;
                    for (it = bsrc.getLocalData().keySet().iterator(); it.hasNext(); ) {
                        String strKey = (String)it.next();
                        if (((sPreserveLocalsAllow != null) && (!sPreserveLocalsAllow.isEmpty()) && (!sPreserveLocalsAllow.contains(strKey))) || ((sPreserveLocalsDeny != null) && (!sPreserveLocalsDeny.isEmpty()) && (sPreserveLocalsDeny.contains(strKey))))
                        {
                            continue;
                        }
                        String strValue = bsrc.getLocal(strKey);
                        if (strValue != null)
                            bdst.putLocal(strKey, strValue);
                    }
                }
                else
                {
                    if (!bClone)
                        bdst.setLocalData(bsrc.getLocalData());
                    else {
                        bdst.setLocalData((Properties)bsrc.getLocalData().clone());
                    }
                    Map blFieldTypes = (Map)DataBinder.class.getDeclaredField("m_blFieldTypes").get(bsrc);

                    if (blFieldTypes != null) {
                        if (!bClone) {
                            DataBinder.class.getDeclaredField("m_blFieldTypes").set(bdst, blFieldTypes);
                        }
                        else {
                            Map blFieldTypesDst = new Properties();
                            DataBinder.class.getDeclaredField("m_blFieldTypes").set(bdst, blFieldTypesDst);
                            blFieldTypesDst.putAll(blFieldTypes);
                        }
                    }

                    Map localizedFields = (Map)DataBinder.class.getDeclaredField("m_localizedFields").get(bsrc);

                    if (localizedFields != null) {
                        if (!bClone) {
                            DataBinder.class.getDeclaredField("m_localizedFields").set(bdst, localizedFields);
                        }
                        else {
                            Map localizedFieldsDst = new Properties();
                            DataBinder.class.getDeclaredField("m_localizedFields").set(bdst, localizedFieldsDst);
                            localizedFieldsDst.putAll(localizedFields);
                        }

                    }

                }

                setBinderHeaders(bdst, bsrc, bClone);
            }

            if (((sPreserveAllow == null) || (sPreserveAllow.isEmpty()) || (sPreserveAllow.contains("resultSets"))))
            {
                Map resultSets = (Map)DataBinder.class.getDeclaredField("m_resultSets").get(bsrc);
                if ((!bClone) && ((sPreserveResultSetsAllow == null) || (sPreserveResultSetsAllow.isEmpty())) && ((sPreserveResultSetsDeny == null) || (sPreserveResultSetsDeny.isEmpty())))
                {
                    DataBinder.class.getDeclaredField("m_resultSets").set(bdst, resultSets);
                }
                else {
                    if ((sPreserveResultSetsAllow == null) || (sPreserveResultSetsAllow.isEmpty())) {
                        Set sRemove = new HashSet();
                        Map resultSetsDst = (Map)DataBinder.class.getDeclaredField("m_resultSets").get(bdst);
                        for (Iterator it = resultSetsDst.keySet().iterator(); it.hasNext(); ) {
                            String strKey = (String)it.next();
                            if ((sPreserveResultSetsDeny != null) && (!sPreserveResultSetsDeny.isEmpty()) && (sPreserveResultSetsDeny.contains(strKey)))
                            {
                                continue;
                            }
                            sRemove.add(strKey);
                        }

                        removeAllKeys(resultSetsDst, sRemove);
                    }
                    Iterator it;
                    for (it = resultSets.keySet().iterator(); it.hasNext(); ) {
                        String strKey = (String)it.next();
                        if (((sPreserveResultSetsAllow != null) && (!sPreserveResultSetsAllow.isEmpty()) && (!sPreserveResultSetsAllow.contains(strKey))) || ((sPreserveResultSetsDeny != null) && (!sPreserveResultSetsDeny.isEmpty()) && (sPreserveResultSetsDeny.contains(strKey))))
                        {
                            continue;
                        }
                        ResultSet rs = (ResultSet)resultSets.get(strKey);
                        if (!bClone) {
                            bdst.addResultSet(strKey, rs);
                            continue;
                        }
                        if (rs.getClass() == DataResultSet.class) {
                            DataResultSet drsSrc = (DataResultSet)rs;
                            int nCurrentRow = drsSrc.getCurrentRow();
                            DataResultSet drsDst = new DataResultSet();
                            drsDst.copy(drsSrc);
                            drsDst.setCurrentRow(nCurrentRow);
                            drsSrc.setCurrentRow(nCurrentRow);

                            bdst.addResultSet(strKey, drsDst);
                        } else {
                            bdst.addResultSet(strKey, rs);
                        }

                        if (bsrc.m_currentSetName.equals(strKey)) {
                            bdst.m_currentSetName = strKey;
                            bdst.m_currentResultSet = bdst.getResultSet(strKey);
                        }
                    }
                }

                ((Map)DataBinder.class.getDeclaredField("m_localizedResultSets").get(bdst)).clear();

                if (bsrc.m_rsetSuggestedOrder != null) {
                    if (!bClone)
                        bdst.m_rsetSuggestedOrder = bsrc.m_rsetSuggestedOrder;
                    else {
                        bdst.m_rsetSuggestedOrder = ((Vector)bsrc.m_rsetSuggestedOrder.clone());
                    }
                }

                Field fActiveResultSets = DataBinder.class.getField("m_activeResultSets");
                List activeResultSets = (List)fActiveResultSets.get(bsrc);
                if (!bClone) {
                    fActiveResultSets.set(bdst, activeResultSets);
                    bdst.m_currentSetName = bsrc.m_currentSetName;
                    bdst.m_currentResultSet = bsrc.m_currentResultSet;
                }
                else {
                    List activeResultSetsDst = (List)fActiveResultSets.get(bdst);
                    activeResultSetsDst.clear();
                    for (Iterator itActive = activeResultSets.iterator(); itActive.hasNext(); ) {
                        Object[] obj = (Object[])itActive.next();
                        String strName = (String)obj[0];
                        ResultSet rs = (ResultSet)obj[1];
                        if (rs == bsrc.getResultSet(strName)) {
                            bdst.pushActiveResultSet(strName, bdst.getResultSet(strName));
                        }
                        else {
                            int nCurrent = 0;
                            if ((rs instanceof DataResultSet)) {
                                nCurrent = ((DataResultSet)rs).getCurrentRow();
                                DataResultSet drs = new DataResultSet();
                                drs.copy(rs);
                                ((DataResultSet)rs).setCurrentRow(nCurrent);
                                drs.setCurrentRow(nCurrent);
                                rs = drs;
                            }
                            bdst.pushActiveResultSet(strName, rs);
                        }

                        if (strName.equals(bsrc.m_currentSetName)) {
                            bdst.m_currentSetName = bsrc.m_currentSetName;
                            bdst.m_currentResultSet = ((ResultSet)((Object[])activeResultSetsDst.get(activeResultSetsDst.size() - 1))[1]);
                        }
                    }
                }
            }

            if (bsrc.m_unstructuredData != null)
                if (!bClone)
                    bdst.m_unstructuredData = bsrc.m_unstructuredData;
                else
                    bdst.m_unstructuredData = ((Vector)bsrc.m_unstructuredData.clone());
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public static void setBinderHeaders(DataBinder bdst, DataBinder bsrc)
    {
        setBinderHeaders(bdst, bsrc, true);
    }

    public static void setBinderHeaders(DataBinder bdst, DataBinder bsrc, boolean bClone) {
        if (bsrc.m_blDateFormat != null) {
            if (!bClone)
                bdst.m_blDateFormat = bsrc.m_blDateFormat;
            else {
                bdst.m_blDateFormat = ((IdcDateFormat)bsrc.m_blDateFormat.clone());
            }
        }

        if (bsrc.m_localeDateFormat != null)
            if (!bClone)
                bdst.m_localeDateFormat = bsrc.m_localeDateFormat;
            else
                bdst.m_localeDateFormat = ((IdcDateFormat)bsrc.m_localeDateFormat.clone());
    }

    public static Set getUpperCaseColumns()
    {
        if (!m_bUpperCase) {
            m_bUpperCase = true;
            boolean isJdbc = SharedObjects.getEnvValueAsBoolean("IsJdbc", false);
            if (isJdbc) {
                Provider provider = Providers.getProvider("SystemDatabase");

                boolean isPreserveCase = SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false);

                if (isPreserveCase) {
                    DataBinder providerData = provider.getProviderData();

                    String str = providerData.getLocal("UpperCaseColumns");
                    List list = StringUtils.parseArray(str, ',', ',');

                    m_sUpperCase = new HashSet();
                    m_sUpperCase.addAll(list);
                }
            }
        }
        return m_sUpperCase;
    }

    static boolean m_bDeletesTableUtils = false;
    static {
        // the cache extension is optional; missing methods stay null
        try {
            m_cCacheUtils = Class.forName("cache.CacheUtils");
            m_cCacheUtils_CreateResultSet = m_cCacheUtils.getMethod("createResultSet", new Class[] { ExecutionContext.class, Workspace.class, String.class, Parameters.class });

            m_cCacheUtils_Execute = m_cCacheUtils.getMethod("execute", new Class[] { ExecutionContext.class, Workspace.class, String.class, Parameters.class });

            m_cCacheUtils_ClearCache = m_cCacheUtils.getMethod("clearCache", new Class[] { ExecutionContext.class, Workspace.class, String.class, Parameters.class, Boolean.TYPE });
        }
        catch (ClassNotFoundException | NoSuchMethodException e) {
        }
        try {
            Class.forName("zendatra.server.utils.DeletesTableUtils");
            m_bDeletesTableUtils = true;
        } catch (ClassNotFoundException e) {
        }
    }

    public static void executeServiceOnEachRow(String cmd, Service iservice, Workspace ws, DataBinder db, boolean bSecure, String[] strConditions, ResultSet rs, String[] strFields)
        throws ServiceException, DataException, IOException
    {
        if (iservice != null) {
            if (db == null) {
                db = new DataBinder();
                TaskpanelUtils.setBinder(db, iservice.getBinder());
            }
            if (ws == null) {
                ws = iservice.getWorkspace();
            }
        }

        if ((rs != null) && 
            (rs.first())) {
            do {
                db.merge(getDataBinderFromResultSet(rs, strFields));

                executeService(cmd, iservice, ws, db, bSecure, strConditions);
            }
            while (rs.next());

            rs.first();
        }
    }

    public static void setObject(DataBinder db, String strKey, Object obj)
    {
        if ((obj instanceof Date))
            db.putLocalDate(strKey, (Date)obj);
        else
            db.putLocal(strKey, obj.toString());
    }

    public static Object getObject(ResultSet rs, String strField)
        throws DataException
    {
        return getObject(rs, ResultSetUtils.getIndexMustExist(rs, strField));
    }

    public static Object getObject(ResultSet rs, int nIndex)
    {
        FieldInfo fi = new FieldInfo();
        rs.getIndexFieldInfo(nIndex, fi);
        String strString = rs.getStringValue(nIndex);
        if ((strString == null) || (strString.length() <= 0)) {
            return null;
        }

        if (fi.m_type == 5)
            return rs.getDateValue(nIndex);
        if (fi.m_type == 1)
            return Boolean.valueOf(strString);
        if (fi.m_type == 2) {
            return new Character(strString.charAt(0));
        }
        if (fi.m_type == 4)
            return Float.valueOf(strString);
        if (fi.m_type == 3) {
            return Integer.valueOf(strString);
        }
        return strString;
    }

    public static Object getResultSetObject(ResultSet rs, String strKey)
    {
        if (rs.isRowPresent()) {
            FieldInfo fi = new FieldInfo();
            if (rs.getFieldInfo(strKey, fi)) {
                if (fi.m_type == 5)
                    return rs.getDateValue(fi.m_index);
                return rs.getStringValue(fi.m_index);
            }
        }

        return null;
    }

    public static Object getObject(DataBinder db, String strKey)
        throws DataException, ServiceException
    {
        List lActiveResultSets = getActiveResultSets(db);
        for (int i = lActiveResultSets.size() - 1; i >= 0; --i) {
            Object[] obj = (Object[])lActiveResultSets.get(i);
            ResultSet rs = (ResultSet)obj[1];

            Object value = getResultSetObject(rs, strKey);
            if (value != null) {
                return value;
            }
        }

        Object objLocal = getLocalObject(db, strKey);
        if (objLocal != null) {
            return objLocal;
        }
        Enumeration e = db.getResultSetList();
        while (e.hasMoreElements()) {
            String strResultSet = (String)e.nextElement();
            ResultSet rs = db.getResultSet(strResultSet);
            Object obj = getResultSetObject(rs, strKey);
            if (obj != null) {
                return obj;
            }
        }

        return null;
    }

    interface Relation
    {
        public abstract int next();

        public abstract String getId();

        public abstract ResultSet get(ResultSet paramResultSet);
    }

    public static class NameValue
    {
        Object m_name;
        Object m_value;

        public NameValue(Object name, Object value)
        {
            this.m_name = name;
            this.m_value = value;
        }

        public int hashCode() {
            return this.m_name.hashCode() + this.m_value.hashCode(); } 
        public boolean equals(Object obj) {
            NameValue nv = (NameValue)obj;
            return (this.m_name.equals(nv.m_name)) && (this.m_value.equals(nv.m_value));
        }

        public Object getName() {
            return this.m_name;
        }
        public Object getValue() {
            return this.m_value;
        }
        public String toString() {
            return this.m_name + " " + this.m_value;
        }
    }

    public static int getCaseInsenitiveIndexMustExist(ResultSet rs, String strColumn)
        throws DataException
    {
        FieldInfo[] fis = getFieldInfo(rs);
        for (int i = 0; i < fis.length; ++i) {
            if (strColumn.equalsIgnoreCase(fis[i].m_name))
                return i;
        }
        throw new DataException(LocaleUtils.encodeMessage("syColumnDoesNotExist", null, strColumn));
    }

    public static Iterator getNonLoopingPaths(final List lRelations, final ResultSet rs, final DataResultSet drsPrePath)
    {
        return new Iterator() {
            DataResultSet m_drsNext = null;

            List m_lStack = new ArrayList();
            List m_lValues;

            public boolean hasNext()
            {
                if (this.m_drsNext == null) prime();
                return this.m_drsNext != null;
            }

            public Object next()
            {
                try {
                    return this.m_drsNext;
                } finally {
                    this.m_drsNext = null;
                }
            }

            public void prime() {
                if (this.m_lStack.isEmpty()) return;
                try {
                    while (true) {
                        Object[] obj = (Object[])this.m_lStack.get(this.m_lStack.size() - 1);

                        TaskpanelUtils.Relation r = (TaskpanelUtils.Relation)lRelations.get(((Integer)obj[1]).intValue());
                        String strId = r.getId();

                        ResultSet rsCur = (ResultSet)obj[0];

                        TaskpanelUtils.NameValue nv = null;
                        if (rsCur.isRowPresent()) {
                            do {
                                nv = new TaskpanelUtils.NameValue(strId, ResultSetUtils.getValue(rsCur, strId));
                            }
                            while ((this.m_lValues.contains(nv)) && (rsCur.next()));
                        }

                        if (rsCur.isRowPresent()) {
                            if ((this.m_lStack.size() > 1) && (this.m_lStack.size() - 2 < drsPrePath.getNumRows())) {
                                String strValue = ResultSetUtils.getValue(rsCur, "schLabelColumn");

                                drsPrePath.setCurrentRow(this.m_lStack.size() - 2);

                                if (!drsPrePath.getStringValue(0).equals(strValue)) {
                                    rsCur.next();
                                    continue;
                                }
                            }

                            ResultSet rset = r.get(rsCur);

                            this.m_lValues.add(nv);

                            this.m_drsNext = new DataResultSet();
                            for (int i = 1; i < this.m_lStack.size(); ++i) {
                                Object[] objStack = (Object[])this.m_lStack.get(i);
                                DataResultSet drsPath = (DataResultSet)objStack[0];

                                TaskpanelUtils.syncDataResultSetFields(this.m_drsNext, drsPath);
                                TaskpanelUtils.addRow(this.m_drsNext, drsPath);
                            }

                            DataResultSet drs = new DataResultSet();
                            drs.copy(rset);
                            this.m_lStack.add(new Object[] { drs, new Integer(r.next()) });

                            if (this.m_lStack.size() - 2 < drsPrePath.getNumRows()) continue;
                            break;
                        }

                        this.m_lStack.remove(this.m_lStack.size() - 1);

                        if (this.m_lStack.isEmpty()) break;
                        this.m_lValues.remove(this.m_lValues.size() - 1);
                        ((ResultSet)((Object[])this.m_lStack.get(this.m_lStack.size() - 1))[0]).next();
                    }
                }
                catch (Exception e)
                {
                    throw ((RuntimeException)new RuntimeException().initCause(e));
                }
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }

            {
                this.m_lStack.add(new Object[] { rs, new Integer(0) });
                this.m_lValues = new ArrayList();
            }
        };
    }

    static boolean m_bSkip = false;
    static {
        try {
            ResultSet.class.getMethod("skip", new Class[] { Integer.TYPE });
            m_bSkip = true;
        } catch (NoSuchMethodException e) {
        }
    }

    public static int skip(ResultSet rs, long lSkip) {
        if (m_bSkip) return rs.skip((int)lSkip);
        int i;
        for (i = 0; (i < lSkip) && (rs.next()); ++i);
        return i;
    }

    public static boolean isScriptable(String strService) {
        ServiceData serviceData = ServiceManager.getService(strService);
        if (serviceData != null) {
            return (serviceData.m_accessLevel & 0x20) != 0;
        }
        return false;
    }

    public static DataBinder clean(DataBinder binder)
        throws ServiceException
    {
        DataBinder db = new DataBinder();
        TaskpanelUtils.setBinder(db, binder);

        db.removeLocal("RedirectUrl");
        db.removeLocal("User");
        db.removeLocal("IdcService");

        return db;
    }

    public static PageMerger getPageMerger(ExecutionContext cxt)
        throws DataException
    {
        return getPageMerger(cxt, null);
    }

    public static PageMerger getPageMerger(ExecutionContext cxt, DataBinder db) throws DataException
    {
        PageMerger pm = null;
        if (cxt != null) {
            pm = ScriptExtensionUtils.getPageMerger(cxt);
            if (pm == null) {
                if (db == null) {
                    db = new DataBinder();
                }
                db.setEnvironment((Properties)SharedObjects.getSafeEnvironment().clone());

                return new PageMerger(db, cxt);
            }
        }
        if (pm == null) {
            Service s = new Service()
            {
                public int getMSIEVersion()
                {
                    return 0;
                }
                public boolean isClientOS(String osStr) {
                    return false;
                }
                public String getBrowserVersionNumber() {
                    return "";
                }
            };
            if (db == null) {
                db = new DataBinder();
            }
            s.init(null, null, db, new ServiceData());
            s.setCachedObject("DataBinder", db);
            pm = s.getPageMerger();
        }

        return pm;
    }

    public static String evaluate(DataBinder binder, String strScript) throws ServiceException {
        if (binder == null) {
            binder = new DataBinder();
        }
        PageMerger pm = new PageMerger(binder, null);
        try {
            return pm.evaluateScript(strScript);
        } catch (IOException e) {
            throw new ServiceException(e);
        } finally {
            releaseAllTemporary(pm);
        }
    }

    public static String evaluate(DataBinder binder, String strScript, ExecutionContext cxt) throws ServiceException, DataException {
        if (binder == null) {
            binder = new DataBinder();
        }

        PageMerger pm = getPageMerger(cxt, binder);
        try {
            return pm.evaluateScript(strScript);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    static boolean m_bIsVersionInfo = false;
    static {
        try {
            Class.forName("zendatra.common.VersionInfo");
            m_bIsVersionInfo = true;
        } catch (ClassNotFoundException e) {
        }
    }

    public static String getProductVersionInfo() {
        if (m_bIsVersionInfo) {
            return VersionInfo.getProductVersionInfo();
        }
        return VersionInfo.getProductVersionInfo();
    }

    public static String getProductVersion() {
        if (m_bIsVersionInfo) {
            return VersionInfo.getProductVersion();
        }
        return VersionInfo.getProductVersion();
    }

    public static int getSignificantVersion()
    {
        String strVersion = getProductVersionInfo();
        int nIndex = strVersion.indexOf(".");
        if (nIndex != -1) {
            strVersion = strVersion.substring(0, nIndex);
        }
        try
        {
            return Integer.valueOf(strVersion).intValue(); } catch (NumberFormatException nfe) {
        }
        return Integer.MAX_VALUE;
    }

    public static Set getSet(String strSet)
    {
        Set set = new HashSet();
        if ((strSet == null) || (strSet.length() == 0)) {
            return set;
        }

        String[] strElements = strSet.split(",");
        for (int i = 0; i < strElements.length; ++i) {
            set.add(strElements[i]);
        }
        return set;
    }

    public static void pushBinder(Service service)
        throws ServiceException
    {
        service.getRequestImplementor().pushBinder(service);
    }

    public static void popBinder(Service service, boolean bMerge, Set sDenys, Set sDenyLocals, Set sDenyResultSets) throws ServiceException
    {
        popBinder(service, bMerge, sDenys, sDenyLocals, sDenyResultSets, true);
    }

    public static void peekBinder(Service service, boolean bMerge, Set sDenys, Set sDenyLocals, Set sDenyResultSets) throws ServiceException
    {
        popBinder(service, bMerge, sDenys, sDenyLocals, sDenyResultSets, false);
    }

    public static void popBinder(Service service, boolean bMerge, Set sDenys, Set sDenyLocals, Set sDenyResultSets, boolean bRemove)
        throws ServiceException
    {
        BinderPreservation bp = service.getRequestImplementor().getBinderPreservation();

        bp.getPreserves().addAll(sDenys);
        bp.getPreserveLocals().addAll(sDenyLocals);
        if (bp.getPreserveResultSets() == null) {
            bp.setPreserveResultSets("");
        }
        bp.getPreserveResultSets().addAll(sDenyResultSets);

        service.getRequestImplementor().popBinder(service, bRemove);

        if (!bRemove)
            pushBinder(service);
    }

    public static Vector createRow(DataResultSet drs, Map map)
    {
        Vector vRow = drs.createEmptyRow();

        for (int i = 0; i < drs.getNumFields(); ++i) {
            FieldInfo fi = new FieldInfo();
            drs.getIndexFieldInfo(i, fi);

            Object value = map.get(fi.m_name);
            if (value != null) {
                vRow.set(i, value);
            }
        }

        return vRow;
    }

    public static void addRow(DataResultSet drs, Vector vRow)
    {
        if (drs.getNumFields() != vRow.size()) {
            vRow.add("");
        }
        drs.addRow(vRow);
    }

    public static DataResultSet createResultSetFromRow(ResultSet rs)
        throws DataException
    {
        return createResultSetFromRow(rs, null);
    }

    public static DataResultSet createResultSetFromRow(ResultSet rs, Map map) throws DataException
    {
        DataResultSet drs = new DataResultSet();
        drs.setDateFormat(rs.getDateFormat());

        if (map == null) {
            drs.copyFieldInfo(rs);
            Vector vRow = new Vector();
            for (int i = 0; i < rs.getNumFields(); ++i) {
                vRow.add(rs.getStringValue(i));
            }
            drs.addRow(vRow);
        }
        else {
            Vector vFields = new Vector();
            Vector vRow = new Vector();
            for (int i = 0; i < rs.getNumFields(); ++i) {
                FieldInfo fi = new FieldInfo();
                rs.getIndexFieldInfo(i, fi);
                if (map.containsKey(fi.m_name)) {
                    fi.m_name = ((String)map.get(fi.m_name));
                    vFields.add(fi);
                    vRow.add(rs.getStringValue(i));
                }
            }
            drs.mergeFieldsWithFlags(vFields, 0);
            drs.addRow(vRow);
        }
        drs.first();
        return drs;
    }

    public static void appendRow(DataResultSet drs)
    {
        Vector vRow = new Vector();
        for (int i = 0; i < drs.getNumFields(); ++i) {
            vRow.add("");
        }

        drs.addRow(vRow);
        drs.setCurrentRow(drs.getNumRows() - 1);
    }

    public static void insertRowAt(DataResultSet drs, DataBinder db, int nPos)
        throws DataException, ServiceException
    {
        drs.insertRowAt(createRow(drs, db), nPos);
    }

    public static void insertRow(DataResultSet drs, DataBinder db)
        throws DataException, ServiceException
    {
        int nPosition = drs.getCurrentRow();
        drs.insertRowAt(createRow(drs, db), nPosition);
    }

    public static void setRow(DataResultSet drs, ResultSet rs)
        throws DataException
    {
        for (int i = 0; i < drs.getNumFields(); ++i) {
            FieldInfo fi = new FieldInfo();
            drs.getIndexFieldInfo(i, fi);

            int nIndex = getIndex(rs, fi.m_name);
            if (nIndex == -1)
                continue;
            if (fi.m_type == 5)
                drs.setCurrentValue(i, drs.getDateFormat().format(rs.getDateValue(nIndex)));
            else
                drs.setCurrentValue(i, rs.getStringValue(nIndex));
        }
    }

    public static void setDateFormat(DataResultSet drs, IdcDateFormat dateFormat)
        throws DataException
    {
        for (int i = 0; i < drs.getNumFields(); ++i) {
            FieldInfo fi = new FieldInfo();
            drs.getIndexFieldInfo(i, fi);
            if ((fi.m_type != 5) || 
                (!drs.first()))
                continue;
            do
            {
                Date date = drs.getDateValue(i);
                if (date != null) {
                    drs.setCurrentValue(i, dateFormat.format(date));
                }
            }
            while (drs.next());
        }

        drs.setDateFormat(dateFormat);
        drs.first();
    }

    public static boolean hasString(String strKey, ExecutionContext ec)
    {
        return LocaleResources.getStringInternal(strKey, ec) != null;
    }

    public static String formatNumber(Number n, int nPlaces)
    {
        if (n.doubleValue() - n.longValue() == 0.0D) {
            return String.valueOf(n.longValue());
        }
        String strDouble = String.valueOf(n.doubleValue());
        int nIndex = strDouble.indexOf(".");
        if ((nIndex != -1) && 
            (strDouble.length() > nIndex + nPlaces + 1)) {
            strDouble = strDouble.substring(0, nIndex + nPlaces + 1);
        }

        while (true)
        {
            char c = strDouble.charAt(strDouble.length() - 1);
            if ((c != '0') && (c != '.'))
                break;
            strDouble = strDouble.substring(0, strDouble.length() - 1);

            if (c == '.') break;
        }

        return strDouble;
    }

    public static String serialize(Node node)
    {
        CharArrayWriter caw = new CharArrayWriter();
        serialize(node, caw);
        return caw.toString();
    }

    public static void serialize(Node node, Writer w)
    {
        try
        {
            if ((node instanceof Text)) {
                w.write(node.getNodeValue());
            }
            else {
                TransformerFactory tFactory = TransformerFactory.newInstance();

                Transformer transformer = tFactory.newTransformer();

                DOMSource source = new DOMSource(node);
                StreamResult result = new StreamResult(w);

                transformer.transform(source, result);
            }
        } catch (Exception e) {
            throw ((RuntimeException)new RuntimeException().initCause(e)); } 
    }

    public static List getActiveResultSets(DataBinder db) {
        try {
            return (List)db.getClass().getField("m_activeResultSets").get(db);
        } catch (Exception e) {
            throw ((RuntimeException)new RuntimeException().initCause(e));
        }
    }

    public static String getActiveResultSetName(DataBinder db)
    {
        if (!db.m_activeResultSets.isEmpty()) {
            Object[] obj = (Object[])db.m_activeResultSets.get(db.m_activeResultSets.size() - 1);

            return String.valueOf(obj[0]);
        }

        return null;
    }

    public static ResultSet getActiveResultSet(DataBinder db) {
        List activeResultSets = getActiveResultSets(db);
        if (!activeResultSets.isEmpty()) {
            Object[] obj = (Object[])activeResultSets.get(activeResultSets.size() - 1);

            return (ResultSet)obj[1];
        }

        return null;
    }

    public static void syncDataResultSetFields(DataResultSet drs, Iterator it) throws DataException {
        Vector vFields = new Vector();
        while (it.hasNext()) {
            String strName = (String)it.next();
            boolean bFound = false;
            for (int j = 0; j < drs.getNumFields(); ++j)
            {
                FieldInfo fi2 = new FieldInfo();
                drs.getIndexFieldInfo(j, fi2);
                if (fi2.m_name.equals(strName)) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                FieldInfo fi = new FieldInfo();
                fi.m_name = strName;
                vFields.add(fi);
            }
        }
        if (!vFields.isEmpty())
            drs.mergeFieldsWithFlags(vFields, 0);
    }

    public static void appendResultSet(DataResultSet drs, ResultSet rs)
        throws DataException
    {
        syncDataResultSetFields(drs, rs);

        if (rs.first())
            do addRow(drs, rs); while (rs.next());
    }

    public static boolean deleteAll(File file)
    {
        File[] fFiles = file.listFiles();
        if (fFiles != null) {
            for (int i = 0; i < fFiles.length; ++i) {
                if (!deleteAll(fFiles[i])) {
                    return false;
                }
            }
        }

        boolean bRet = file.delete();
        if (!bRet) {
            IdcMessage msg = new IdcMessage("wwTaskpanelUnableToDelete", new Object[] { file });

            Report.error("taskpanel", null, msg);
        }

        return bRet;
    }

    public static String getMetadataValue(String strName, String strField, DataBinder db, Map map)
    {
        String strValue = (String)map.get(strField);
        if (strValue == null) {
            strValue = db.getAllowMissing(strName + ":" + strField);
        }
        if (strValue == null) {
            strValue = SharedObjects.getEnvironmentValue(strName + ":" + strField);
        }
        return strValue;
    }

    public static IdcServerManager getIdcServerManager()
        throws ServiceException
    {
        try
        {
            Class c = Class.forName("IdcServerUtils");
            Method m = c.getMethod("getServerManager", new Class[0]);
            return (IdcServerManager)m.invoke(null, new Object[0]);
        } catch (Exception e) {
            throw new ServiceException(e); }
    }

    public static void stop()
    {
        new Thread() {
            public void run() {
                try {
                    IdcServerManager ism = TaskpanelUtils.getIdcServerManager();
                    ism.serviceStop();
                }
                catch (Exception e) {
                    throw ((RuntimeException)new RuntimeException().initCause(e));
                }

                System.exit(0);
            }
        }
        .start();
    }

    public static void pushActiveResources(PageMerger pm) {
        ExecutionContext ec = pm.getExecutionContext();
        List lResourcesStack = (List)ec.getCachedObject("activeResourcesStack");
        if (lResourcesStack == null) {
            lResourcesStack = new ArrayList();
            ec.setCachedObject("activeResourcesStack", lResourcesStack);
        }

        lResourcesStack.add(TaskpanelPageMergerUtils.getActiveResources(pm));
        TaskpanelPageMergerUtils.setActiveResources(pm, null);
    }

    public static void popActiveResources(PageMerger pm) {
        ExecutionContext ec = pm.getExecutionContext();
        List lResourcesStack = (List)ec.getCachedObject("activeResourcesStack");
        ResourceContainer rc = (ResourceContainer)lResourcesStack.remove(lResourcesStack.size() - 1);
        TaskpanelPageMergerUtils.setActiveResources(pm, rc);
    }

    public static void checkSecurity(Service service, ResultSet rset, SecurityImplementor si)
        throws ServiceException, DataException
    {
        DataBinder binder = service.getBinder();
        Properties oldData = binder.getLocalData();
        Properties tempData = new Properties(oldData);
        binder.setLocalData(tempData);
        try {
            si.checkSecurity(service, binder, rset);
        }
        catch (ServiceException e) {
            if (e.m_errorCode == -1) {
                e.m_errorCode = -18;
            }
            String errMsg = binder.getLocal("StatusMessage");
            if (errMsg != null) {
                oldData.put("StatusMessage", errMsg);
                int statusCode = e.m_errorCode;
                oldData.put("StatusCode", statusCode + "");
            }
            throw e;
        }
        finally {
            binder.setLocalData(oldData);
        }
    }

    public static ServiceSecurityImplementor getServiceSecurityImplementor(DataResultSet drsColumns)
            throws ServiceException, DataException
        {
            ServiceSecurityImplementor ssi = null;
            if (drsColumns != null)
            {
                int nIndexDst = ResultSetUtils.getIndexMustExist(drsColumns, "dst");

                int nIndexSrc = ResultSetUtils.getIndexMustExist(drsColumns, "src");

                ssi = new ReplacingSecurityImplementor(drsColumns, nIndexDst, nIndexSrc);
            } else {
                ssi = new ServiceSecurityImplementor();
            }
            ssi.init();
            return ssi;
        }

    public static boolean isSecure(Service s)
    {
        return (!s.isConditionVarTrue("DoNotUseSecurity")) && (s.getUserData() != null);
    }

    public static String encodeJavascriptString(String arg)
    {
        IdcStringBuilder rBuf = new IdcStringBuilder(arg.length() * 4);
        for (int i = 0; i < arg.length(); ++i) {
            int ch = arg.charAt(i);
            if (ch > 4095) {
                rBuf.append("\\u").append(Integer.toHexString(ch));
            }
            else if (ch > 255) {
                rBuf.append("\\u0").append(Integer.toHexString(ch));
            }
            else if (ch > 15) {
                rBuf.append("\\u00").append(Integer.toHexString(ch));
            }
            else {
                rBuf.append("\\u000").append(Integer.toHexString(ch));
            }
        }

        return rBuf.toString();
    }

    public static FieldInfo[] getFieldInfo(ResultSet rs) {
        FieldInfo[] fi = new FieldInfo[rs.getNumFields()];
        for (int i = 0; i < fi.length; ++i) {
            fi[i] = new FieldInfo();
            rs.getIndexFieldInfo(i, fi[i]);
        }

        return fi;
    }

    public static Vector getCurrentRow(DataResultSet drs, ResultSet rs) {
        Vector vRow = new Vector();
        FieldInfo[] fis = getFieldInfo(rs);
        for (int i = 0; i < fis.length; ++i) {
            if (fis[i].m_type == 5)
                vRow.add(drs.getDateFormat().format(rs.getDateValue(i)));
            else {
                vRow.add(rs.getStringValue(i));
            }
        }

        return vRow;
    }

    public static InputStream getTemplateInputStream(String name, DataBinder db) throws ServiceException, DataException
    {
        PageMergerData.loadTemplateData(name, db.getLocalData());

        DynamicHtml dh = SharedObjects.getHtmlPage(name);

        PageMerger pm = getPageMerger(null, db);
        try {
            String strResult = pm.executeDynamicHtml(dh);

            return new ByteArrayInputStream(strResult.getBytes());
        } catch (Exception e) {
            throw ((DataException)new DataException("").initCause(e));
        }
    }

    public static void pushScope(DataBinder db, DataBinder dbScope)
        throws DataException, ServiceException
    {
        ResultSet rs = getResultSetFromDataBinder(dbScope, true, true, true);
        db.pushActiveResultSet("SCOPE", rs);
    }

    public static void setScope(DataBinder db, Map map)
        throws DataException
    {
        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            FieldInfo fi = (FieldInfo)it.next();
            String strKey = fi.m_name;

            boolean bFound = false;
            for (int i = db.m_activeResultSets.size() - 1; 
                i >= 0; --i)
            {
                Object[] obj = (Object[])db.m_activeResultSets.get(i);

                ResultSet rs = (ResultSet)obj[1];
                if ((rs.isRowPresent()) && ((rs instanceof DataResultSet))) {
                    DataResultSet drs = (DataResultSet)rs;

                    int nIndex = getIndex(drs, strKey);
                    if (nIndex != -1) {
                        String strValue = (String)map.get(fi);
                        drs.setCurrentValue(nIndex, strValue);
                        bFound = true;
                        break;
                    }
                }
            }

            if (!bFound) {
                throw new DataException(strKey + " not found in active result sets");
            }
        }
    }

    public static void pushScope(DataBinder db, Map map) throws DataException {
        Vector vFields = new Vector();
        Vector vRow = new Vector();
        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            FieldInfo fi = (FieldInfo)it.next();

            String strValue = (String)map.get(fi);

            vFields.add(fi);
            vRow.add(strValue);
        }

        DataResultSet drs = new DataResultSet();
        drs.mergeFieldsWithFlags(vFields, 0);
        drs.addRow(vRow);

        db.pushActiveResultSet("SCOPE", drs);
    }

    public static void popScope(DataBinder db, int nCount) throws DataException {
        for (int i = 0; i < nCount; ++i)
            db.popActiveResultSet();
    }

    public static Iterator getDependants(final Map map, final Object key)
    {
        return new Iterator() {
            Set m_set = new HashSet();

            List m_lStackObjs = new ArrayList();
            Object m_next;

            public boolean hasNext()
            {
                if (this.m_next == null) this.m_next = nextObject();
                return this.m_next != null;
            }

            public Object next()
            {
                try {
                    return this.m_next;
                } finally {
                    this.m_next = null;
                }
            }

            public Object nextObject() {
                while (!this.m_lStackObjs.isEmpty()) {
                    Iterator it = (Iterator)this.m_lStackObjs.get(this.m_lStackObjs.size() - 1);
                    while (it.hasNext()) {
                        Object value = it.next();
                        if (!this.m_set.contains(value)) {
                            this.m_set.add(value);
                            Set children = (Set)map.get(value);
                            if ((children != null) && (!children.isEmpty())) {
                                this.m_lStackObjs.add(children.iterator());
                            }
                            return value;
                        }
                    }
                    this.m_lStackObjs.remove(this.m_lStackObjs.size() - 1);
                }
                return null;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }

            {
                Set s = (Set)map.get(key);
                if ((s != null) && (!s.isEmpty())) {
                    this.m_lStackObjs.add(s.iterator());
                }

                this.m_next = null;
            }
        };
    }

    public static void addAll(Set s, Object[] obj) {
        for (int i = 0; i < obj.length; ++i)
            s.add(obj[i]);
    }

    public static void sortResultSet(DataResultSet rset, final String[] keys)
        throws DataException
    {
        if (rset == null) {
            return;
        }

        final FieldInfo[] infos = ResultSetUtils.createInfoList(rset, keys, true);

        IdcComparator cmp = new IdcComparator()
        {
            public int compare(Object obj1, Object obj2) {
                List l1 = (List)obj1;
                List l2 = (List)obj2;
                String s1 = null;
                String s2 = null;

                int num = keys.length;
                int result = 0;
                for (int i = 0; i < num; ++i) {
                    Object o1 = l1.get(infos[i].m_index);
                    Object o2 = l2.get(infos[i].m_index);
                    s1 = (o1 == null) ? null : o1.toString();
                    s2 = (o2 == null) ? null : o2.toString();
                    if (((s1 == null) || (s1.length() == 0)) && (s2 != null) && (s2.length() != 0))
                    {
                        return 1;
                    }

                    if (((s1 != null) && (s1.length() != 0)) && ((s2 == null) || (s2.length() == 0)))
                    {
                        return -1;
                    }

                    if ((s1 == null) && (s2 == null))
                        break;
                    result = ((Comparable)o1).compareTo(o2);
                    if (result != 0) {
                        break;
                    }

                }

                return result;
            }
        };
        int num = rset.getNumRows();
        Object[] s = new Object[num];
        for (int i = 0; i < num; ++i) {
            rset.setCurrentRow(i);
            s[i] = getRowValues(rset);
        }

        Sort.sort(s, 0, num - 1, cmp);

        for (int i = 0; i < num; ++i) {
            rset.setCurrentRow(i);
            setRowValues(rset, (List)s[i]);
        }
    }

    public static List getRowValues(ResultSet rset)
    {
        List lValues = new ArrayList();
        for (int i = 0; i < rset.getNumFields(); ++i) {
            lValues.add(getObject(rset, i));
        }

        return lValues;
    }

    public static void setRowValues(DataResultSet drs, List lValues) throws DataException
    {
        for (int i = 0; i < lValues.size(); ++i) {
            Object obj = lValues.get(i);
            String strValue;
            if (obj == null) {
                strValue = "";
            }
            else {
                FieldInfo fi = new FieldInfo();
                drs.getIndexFieldInfo(i, fi);
                if (fi.m_type == 5)
                    strValue = drs.getDateFormat().format(obj);
                else {
                    strValue = obj.toString();
                }
            }
            drs.setCurrentValue(i, strValue);
        }
    }

    public static void setCurrentValue(DataResultSet drs, String strColumn, String strValue)
        throws DataException
    {
        int nIndex = getIndex(drs, strColumn);
        if (nIndex == -1) {
            FieldInfo fi = new FieldInfo();
            fi.m_name = strColumn;
            Vector vFields = new Vector();
            vFields.add(fi);

            drs.mergeFieldsWithFlags(vFields, 0);

            nIndex = getIndex(drs, strColumn);
        }

        drs.setCurrentValue(nIndex, strValue);
    }

    public static IdcDateFormat getDateFormat(DataBinder db)
    {
        if ((db.m_checkLocalLocalization) && (db.m_localeDateFormat != null)) {
            return db.m_localeDateFormat;
        }
        return db.m_blDateFormat;
    }

    public static String format(DataBinder db, Object obj)
    {
        if (obj == null)
            return null;
        if ((obj instanceof Date)) {
            return getDateFormat(db).format(obj);
        }
        return obj.toString();
    }

    public static Object getLocalObject(DataBinder db, String strKey) throws DataException, ServiceException
    {
        try {
            Map blFieldTypes = (Map)db.getClass().getField("m_blFieldTypes").get(db);
            String strType = (String)blFieldTypes.get(strKey);
            String strValue = db.getLocal(strKey);
            if (strValue == null) {
                return null;
            }

            if ((strType == null) || (!strType.equals("date")))
            {
                return strValue;
            }

            if (strValue.length() == 0) {
                return null;
            }

            try
            {
                return getDateFormat(db).parseDate(strValue, null, null);
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        } catch (Exception e) {
            throw ((RuntimeException)new RuntimeException().initCause(e));
        }
    }

    public static Vector createRow(DataResultSet drs, DataBinder db) throws DataException, ServiceException
    {
        Vector vRow = new Vector();
        for (int i = 0; i < drs.getNumFields(); ++i) {
            FieldInfo fi = new FieldInfo();
            drs.getIndexFieldInfo(i, fi);

            Object obj = getObject(db, fi.m_name);
            if (obj == null) {
                vRow.add("");
            }
            else if ((obj instanceof Date)) {
                Date date = (Date)obj;
                IdcDateFormat idf = drs.getDateFormat();
                if (idf == null) {
                    idf = db.m_blDateFormat;
                    drs.setDateFormat(idf);
                }
                vRow.add(idf.format(date));
            }
            else {
                vRow.add(obj.toString());
            }
        }

        return vRow;
    }

    public static void addRow(DataResultSet drs, DataBinder db)
        throws DataException, ServiceException
    {
        drs.addRow(createRow(drs, db));
    }

    public static String nice(String str) {
        StringBuffer sb = new StringBuffer();
        String[] strNice = str.split("_");
        for (int i = 0; i < strNice.length; ++i) {
            sb.append(Character.toUpperCase(strNice[i].charAt(0)));
            sb.append(strNice[i].substring(1).toLowerCase());
        }

        return sb.toString();
    }

    public static void setDataBinderValue(DataBinder db, ResultSet rs, FieldInfo fi) {
        if (fi.m_type == 5) {
            Date date = rs.getDateValue(fi.m_index);
            if (date != null)
                db.putLocalDate(fi.m_name, date);
            else
                db.setFieldType(fi.m_name, "date");
        }
        else {
            String value = rs.getStringValue(fi.m_index);
            if (value != null)
                db.putLocal(fi.m_name, value);
        }
    }

    public static DataBinder getDataBinderFromResultSet(ResultSet rs)
    {
        return getDataBinderFromResultSet(rs, null);
    }

    public static DataBinder getDataBinderFromResultSet(ResultSet rs, String[] strFields)
    {
        DataBinder db = null;
        if ((rs != null) && (rs.isRowPresent())) {
            db = new DataBinder();
            if (strFields != null) {
                for (int i = 0; i < strFields.length; ++i) {
                    FieldInfo fi = new FieldInfo();
                    rs.getFieldInfo(strFields[i], fi);

                    if (fi.m_index == -1) {
                        throw new RuntimeException(strFields[i] + " not found");
                    }

                    setDataBinderValue(db, rs, fi);
                }
            }
            else {
                for (int i = 0; i < rs.getNumFields(); ++i) {
                    FieldInfo fi = new FieldInfo();
                    rs.getIndexFieldInfo(i, fi);

                    setDataBinderValue(db, rs, fi);
                }
            }
        }
        return db;
    }

    public static void syncDataResultSetFields(DataResultSet drs, ResultSet rs)
        throws DataException
    {
        Vector vFields = new Vector();
        for (int i = 0; i < rs.getNumFields(); ++i) {
            FieldInfo fi = new FieldInfo();
            rs.getIndexFieldInfo(i, fi);

            if ((fi.m_type == 5) && 
                (drs.getDateFormat() == null)) {
                drs.setDateFormat(rs.getDateFormat());
            }

            boolean bFound = false;
            for (int j = 0; j < drs.getNumFields(); ++j)
            {
                FieldInfo fi2 = new FieldInfo();
                drs.getIndexFieldInfo(j, fi2);
                if (fi2.m_name.equals(fi.m_name)) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                vFields.add(fi);
            }
        }
        if (!vFields.isEmpty())
            drs.mergeFieldsWithFlags(vFields, 0);
    }

    public static void rsReplace(DataResultSet drs, String[] strColumns, String[] strValues, String[] strReplaceColumns, String[] strReplaceValues)
            throws DataException
    {
        drs.first();

        int[] nIndexes = new int[strReplaceColumns.length];
        for (int i = 0; i < nIndexes.length; ++i) {
            nIndexes[i] = ResultSetUtils.getIndexMustExist(drs, strReplaceColumns[i]);
        }

        while (findRow(drs, strColumns, strValues)) {
            for (int i = 0; i < nIndexes.length; ++i)
                drs.setCurrentValue(nIndexes[i], strReplaceValues[i]);
            drs.next();
        }
    }

    public static void removeAllKeys(Map m, Set s)
    {
        for (Iterator it = s.iterator(); it.hasNext(); )
            m.remove(it.next());
    }

    static Set m_sDeprecatedService = new HashSet();
    static Set m_sDeprecatedResource = new HashSet();

    public static void deprecatedService(ExecutionContext ec, String strNew, String strOld) {
        if (!m_sDeprecatedService.contains(strOld)) {
            m_sDeprecatedService.add(strOld);
            String msg;
            if (strNew != null)
                msg = LocaleUtils.encodeMessage("csDeprecatedService", null, strOld, strNew);
            else {
                msg = LocaleUtils.encodeMessage("csDeprecatedServiceNoReplacement", null, strOld);
            }
            Report.error("taskpanel", LocaleResources.localizeMessage(msg, ec), null);
        }
    }

    public static void deprecatedResource(ExecutionContext ec, String strNew, String strOld) {
        if (!m_sDeprecatedResource.contains(strOld)) {
            m_sDeprecatedResource.add(strOld);
            String msg = LocaleUtils.encodeMessage("csDeprecatedResource", null, strOld, strNew);
            Report.error("taskpanel", LocaleResources.localizeMessage(msg, ec), null);
        }
    }

    public static boolean findRow(ResultSet rs, DataBinder db) throws DataException
    {
        return findRow(rs, db.getLocalData().keySet(), db);
    }

    public static boolean findRow(ResultSet rs, String[] strNames, String[] strParameters)
        throws DataException
    {
        Set sNames = new HashSet();
        Properties p = new Properties();
        if (strNames != null) {
            for (int i = 0; (i < strNames.length) && (i < strParameters.length); ++i) {
                sNames.add(strNames[i]);
                p.put(strNames[i], strParameters[i]);
            }
            return findRow(rs, sNames, new PropParameters(p));
        }

        return rs.isRowPresent();
    }

    public static boolean findRow(ResultSet rs, Set sNames, Parameters pValues) throws DataException
    {
        return findRow(rs, sNames, pValues, false);
    }

    public static boolean findRow(ResultSet rs, Set sNames, Parameters pValues, boolean bReverse)
        throws DataException
    {
        if (rs.isRowPresent()) {
            Map mColumns = new HashMap();

            for (Iterator it = sNames.iterator(); it.hasNext(); ) {
                String strName = (String)it.next();
                FieldInfo fi = new FieldInfo();
                if (rs.getFieldInfo(strName, fi)) {
                    mColumns.put(strName, fi);
                }
            }
            do
            {
                boolean bFound = true;

                for (Iterator it = mColumns.keySet().iterator(); it.hasNext(); ) {
                    String strName = (String)it.next();

                    FieldInfo fi = (FieldInfo)mColumns.get(strName);

                    if (fi.m_index == -1) {
                        throw new DataException(strName + " not found");
                    }

                    if (fi.m_type == 5) {
                        String strParamValue = pValues.getSystem(strName);
                        String strRowValue = null;
                        Date date = rs.getDateValue(fi.m_index);
                        if (date != null) {
                            strRowValue = LocaleUtils.formatODBC(date);
                        }
                        if (((strParamValue != null) || (strRowValue != null)) && ((strParamValue == null) || (!strParamValue.equals(strRowValue))))
                        {
                            bFound = false;
                            break;
                        }
                    }
                    else
                    {
                        String strParamValue = pValues.get(strName);
                        String strRowValue = rs.getStringValue(fi.m_index);
                        if (((strParamValue == null) && (strRowValue == null)) || ((strParamValue != null) && (strParamValue.equals(strRowValue))))
                        {
                            continue;
                        }
                        bFound = false; break;
                    }
                }

                if (bFound) return true; 
            }
            while (!bReverse ? rs.next() : ((DataResultSet)rs).previous());
        }
        return false;
    }

    public static DataResultSet filter(ResultSet rs, String[] strColumns, String[] strValues)
        throws DataException
    {
        DataResultSet drs = new DataResultSet();
        drs.copyFieldInfo(rs);

        if (rs.first())
            while (findRow(rs, strColumns, strValues)) {
                addRow(drs, rs);
                rs.next();
            }

        return drs;
    }

    public static int getIndex(ResultSet rs, String strName)
    {
        FieldInfo fi = new FieldInfo();
        if (!rs.getFieldInfo(strName, fi)) return -1;
        return fi.m_index;
    }

    public static void addRow(DataResultSet drs, ResultSet rs)
        throws DataException
    {
        Vector vRow = new Vector();

        for (int i = 0; i < drs.getNumFields(); ++i) {
            FieldInfo fi = new FieldInfo();
            drs.getIndexFieldInfo(i, fi);

            int nIndex = getIndex(rs, fi.m_name);
            if (nIndex != -1) {
                if (fi.m_type == 5) {
                    IdcDateFormat df = drs.getDateFormat();
                    if (df == null) {
                        df = rs.getDateFormat();
                        drs.setDateFormat(df);
                    }

                    Object obj = drs.getDateFormat().format(rs.getDateValue(nIndex));
                    if (obj != null)
                        vRow.add(obj);
                    else
                        vRow.add("");
                }
                else {
                    vRow.add(rs.getStringValue(nIndex));
                }
            } else {
                vRow.add("");
            }
        }
        drs.addRow(vRow);
    }

    static Map m_dynamic = new HashMap();

    public static String evaluate(PageMerger pm, String strResource, String strScript) throws ServiceException {
        String strError = pm.appGetLocalVariable("scriptErrorReportMsg");

        pm.appSetLocalVariable("scriptErrorReportMsg", null);
        try {
            DynamicHtml dh;
            synchronized (m_dynamic) {
                Map dyn = (Map)m_dynamic.get(strResource);
                if (dyn == null) {
                    dyn = new HashMap();
                    m_dynamic.put(strResource, dyn);
                }
                dh = (DynamicHtml)dyn.get(strScript);
                if (dh == null) {
                    dh = TaskpanelDynamicHtmlMergerUtils.parseScriptInternal(pm, strScript);

                    for (int i = 0; i < dh.m_htmlChunkArray.length; ++i) {
                        dh.m_htmlChunkArray[i].m_fileName = "memory";
                    }

                    dyn.put(strScript, dh);
                }
            }

            String strValue = pm.appGetLocalVariable("isReportToErrorPage");
            try {
                pm.appSetLocalVariable("isReportToErrorPage", "1");

                String strResult = pm.executeDynamicHtml(dh);

                String strNewError = pm.appGetLocalVariable("scriptErrorReportMsg");
                if (strNewError != null)
                    throw new ServiceException(strNewError);
                return strResult;
            } finally {
                pm.appSetLocalVariable("isReportToErrorPage", strValue);
            }
        }
        catch (Exception e) {
            throw new ServiceException(strScript, e);
        } finally {
            pm.appSetLocalVariable("scriptErrorReportMsg", strError);
        }
    }

    public static ResultSet rsLoad(ExecutionContext ec, String strTable) throws ServiceException {
        return rsLoad(ec, strTable, true);
    }
    public static ResultSet rsLoad(ExecutionContext ec, String strTable, boolean bCheck) throws ServiceException {
        return rsLoad(ec, strTable, bCheck, null, null);
    }

    public static ResultSet rsLoad(ExecutionContext ec, String strTable, boolean bCheck, String[] strColumns, String[] strValues) throws ServiceException
    {
        DataResultSet drsLoadable = SharedObjects.getTable("Loadable");
        Vector vRow = drsLoadable.findRow(0, strTable);
        if (vRow != null) {
            try {
                String strCondition = (String)vRow.get(ResultSetUtils.getIndexMustExist(drsLoadable, "condition"));

                ResultSet rs = SharedObjects.getTable(strTable);
                if (rs == null) {
                    return null;
                }

                DataResultSet drsTable = filter(rs, strColumns, strValues);
                if ((strCondition != null) && (strCondition.length() != 0)) {
                    if (drsTable != null) {
                        int nIndex = getIndex(drsTable, strCondition);
                        if (nIndex != -1) {
                            DataResultSet drs = new DataResultSet();
                            drs.copyFieldInfo(drsTable);
                            if (drsTable.first()) {
                                do
                                {
                                    String strScript = drsTable.getStringValue(nIndex);
                                    if ((strScript == null) || (strScript.length() == 0))
                                    {
                                        addRow(drs, drsTable);
                                    } else
                                    {
                                        PageMerger pm = getPageMerger(ec);
                                        String strResult = evaluate(pm, strTable + "." + strCondition, strScript);

                                        if ((strResult.length() == 0) || (StringUtils.convertToBool(strResult, true)))
                                        {
                                            addRow(drs, drsTable);
                                        }
                                    }
                                }
                                while (drsTable.next());
                            }
                            drsTable = drs;
                        }
                    }
                }

                String strEvaluate = (String)vRow.get(ResultSetUtils.getIndexMustExist(drsLoadable, "evaluate"));

                if ((strEvaluate != null) && (strEvaluate.length() > 0)) {
                    String[] strEvaluates = strEvaluate.split(",");
                    int[] nIndex = new int[strEvaluates.length];
                    for (int i = 0; i < strEvaluates.length; ++i) {
                        nIndex[i] = ResultSetUtils.getIndexMustExist(drsTable, strEvaluates[i]);
                    }
                    if (drsTable.first()) {
                        do
                            for (int i = 0; i < nIndex.length; ++i) {
                                String strScript = drsTable.getStringValue(nIndex[i]);

                                String strResult = evaluate(getPageMerger(ec), strTable + "." + strEvaluates[i], strScript);

                                drsTable.setCurrentValue(nIndex[i], strResult);
                            }
                        while (drsTable.next());
                    }
                }
                return drsTable; } catch (DataException de) {
                throw new ServiceException(de);
            }
        }

        if (bCheck) {
            throw new ServiceException(strTable + " not loadable");
        }
        return SharedObjects.getTable(strTable);
    }

    public static ResultSet copy(ResultSet rs, int nStart, int nLength)
    {
        DataResultSet drs = new DataResultSet();
        drs.copyFieldInfo(rs);
        drs.setDateFormat(rs.getDateFormat());
        if (rs.first()) {
            for (int i = 0; (i < nStart) && (rs.isRowPresent()); ++i) {
                rs.next();
            }
            for (int i = 0; (i < nLength) && (rs.isRowPresent()); ++i) {
                drs.addRow(getDataResultSetRowValues(rs));
                rs.next();
            }
        }

        return drs;
    }

    public static Vector getDataResultSetRowValues(ResultSet rs)
    {
        Vector vRow = new Vector();
        int nNumFields = rs.getNumFields();
        for (int i = 0; i < nNumFields; ++i) {
            String str = rs.getStringValue(i);
            if (str == null) {
                str = "";
            }
            vRow.add(str);
        }
        return vRow;
    }

    public static Iterator getActiveResultSetsIterator(DataBinder db)
    {
        final Iterator itLists = getActiveResultSets(db).iterator();

        return new Iterator() {
            public boolean hasNext() {
                return itLists.hasNext();
            }

            public Object next()
            {
                Object[] objs = (Object[])itLists.next();
                return objs[1];
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    public static Set getResultSets(DataBinder db)
    {
        Enumeration e = db.getResultSetList();
        Set sResultSets = new HashSet();

        while (e.hasMoreElements()) {
            String strKey = (String)e.nextElement();

            sResultSets.add(db.getResultSet(strKey));
        }

        return sResultSets;
    }

    public static void pushDateFormat(Service s, IdcDateFormat idf)
    {
        List lStack = (List)s.getCachedObject("dateFormatStack");
        if (lStack == null) {
            lStack = new ArrayList();
            s.setCachedObject("dateFormatStack", lStack);
        }

        lStack.add(s.getCachedObject("UserDateFormat"));
        s.setCachedObject("UserDateFormat", idf);
    }

    public static void popDateFormat(Service s) {
        List lStack = (List)s.getCachedObject("dateFormatStack");
        IdcDateFormat idf = (IdcDateFormat)lStack.remove(lStack.size() - 1);

        if (idf != null)
            s.setCachedObject("UserDateFormat", idf);
    }

    public static ResultSet xpath(ExecutionContext ec, DataResultSet drs, String strName, String strXPath, String strNamespace, boolean bArguments)
        throws DataException
    {
        try
        {
            Object obj = ec.getCachedObject(strName);
            if ((obj instanceof List)) {
                obj = ((List)obj).get(((List)obj).size() - 1);
            }

            TaskpanelXPathUtils.xpathResultSet(strXPath, strNamespace, drs, obj, bArguments);
            return drs;
        } catch (TransformerException te) {
            throw ((DataException)new DataException(te.getMessage()).initCause(te));
        }
    }

    public static Object[] executeFunctionBegin(ScriptInfo info, Object[] args, ExecutionContext context)
        throws DataException, ServiceException
    {
        DataResultSet drs = SharedObjects.getTable("ExecuteFunctionCache");
        if (drs != null) {
            int nNameIndex = ResultSetUtils.getIndexMustExist(drs, "name");
            if (drs.findRow(nNameIndex, info.m_key) != null) {
                int nGlobalIndex = ResultSetUtils.getIndexMustExist(drs, "global");

                Object[] cache = new Object[args.length];
                cache[0] = info.m_key;

                System.arraycopy(args, 0, cache, 1, args.length - 1);

                Object key = new Immutable(cache);

                boolean bGlobal = StringUtils.convertToBool(drs.getStringValue(nGlobalIndex), true);

                String strName = key + ((bGlobal) ? "" : "_" + ((UserData)context.getCachedObject("UserData")).m_name);

                ResourceCacheInfo rci = ResourceCacheState.getTemporaryCache(strName, System.currentTimeMillis());

                if (rci != null) {
                    Object[] obj = (Object[])rci.m_resourceObj;

                    Object ret = obj[0];

                    int nLocalDataIndex = ResultSetUtils.getIndexMustExist(drs, "localdata");
                    int nResultSetsIndex = ResultSetUtils.getIndexMustExist(drs, "resultSets");
                    String strLocalData = drs.getStringValue(nLocalDataIndex);
                    String strResultSets = drs.getStringValue(nResultSetsIndex);

                    if (((strLocalData != null) && (strLocalData.length() != 0)) || ((strResultSets != null) && (strResultSets.length() != 0)))
                    {
                        DataBinder binder = ScriptExtensionUtils.getBinder(context);

                        if (binder != null) {
                            DataBinder db = (DataBinder)obj[1];

                            Set sPreserveAllow = new HashSet();
                            Set sPreserveLocalsAllow = null; Set sPreserveResultSetsAllow = null;
                            if ((strLocalData != null) && (strLocalData.length() != 0)) {
                                sPreserveAllow.add("localdata");

                                sPreserveLocalsAllow = new HashSet();
                                String[] strLocalDatas = strLocalData.split(",");

                                for (int i = 0; i < strLocalDatas.length; ++i) {
                                    sPreserveLocalsAllow.add(strLocalDatas[i]);
                                }
                            }
                            if ((strResultSets != null) && (strResultSets.length() != 0)) {
                                sPreserveAllow.add("resultSets");
                                sPreserveResultSetsAllow = new HashSet();
                                String[] strResultSetss = strResultSets.split(",");
                                for (int i = 0; i < strResultSetss.length; ++i) {
                                    sPreserveResultSetsAllow.add(strResultSetss[i]);
                                }
                            }

                            TaskpanelUtils.setBinder(binder, db, true, sPreserveAllow, null, sPreserveLocalsAllow, null, sPreserveResultSetsAllow, null);
                        }

                    }

                    return new Object[] { ret };
                }
            }
        }
        return null;
    }

    public static void executeFunctionEnd(ScriptInfo info, Object[] args, ExecutionContext context)
        throws DataException, ServiceException
    {
        DataResultSet drs = SharedObjects.getTable("ExecuteFunctionCache");
        if (drs != null) {
            int nNameIndex = ResultSetUtils.getIndexMustExist(drs, "name");
            if (drs.findRow(nNameIndex, info.m_key) != null) {
                int nGlobalIndex = ResultSetUtils.getIndexMustExist(drs, "global");

                Object[] cache = new Object[args.length];
                cache[0] = info.m_key;

                System.arraycopy(args, 0, cache, 1, args.length - 1);

                Object key = new Immutable(cache);

                boolean bGlobal = StringUtils.convertToBool(drs.getStringValue(nGlobalIndex), true);

                DataBinder db = null;
                int nLocalDataIndex = ResultSetUtils.getIndexMustExist(drs, "localdata");
                int nResultSetsIndex = ResultSetUtils.getIndexMustExist(drs, "resultSets");
                String strLocalData = drs.getStringValue(nLocalDataIndex);
                String strResultSets = drs.getStringValue(nResultSetsIndex);

                if (((strLocalData != null) && (strLocalData.length() != 0)) || ((strResultSets != null) && (strResultSets.length() != 0)))
                {
                    DataBinder binder = ScriptExtensionUtils.getBinder(context);

                    if (binder != null) {
                        db = new DataBinder();

                        Set sPreserveAllow = new HashSet();
                        Set sPreserveLocalsAllow = null; Set sPreserveResultSetsAllow = null;
                        if ((strLocalData != null) && (strLocalData.length() != 0)) {
                            sPreserveAllow.add("localdata");

                            sPreserveLocalsAllow = new HashSet();
                            String[] strLocalDatas = strLocalData.split(",");

                            for (int i = 0; i < strLocalDatas.length; ++i) {
                                sPreserveLocalsAllow.add(strLocalDatas[i]);
                            }
                        }
                        if ((strResultSets != null) && (strResultSets.length() != 0)) {
                            sPreserveAllow.add("resultSets");
                            sPreserveResultSetsAllow = new HashSet();
                            String[] strResultSetss = strResultSets.split(",");
                            for (int i = 0; i < strResultSetss.length; ++i) {
                                sPreserveResultSetsAllow.add(strResultSetss[i]);
                            }
                        }

                        TaskpanelUtils.setBinder(db, binder, true, sPreserveAllow, null, sPreserveLocalsAllow, null, sPreserveResultSetsAllow, null);
                    }

                }

                String strName = key + ((bGlobal) ? "" : "_" + ((UserData)context.getCachedObject("UserData")).m_name);

                ResourceCacheInfo rci = new ResourceCacheInfo(strName);

                int nTimeoutIndex = ResultSetUtils.getIndexMustExist(drs, "timeout");
                String strTimeout = drs.getStringValue(nTimeoutIndex);
                if ((strTimeout != null) && (strTimeout.length() > 0))
                    rci.m_removalTS = (System.currentTimeMillis() + Integer.valueOf(strTimeout).intValue());
                else {
                    rci.m_removalTS = (System.currentTimeMillis() + 5000L);
                }

                rci.m_resourceObj = new Object[] { args[(args.length - 1)], db };
                rci.m_size = (db != null) ? db.toString().getBytes().length : 0;

                ResourceCacheState.addTemporaryCache(rci.m_lookupKey, rci);
            }
        }
    }

    static Method m_releaseAllTemporary = null;
    static {
        try {
            m_releaseAllTemporary = PageMerger.class.getMethod("releaseAllTemporary", (Class[])null);
        } catch (Exception e) {
        }
    }

    public static void releaseAllTemporary(PageMerger pm) {
        if (m_releaseAllTemporary != null)
            try {
                m_releaseAllTemporary.invoke(pm, (Object[])null);
            } catch (Exception e) {
                throw ((RuntimeException)new RuntimeException().initCause(e));
            }
    }

    public static URLConnection getURLConnectionFromEnvProxySettings(String url) throws IOException
    {
        URLConnection c = null;
        String proxyHost = SharedObjects.getEnvironmentValue("RssProxyServerAutoDetected");
        int proxyPort = SharedObjects.getEnvironmentInt("RssProxyPortAutoDetected", 80);

        if ((proxyHost != null) && (proxyHost.length() > 0)) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));

            c = new URL(url).openConnection(proxy);
            String responseCode = getHTTPResponseCode(c, true);
            if ((responseCode.indexOf("301") >= 0) || (responseCode.indexOf("307") >= 0))
            {
                String newLocation = c.getHeaderField("Location");

                if (newLocation != null) {
                    newLocation = newLocation.trim();
                    if (!newLocation.equalsIgnoreCase(url))
                        c = new URL(newLocation).openConnection(proxy);
                }
            }
        }
        return c;
    }

    public static String getHTTPResponseCode(URLConnection c, boolean withMessage)
    {
        String responseCode = c.getHeaderField(0);
        if ((!withMessage) && (responseCode != null)) {
            String[] responseCodes = responseCode.split("\\s");
            if (responseCodes.length > 2) {
                int responseCodeNum = NumberUtils.parseInteger(responseCodes[1], 404);
                responseCode = responseCodeNum + "";
            }
        }
        if (responseCode == null) {
            responseCode = "404";
        }
        return responseCode;
    }

    public static String getTaskPanelLockFilePath(String dDocName)
    {
        return DirectoryLocator.getAppDataDirectory() + "taskpanel/editLock_" + dDocName + ".lock";
    }

    public static void copyTaskpanelFolioFileAsNewNodes(String sourceFilePath, String destFilePath, Service service, Workspace ws)
        throws DataException, ServiceException
    {
        FolioManager folioManager = new FolioManager();
        DataBinder sourceFolioBinder = getTaskpanelFolioBinderFromFile(sourceFilePath, folioManager);
        DataBinder newCopiedFolioBinder = getTaskpanelFolioCopy(sourceFolioBinder, folioManager, service, ws);

        folioManager.writeFolio(newCopiedFolioBinder, destFilePath);
    }

    public static DataBinder getTaskpanelFolioCopy(DataBinder sourceFolioBinder, FolioManager folioManager, Service service, Workspace ws)
        throws DataException, ServiceException
    {
        folioManager.init(ws, service);

        FolioIterator fi = new FolioIterator();
        FolioCopyIterator callback = new FolioCopyIterator();
        fi.init(sourceFolioBinder, folioManager, callback, null);
        fi.iterate(false, null);

        return callback.getResult();
    }

    public static DataBinder getTaskpanelFolioBinderFromFile(String filePath, FolioManager folioManager)
        throws DataException
    {
        Reader reader = null;
        DataBinder folioBinder = null;
        try {
            reader = FileUtils.openDataReader(filePath);

            FolioXmlSerializer fxs = new FolioXmlSerializer();
            folioBinder = new DataBinder();
            fxs.init(folioManager);
            fxs.parseFolio(folioBinder, reader);
        } catch (IOException ioe) {
            throw new DataException(LocaleUtils.encodeMessage("csCpdUnableToReadFolio", null, filePath), ioe);
        }
        finally
        {
            FileUtils.closeObject(reader);
        }

        DataResultSet typeSet = SharedObjects.getTable("FolioDataDefinition");

        String[][] dateFieldList = ResultSetUtils.createFilteredStringTable(typeSet, new String[] { "fieldType", "id" }, "date");

        if (folioBinder != null) {
            for (int i = 0; i < dateFieldList.length; ++i) {
                folioBinder.setFieldType("xcst:" + dateFieldList[i][0], "date");
            }
        }
        return folioBinder;
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 61624 $";
    }

    public static interface ServiceCreatedInterface
    {
        public abstract void created(Service paramService);
    }
}
