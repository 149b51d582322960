/*
 * Converts between SearchValue objects and the plain Java values used by the search builder UI,
 * and renders a SearchValue as display text. Each getter checks the value's type tag and returns a
 * default (null, an empty string or zero) when the value is absent or has another type, so callers
 * can ask for any form without testing the type first. Each setter wraps its argument in a new
 * SearchValue with a fixed type tag. getSearchValueAsString combines the getters with the locale,
 * time zone and resource strings given to the constructor to build localized text. It chooses the
 * format by the condition's dialog value type first and by the stored value type second.
 */
package oracle.imaging.ui.search;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.imaging.Search;
import oracle.imaging.SearchValue;
import oracle.imaging.ui.common.NlsHelpers;
import oracle.imaging.ui.resources.ResourceStrings;

/**
 * Utility class for accessing fields within a SearchValue object. This
 * class extracts the data from a Search value and returns the data in the 
 * requested format. It also does the reverse, converting the data to the
 * appropriate SearchValue type.
 * 
 *
 */
public class SearchValueConverter {
    /**
     * Used to format decimals, dates and relative-day counts in getSearchValueAsString.
     */
    private Locale locale;
    /**
     * Supplies the labels for parameter, current-user and relative-date conditions.
     */
    private transient ResourceStrings resourceStrings;
    /**
     * Dates are rendered in this zone, so the same stored instant may show a different calendar
     * day for users in different zones.
     */
    private TimeZone userTimeZone;
    
    
    /**
     * Constructor. builds an object that will accomplish the search value conversions. 
     *
     * @param locale locale of the user, required for message formatting
     * @param resourceStrings  string customized for the locale, used for the display labels
     * @param userTimeZone Time Zone of the user, required to display search date objects
     */
    public SearchValueConverter(Locale locale, ResourceStrings resourceStrings, TimeZone userTimeZone){
        this.locale = locale;
        this.resourceStrings = resourceStrings;
        this.userTimeZone = userTimeZone;
    }
    
    /**
     * Get the date from the SearchValue object
     * @param searchValue
     * @return the date, or null if the SearchValue is not a date value
     */
    public Date getSearchValueDate(SearchValue searchValue) {
        // DATE and DATETIME values both carry a java.util.Date, so one getter serves both types;
        // any other type yields null.
        if(searchValue != null && 
                (searchValue.getSearchValueType() ==  SearchValue.Type.DATE ||
                 searchValue.getSearchValueType() ==  SearchValue.Type.DATETIME )){
            return (Date)searchValue.getValue();
        }
        return null;
    }
    
    /**
     * Set the date into the SearchValue object
     * @param date
     */
    public SearchValue setSearchValueDate(Date date){
        // Always tags the value as DATE, so a date read from a DATETIME value and written back
        // through here becomes DATE.
        return new SearchValue(SearchValue.Type.DATE, date);
    }
    
    /**
     * Get the text string from the SearchValue object
     * @param searchValue
     * 
     * @return the text, or an empty string if there is none
     */
    public String getSearchValueText(SearchValue searchValue){
        // Starts empty so that null input, non-TEXT values and TEXT values with no payload all
        // yield "" and never null.
        String searchStringValue = "";
        if(searchValue != null &&
                searchValue.getSearchValueType() == SearchValue.Type.TEXT &&
                searchValue.getValue() != null){
            searchStringValue = (String)searchValue.getValue();
        }
        return searchStringValue == null ? "" : searchStringValue;
    }
    
    /**
     * Set the text string into the SearchValue object
     * 
     * @param searchValueText
     */
    public SearchValue setSearchValueText(String searchValueText){
        return new SearchValue(SearchValue.Type.TEXT, searchValueText);
    }
    
    /**
     * Get the number of days from this day (today is zero) from the SearchValue object
     *
     * @param searchValue
     *
     * @return the number of days, or zero if there is none
     */
    public int getSearchValueNow(SearchValue searchValue){
        // Zero stands both for today and for no value, so callers cannot tell a missing relative
        // date from today.
        Integer searchIntegerValue = 0;
        if(searchValue != null &&
                (searchValue.getSearchValueType() == SearchValue.Type.RELATIVEDATE ||
                 searchValue.getSearchValueType() == SearchValue.Type.RELATIVEDATETIME) &&
                 searchValue.getValue() != null){
            searchIntegerValue = (Integer)searchValue.getValue();
        }
        return searchIntegerValue;
    }

    /**
     * Set the number of days from this day (today is zero) into the SearchValue object
     * @param searchValueNow
     */
    public SearchValue setSearchValueNow(int searchValueNow){
        // Always tags the value as RELATIVEDATE, never RELATIVEDATETIME.
        return new SearchValue(SearchValue.Type.RELATIVEDATE, Integer.valueOf(searchValueNow));
    }
    
    /**
     * Get the number from the SearchValue object
     *
     * @param searchValue
     * 
     * @return the number, or zero if there is none
     */
    public int getSearchValueNumber(SearchValue searchValue){
        // Unlike the relative-date getter, a null payload passes the guard and is turned into zero
        // by the final null check; the result is the same.
        Integer searchIntegerValue = 0;
        if(searchValue != null &&
                searchValue.getSearchValueType() == SearchValue.Type.NUMBER){
            searchIntegerValue = (Integer)searchValue.getValue();
        }
        return searchIntegerValue == null ? 0 : searchIntegerValue;
    }

    /**
     * Set the number into the SearchValue object
     * @param searchValueNumber
     */
    public SearchValue setSearchValueNumber(int searchValueNumber){
        return new SearchValue(SearchValue.Type.NUMBER, Integer.valueOf(searchValueNumber));
    }
    
    /**
     * Get the decimal number from the SearchValue object
     *
     * @param searchValue
     * 
     * @return the decimal number, or null if the SearchValue is not a decimal value
     */
    public BigDecimal getSearchValueDecimal(SearchValue searchValue){
        // Returns null for null input or a non-DECIMAL value, whereas the integer getters return
        // zero in that case.
        BigDecimal searchValueBigDecimal = null;
        if(searchValue != null &&
                searchValue.getSearchValueType() == SearchValue.Type.DECIMAL){
            searchValueBigDecimal = (BigDecimal)searchValue.getValue();
        }
        return searchValueBigDecimal;
    }
    
    /**
     * Set the decimal number into the SearchValue object
     *
     * @param searchValueDecimal
     */
    public SearchValue setSearchValueDecimal(BigDecimal searchValueDecimal){
        return new SearchValue(SearchValue.Type.DECIMAL, searchValueDecimal);
    }

    /**
     * Returns the display value of the SearchValue object as a string. This is an appropriately formatted
     * display value of the SearchValue indicated.
     *
     * @param searchValue The SearchValue object of the desired value
     * @param dialogValueType The type of dialog value
     * @param scale The number of digits displayed to the right of the decimal point
     * @param parameterDefinition input parameter definition information
     * @return string representing the SearchValue object
     */
    public String getSearchValueAsString(SearchValue searchValue, SearchBuilderCondition.DialogValueType dialogValueType, Integer scale, Search.ParameterDefinition parameterDefinition) {

        // Returned unchanged when searchValue is null or when no case matches, for example a
        // STATIC condition whose stored value type has no case below.
        String valueString = "";
        
        // If searchValue is null, we're just going to return an empty string. This is valid if the
        // user hasn't selected a file folder field, but has selected an
        // operator. For example, the "Is Empty" operator requires no value.
        if (searchValue != null) {
            // At this point values should have valid data.
            switch (dialogValueType) {
                // A STATIC condition holds a literal, so the stored value type decides the format;
                // types without a case leave the string empty.
                case STATIC:
                    SearchValue.Type searchValueType = searchValue.getSearchValueType();
                    switch (searchValueType) {
                        case TEXT:
                            valueString = getSearchValueText(searchValue);
                            break;
                        case NUMBER:
                            // Uses plain Integer.toString, so integers are not locale-formatted,
                            // unlike decimals and relative-day counts: 1234 shows as "1234".
                            valueString =  Integer.toString(getSearchValueNumber(searchValue));
                            break;
                        case DECIMAL:
                            valueString = NlsHelpers.convertDecimalToString(locale, getSearchValueDecimal(searchValue), scale);
                            break;
                        case DATE:
                            valueString = NlsHelpers.convertDateToString(locale,
                                                                         userTimeZone,
                                                                         getSearchValueDate(searchValue),
                                                                         1);
                            break;
                        case DATETIME:
                            valueString = NlsHelpers.convertDateTimeToString(locale,
                            												 userTimeZone,
                                                                             getSearchValueDate(searchValue),
                                                                             1,
                                                                             2);
                            break;
                    }
                    break;
                // Parameter conditions show a label followed by the parameter's name instead of
                // any stored value, so parameterDefinition must be non-null for these two types.
                case PARAM:
                case NEWPARAM:
                    valueString = (resourceStrings.getSearchString("CONDITIONS_LABEL_PARAM") + " " + 
                    		parameterDefinition.getName());
                    break;
                case CURRENTUSER:
                    // Current-user conditions show a fixed label whatever value is stored.
                    valueString = resourceStrings.getSearchString("STATIC_VALUE_USER");
                    break;
                case RELATIVEDATE:
                    // The sign gives the direction: a positive count means days ahead, a negative
                    // count means days back, and zero means now.
                    int searchValueNow = getSearchValueNow(searchValue);
                    
                    if (searchValueNow == 0) {
                        valueString = resourceStrings.getSearchString("SEARCH_VALUE_NOW");
                    } else {
                        // Only the magnitude is formatted and the direction goes into the label:
                        // -3 becomes "3" followed by the days-ago label, and 5 becomes "5"
                        // followed by the days-from-today label.
                        String searchValueNowString = NlsHelpers.convertIntToString(locale, Math.abs(searchValueNow));
                        
                        if (searchValueNow > 0) {
                            valueString = searchValueNowString + " " + resourceStrings.getSearchString("SEARCH_VALUE_DAYS_FROM_TODAY");
                        } else {
                            valueString = searchValueNowString + " " + resourceStrings.getSearchString("SEARCH_VALUE_DAYS_AGO");
                        }
                    }

                    break;
            }
        }

        return valueString;
    }
        
    
}
