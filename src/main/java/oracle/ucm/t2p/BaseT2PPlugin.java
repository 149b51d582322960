/*
 * Static helpers shared by the copy and paste steps: property-name constants and their
 * descriptions, a byte copy between files, and readers and writers for two text formats. The cfg
 * format is a charset header line followed by name=value lines. Values pass through
 * encodeLiteralStringEscapeSequence on write and decodeLiteralStringEscapeSequence on read. The
 * hda readers locate either a named @ResultSet or the @Properties LocalData section and stop at
 * @end. Every reader first reads one line in the platform default charset to look for a declared
 * jcharset, then reopens the file in that charset and skips the header.
 */
package oracle.ucm.t2p;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class BaseT2PPlugin {

  public static String IDC_HOME_DIR = "IdcHomeDir";
  public static String ZENDATRA_DIR = "ZendatraDir";
  public static String VAULT_DIR = "VaultDir";
  public static String WEBLAYOUT_DIR = "WeblayoutDir";
  public static String USERPROFILES_DIR = "UserProfilesDir";
  
  public static String IDC_NAME = "IDC_Name";
  public static String IDC_ID = "IDC_Id";

  public static String INSTANCE_MENU_LABEL = "InstanceMenuLabel";
  public static String INSTANCE_DESCRIPTION = "InstanceDescription";
  public static String ZENDATRA_SERVER_PORT = "ZendatraServerPort";
  public static String IDC_COMMAND_SERVER_HOST = "IdcCommandServerHost";
  public static String SOCKET_HOST_ADDRESS_SECURITY_FILTER = "SocketHostAddressSecurityFilter";
  public static String HTTP_SERVER_ADDRESS = "HttpServerAddress";
  public static String HTTP_RELATIVE_WEB_ROOT = "HttpRelativeWebRoot";
  public static String USE_SSL = "UseSSL";
  public static String MAIL_SERVER = "MailServer";
  public static String SYS_ADMIN_ADDRESS = "SysAdminAddress";
  public static String IS_AUTO_NUMBER = "IsAutoNumber";
  public static String AUTO_NUMBER_PREFIX = "AutoNumberPrefix";
  public static String ADDITIONAL_REGISTERED_COMPONENTS = "AdditionalRegisteredComponents";
  public static String ADDITIONAL_ENABLED_COMPONENTS = "AdditionalEnabledComponents";
  public static String ADDITIONAL_DISABLED_COMPONENTS = "AdditionalDisabledComponents";
  public static String AUTO_INSTALL_COMPLETE = "AutoInstallComplete";

  public static String ZENDATRA_DIR_DESC = "Absolute path to the instance directory.";
  public static String VAULT_DIR_DESC = "Absolute path to the vault directory.";
  public static String WEBLAYOUT_DIR_DESC = "Absolute path to the weblayout directory.";
  public static String USERPROFILES_DIR_DESC = "Absolute path to the user profiles directory.";
  public static String SOCKET_HOST_ADDRESS_SECURITY_FILTER_DESC = 
    "Security filter which lists the hosts which are allowed to directly access the server port.";
  public static String HTTP_SERVER_ADDRESS_DESC = 
    "Host:Port used for generated URLs. If a load balancer is used this should specify the host and port of the load balancer.";
  
  /**
   * Both placeholder prefixes end in the platform separator, so a path built on either already has
   * its first separator, e.g. {domainHome}/ on Unix.
   */
  public static String DOMAIN_HOME_SUBSTITUTION = "{domainHome}" + File.separator;
  public static String MW_HOME_SUBSTITUTION = "{mwHome}" + File.separator;

  /**
   * Filled once by the static block below when the class loads; besides the five directory
   * constants it holds four names given only as literals.
   */
  public static HashSet<String> PATH_ATTRIBUTES = new HashSet<String>();
  static {
    PATH_ATTRIBUTES.add(IDC_HOME_DIR);
    PATH_ATTRIBUTES.add(ZENDATRA_DIR);
    PATH_ATTRIBUTES.add(VAULT_DIR);
    PATH_ATTRIBUTES.add(WEBLAYOUT_DIR);
    PATH_ATTRIBUTES.add(USERPROFILES_DIR);
    PATH_ATTRIBUTES.add("FmwDomainConfigDir");
    PATH_ATTRIBUTES.add("AppServerJavaHome");
    PATH_ATTRIBUTES.add("AppServerHome");
    PATH_ATTRIBUTES.add("DomainHome");
  }
  
  /**
   * Its value is one of MOVE_TYPE_COPY or MOVE_TYPE_INIT below; CsT2PCopyConfig picks between them
   * as the default it writes.
   */
  public static String MOVE_TYPE = "MoveType";
  public static String MOVE_TYPE_DESC = 
    "The MoveType property specifies how this component should be moved. " +
    "Specify a value of 'copy' to create a full copy of the component " +
    "including all data. Specify a value of 'init' to initialize a new " +
    "instance of the component without copying the data.";
  public static String MOVE_TYPE_COPY = "copy";
  public static String MOVE_TYPE_COPY_DESC = "Complete this section for when using a MoveType of 'copy'.";
  public static String MOVE_TYPE_INIT = "init";
  public static String MOVE_TYPE_INIT_DESC = "Complete this section for when using a MoveType of 'init'.";

  /**
   * If dest is a directory the bytes go to a file named like src inside it; otherwise dest itself
   * is created or overwritten. Data moves in 1024-byte chunks until read returns -1 at end of
   * file, and both streams are closed once the copy ends, however it ends.
   */
  public static void copy(File src, File dest) throws IOException {
    FileInputStream in = new FileInputStream(src);
    FileOutputStream out = null;
    try {
    if (dest.isDirectory()) {
      out = new FileOutputStream(new File(dest, src.getName()));      
    }
    else {
      out = new FileOutputStream(dest);
    }
      
    byte[] buf = new byte[1024];
    int len;
    while ((len = in.read(buf)) > 0){
      out.write(buf, 0, len);
    }
    } finally {
      try {
        in.close();
      } finally {
        if (out != null) {
          out.close();
        }
      }
    }
  }

  public static void createCfgFile(File cfgFile, Map<String,String> map) 
    throws Exception {
    
    cfgFile.delete();
    Charset defCharset = Charset.defaultCharset();
    String charset = defCharset.name();
    // The header names UTF-8 as UTF8, which Java also accepts as a charset name, so the same
    // string opens the writer and is read back by loadConfig.
    charset = charset.equals("UTF-8") ? "UTF8" : charset;
    
    OutputStreamWriter output = 
      new OutputStreamWriter(new FileOutputStream(cfgFile), charset);
    BufferedWriter writer = new BufferedWriter(output);
    try {
    // This header line is what loadConfig matches to learn which charset to reopen the file with.
    writer.write("<?cfg jcharset=\"" + charset + "\"?>\n");
    Set<String> keys = map.keySet();
    // Lines follow the map's own iteration order. Keys are written as they are, and only values
    // are escaped, so a value holding a newline still fits on one line.
    for (String key : keys) {
      String value = map.get(key);
      value = encodeLiteralStringEscapeSequence(value);
      writer.write(key + "=" + value + "\n");
    }
    } finally {
      writer.close();
    }
  }

  /**
   * Adds to the given map rather than clearing it; a later line with the same name overwrites an
   * earlier one.
   */
  public static void loadConfig(File configFile, Map<String,String> values) 
    throws Exception {
    
    // first read the first line of the file to determine the character set
    InputStreamReader input = 
      new InputStreamReader(new FileInputStream(configFile));
    BufferedReader reader = new BufferedReader(input);
    String line = reader.readLine();
    // The header may start with a byte order mark, and the charset is the text between the first
    // pair of quotes. If the first line is not such a header it stays in line and is parsed as an
    // ordinary property line in the default charset.
    if (line != null && 
        line.matches("^\\ufeff?<\\?cfg\\s+jcharset\\s*=\\s*\".*\"\\s*\\?>\\s*$")) {
      int i = line.indexOf('\"');
      int j = line.indexOf('\"', i+1);
      String charset = line.substring(i+1, j);
      
      reader.close();
      
      // now, read the file from the beginning
      input = new InputStreamReader(new FileInputStream(configFile), charset);
      reader = new BufferedReader(input);
      line = reader.readLine();
      // The second readLine skips the header, so the loop starts at the first property line.
      line = reader.readLine();
    }
    while (line != null) {

      if (!line.startsWith("#")) {
        int i = line.indexOf("=");
        // i > 0 drops lines with no = and lines starting with =. Name and value are trimmed, so
        // surrounding spaces written by createCfgFile do not survive. For example, the line a = 1,
        // backslash, n, 2 stores a mapped to 1, a newline, 2.
        if (i > 0) {
          String property = line.substring(0, i).trim();
          String value = line.substring(i + 1).trim();
          value = decodeLiteralStringEscapeSequence(value);
          values.put(property, value);
        }        
      }
      line = reader.readLine();
    } 
    reader.close();
  }

  public static Map<String,String> loadConfig(File configFile) 
    throws Exception {
    Map<String,String> values = new HashMap<String,String>();
    loadConfig(configFile, values);
    return values;
  }

  public static List<Map<String,String>> readResultSet(File hdaFile, String resultSetName) 
    throws Exception {
    List<Map<String,String>> resultSet = new Vector<Map<String,String>>();
    InputStreamReader input = 
      new InputStreamReader(new FileInputStream(hdaFile));
    BufferedReader reader = new BufferedReader(input);
    String line = reader.readLine();
    if (line != null && 
        line.matches("^\\ufeff?<\\?hda\\s+.*\\sjcharset\\s*=\\s*\".*\"\\.*\\?>\\s*$")) {
      int p = line.indexOf("jcharset");
      int i = line.indexOf('\"', p);
      int j = line.indexOf('\"', i+1);
      String charset = line.substring(i+1, j);
      
      reader.close();
      
      // now, read the file from the beginning
      input = new InputStreamReader(new FileInputStream(hdaFile), charset);
      reader = new BufferedReader(input);
      line = reader.readLine();
      line = reader.readLine();
    }
    // skip ahead to the result set with the requested name
    while (line != null) {
      if (line.startsWith("@ResultSet")) {
        String name = line.substring("@ResultSet".length());
        if (name.trim().equals(resultSetName)) {
          break;
        }
      }
      line = reader.readLine();
    }

    try {
    if (line != null) {
      line = reader.readLine();
      // The count line must be a plain integer or parseInt throws NumberFormatException.
      int n = Integer.parseInt(line);

      String[] attrs = new String[n];
      for (int i = 0; i < n; i++) {
        line = reader.readLine();
        attrs[i] = line.trim();
      }

      line = reader.readLine();
      // @end is tested only before each row starts, so a line reading @end inside a row is stored
      // as a value.
      while ((line != null) && (!line.trim().equals("@end"))) {
        Map<String,String> row = new HashMap<String,String>();
        resultSet.add(row);
        for (int i = 0; i < n; i++) {
          row.put(attrs[i], line.trim());
          line = reader.readLine();
        }
      }
    }
    } finally {
      reader.close();
    }
    return resultSet;
  }

  public static Map<String,String> readLocalData(File hdaFile) 
    throws Exception {
    Map<String,String> values = new HashMap<String,String>();
    InputStreamReader input = 
      new InputStreamReader(new FileInputStream(hdaFile));
    BufferedReader reader = new BufferedReader(input);
    String line = reader.readLine();
    if (line != null && 
        line.matches("^\\ufeff?<\\?hda\\s+.*\\sjcharset\\s*=\\s*\".*\"\\.*\\?>\\s*$")) {
      int p = line.indexOf("jcharset");
      int i = line.indexOf('\"', p);
      int j = line.indexOf('\"', i+1);
      String charset = line.substring(i+1, j);
      
      reader.close();
      
      // now, read the file from the beginning
      input = new InputStreamReader(new FileInputStream(hdaFile), charset);
      reader = new BufferedReader(input);
      line = reader.readLine();
      line = reader.readLine();
    }
    // skip ahead to the LocalData properties section
    while (line != null) {
      if (line.startsWith("@Properties")) {
        String name = line.substring("@Properties".length());
        if (name.trim().equals("LocalData")) {
          break;
        }
      }
      line = reader.readLine();
    }

    if (line != null) {
      line = reader.readLine();
      while ((line != null) && (!line.trim().equals("@end"))) {
        if (!line.startsWith("#")) {
          int i = line.indexOf("=");
          if (i > 0) {
            String property = line.substring(0, i).trim();
            String value = line.substring(i + 1).trim();
            // Trimming leaves an empty name when only spaces precede =, and such lines are
            // dropped.
            if (!property.equals("")) {
              values.put(property, value);
            }
          }
        }
        line = reader.readLine();
      }
    }
    reader.close();
    return values;
  }

  /**
   * Escapes CR, LF, tab, backslash and both quote characters with a preceding backslash. For
   * example, the three characters a, tab, b become the four characters a, backslash, t, b. The
   * len+8 capacity only presizes the builder.
   */
  public static String encodeLiteralStringEscapeSequence(String str) {
    int len = str.length();
    StringBuilder convStr = new StringBuilder();
    convStr.ensureCapacity(len+8);

    char ch;
    for (int i = 0; i < len; i++) {
      ch = str.charAt(i);
      switch (ch) {
      case '\r':  convStr.append("\\r");      break;
      case '\n':  convStr.append("\\n");      break;
      case '\t':  convStr.append("\\t");      break;
      case '\\':  convStr.append("\\\\");     break;
      case '\'':  convStr.append("\\'");     break;
      case '\"':  convStr.append("\\\"");    break;
      default:    convStr.append(ch);                    
      }
    }
    return convStr.toString();
  }

  /**
   * Reverses the encoding. After a backslash, r, n and t become CR, LF and tab, and any other
   * character is kept, so a doubled backslash yields one and backslash-quote yields a quote. The
   * builder is made only at the first backslash, seeded with the text before it. A string with no
   * backslash is returned as the same instance, and x, backslash, q, y becomes xqy.
   */
  public static String decodeLiteralStringEscapeSequence(String str) {
    int len = str.length();
    StringBuilder decodeStr = null;
    char ch;
    boolean translateChar = false;
    for (int i = 0; i < len; i++) {
      ch = str.charAt(i);
      if (translateChar) {
        switch (ch) {
        case 'r': decodeStr.append("\r"); break; 
        case 'n': decodeStr.append("\n"); break; 
        case 't': decodeStr.append("\t"); break; 
        default:   decodeStr.append(ch);
        }
        translateChar = false;
      }
      else if (ch == '\\') {
        if (decodeStr == null) {
          decodeStr = new StringBuilder(str.substring(0,i));
        }
        translateChar = true;
      }
      else {
        if (decodeStr != null) {
          decodeStr.append(ch);
        }
      }
    }
    if (decodeStr != null) {
      return decodeStr.toString();
    }
    return str;
  }

  /**
   * Ignores arg and returns a fixed string of two key=value pairs joined by a comma.
   */
  public static Object idcVersionInfo(Object arg) {StringBuffer buf = new StringBuffer();  buf.append("releaseInfo");  buf.append("=");  buf.append("dev");  buf.append(",");  buf.append("releaseRevision");  buf.append("=");  buf.append("$Rev: 95992 $");  return buf.toString();}//idcVersionInfo
  
}
