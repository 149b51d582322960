/*
 * Acts as the launcher for the transfer tools. It can first add extra class-path entries from the
 * CUSTOM_CLASSPATH environment variable to the system class loader. It then picks a tool by
 * matching the first argument and passes the remaining arguments to that tool's main. "-version"
 * prints each tool's revision, and anything unmatched prints a usage line.
 */
package oracle.ucm.client;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import oracle.ucm.dbconfig.utils.ClientUtils;

public class JarEntryClass {
    public static void main(String[] args) {
        // Setting the debugtool system property to true makes the launcher report each class-path
        // entry as it is added.
        boolean debug = Boolean.parseBoolean(System.getProperty("debugtool", "false"));
        if (args == null || args.length < 1) {
            usage();
            return;
        }
        // Extra entries are added only when the system loader is a URLClassLoader, which holds on
        // Java 8 and earlier; on later runtimes this step is skipped silently.
        if (ClassLoader.getSystemClassLoader() instanceof URLClassLoader) {
            URLClassLoader loader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            String customClasspath = System.getenv("CUSTOM_CLASSPATH");
            if (customClasspath != null) {
                if (debug) {
                    System.out.println("CUSTOM_CLASSPATH environment variable detected");
                }
                boolean isWindows = System.getProperty("os.name") != null && System.getProperty("os.name").toLowerCase(Locale.US).startsWith("windows");
                String separator = isWindows ? ";" : ":";
                // For example, "/a.jar:/b" on a non-Windows system gives two entries.
                String[] classTokens = customClasspath.split(separator);
                for (String token : classTokens) {
                    // Empty tokens, such as those from "a::b" or a trailing separator, are
                    // skipped.
                    if (token != null && token.length() > 0) {
                        File f = new File(token);
                        if (debug) {
                            System.out.println("Attempting to add " + f + " to system class loader ...");
                        }
                        addFileToUrlClassLoader(loader, f);
                    }
                }
            }
        }
        // Drops the tool selector, so the chosen tool sees only its own options.
        String[] destArgs = new String[args.length - 1];
        System.arraycopy(args, 1, destArgs, 0, args.length - 1);
        // Matching is a case-insensitive substring test and the first match wins. "uploadtool" and
        // "UPLOAD" both select UploadTool, and an argument containing both "upload" and "search"
        // selects UploadTool.
        if (args[0].matches("(?i:.*UPLOAD.*)")) {
            UploadTool.main(destArgs);
            return;
        }
        if (args[0].matches("(?i:.*DOWNLOAD.*)")) {
            DownloadTool.main(destArgs);
            return;
        }
        if (args[0].matches("(?i:.*SEARCH.*)")) {
            SearchTool.main(destArgs);
            return;
        }
        if (args[0].matches("(?i:.*STORAGE.*)")) {
            StorageTool.main(destArgs);
        } else if (args[0].matches("(?i:^-version$)")) {
            version();
        } else {
            usage();
        }
    }

    /**
     * Adds a file or directory to the loader by calling URLClassLoader's protected addURL through
     * reflection. Paths that do not exist are skipped, and reflection failures are printed without
     * stopping the launch.
     */
    private static void addFileToUrlClassLoader(URLClassLoader loader, File file) {
        if (file != null) {
            if (!file.exists()) {
                return;
            }
            if (!file.isDirectory()) {
                file.isFile();
            }
        }
        try {
            Method m = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            m.setAccessible(true);
            m.invoke(loader, file.toURI().toURL());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private static void logLoader(URLClassLoader loader) {
        System.err.println("\nURLClassLoader entries:");
        for (URL u : loader.getURLs()) {
            System.err.println(u);
        }
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 128398 $";
    }

    /**
     * Prints the revision of the shared base class and of each tool, read from each class's own
     * idcVersionInfo.
     */
    private static void version() {
        String parentRevision = ClientUtils.getRevision(AbstractTool.idcVersionInfo(null));
        String uploadRevision = ClientUtils.getRevision(UploadTool.idcVersionInfo(null));
        String downloadRevision = ClientUtils.getRevision(DownloadTool.idcVersionInfo(null));
        String searchRevision = ClientUtils.getRevision(SearchTool.idcVersionInfo(null));
        String storageRevision = ClientUtils.getRevision(StorageTool.idcVersionInfo(null));
        System.out.println("AbstractTool [p" + parentRevision + "]");
        System.out.println("DownloadTool [r" + downloadRevision + "]");
        System.out.println("  UploadTool [r" + uploadRevision + "]");
        System.out.println("  SearchTool [r" + searchRevision + "]");
        System.out.println(" StorageTool [r" + storageRevision + "]");
    }

    private static void usage() {
        System.out.println("Usage: java -jar oracle.ucm.fa_client_11.1.1.jar UploadTool|DownloadTool options*");
    }
}
