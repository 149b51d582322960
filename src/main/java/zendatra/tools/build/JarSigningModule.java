/*
 * Signs jar archives for a build module, either with a keypair generated locally through the
 * keytool and jarsigner entry points or with an external signing client loaded from a configured
 * jar. setupSigner or setupSignerAndSignPackages picks the mode and prepares it, then
 * signPackagesEx walks the module's CodesignRules table and signs each source archive into its
 * target. All signer state is static and shared by every module: the chosen mode, the reflected
 * main methods, the keystore path, the client loader and credentials, and the resolved signer
 * path. Setup must come before signing, because runSelfsign reads the key password that
 * setupSelfsign stores in the module properties, and runCodesignClient needs the loader and
 * credentials from the client setup.
 */
package zendatra.tools.build;

import zendatra.common.CommonDataConversion;
import zendatra.common.CryptoCommonUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.PathUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.loader.IdcClassLoader;
import zendatra.util.CollectionUtils;
import zendatra.util.GenericTracingCallback;
import zendatra.util.IdcException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.tools.ToolProvider;

public class JarSigningModule extends Module
{
  // reflective invocation of lower level routines
  public static ClassLoader s_systemToolClassLoader;
  /**
   * Cached static main methods, found once by initSelfsign; setupSelfsign and runSelfsign call
   * them with a null receiver.
   */
  public static Method s_mainJarSigner;
  public static Method s_mainKeyTool;

  // codesign client specifics
  public static String m_codesignerPathname;
  /**
   * Loader whose classpath holds only the codesigner jar; it is replaced on every
   * initCodesignClient call.
   */
  protected static IdcClassLoader m_loader;
  protected static String m_username;
  protected static String m_password;
  protected static String m_guid;
  /**
   * Mode chosen by the last setup call; signPackagesEx reads it to pick runSelfsign or
   * runCodesignClient for every rule.
   */
  public static boolean m_isSelfSign;
  /**
   * Guards setupCodesignClient so the credentials are decoded only once per process.
   */
  public static boolean m_isSignerClientSetup = false;

  // self-sign specifics
  protected static String m_keystoreFilename;

  /**
   * Count of random bytes hashed to derive each self-sign key password.
   */
  public static final int NUM_RANDOM_PASSWORD_BYTES = 24;
  public static final String GENKEY_DNAME
      = "CN=internal user, OU=Build Signing, "
        + "O=Example Corp., L=Exampleville, ST=Example, C=US";
  /**
   * Store password shared by every generated keystore; only the key password changes on each
   * setup.
   */
  private static final String KEYSTORE_PASSWORD = "idcidc";
  public static final String ALIAS = "codesign-cert";

  /**
   * Encoded values that setupCodesignClient decodes into m_username and m_guid.
   */
  private static final String CODESIGN_USERNAME = "ZWNtYnVpbGRfZ3Jw";
  private static final String CODESIGN_GUID = "dWNtYnVpbGQ=";
  private static final String CODESIGN_CLASSNAME = "com.oracle.ccss.cli.Client";

  @Override
  public void init(BuildManager manager, File moduleDir)
    throws IdcException
  {
    // The base init runs first so that m_buildConfig and m_properties are filled before they are
    // read below.
    super.init(manager, moduleDir);
    // if there is a $PluginJarpath specified and is a missing file,
    // then skip this module.
    DataBinder buildConfig = m_buildConfig;
    BuildEnvironment env = manager.m_env;
    GenericTracingCallback trace = env.m_trace;
    ExecutionContext context = env.m_context;
    Properties props = m_properties;
    String parsedValue;
    File file;

    int pathUtilsFlags = PathUtils.F_KEEP_UNKNOWN_VARS;
    parsedValue = buildConfig.getLocal("PluginJarpath");
    if (parsedValue != null)
    {
      // Unknown variables are kept in the text rather than dropped, so a path that can't be
      // resolved will most likely name no existing file and the module is skipped.
      parsedValue = PathUtils.substitutePathVariables(parsedValue, props, null,
          pathUtilsFlags, context);
      if (parsedValue.length() > 0)
      {
        if (FileUtils.isAbsolutePath(parsedValue))
        {
          file = new File(parsedValue);
        }
        else
        {
          file = new File(moduleDir, parsedValue);
        }
        if (file.isFile() == false)
        {
          // Missing plugin jars are reported at level 3 in releng builds and at level 4 otherwise;
          // the module is then excluded rather than failing the build.
          trace.report((env.m_isReleng) ? 3 : 4,
                       "missing \"", file, "\", skipping ",
                       m_moduleName, " module");
          m_isExcludedFromBuild = true;
          return;
        }
      }
    }
  }

  @Override
  public void buildPackages()
    throws IdcException
  {
    // Packages are built before signing, because the CodesignRules sources are normally the
    // archives that this step produces.
    super.buildPackages();

    // setup to generate signatures
    setupSigner();

    // sign package(s)
    signPackages();
  }

  public void setupSigner() throws IdcException
  {
    BuildEnvironment env = m_manager.m_env;
    GenericTracingCallback trace = env.m_trace;

    boolean isSelfSign = true;
    // Only releng builds can use the external client, and only when setCodeSignerFile resolved a
    // file that exists; every other build self-signs.
    if (env.m_isReleng)
    {
      // determine if we have a codesigner specified
      setCodeSignerFile(m_manager, this);
      if ((m_codesignerPathname != null) && (m_codesignerPathname.length() > 0))
      {
        isSelfSign = false;
      }
      else
      {
        trace.report(4, "Using self-signing....");
        isSelfSign = true;
      }
    }
    else
    {
      // self-signing is the default
      isSelfSign = true;
    }

    // setup is specific to type of signing.
    m_isSelfSign = isSelfSign;
    if (isSelfSign)
    {
      // locate and setup the keytool and jarsigner routines
      initSelfsign();

      // generate self signing components - keystore, cert, password
      setupSelfsign(m_manager, this);
    }
    else
    {
      // locate and setup java classes for the codesigner client
      initCodesignClient(env);

      // ensure client is fully setup
      setupCodesignClient();
    }
  }

  public static void setupSignerAndSignPackages(BuildManager manager, Module module)
      throws IdcException
  {
    // Returns quietly when the module has no build config or no CodesignRules rows, so it is safe
    // to call for any module.
    DataBinder buildConfig = module.m_buildConfig;
    if (buildConfig == null)
    {
      return;
    }

    // If there are no CodesignRules - nothing to be done here.
    DataResultSet rules = (DataResultSet)buildConfig.getResultSet("CodesignRules");
    if ((rules == null) || rules.isEmpty())
    {
      return;
    }

    setCodeSignerFile(manager, module);
    // Unlike setupSigner, nothing is signed here when no codesigner file resolves, even a
    // self-signed build; a found codesigner in a non-releng build still leads to self-signing.
    if ((m_codesignerPathname != null) && (m_codesignerPathname.length() > 0))
    {
      if (manager.m_env.m_isReleng)
      {
        m_isSelfSign = false;
        initCodesignClient(manager.m_env);
        setupCodesignClient();
      }
      else
      {
        m_isSelfSign = true;
        initSelfsign();
        setupSelfsign(manager, module);
      }

      signPackagesEx(manager, module);
    }
    else
    {
      manager.m_env.m_trace.report(
        4, 
        "Unable to sign packages for module: " + module.m_moduleName 
        + " missing code signer\"");
    }
  }


  public void signPackages()
    throws IdcException
  {
    signPackagesEx(m_manager, this);
  }


  public static void signPackagesEx(BuildManager manager, Module module)
    throws IdcException
  {
    // Reads the mode left by the last setup call, so one of the setup paths must have run first.
    boolean isSelfsign = m_isSelfSign;
    BuildEnvironment env = manager.m_env;

    boolean rebuildIfNewer;
    ExecutionContext context = env.m_context;
    Properties props = module.m_properties;
    int pathUtilsFlags = PathUtils.F_KEEP_UNKNOWN_VARS;
    GenericTracingCallback trace = env.m_trace;

    String moduleDirname = module.m_moduleDirname;

    // step through the defined build rules for any signing steps
    DataBinder buildConfig = module.m_buildConfig;

    // First, process the CodesignRules
    DataResultSet rules = (DataResultSet)buildConfig.getResultSet("CodesignRules");
    // Both columns must exist or an exception is thrown before any archive is signed.
    int indexSource = ResultSetUtils.getIndexMustExist(rules, "source");
    int indexTarget = ResultSetUtils.getIndexMustExist(rules, "target");
    for (rules.first(); rules.isRowPresent(); rules.next())
    {
      String source, target;
      File sourceFile, targetFile;

      source = rules.getStringValue(indexSource);
      source = PathUtils.substitutePathVariables(source, props, null, 
                                                 pathUtilsFlags, context);
      // Relative paths are resolved against the module directory, not the working directory.
      if (FileUtils.isAbsolutePath(source))
      {
                sourceFile = new File(source);
      }
      else
      {
        sourceFile = new File(moduleDirname, source);
      }

      target = rules.getStringValue(indexTarget);
      target = PathUtils.substitutePathVariables(target, props, null, 
                                                 pathUtilsFlags, context);

      if (FileUtils.isAbsolutePath(target))
      {
                targetFile = new File(target);
      }
      else
      {
        targetFile = new File(moduleDirname, target);
      }

      long sourceTimestamp = sourceFile.lastModified();
      long targetTimestamp = targetFile.lastModified();
      // A non-releng build re-signs only when the source timestamp differs from the target's, for
      // example source 2000 against target 1000; releng builds always re-sign. A missing file
      // reports 0, so a missing source and a missing target compare equal and the rule is skipped.
      rebuildIfNewer = (env.m_isReleng || (sourceTimestamp != targetTimestamp));
      if (rebuildIfNewer)
      {
        if (trace != null)
        {
          String msg = "Signing: " + "IsReleng: " + env.m_isReleng  
                        + " IsSelfSign: " + isSelfsign + " ";
          trace.report(6, msg, source, " --> ", target);
        }

        if (isSelfsign)
        {
          runSelfsign(sourceFile, targetFile, manager, module);
        }
        else
        {
          runCodesignClient(sourceFile, targetFile);
        }

        // Gives the target the source's timestamp, so a later non-releng build sees them equal and
        // skips the rule until the source changes again. The timestamp was captured before
        // signing, which matters because runCodesignClient renames the source away.
        targetFile.setLastModified(sourceTimestamp);
      }
    }
  }

  //
  // ++++ s u p p o r t    r o u t i n e s
  //

  protected static void traceCommand(BuildEnvironment env, String commandName,
                                     String[] args)
  {
    // Commands are traced only at level 7 or above.
    int traceLevel = env.m_traceLevel;
    if (traceLevel < 7)
    {
      return;
    }
    StringBuilder sb = new StringBuilder();
    sb.append("executing command: ");
    sb.append(commandName);
    String previousArg = null;
    for (String arg : args)
    {
      // never write password values to the trace
      String shownArg = arg;
      // Masks the argument after a password flag; for example -keystore "a b" -keypass x is traced
      // as keytool -keystore "a b" -keypass ****.
      if ("-storepass".equals(previousArg) || "-keypass".equals(previousArg))
      {
        shownArg = "****";
      }
      previousArg = arg;
      // Arguments containing a space are wrapped in double quotes so the traced line reads like a
      // shell command.
      boolean isQuoted = (shownArg.indexOf(' ') >= 0);
      sb.append(' ');
      if (isQuoted)
      {
        sb.append('"');
      }
      sb.append(shownArg);
      if (isQuoted)
      {
        sb.append('"');
      }
    }
    env.m_trace.report(7, sb.toString());
  }  

  // locate and initialize the reflective access to the self-sign routines
  public static void initSelfsign() throws IdcException
  {
    ClassLoader loader = s_systemToolClassLoader;
    if (loader == null)
    {
      // The class loader is cached on first use and reused on later calls.
      s_systemToolClassLoader = loader = ToolProvider.getSystemToolClassLoader();
    }
    // Only the jarsigner method is tested, since both methods are set together in the same try
    // block.
    if (s_mainJarSigner == null)
    {
      try
      {
        s_mainKeyTool = JarSigningModule.class.getMethod("keytool", String[].class);
        s_mainJarSigner = JarSigningModule.class.getMethod("jarsigner", String[].class);
      }
      catch(Throwable t)
      {
        // Any failure to load a class or find a method ends up as a ServiceException, including a
        // JDK that lacks these classes.
        throw new ServiceException(t);    
      }
    }
  }

  // the JDK's key and jar signing tools, run from its bin directory
  public static void keytool(String[] args) throws Exception
  {
    runJdkTool("keytool", args);
  }

  public static void jarsigner(String[] args) throws Exception
  {
    runJdkTool("jarsigner", args);
  }

  static void runJdkTool(String tool, String[] args) throws Exception
  {
    List<String> command = new ArrayList<String>(java.util.Arrays.asList(args));
    // a JKS key store and RSA key pairs, the defaults of the tools the code was written for
    command.addAll(tool.equals("keytool") ? 1 : 0, java.util.Arrays.asList("-storetype", "JKS"));
    if (command.get(0).equals("-genkeypair"))
    {
      command.addAll(1, java.util.Arrays.asList("-keyalg", "RSA"));
    }
    command.add(0, new File(System.getProperty("java.home"), "bin/" + tool).getPath());
    Process process = new ProcessBuilder(command).inheritIO().start();
    if (process.waitFor() != 0)
    {
      throw new java.io.IOException(tool + " exited with " + process.exitValue());
    }
  }

  // perform the magic for setting up for signing archives
  public static void setupSelfsign(BuildManager manager, Module module)
    throws IdcException
  {
    BuildEnvironment env = manager.m_env;
    Properties props = module.m_properties;

    File buildDir = env.m_buildDir;

    File keystoreFile = new File(buildDir, "codesign.keystore");
    String keystoreFilename = keystoreFile.getPath();
    m_keystoreFilename = keystoreFilename;

    File certificateFile = new File(buildDir, "codesign.cert");
    String certificateFilename = certificateFile.getPath();

    // Stale files are removed so each setup starts with an empty keystore; an existing entry under
    // ALIAS would make -genkeypair fail.
    keystoreFile.delete();
    certificateFile.delete();

    byte [] passwordBytes = new byte[NUM_RANDOM_PASSWORD_BYTES];
    SecureRandom randomGenerator = new SecureRandom();
    randomGenerator.nextBytes(passwordBytes);

    // The key password is the SHA-1 digest of 24 fresh random bytes, encoded to text, so it is new
    // for every setup call.
    MessageDigest digest = CryptoCommonUtils.getSha1Digest();
    digest.update(passwordBytes);
    byte [] digestBytes = digest.digest();

    String passwordDigest = CommonDataConversion.uuencode(digestBytes, 0, digestBytes.length);
    m_password = passwordDigest;

    // runSelfsign reads the key password back from this module property, so the same module's
    // properties must reach both calls.
    props.put("password", passwordDigest);

    // Builds the keytool -genkeypair argument list; -v is added only when command tracing is on.
    List<String> argsList = CollectionUtils.appendToList(null, "-genkeypair");
    if (env.m_traceLevel >= 7)
    {
      argsList.add("-v");
    }
    CollectionUtils.appendToList(
        argsList, "-keystore", keystoreFilename, "-storepass", KEYSTORE_PASSWORD,
        "-keypass", passwordDigest, "-dname", GENKEY_DNAME, "-alias", ALIAS);
    String[] argsArray = new String[argsList.size()];
    argsList.toArray(argsArray);
    traceCommand(env, "keytool", argsArray);
    try
    {
      // The array is wrapped in an Object[] so that invoke passes it as the single String[]
      // argument of main instead of spreading it as varargs.
      s_mainKeyTool.invoke(null, new Object[] { argsArray });
    }
    catch (InvocationTargetException ite)
    {
      // The exception thrown inside keytool is unwrapped so the ServiceException reports the real
      // cause.
      Throwable t = ite.getCause();
      throw new ServiceException(t, "unable to generate codesign keypair");
    }
    catch (Throwable t)
    {
      throw new ServiceException(t, "unable to generate codesign keypair");
    }

    // export a self-signed certificate
    argsList.clear();
    argsList.add("-exportcert");
    if (env.m_traceLevel >= 7)
    {
      argsList.add("-v");
    }
    CollectionUtils.appendToList(
        argsList, "-keystore", keystoreFilename, "-storepass", KEYSTORE_PASSWORD,
        "-keypass", passwordDigest, "-alias", ALIAS, "-file", certificateFilename);
    argsArray = new String[argsList.size()];
    argsList.toArray(argsArray);
    traceCommand(env, "keytool", argsArray);
    try
    {
      s_mainKeyTool.invoke(null, new Object[] { argsArray });
    }
    catch (InvocationTargetException ite)
    {
      Throwable t = ite.getCause();
      throw new ServiceException(t, "unable to export self-signed certificate");
    }
    catch (Throwable t)
    {
      throw new ServiceException(t, "unable to export self-signed certificate");
    }
  }

  // perform the actual work for signing the given source archive into target
  public static void runSelfsign(File sourceFile, File targetFile, BuildManager manager,
      Module module)
      throws IdcException
  {
    Throwable t;
    BuildEnvironment env = manager.m_env;
    Properties props = module.m_properties;

    // Key password stored by setupSelfsign; the keystore path comes from the static
    // m_keystoreFilename set by the same call.
    String keyPassword = props.getProperty("password");
    String source = sourceFile.getPath();
    String target = targetFile.getPath();


    List<String> argsList = new ArrayList<String>();
    if (env.m_isVerbose)
    {
      argsList.add("-verbose");
    }
    // jarsigner writes the signed copy to target and leaves source untouched; the alias must
    // follow the source path at the end of the list.
    CollectionUtils.appendToList(
        argsList, "-keystore", m_keystoreFilename, "-storepass", KEYSTORE_PASSWORD,
        "-keypass", keyPassword, "-signedjar", target, source, ALIAS);
    String[] argsArray = new String[argsList.size()];
    argsList.toArray(argsArray);
    traceCommand(env, "jarsigner", argsArray);
    try
    {
      s_mainJarSigner.invoke(null, new Object[] { argsArray });
    }
    catch (InvocationTargetException ite)
    {
      t = ite.getCause();
      throw new ServiceException(t, "unable to sign " + source);
    }
    catch (Throwable te)
    {
      throw new ServiceException(te, "unable to sign " + source);
    }
  }

  // initialize the class loader and other classes for accessing the signer client
  public static void initCodesignClient(BuildEnvironment env) throws IdcException
  {
    // The new loader's parent is the build environment's loader, and its classpath lists only the
    // resolved codesigner jar, so m_codesignerPathname must be set first.
    IdcClassLoader loader = m_loader = new IdcClassLoader(env.m_loader);
    List<String> classpath = CollectionUtils.appendToList(null, m_codesignerPathname);
    try
    {
      loader.initWithList(classpath);
    }
    catch (Throwable t)
    {
      throw new ServiceException(t);
    }
  }

  // setup the username and guid for the client, as well as any other
  // configuration action that is required.
  public static void setupCodesignClient() throws IdcException
  {
    try
    {
      // Decoding happens once; later calls leave the cached m_username and m_guid in place.
      if (!m_isSignerClientSetup)
      {
        int [] length = new int[1];
        byte [] bytes = CommonDataConversion.uudecode(CODESIGN_USERNAME, length);
        // length[0] holds the count of decoded bytes, so only that part of the array is turned
        // into text.
        m_username = new String(bytes, 0, length[0], "US-ASCII");

        bytes = CommonDataConversion.uudecode(CODESIGN_GUID, length);
        m_guid = new String(bytes, 0, length[0], "US-ASCII");

        m_isSignerClientSetup = true;
      }
    }
    catch(Throwable t)
    { 
      // Decoding failures are rethrown unchecked rather than as a ServiceException.
      throw new RuntimeException(t);
    }
  }

  // perform the actual work for signing the given source archive into target by
  // executing the code signing client
  public static void runCodesignClient(File sourceFile, File targetFile)
      throws IdcException
  {
    String sourceFilepath = sourceFile.getPath();
    String targetFilepath = targetFile.getPath();

    // the client signs in place, so move the source archive to the target first
    if (sourceFile.exists())
    {
      FileUtils.renameFile(sourceFilepath, targetFilepath);
    }

    // the signed file is placed in the directory of the target
    String targetDirname = targetFile.getParent();

    // The client signs targetFilepath and writes the result into targetDirname, the target's own
    // directory, so the signed archive ends up at the target path.
    String [] args =
    { "sign",
      "-user",        m_username, 
      "-global_uid",  m_guid, 
      "-file_to_sign", targetFilepath,
      "-signed_location", targetDirname,
      "-sign_method", "java2"
    };

    try
    {
      // Runs the client's main through m_loader, so initCodesignClient must have been called.
      m_loader.invokeMain(CODESIGN_CLASSNAME, args);
    }
    catch (Throwable t)
    {
      throw new ServiceException(t);
    }
  }

  // sets m_codesignerPathname from the module's Codesigner property
  public static void setCodeSignerFile(BuildManager manager, Module module)
    throws IdcException
  {
    // The resolved path is static, so the first module that resolves a codesigner fixes it for all
    // later modules and calls.
    if ((m_codesignerPathname != null) && (m_codesignerPathname.length() > 0))
    {
      return;
    }

    BuildEnvironment env = manager.m_env;
    ExecutionContext context = manager.m_env.m_context;
    Properties props = module.m_properties;
    int pathUtilsFlags = PathUtils.F_KEEP_UNKNOWN_VARS;

    GenericTracingCallback trace = env.m_trace;
    String moduleDir = module.m_moduleDirname;
    File codesignerFile = null;
    String codesignerString 
        = props.getProperty("Codesigner");
    // A Codesigner value that expands to an empty string leaves codesignerFile null and is
    // reported as a missing pathname.
    if (codesignerString != null)
    {
      codesignerString = PathUtils.substitutePathVariables(codesignerString, props, null,
                                                pathUtilsFlags, context);
      if (codesignerString.length() > 0)
      {
        if (FileUtils.isAbsolutePath(codesignerString))
        {
          codesignerFile = new File(codesignerString);
        }
        else
        {
          codesignerFile = new File(moduleDir, codesignerString);
        }
      }

      if (codesignerFile == null)
      {
        trace.report(4, "missing codesigner pathname");
      }
      else if (!codesignerFile.exists())
      {
        trace.report(4, "missing \"", codesignerFile,
                     "\"");
      }
      else
      { 
        // Set only when the file exists; in every other case the path stays unset and callers fall
        // back or skip signing.
        m_codesignerPathname = codesignerFile.getPath();
      }
    } 
    else
    {
      trace.report(4, "No Codesigner specified.");
    }
  }  
  /**
   * @return version info
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed string and ignores arg.
    return "releaseInfo=dev,releaseRevision=$Rev: 125056 $";
  }
}
