/*
 * A document field value as the document page edits it: the value of the document's field, set
 * from the page's input converted to the field's type (whole numbers, decimals to the field's
 * scale, dates), and shown as text in the user's locale and time zone.
 */
package oracle.imaging.ui.document;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.imaging.Document;
import oracle.imaging.FieldType;

public class DocumentFieldValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DocumentBean parent;
    private final Document.FieldValue fieldValue;
    private final Locale locale;
    private final int scale;
    private final TimeZone timeZone;

    public DocumentFieldValue(DocumentBean parent, Document.FieldValue fieldValue, Locale locale) {
        this(parent, fieldValue, locale, 0, null);
    }

    public DocumentFieldValue(DocumentBean parent, Document.FieldValue fieldValue, Locale locale, int scale) {
        this(parent, fieldValue, locale, scale, null);
    }

    public DocumentFieldValue(DocumentBean parent, Document.FieldValue fieldValue, Locale locale, TimeZone timeZone) {
        this(parent, fieldValue, locale, 0, timeZone);
    }

    private DocumentFieldValue(DocumentBean parent, Document.FieldValue fieldValue, Locale locale, int scale,
                               TimeZone timeZone) {
        this.parent = parent;
        this.fieldValue = fieldValue;
        this.locale = (locale == null) ? Locale.getDefault() : locale;
        this.scale = scale;
        this.timeZone = (timeZone == null) ? TimeZone.getDefault() : timeZone;
    }

    /** The document's field value the page edits. */
    public Document.FieldValue getDocumentFieldValue() {
        return fieldValue;
    }

    public DocumentBean getParent() {
        return parent;
    }

    public Object getValue() {
        return fieldValue.getValue();
    }

    /** Takes the page's input as a value of the field's type; empty input clears the value. */
    public void setValue(Object value) {
        if (value == null || "".equals(value)) {
            fieldValue.setValue(null);
            return;
        }
        FieldType type = (fieldValue.getType() == null) ? FieldType.TEXT : fieldValue.getType();
        switch (type) {
            case NUMBER:
                fieldValue.setValue(value instanceof Number ? ((Number)value).longValue() : Long.valueOf(value.toString().trim()));
                break;
            case DECIMAL:
                fieldValue.setValue(new BigDecimal(value.toString().trim()).setScale(scale, BigDecimal.ROUND_HALF_UP));
                break;
            case DATE:
            case DATETIME:
                fieldValue.setValue(value instanceof Date ? value : java.sql.Timestamp.valueOf(value.toString().trim()));
                break;
            default:
                fieldValue.setValue(value.toString());
        }
    }

    /** The value as the user reads it: numbers and dates formatted for the user's locale and time zone. */
    public String getDisplayValue() {
        Object value = fieldValue.getValue();
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            DateFormat format = (fieldValue.getType() == FieldType.DATE) ? DateFormat.getDateInstance(DateFormat.SHORT, locale)
                : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            format.setTimeZone(timeZone);
            return format.format((Date)value);
        }
        if (value instanceof Number) {
            NumberFormat format = NumberFormat.getNumberInstance(locale);
            format.setMinimumFractionDigits(fieldValue.getType() == FieldType.DECIMAL ? scale : 0);
            format.setMaximumFractionDigits(fieldValue.getType() == FieldType.DECIMAL ? scale : 0);
            return format.format(value);
        }
        return value.toString();
    }
}
