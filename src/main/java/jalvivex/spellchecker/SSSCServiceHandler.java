/*
 * Spell checks request text with a proofreader session and keeps a per-user editable dictionary.
 * scSpellCheck builds the session through getSpellingSession. That method combines a language
 * dictionary for the user's locale, the optional user dictionary and an option map. The options
 * come from a properties file chosen through a shared table keyed by language id. The id is
 * shortened step by step until a row loads, and plugin filters run on both the properties and the
 * mapped options. Each flagged word becomes a row of the SpellingResults result set.
 * scUpdateUserDictionary applies add and delete rows to userdict.xml under the user's profile
 * directory.
 */
package jalvivex.spellchecker;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.server.UserProfileManager;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import oracle.proofreader.service.EditableDictionary;
import oracle.proofreader.service.LanguageDictionary;
import oracle.proofreader.service.ProofReaderSession;
import oracle.proofreader.service.SpellCheckParser;
import oracle.proofreader.service.SpellCheckSession;
import oracle.proofreader.service.SuggestionList;
import oracle.proofreader.service.UnsupportedException;

import jalvivex.SSCommon;

/**
 *<p>The Service Handler that performs spell checker related services:
 * spell checking text, decoding text and updating user dictionaries.</p>
 */
public class SSSCServiceHandler extends ServiceHandler
{
	/** The trace section of the spell checker */
	public static final String SPELLCHECKER_SECTION = "spellchecker";

	/** Spellchecker environment variable -- whether to use user dictionaries **/
	public static final String SC_ENV_USE_USER_DICTIONARIES = "SSSpellCheckerUseUserDictionaries";
	/** Spellchecker environment variable -- maximum number of suggestions to return */
	public static final String SC_ENV_MAX_SUGGESTIONS = "SSSpellCheckerMaxSuggestions";

	/**
	 * These boxed values are the only values put into the session option map.
	 */
	public static final Boolean TRUE_VALUE = Boolean.TRUE;
	public static final Boolean FALSE_VALUE = Boolean.FALSE;

	/** Whether to use user dictionaries */
	public static final boolean m_useUserDictionaries = SharedObjects.getEnvValueAsBoolean(SC_ENV_USE_USER_DICTIONARIES, false);
	/** The maximum number of suggestions to return. */
	public static final int m_maxSuggestions = SharedObjects.getEnvironmentInt(SC_ENV_MAX_SUGGESTIONS, 20);
	/** The filename of the user dictionary. */
	public static final String STR_USER_DICTIONARY_FILENAME = "userdict.xml";

	/** Shared table mapping language ids to session properties files */
	public static final String SESSION_PROPERTIES_FILE_MAP                  = "JalviVex_SpellChecker_SessionPropertiesMap";
	/**
	 * Column names in the SESSION_PROPERTIES_FILE_MAP table: languageId and filePath must exist,
	 * while the component column is optional and is looked up under idcComponentName first.
	 */
	public static final String LANGUAGE_ID_FIELD_NAME                       = "languageId";
	public static final String FILE_PATH_FIELD_NAME                         = "filePath";
	public static final String COMPONENT_NAME_FIELD_NAME                    = "componentName";

	/**
	 * The mapping of ProofReaderSession option names to the option objects
	 * used with ProofReaderSession. It is searched linearly.
	 */
	protected final static Object SessionOptionMap[][] =
    {
    	{"ALLOW_ACCENTED_CAPS_OPT", ProofReaderSession.ALLOW_ACCENTED_CAPS_OPT},
		{"CASE_SENSTIVE_OPT", ProofReaderSession.CASE_SENSTIVE_OPT},
		{"IGNORE_ALL_CAPS_WORD_OPT", ProofReaderSession.IGNORE_ALL_CAPS_WORD_OPT},
		{"IGNORE_DOMAIN_NAMES_OPT", ProofReaderSession.IGNORE_DOMAIN_NAMES_OPT},
		{"IGNORE_HTML_TAGS_OPT", ProofReaderSession.IGNORE_HTML_TAGS_OPT},
		{"IGNORE_MIXED_CASE_OPT", ProofReaderSession.IGNORE_MIXED_CASE_OPT},
		{"IGNORE_MIXED_DIGITS_OPT", ProofReaderSession.IGNORE_MIXED_DIGITS_OPT},
		{"IGNORE_NON_ALPHA_WORD_OPT", ProofReaderSession.IGNORE_NON_ALPHA_WORD_OPT},
		{"REPORT_DOUBLED_WORD_OPT", ProofReaderSession.REPORT_DOUBLED_WORD_OPT},
		{"SPLIT_CONTRACTED_WORDS_OPT", ProofReaderSession.SPLIT_CONTRACTED_WORDS_OPT},
		{"SPLIT_WORDS_OPT", ProofReaderSession.SPLIT_WORDS_OPT},
		{"STRIP_POSSESSIVES_OPT", ProofReaderSession.STRIP_POSSESSIVES_OPT},
		{"SUGGEST_SPLIT_WORDS_OPT", ProofReaderSession.SUGGEST_SPLIT_WORDS_OPT}
    };

    /**
     * <p>Spell checks the "text" parameter and puts the findings into the
     * SpellingResults result set.</p>
     */
    public void scSpellCheck()
        throws ServiceException, DataException
    {
		String strText = m_binder.getLocal("text");
		// A missing text parameter is an error, but an empty string is still checked and simply
		// yields an empty result set.
		if (strText != null)
		{
			m_binder.putLocal("spellcheckText", strText);
			SpellCheckSession session = getSpellingSession();
			SpellCheckParser parser = session.getParser(strText);
			StringBuffer suggestion = new StringBuffer();
			int type;
			// Row values go in by position: 0 type code, 1 cursor, 2 word, 3 otherWord (the
			// proposed word) and 4 the joined suggestions.
			DataResultSet drset = new DataResultSet(new String[] { "type", "cursor", "word", "otherWord", "suggestions" });
			m_binder.addResultSet("SpellingResults", drset);
			String strSuggestions = "";

			SystemUtils.trace(SPELLCHECKER_SECTION, "Checking: " + strText);

			// A result of 1 ends the check; other results are flag bits
			while ((type = session.check(parser, suggestion)) != 1)
			{
				// The bits are tested in a fixed order (4, then 8, then 2, then 0x10), so a result
				// with several bits gets the first match; for example 6 (4|2) is recorded as 'C'.
				// A result with none of these bits adds no row.
				char cTypeCode = 0;
				if ((type & 4) != 0)
				{
					cTypeCode = 'C';
				}
				else if ((type & 8) != 0)
				{
					cTypeCode = 'D';
				}
				else if ((type & 2) != 0)
				{
					cTypeCode = 'R';
				}
				else if ((type & 0x10) != 0)
				{
					cTypeCode = 'M';
				}

				if (cTypeCode != 0)
				{
					// Reset per flagged word so a non-'M' row never carries the previous word's
					// suggestions.
					strSuggestions = "";
					String word = parser.getWord();
					// For 'M', collect the suggestions and use the proposed word if there is one.
					// For 'D', clear the proposed word.
					if (cTypeCode == 'M')
					{
						// The suggestion list is capped at m_maxSuggestions and joined into one
						// string by StringUtils.createString using ',' and '^'.
						SuggestionList suggestions = session.suggest(parser.getWord(), m_maxSuggestions);
						Vector vec = new Vector();
						for (int i = 0; i < suggestions.size(); i++)
						{
							vec.addElement(suggestions.wordAt(i));
						}
						strSuggestions = StringUtils.createString(vec, ',', '^');

						// The buffer filled by session.check replaces the word column only when it
						// holds non-blank text.
						String newWord = suggestion.toString();
						if ((newWord != null) && (newWord.trim().length() != 0))
						{
							word = newWord;
						}
					}
					else if (cTypeCode == 'D')
					{
						// A 'D' row always reports an empty otherWord.
						suggestion.setLength(0);
					}

					Vector vect = drset.createEmptyRow();
					vect.setElementAt("" + cTypeCode, 0);
					vect.setElementAt("" + parser.getCursor(),1);
					vect.setElementAt("" + word, 2);
					vect.setElementAt("" + suggestion.toString(), 3);
					vect.setElementAt("" + strSuggestions, 4);
					drset.addRow(vect);

					if (SystemUtils.m_verbose)
					{
						SystemUtils.trace(SPELLCHECKER_SECTION, "Spell Check Result:  "
								+ cTypeCode + " " + parser.getCursor() + " "
								+ parser.getWord() + " " + suggestion.toString()
								+ " " + strSuggestions);
					}
					// The parser moves to the next word only after a row has been recorded.
					parser.nextWord();
				}
			}
			SystemUtils.trace(SPELLCHECKER_SECTION, "Found: " + drset.getNumRows() + " results");
		}
		else
		{
            String msg = LocaleUtils.encodeMessage("syMissingArgument", null, "text");
            throw new ServiceException(msg);
		}
    }

    /**
     * <p>Decodes the XML escaped "escapedText" parameter into "text".</p>
     */
    public void scDecodeSentryServletText()
        throws ServiceException
    {
    	// Without escapedText nothing happens and any existing text value is left as it is.
    	String sEscapedText = m_binder.getLocal("escapedText");
    	if (sEscapedText != null)
    	{
    		String sText = sEscapedText;
	        try
	        {
	        	// If decoding throws, the error is logged and the raw escaped text is stored in
	        	// text unchanged.
	        	sText = StringUtils.decodeXmlEscapeSequence(sEscapedText.toCharArray(), 0, sEscapedText.length());
	        }
	        catch (Exception e)
	        {
	        	SystemUtils.dumpException(null, e);
	        }
	        m_binder.putLocal("text", sText);
    	}
    }

    /**
     * <p>Decodes text for SpellerPages; does nothing.</p>
     */
    public void scDecodeSpellerPagesText()
        throws ServiceException
    {
    	// Not implemented yet.
    }

    /**
     * <p>Adds words to or deletes words from the user dictionary as given
     * in the UserDictionaryUpdates result set.</p>
     */
    public void scUpdateUserDictionary()
    	throws ServiceException
    {
    	// Both this gate and the dictionary features depend on SSSpellCheckerUseUserDictionaries
    	// as read at class load.
    	if (!m_useUserDictionaries)
    	{
            String msg = LocaleUtils.encodeMessage("csSSUserDictionariesNotAllowed", null);
            throw new ServiceException(msg);
    	}

    	ResultSet updatesRSet = m_binder.getResultSet("UserDictionaryUpdates");
    	// A missing or empty UserDictionaryUpdates set returns quietly without touching the
    	// dictionary file.
    	if ((updatesRSet == null) || updatesRSet.isEmpty() || !updatesRSet.first())
    	{
    		return;
    	}

    	// getUserDictionary returns null when loading fails, and the loop condition then skips
    	// every row.
    	EditableDictionary userDictionary = getUserDictionary();

    	updatesRSet.first();
		while ((userDictionary != null) && updatesRSet.isRowPresent())
		{
			String updateOption = ResultSetUtils.getValue(updatesRSet, "option");
			String word = ResultSetUtils.getValue(updatesRSet, "word");
			// Rows with a null option or a blank word are skipped; option matching ignores case,
			// and options other than add and delete do nothing.
			if ((updateOption != null) && (word != null) && (word.length() != 0))
			{
	    		try
	    		{
	    			if (updateOption.equalsIgnoreCase("add"))
	    			{
	    				userDictionary.addWord(word);
	    			}
	    			else if ((updateOption != null) && updateOption.equalsIgnoreCase("delete"))
	    			{
	    				userDictionary.deleteWord(word);
	    			}
	    		}
	    		catch (Exception e)
	    		{
	    			// A failure on one word is logged and the remaining rows are still processed.
	    			SystemUtils.dumpException(null, e);
	    		}
			}
			// The file is written after every row once the dictionary has any pending additions or
			// deletions.
			if (!userDictionary.getAddedWords().isEmpty() || !userDictionary.getDeletedWords().isEmpty())
			{
				saveUserDictionary(userDictionary);
			}
			updatesRSet.next();
		}
    }

	// ----------------------------------------------------
	// --------- auxiliary methods to support scSpellCheck()
	// ----------------------------------------------------

	public SpellCheckSession getSpellingSession()
		throws ServiceException, DataException
	{
		// Builds a session from the option map, a language dictionary for the user's locale and,
		// only when user dictionaries are enabled, the user dictionary; an UnsupportedException is
		// logged and rethrown as ServiceException.
		SpellCheckSession session = null;

		try
		{
			Map options = getSpellingSessionOptions();
			if (SystemUtils.m_verbose)
				SystemUtils.trace(SPELLCHECKER_SECTION, "Creating spelling session: " + options);
			LanguageDictionary langDictionary = LanguageDictionary.getDictionary(getLocaleForUser(), null);
			EditableDictionary userDictionary = (m_useUserDictionaries ? getUserDictionary() : null);
			session = new ProofReaderSession(langDictionary, userDictionary, options);
		}
		catch (UnsupportedException e)
		{
			SystemUtils.dumpException(null, e);
			throw new ServiceException(e);
		}
		return session;
	}

	public Map getSpellingSessionOptions()
		throws ServiceException, DataException
	{
		// The language id is shortened at its last '.' or '-' until a file loads. For example,
		// "en-US" tries "en-US", then "en", then stops at the empty string; only if none loaded is
		// the row for "" tried as a default.
		Properties sessionProps = new Properties();

		boolean bLoaded = false;
		String userLanguageId = getUserLanguageId();
		String baseLanguageId = userLanguageId;
		while (!bLoaded && (baseLanguageId != null) && (baseLanguageId.length() != 0))
		{
			bLoaded = loadSpellingSessionProperties(baseLanguageId, sessionProps);

			// Shorten the language id at its last '.' or '-' and try again.
			int iDot = baseLanguageId.lastIndexOf('.');
			int iDash = baseLanguageId.lastIndexOf('-');
			if (iDash > iDot)
			{
					iDot = iDash;
			}
			baseLanguageId = baseLanguageId.substring(0, (iDot > 0) ? iDot : 0);
		}

		if (!bLoaded)
		{
			loadSpellingSessionProperties("", sessionProps);
		}

		// The properties are cached before the filter runs and mapped only after it, so filters
		// see them before they become options.
		m_service.setCachedObject("SpellCheckerSessionProperties", sessionProps);
		PluginFilters.filter("SpellCheckerGetSessionProperties", m_service.getWorkspace(), m_binder, m_service);

		if (SystemUtils.m_verbose)
		{
			SystemUtils.trace(SPELLCHECKER_SECTION, "Loaded spelling session options for " + userLanguageId + ": " + sessionProps);
		}

		// Need to mapSessionOptions after PluginFilter because the options MUST be filtered first.
		return mapSessionPropertiesToSessionOptions(sessionProps);
	}

	/**
	 * Looks up the table row for the language id and loads its properties file into
	 * sessionProperties. The path is tried as given, then with the component directory in front
	 * when the row names a component. It returns true only when a file was loaded; a missing
	 * table, row or file gives false, and a read error becomes a ServiceException.
	 */
	protected boolean loadSpellingSessionProperties(String baseLanguageId, Properties sessionProperties)
		throws ServiceException, DataException
	{
        boolean wasFileLoaded = false;
		DataResultSet drset = SharedObjects.getTable(SESSION_PROPERTIES_FILE_MAP);
		if (drset != null)
		{
			int languageIdIndex = ResultSetUtils.getIndexMustExist(drset, LANGUAGE_ID_FIELD_NAME);
	        Vector vectRow = drset.findRow(languageIdIndex, baseLanguageId);
	        if (vectRow != null)
	        {
	            int filePathIndex = ResultSetUtils.getIndexMustExist(drset, FILE_PATH_FIELD_NAME);
	            String sFile = (String)vectRow.elementAt(filePathIndex);

				// Now try to load the properties file.
	            boolean bFileFound = (0 == FileUtils.checkFile(sFile, true, false));
	            // Falls back to treating filePath as relative to the directory of the component
	            // named in the row.
	            if (!bFileFound)
	            {
					FieldInfo fiCmpName = new FieldInfo();
					boolean found = drset.getFieldInfo("idcComponentName", fiCmpName);
					if (!found)
					{
						found = drset.getFieldInfo(COMPONENT_NAME_FIELD_NAME, fiCmpName);
					}
					if (found)
					{
						String cmpName = (String)vectRow.elementAt(fiCmpName.m_index);
						String sCmpDir = SSCommon.getComponentDir(cmpName);
                        sFile = sCmpDir + sFile;
                        bFileFound = (0 == FileUtils.checkFile(sFile, true, false));
					}
	            }

                if (bFileFound)
                {
                    try
                    {
                        FileUtils.loadProperties(sessionProperties, sFile);
                        wasFileLoaded = true;
                    }
                    catch (IOException e)
                    {
                        throw new ServiceException(e);
                    }
                }
            }
		}

        return wasFileLoaded;
	}

	/**
	 * Only keys found in SessionOptionMap become options; other keys are dropped. Each value goes
	 * through convertToBool with default false, so CASE_SENSTIVE_OPT=true maps the matching
	 * ProofReaderSession option to Boolean.TRUE, and an unparsable value maps to FALSE.
	 */
	protected Map mapSessionPropertiesToSessionOptions(Properties sessionProps)
		throws ServiceException, DataException
	{
    	Map map = new HashMap();
		Enumeration enumProps = sessionProps.keys();
		while ((enumProps != null) && enumProps.hasMoreElements())
		{
			String sKey = (String)enumProps.nextElement();
			Object objKey = getSessionOptionObject(sKey);
			if (objKey != null)
			{
				map.put(objKey, (StringUtils.convertToBool(sessionProps.getProperty(sKey),false))?TRUE_VALUE:FALSE_VALUE);
			}
		}
		// The map is cached and then passed through the SpellCheckerGetSessionOptions filter
		// before it is returned.
		m_service.setCachedObject("SpellCheckerSessionOptions", map);
		PluginFilters.filter("SpellCheckerGetSessionOptions", m_service.getWorkspace(), m_binder, m_service);
    	return map;
	}

	/**
	 * Linear search with a case-sensitive exact match on the name column; returns null when no
	 * entry matches.
	 */
	public static Object getSessionOptionObject(String key)
	{
		Object objRet = null;
    	int iLen = SessionOptionMap.length;
    	for (int i=0; i<iLen; ++i)
    	{
    		if (key.equals(SessionOptionMap[i][0]))
    		{
    			objRet = SessionOptionMap[i][1];
    			break;
    		}
    	}
		return objRet;
	}

	protected String getUserLanguageId()
	{
		// When the service gives no value, the system locale's language id is used, so callers
		// always get a non-null id unless that is null too.
		String languageId = (String)m_service.getLocaleResource(1);
		if (languageId == null)
		{
			languageId = LocaleResources.getSystemLocale().m_languageId;
		}
		return languageId;
	}

	/**
	 * Loads userdict.xml from the user's dictionary directory when it exists, and otherwise makes
	 * an empty dictionary for the user's locale that is not written until saveUserDictionary runs.
	 * Any failure is logged and gives null.
	 */
	public EditableDictionary getUserDictionary()
	{
		EditableDictionary dict = null;
		try
		{
			String sDir = getUserDictionaryDir();
			String fileName = sDir + STR_USER_DICTIONARY_FILENAME;
			// If user dictionary does not exist, create a new one. There is no need to save
			// it until after user updates are added.
			if (0 == FileUtils.checkFile(fileName, true, false))
	    	{
				FileInputStream inputStream = null;
				try
				{
			        inputStream = new FileInputStream(fileName);
			        dict = new EditableDictionary(inputStream);
				}
				catch (Exception e)
				{
					SystemUtils.dumpException(null, e);
				}
				finally
				{
					if (inputStream != null)
					{
				        try
				        {
				        	inputStream.close();
				        }
				        catch (Exception e)
				        {
				            SystemUtils.dumpException(null, e);
				        }
					}
				}
	    	}
			else	// create new user dictionary
			{
				Locale locale = getLocaleForUser();
				dict = new EditableDictionary(locale, new String[0]);
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
		return dict;
	}

	/**
	 * Overwrites userdict.xml in the user's dictionary directory; a failure to write or to close
	 * the stream is logged and rethrown as ServiceException.
	 */
	public void saveUserDictionary(EditableDictionary dict)
		throws ServiceException
	{
		String sDir = getUserDictionaryDir();
		String fileName = sDir + STR_USER_DICTIONARY_FILENAME;

		FileOutputStream outputStream = null;
        try
        {
            outputStream = new FileOutputStream(fileName);
            dict.save(outputStream);
        }
        catch (Exception e)
        {
            SystemUtils.dumpException(null, e);
            throw new ServiceException(e);
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                	outputStream.close();
                }
                catch (Exception e)
                {
                    SystemUtils.dumpException(null, e);
					throw new ServiceException(e);
                }
            }
        }
	}

	public String getUserDictionaryDir()
		throws ServiceException
	{
		String dirUserProfile;
		// The user name is lower-cased, so the directory does not depend on the case used at
		// login, and the dictionary subdirectory is created if it is missing.
		String name = m_service.getUserData().m_name.toLowerCase();
        dirUserProfile = UserProfileManager.makeUserProfileDirectoryNameEx(name);

		String dirDictionary = dirUserProfile + "dictionary/";
		FileUtils.checkOrCreateDirectoryWithLock(dirDictionary, 4, true);
		return dirDictionary;
	}

	/**
	 * Splits the language id at its first '.' or, if there is none, its first '-'; "en-US" becomes
	 * Locale("en", "US") and "en" becomes Locale("en"). This uses the first separator, while
	 * getSpellingSessionOptions shortens at the last one.
	 */
	public Locale getLocaleForUser()
	{
		Locale locale = null;

		String languageId = getUserLanguageId();
		int iDot = languageId.indexOf('.');
		if (iDot == -1)
		{
			iDot = languageId.indexOf('-');
		}
		if (iDot == -1)
		{
			locale = new Locale(languageId);
		}
		else
		{
			String lang = languageId.substring(0, iDot);
			String country = languageId.substring(iDot + 1);
			locale = new Locale(lang, country);
		}

		return locale;
	}
}
