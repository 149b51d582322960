/*
 * Creates a duplicate of a file as a hard link or symbolic link through the file store provider's
 * native OS utilities, trying the requested methods in list order until one succeeds. doLink
 * drives the attempts, and handleNativeResults turns each native error code into a boolean plus a
 * trace message. resolveSourcePathForSymlink rewrites the primary path relative to the target, so
 * a symlink keeps resolving when the shared directory tree is moved. Copying is never done here: a
 * 'copy' entry only counts as a known method and leaves the result false.
 */
package zendatra.filestore.filesystem;

import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.NativeOsUtils;
import zendatra.common.Report;
import zendatra.common.SystemUtils;
import zendatra.filestore.BaseFileStore;
import zendatra.provider.Provider;

import java.io.IOException;
import java.util.List;

public class FileSystemLinkUtils
{
    /**
     * Given the name of a primary file and a target file, attempt to
     * perform the duplication methods in the given order.
     * <p>
     * Valid duplication methods are 'link', 'symlink', and 'copy'.
     *
     * @throws IOException if none of the given duplication methods is known
     */
    public static boolean doLink(String primaryFile, String targetFile,
                                 List duplicationMethods, BaseFileStore fs) throws IOException
    {
        // Stays false unless a link or symlink attempt succeeds; the loop breaks on the first
        // success, so a true value is never overwritten afterwards.
        boolean linkResult = false;

        Provider fsProvider = fs.m_provider;
        NativeOsUtils osUtils = (NativeOsUtils)fsProvider.getProviderObject("NativeUtils");
        // Counts entries named link, symlink or copy, even when the native utilities are missing
        // and nothing is attempted; only a list with none of these makes the method throw below.
        int knownDuplicationMethods = 0;

        for (int i = 0; i < duplicationMethods.size(); ++i)
        {
            String dupMethod = (String)duplicationMethods.get(i);

            if (dupMethod.equals("link"))
            {
                ++knownDuplicationMethods;
                // Without the NativeUtils provider object the method is counted as known but
                // skipped, and the next entry in the list is tried.
                if (osUtils != null)
                {
                    // Hard links
                    // Note that we attempt to execute the link from the
                    // original file to the duplicate file (not from target to
                    // primary).
                    int errid = osUtils.link(primaryFile, targetFile);

                    linkResult = handleNativeResults(dupMethod, primaryFile, targetFile, errid, osUtils);
                    if (linkResult)
                    {
                        if (SystemUtils.m_verbose)
                        {
                            Report.trace("filestore", "linked '" + primaryFile + "' to '" + targetFile + "'", null);
                        }
                        break;
                    }
                }
            }
            else if (dupMethod.equals("symlink"))
            {
                ++knownDuplicationMethods;
                if (osUtils != null)
                {
                    // Soft link
                    // Note that we attempt to execute the symbolic link from the
                    // original file to the duplicate file (not from target to
                    // primary).
                    boolean resolveSymlinks = fs.getConfigBoolean("ResolveSymlinks", null, false, true);
                    // The source may come back rewritten as a relative path, and that rewritten
                    // value is both what the symlink points to and what gets reported.
                    String symlinkSrc = resolveSourcePathForSymlink(
                            primaryFile, targetFile, resolveSymlinks, osUtils);
                    int errid = osUtils.symlink(symlinkSrc, targetFile);

                    linkResult = handleNativeResults(dupMethod, symlinkSrc, targetFile, errid, osUtils);
                    if (linkResult)
                    {
                        if (SystemUtils.m_verbose)
                        {
                            Report.trace("filestore", "symlinked '" + symlinkSrc + "' to '" + targetFile + "'", null);
                        }
                        break;
                    }
                }
            }
            else if (dupMethod.equals("copy"))
            {
                // Counting copy as known prevents the exception below, and since it never sets
                // linkResult, a list such as link followed by copy returns false when the hard
                // link fails.
                ++knownDuplicationMethods;
                // no action here.
            }
            else
            {
                Report.trace("filestore", "unknown duplication method '" + dupMethod + "'", null);
            }
        }
        // An empty list also ends here and throws, as does a list holding only unrecognized names.
        if (knownDuplicationMethods == 0)
        {
            String msg = LocaleUtils.encodeMessage("csFsNoKnownDuplicationMethods", null);
            throw new IOException(msg);
        }

        return linkResult;
    }

    /**
     * Returns true only for NativeOsUtils.ERROR_SUCCESS; a null osUtils or any other code yields
     * false, and a real native failure is traced with its error text rather than thrown.
     */
    public static boolean handleNativeResults(String dupMethod, String primaryFile, String targetFile, int errid, NativeOsUtils osUtils)
    {
        boolean wasError = (osUtils == null);
        if (!wasError)
        {
            if (errid == NativeOsUtils.ERROR_SUCCESS)
            {
                return true;
            }
            // This may be a known and valid error case, so report it to
            // the 'filestore' trace
            String errMsg = osUtils.getErrorMessage(errid);
            Report.trace("filestore", "unable to '" + dupMethod +
                "' file '" + primaryFile + "' to '" + targetFile + "': " + errMsg, null);
        }

        return false;
    }

    /**
     * Optionally replaces the primary path with what readlink reports for it, normalizes slashes,
     * and when both paths are absolute returns the primary path relative to the target's
     * directory; otherwise the primary path is returned as it stands.
     */
    public static String resolveSourcePathForSymlink(String primaryFile,
        String targetFile, boolean resolveSymlinks, NativeOsUtils nativeUtils)
    {
        // Resolve a symlink, if known from the input path.
        if (resolveSymlinks && nativeUtils != null)
        {
            String tmp = nativeUtils.readlink(primaryFile);
            if (tmp != null)
            {
                primaryFile = tmp;
            }
        }

        // Given two input paths, calculate a relative path to the primary file.
        // For example: Given '/aaa/bbb/here/stuff/abc/def/ghi/jkl'
        // and          '/aaa/bbb/there/xyz/123'
        // we will calculate '../../here/stuff/abc/def/ghi/jkl'.
        // This will allow you to move the entire structure elsewhere while
        // still keeping the symlink linked properly (within reason.)

        primaryFile = FileUtils.fileSlashes(primaryFile);
        targetFile = FileUtils.fileSlashes(targetFile);
        int pathLen = primaryFile.length();
        int tpathLen = targetFile.length();
        char p, t;
        // Example: primary '/a/b/x/y' and target '/a/b/z/w' first differ at index 5, with the last
        // common '/' at index 4; stripping gives 'x/y' and 'z/w', the one '/' left in 'z/w' adds
        // one '../', and the result is '../x/y'.
        int lastsep = -1;

        // if both are lead with '/' then there's a chance we can do this
        if (primaryFile.charAt(0) == '/' && targetFile.charAt(0) == '/')
        {
            for (int i = 0; ; ++i)
            {
                p = (i < pathLen) ? primaryFile.charAt(i) : '\uffff';
                t = (i < tpathLen) ? targetFile.charAt(i) : '\uffff';
                if (p != t)
                {
                    if (lastsep == -1)
                    {
                        // no matches, so leave this up to someone else...
                        return primaryFile;
                    }

                    // strip off leading common directory names
                    primaryFile = primaryFile.substring(lastsep + 1);
                    targetFile = targetFile.substring(lastsep + 1);

                    IdcStringBuilder paths = new IdcStringBuilder();
                    tpathLen = targetFile.length();
                    // Each '/' left in the target marks one directory level below the common root,
                    // so one '../' climbs out per level; the target's own file name adds none.
                    for (int j = 0; j < tpathLen; ++j)
                    {
                        t = targetFile.charAt(j);
                        if (t == '/')
                        {
                            paths.append("../");
                        }
                    }
                    paths.append(primaryFile);
                    return paths.toString();
                }
                // Only separators inside the common prefix are recorded, so the split always falls
                // on a directory boundary rather than inside a name.
                if (p == '/')
                {
                    lastsep = i;
                }
            }
        }

        // Otherwise we aren't going to be able to resolve the symlink here...
        return primaryFile;
    }

    public static Object idcVersionInfo(Object parameter)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 73701 $";
    }
}
