/*
 * Translates content-server status message keys into numeric error keys with optional arguments,
 * using a fixed lookup table built once in the private constructor of a single shared instance. A
 * caller obtains that instance through getInstance and passes a raw status message string to
 * mapStatusMessageKey, which splits it into "!"-separated entries and each entry into
 * comma-separated key and arguments. The result is a Message pairing the mapped key with its
 * arguments, or null when no entry matches. The table is never changed after construction.
 */
package oracle.wcc.adf.model.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import oracle.stellent.ridc.model.DataBinder;
import oracle.wcc.adf.model.WccLogger;

public class ErrorMapper
{
    private static final WccLogger s_Logger = WccLogger.getLogger();

    /**
     * One or more "!" count as a single separator, so "a!!b" yields two entries with no empty one
     * between them.
     */
    private static final Pattern KEY_SPLITTER = Pattern.compile("!+");
    /**
     * One or more commas count as a single separator, so "k,,x" yields the key "k" and the one
     * argument "x".
     */
    private static final Pattern ARGS_SPLITTER = Pattern.compile(",+");
    /**
     * Created eagerly when the class loads, so every caller shares this one instance and its
     * table.
     */
    private static final ErrorMapper s_Instance = new ErrorMapper();

    /**
     * Wrapped as unmodifiable at the end of the constructor, so nothing can add or change entries
     * through this reference once it is built.
     */
    private final Map<String, String> m_StatusMessageKeyToWccExceptionKey;

    public static final ErrorMapper getInstance()
    {
        return s_Instance;
    }

    /**
     * Many status keys share one code, and a key put twice would quietly take the later value, so
     * each status key must appear only once here.
     */
    private ErrorMapper()
    {
        final Map<String, String> m = new HashMap<String, String>();

        m.put("csUnableToRetrieveUserInfo","12411");

        m.put("csFldDoesNotExist","12416");
        m.put("csUnableToFindLatestRev","12416");
        m.put("csRevisionNoLongerExists","12416");
        m.put("csGetFileUnableToFindRevision","12416");
        m.put("csItemNoLongerInSystem","12416");
        m.put("csItemNoLongerInSystem1","12416");
        m.put("csItemNoLongerInSystem2","12416");
        m.put("csFldInvalidContentID","12416");
        m.put("csFldInvalidItem","12416");
        m.put("csFldUnableToLocateSubscribedFolder","12416");
        m.put("csContentItemMissing","12416");
        m.put("csFldThisItemDoesNotExist","12416");
        
        m.put("csFldPathAlreadyExists","12417");
        m.put("csRoleNameNotUnique","12417");
        m.put("csGroupNameNotUnique","12417");

        m.put("csRevIsNotLatest","12470");

        m.put("csIsNotCheckedOutError","12471");


        m.put("csChangeOwnerPermissionDenied", "12475");
        m.put("csCheckinUserNotOwnerError","12475");

        m.put("csFldCantActOnItemInTrash","12495");
        
        m.put("csFldCantWriteToFolder","12418");
        m.put("csFldCantContributeToFolder","12437");
        m.put("csFldNoPermissionToOperation","12418");
        m.put("csUserInsufficientAccess","12418");
        m.put("csFldUnableToActOnFavorites","12418");

        m.put("csFldCantPerformActionWithSpecifiedMetadata","12430");
        
        m.put("csNeedWritePrivEntityFields","12433");
        
        m.put("csNeedAdminPrivEntityFields","12434");
        m.put("csCannotChangeEntityFields","12434");

        m.put("csUserInsufficientAccess4","12440");

        m.put("csFldUnableToMoveItemsBetweenLibraries","12472");

        m.put("csFldCantCopyMoveDoc","12473");

        m.put("csFldCantCopyItemIntoItself","12480");
        m.put("csFldCantMoveItemIntoItself","12480");

        m.put("csFldCannotRenameFolder","12476");

        m.put("csFldHasUndeletedChild","12419");

        m.put("csSystemNeedsLogin","12420");
        m.put("csSystemNeedsLogin3","12420");
        m.put("csInvalidAuthorizationTokenNotLoggedIn","12420");
        m.put("csSystemNeedsUserCredentials","12420");

        m.put("csPathSegmentContainsIllegalCharacter","12421");
        m.put("csFldNameNoQuestionAmpersandHash","12421");
        
        m.put("csFldFolderRestrictedWithThatName","12424");

        m.put("csFldItemNameNoSpacePrefixSuffix","12422");

        m.put("csFldSpecifiedFolderNameIsTooLong","12423");


        m.put("csFldNameNoConsecutiveSpaces","12425");

        m.put("csCheckinIDNotUnique","12431");
        m.put("csCheckinIDNotUnique2","12431");

        m.put("csCheckinExpirationDateError","12432");

        m.put("csUnableToRetrieveSearchResults","12435");
        m.put("csSearchUnableToReturnResults","12435");
        m.put("csSearchQueryParserParsingError","12435");
        m.put("csSearchQueryParserMismatchBackQuotes","12435");

        m.put("apValueTooLong","12436");
        
        m.put("apValueRequired","12490");
        
        m.put("csCheckinRevLabelInvalid","12474");
        
        m.put("csFldUnableToPropagateNullValue","12438");
        
        m.put("wwFldInvalidReviseType","12439");

        m.put("csWfDoesntExist","12416");

        m.put("csWfNotInWorkflow","12441");
        m.put("csWfDocNotInWorkflow","12441");

        m.put("csWfNotReviewerForStep","12442");
        
        m.put("csWfNotContributorForStep","12444");
        m.put("csWfDocNotInTypeStep_reviewer","12443");
        
        m.put("csDCSUnableToCreateAppLink","12800");
        m.put("csDCSUnableUpdateDocFolder","12800");
        m.put("csDCSUnableDeleteDocFolder","12800");
        m.put("csDCSNoAccessInfo","12800");
        m.put("csDCSNoPermission","12800");

        m.put("csBlackListedExtension","12803");

        m.put("csDCSUnableShareDocFolder","12802");

        m.put("csFolderAlreadyShared","12804");

        m.put("csUserAlreadyHasAccessToFolder","12805");

        m.put("csDCSServiceFailed","12801");

        m_StatusMessageKeyToWccExceptionKey = Collections.unmodifiableMap(m);
    }

    /**
     * Returns the first mapped entry counted from the end of the string, so a later entry takes
     * precedence over an earlier one. For example, "!csFldDoesNotExist,abc!csUnknown" splits into
     * "", "csFldDoesNotExist,abc" and "csUnknown". "csUnknown" has no mapping, the middle entry
     * maps to "12416" with the argument "abc", and the leading empty piece is never reached. A
     * null key, or one with no mapped entry, gives null.
     */
    public Message mapStatusMessageKey(final DataBinder requestBinder, final DataBinder responseBinder, final String statusMessageKey)
    {
        Message msg = null;

        if (statusMessageKey!=null)
        {
            // Walk the "!"-separated keys from the last one back, taking the first that is mapped
            final String[] keysArgs = KEY_SPLITTER.split(statusMessageKey);
            for(int ii = keysArgs.length-1; ii>=0; ii--) {
                final String keyAndArgs = keysArgs[ii];
                // A leading "!" leaves an empty first piece from the split, and this check skips
                // it.
                if (keyAndArgs.length()>0)
                {
                    final String[] splitKeyAndArgs = ARGS_SPLITTER.split(keyAndArgs);
                    assert splitKeyAndArgs.length>0;
                    
                    final String key = splitKeyAndArgs[0];
                    assert key.length() > 0;
                    
                    final String mappedKey = m_StatusMessageKeyToWccExceptionKey.get(key);

                    if (mappedKey!=null)
                    {
                        final String[] args;
                        // An entry with no arguments gets a null argument array rather than an
                        // empty one, so callers of getArguments must allow for null.
                        if (splitKeyAndArgs.length == 1)
                        {
                            args = null;
                        }
                        else 
                        {
                            args = new String[splitKeyAndArgs.length - 1];
                            // Copies everything after the key, keeping the order the arguments had
                            // in the status string.
                            System.arraycopy(splitKeyAndArgs, 1, args, 0, args.length);
                        }
                        
                        msg = new Message(mappedKey, args);
                        // Stops at the first match, so the earlier entries are never examined.
                        break;
                    }
                }
            }
        }      

        // Both log calls happen only at FINE level. The unmapped case logs message "10401" with
        // the request's IdcService value and the raw status string.
        if (s_Logger.isLoggable(Level.FINE))
        {
            if (msg==null)
            {
                s_Logger.log("10401", new Object[]{requestBinder.getLocal("IdcService"), statusMessageKey});
            }
            else
            {
                s_Logger.log(Level.FINE,"Mapped ",new Object[]{statusMessageKey," to error code ",msg});
            }
        }

        return msg;
    }

    /**
     * Pairs a mapped key with its arguments. The private constructor means only the enclosing
     * mapper creates these.
     */
    public static final class Message
    {
        private final String m_Key;
        private final String[] m_Args;
        
        private Message(final String key,final String[] args)
        {
            assert key!=null;
            
            m_Key = key;
            m_Args = args;
        }

        public String getKey()
        {
            return m_Key;
        }
        
        public Object[] getArguments()
        {
            // Returns the stored array itself, which is null when the entry had no arguments.
            return m_Args;
        }
        
        @Override
        public String toString()
        {
            // Gives the key alone, or the key followed by the bracketed arguments, such as "12416
            // [abc]".
            String text = m_Key;
            if (m_Args!=null) text = text + " " + Arrays.toString(m_Args);
            return text;
        }
    }
}
