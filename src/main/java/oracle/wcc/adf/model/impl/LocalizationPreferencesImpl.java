/*
 * Resolves a user's display language, formatting locale, time zone and date-time pattern, then
 * builds the date, time and number formatters and the string collator that the rest of the program
 * reads through getters. newInstance fills each missing input in a fixed order: WCC session user
 * preferences, the authenticated ADF user profile, the ADF context locale, and finally the WCC
 * configuration defaults. It then passes the result to the private constructor, which rejects a
 * null language or time zone. Short date patterns from the JVM are cached per locale and type in a
 * static map shared by all instances, with every two-to-four-letter year field widened to four
 * letters.
 */
package oracle.wcc.adf.model.impl;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.adf.share.security.identitymanagement.UserProfile;
import oracle.i18n.text.OraCollator;
import oracle.i18n.util.locale.LocaleUtil;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.User;
import oracle.wcc.adf.model.WccConfiguration;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;

public class LocalizationPreferencesImpl implements LocalizationPreferences {

	private static final WccLogger s_Logger = WccLogger.getLogger();

	/**
	 * Keys join the locale string and the DateType name, for example "en_US" + "DATE_ONLY" gives
	 * "en_USDATE_ONLY". Values are patterns whose year fields are already widened, and only
	 * patterns taken from a SimpleDateFormat are stored.
	 */
	private static final ConcurrentHashMap<String, String> s_DatePatternCache = new ConcurrentHashMap<String, String>();

	/**
	 * Built once at class load from the configuration defaults. The null formatting locale makes
	 * formatting follow the default locale, and the null pattern makes the date-time format come
	 * from getShortishDateFormat.
	 */
	static final LocalizationPreferencesImpl DEFAULT =
		new LocalizationPreferencesImpl(WccContext.getWccConfiguration().getDefaultLocale(), null, WccContext.getWccConfiguration()
		.getDefaultTimeZone(), null);

	private final Locale m_PreferredLanguage;
	private final Locale m_FormattingLocale;
	private final TimeZone m_TimeZone;
	private DateFormat m_DateTimeFormat;
	/**
	 * Stays null when the chosen date-time format is not a SimpleDateFormat.
	 */
	private String m_DateTimeFormatPattern;
	private final DateFormat m_DateFormat;
	private final DateFormat m_TimeFormat;
	private final NumberFormat m_NumberFormat;
	private final DecimalFormatSymbols m_DecimalFormatSymbols;
	private final OraCollator m_Collator;

	public static LocalizationPreferences newInstance(final Locale preferredLanguage, final Locale formattingLocale, final TimeZone timeZone) {
		// A null pattern makes newInstance look the pattern up from the session user's
		// preferences.
		return newInstance(preferredLanguage, formattingLocale, timeZone, null);
	}

	public static LocalizationPreferences newInstance(Locale preferredLanguage, final Locale formattingLocale, TimeZone timeZone,
		String dateTimeFormatPattern) {

		if (s_Logger.isLoggable(Level.FINE)) {
			s_Logger.log(Level.FINE, "LocalizationPreferencesImpl#newInstance: ",
				new Object[] {"preferredLanguage: ", preferredLanguage, ", formattingLocale: ", formattingLocale, ", timeZone: ",
				timeZone == null ? "null" : timeZone.getID(),
				", dateTimeFormatPattern: ", dateTimeFormatPattern});
		}

		// The session user is fetched only when something is missing. The formatting locale is
		// never looked up here; if it is null it stays null, and the constructor substitutes the
		// preferred language.
		if ((preferredLanguage == null) || (timeZone == null) || (dateTimeFormatPattern == null)) {

			// Consult WCC user preferences
			WccSessionImpl wccSessionImpl = WccSessionImpl.getWccSession();
			User user = wccSessionImpl.getUser(null, false);

			if (preferredLanguage == null) {

				String wccLocale = user.getDUserLanguageId();
				s_Logger.log(Level.FINE, "WCC user preferences locale string: ", new Object[] {wccLocale});

				if (wccLocale != null) {
					// Values set here win over the ADF profile below, because every later source
					// is consulted only while its value is still null.
					preferredLanguage = LocaleUtil.getLocaleFromString(wccLocale);
					s_Logger.log(Level.FINE, "WCC user preferences locale: ", new Object[] {preferredLanguage});
				}
			}

			if (timeZone == null) {

				String wccTimeZone = user.getDUserTimeZone();
				s_Logger.log(Level.FINE, "WCC user preferences time zone string: ", new Object[] {wccTimeZone});

				if (wccTimeZone != null) {
					timeZone = TimeZone.getTimeZone(wccTimeZone);
					s_Logger.log(Level.FINE, "WCC user preferences time zone: ", new Object[] {timeZone.getID()});
				}
			}

			if (dateTimeFormatPattern == null) {

				String dUserLocale = user.getDUserLocale();

				if (dUserLocale != null) {

					WccInstance wccInstance = WccContext.getWccInstance(null);
					// The user's locale ID selects a configured date-time format. A null result
					// leaves the pattern null, so the constructor falls back to the locale's short
					// format.
					dateTimeFormatPattern = ConfigurationManager.getInstance().getDateTimeFormat(wccInstance, dUserLocale);

					if (dateTimeFormatPattern != null) {
						s_Logger.log(Level.FINER, "Obtained the date time format pattern from CS for locale ID ", new Object[] {dUserLocale, ": ", dateTimeFormatPattern});
					}
				}
			}
		}

		// Consult ADFContext

		ADFContext adfc = ADFContext.getCurrent();
		SecurityContext securityCtxt = adfc.getSecurityContext();

		// The user profile is read only for authenticated users. Anonymous requests skip straight
		// to the context locale and the configured defaults.
		if (preferredLanguage == null && securityCtxt.isAuthenticated()) {
			UserProfile userProfile = securityCtxt.getUserProfile();
			String pl = userProfile.getPreferredLanguage();
			s_Logger.log(Level.FINE, "ADF UserProfile (OIM) preferred language string: ", new Object[] {pl});

			if (pl != null) {
				preferredLanguage = LocaleUtil.getLocaleFromString(pl);
				s_Logger.log(Level.FINE, "ADF UserProfile (OIM) preferred language locale: ", new Object[] {preferredLanguage});
			}
		}

		if (timeZone == null && securityCtxt.isAuthenticated()) {
			
			final UserProfile userProfile = securityCtxt.getUserProfile();
			final String tz = userProfile.getTimeZone();
			s_Logger.log(Level.FINE, "ADF UserProfile (OIM) time zone string: ", new Object[] {tz});
			if (tz != null) {
				timeZone = TimeZone.getTimeZone(tz);
				s_Logger.log(Level.FINE, "ADF UserProfile (OIM) time zone: ", new Object[] {timeZone.getID()});
			}
		}

		// For the language, the ADF context locale comes before the configuration default. Time
		// zone has no equivalent context step.
		if (preferredLanguage == null) {
			preferredLanguage = ADFContext.getCurrent().getLocale();
			s_Logger.log(Level.FINE, "ADFContext locale: ", new Object[] {preferredLanguage});
		}

		// Consult default WCC configuration
		if (preferredLanguage == null) {
			WccConfiguration wccConfig = WccContext.getWccConfiguration();
			preferredLanguage = wccConfig.getDefaultLocale();
			s_Logger.log(Level.FINE, "WccConfiguration default locale: ", new Object[] {preferredLanguage});
		}

		// This is the last source for the time zone, so any null left here comes from the
		// configuration itself.
		if (timeZone == null) {

			WccConfiguration wccConfig = WccContext.getWccConfiguration();
			timeZone = wccConfig.getDefaultTimeZone();
			s_Logger.log(Level.FINE, "WccConfiguration default time zone: ", new Object[] {timeZone.getID()});
		}

		return new LocalizationPreferencesImpl(preferredLanguage, formattingLocale, timeZone, dateTimeFormatPattern);
	}

	private LocalizationPreferencesImpl(
			final Locale preferredLanguage, final Locale formattingLocale,
			final TimeZone timeZone, String dateTimeFormatPattern) {

		// These are the only null checks on the resolved values; newInstance relies on them rather
		// than checking its own result.
		if (preferredLanguage == null) {
			throw new NullPointerException("preferredLanguage");
		}

		if (timeZone == null) {
			throw new NullPointerException("timeZone");
		}

		s_Logger.log(Level.FINE, "preferredLanguage: ",
			new Object[] {preferredLanguage, ", formattingLocale: ", formattingLocale,
			", timeZone: ", timeZone.getID(),
			", dateTimeFormatPattern: ", dateTimeFormatPattern});

		m_PreferredLanguage = preferredLanguage;
		// With no formatting locale, dates and numbers follow the display language.
		m_FormattingLocale = formattingLocale != null ? formattingLocale : preferredLanguage;
		m_TimeZone = timeZone;

		m_DateTimeFormat = null;

		// Try the specified pattern
		if (dateTimeFormatPattern != null) {

			// We treat all fields that represent years in pattern - 2-4 y's, as a year field of 4 y's.

			s_Logger.log(Level.FINER, "Pattern before transformation: ", new Object[] {dateTimeFormatPattern});
			// Example: "dd/MM/yy HH:mm" becomes "dd/MM/yyyy HH:mm", and an existing "yyyy" is
			// rewritten to itself.
			dateTimeFormatPattern = dateTimeFormatPattern.replaceAll("y{2,4}", "yyyy");
			s_Logger.log(Level.FINER, "Transformed pattern: ", new Object[] {dateTimeFormatPattern});

			try {
				// Month and day names are taken from m_FormattingLocale.
				m_DateTimeFormat = new SimpleDateFormat(dateTimeFormatPattern, m_FormattingLocale);
			}
			catch (final IllegalArgumentException exp) {
				// A malformed pattern is only logged; m_DateTimeFormat stays null and the fallback
				// below takes over.
				s_Logger.log(Level.FINE, "Invalid date/time format pattern: ", new Object[] {dateTimeFormatPattern});
			}
		}

		// If unsuccessful, try to determine a locale-specific pattern
		if (m_DateTimeFormat == null) {
			m_DateTimeFormat = getShortishDateFormat(DateType.DATE_TIME, m_FormattingLocale);
		}

		// The time zone is set after the format is chosen, so both the pattern branch and the
		// fallback branch get it.
		m_DateTimeFormat.setTimeZone(m_TimeZone);

		m_DateTimeFormatPattern = null;
		// A format built from the cache is always a SimpleDateFormat; only a custom locale
		// implementation on a cache miss leaves the pattern null.
		if (m_DateTimeFormat instanceof SimpleDateFormat) {
			m_DateTimeFormatPattern = ((SimpleDateFormat)m_DateTimeFormat).toPattern();
			s_Logger.log(Level.FINE, "WCC user preferences date time format pattern: ", new Object[] {m_DateTimeFormatPattern});
		}

		m_DateFormat = getShortishDateFormat(DateType.DATE_ONLY, m_FormattingLocale);
		m_DateFormat.setTimeZone(m_TimeZone);

		// The time format is not cached and has no year field to widen, so it is built directly in
		// SHORT style.
		m_TimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, m_FormattingLocale);
		m_TimeFormat.setTimeZone(m_TimeZone);

		m_NumberFormat = NumberFormat.getNumberInstance(m_FormattingLocale);
		m_DecimalFormatSymbols = DecimalFormatSymbols.getInstance(m_FormattingLocale);

		// Collation follows the preferred language, not the formatting locale, so sorting matches
		// the display language even when formatting differs.
		m_Collator = OraCollator.getInstance(m_PreferredLanguage);
	}

	@Override
	public Locale getPreferredLanguage() {
		return m_PreferredLanguage;
	}

	public Locale getFormattingLocale() {
		return m_FormattingLocale;
	}

	@Override
	public TimeZone getTimeZone() {
		return m_TimeZone;
	}

	public DateFormat getDateTimeFormat() {
		return m_DateTimeFormat;
	}

	public String getDateTimeFormatPattern() {
		return m_DateTimeFormatPattern;
	}

	/*
	 * The field is guaranteed to not be null.
	 */
	public DateFormat getDateFormat() {
		return m_DateFormat;
	}

	/*
	 * The field is guaranteed to not be null.
	 */
	public DateFormat getTimeFormat() {
		return m_TimeFormat;
	}

	public NumberFormat getNumberFormat() {
		return m_NumberFormat;
	}

	public DecimalFormatSymbols getDecimalFormatSymbols() {
		return m_DecimalFormatSymbols;
	}

	@Override
	public Comparator<String> getStringComparator() {
		return m_Collator;
	}

	@Override
	public String toString() {
		// Only the language, formatting locale and time zone are shown; the formats are left out.
		return super.toString() + "(preferredLanguage=" + m_PreferredLanguage + ", formattingLocale=" + m_FormattingLocale + ", timeZone=" +
			m_TimeZone.getID() + ")";
	}

	private static enum DateType {
		DATE_ONLY, DATE_TIME
	};

	/**
	 * Returns a new DateFormat on every call, so callers can each set their own time zone without
	 * affecting others or the cache.
	 */
	private static DateFormat getShortishDateFormat(final DateType type, final Locale locale) {
		assert type == DateType.DATE_ONLY || type == DateType.DATE_TIME;
		assert locale != null;

		final String cacheKey = locale.toString() + type.toString();
		DateFormat dateFormat;

		String pattern = s_DatePatternCache.get(cacheKey);
		if (pattern == null) {

			s_Logger.log(Level.FINER, "Date format pattern cache miss: ", new Object[] {locale, " ", type});
			// On a miss, the JVM's SHORT style is used: date only, or date plus time.
			dateFormat = (type == DateType.DATE_ONLY) ? DateFormat.getDateInstance(DateFormat.SHORT, locale) : DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT, locale);

			if (dateFormat instanceof SimpleDateFormat) {
				final SimpleDateFormat sdf = (SimpleDateFormat)dateFormat;

				pattern = sdf.toPattern();

				// We treat all fields that represent years in pattern - 2-4 y's, as a year field of 4 y's.
				s_Logger.log(Level.FINER, "Pattern before transformation: ", new Object[] {pattern});
				pattern = pattern.replaceAll("y{2,4}", "yyyy");
				s_Logger.log(Level.FINER, "Transformed pattern: ", new Object[] {pattern});
				// The widened pattern is re-applied, so this returned instance matches what later
				// cache hits rebuild.
				sdf.applyPattern(pattern);

				// If two threads miss on the same key, both compute the same pattern and the later
				// put overwrites the earlier one.
				s_DatePatternCache.put(cacheKey, pattern);
			} else {
				// Non-SimpleDateFormat results are never cached, so every later call for that
				// locale and type misses again and keeps the unwidened format.
				s_Logger.log(Level.FINER, "Custom DateFormat implementation detected: ",
					new Object[] {dateFormat.getClass().getName(), " ", dateFormat});
			}
		} else {
			s_Logger.log(Level.FINER, "Date format pattern cache hit: ", new Object[] {locale, " ", type, " ", pattern});
			// The format is rebuilt from the cached pattern with the same locale, so symbols match
			// those produced on the miss path.
			dateFormat = new SimpleDateFormat(pattern, locale);
		}

		assert dateFormat != null;
		return dateFormat;
	}
}
