/*
 * Holds a note annotation placed at a point. Its text is stored as escaped HTML, alongside a
 * rotation and a positive note id. Every value passed to setNoteText goes through
 * sanitizeNoteText. That method first reduces any markup to plain text with getPlainNoteText, then
 * escapes it with escapeHtml, turns newlines into <br/> and wraps the result in an html/body
 * shell. The class uses field access for JAXB, so noteText filled in by unmarshalling skips that
 * path. equals and validate extend the inherited checks with the id, rotation and text.
 */
package oracle.external.annots;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The NoteAnnot Class contains information on the note annotation to be rendered on the Image.
 * It is implemented using <code>PointBaseAnnot</code> and overriding inherited methods.
 */
@XmlRootElement(name = "noteAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class NoteAnnot extends PointBaseAnnot implements Serializable {	   
	private static final long serialVersionUID = 1L;
    private static final String NOTE_HTML_PREFIX = "<html><body>";
    private static final String NOTE_HTML_SUFFIX = "</body></html>";
	protected String noteText;
    protected int rotationValue = 0;
    protected long noteId = 0;

    /**
    * <p>Default Constructor of NoteAnnot object.</p>
    *
    * */
    public NoteAnnot() {
        super.annType = AnnotationType.NOTE;
    }

  /**
    * <p>Set the opacity of the Note annotation.</p>
    * @param newOpacity stores the opacity of the Note annotation
    */
	public void setOpacity(int newOpacity) {
        opacity = newOpacity;
    }

   /**
    * <p>Set the text content in the Note annotation</p>
    * @param newNoteText stores the Note Text content of the NoteAnnot instance
    *
    */
	public void setNoteText(String newNoteText) {
		// Null stays null. Any other input, even an empty string, is stored wrapped in the HTML
		// prefix and suffix, so noteText read back is always HTML rather than plain text.
		this.noteText = sanitizeNoteText(newNoteText);
	}
    /**
    * <p>Get the text content in the Note annotation</p>
    *
    * @return  String of Note Text content
    */
    public String getNoteText() {
        return noteText;
    }

    /**
     * Example: "<p>A &amp; B</p><br>C" becomes plain "A & B\n\nC", then escaped "A &amp; B\n\nC",
     * then "<html><body>A &amp; B<br/><br/>C</body></html>". Sanitizing that output again gives
     * the same string.
     */
    public static String sanitizeNoteText(String noteText) {
        if (null == noteText) {
            return null;
        }

        // Stripping markup before escaping means tags in the input are either dropped or turned
        // into line breaks; they never survive as escaped literal tags.
        String plainText = getPlainNoteText(noteText);
        String escapedText = escapeHtml(plainText);
        escapedText = escapedText.replace("\n", "<br/>");
        return NOTE_HTML_PREFIX + escapedText + NOTE_HTML_SUFFIX;
    }

    /**
     * Returns an empty string for null, unlike sanitizeNoteText. Line-break and block-closing tags
     * become newlines and list items become "- " before all remaining tags are dropped. Entities
     * are decoded only after tag removal, so a decoded "<" is not mistaken for the start of a tag.
     */
    public static String getPlainNoteText(String noteText) {
        if (null == noteText) {
            return "";
        }

        String plainText = noteText;
        plainText = plainText.replaceAll("(?i)<\\s*br\\s*/?\\s*>", "\n");
        plainText = plainText.replaceAll("(?i)</\\s*(div|p|li|tr|table|ul|ol|h[1-6])\\s*>", "\n");
        plainText = plainText.replaceAll("(?i)<\\s*li\\b[^>]*>", "- ");
        plainText = plainText.replaceAll("(?is)<[^>]+>", "");
        plainText = unescapeHtml(plainText);
        // Normalises CRLF and lone CR to LF and a literal non-breaking space to a space, then
        // trims leading and trailing whitespace, including newlines produced by trailing block
        // tags.
        plainText = plainText.replace("\r\n", "\n").replace('\r', '\n').replace('\u00A0', ' ').trim();
        return plainText;
    }

    private static String escapeHtml(String value) {
        String escapedValue = value;
        // & is replaced first. Replacing it later would also rewrite the & of the &lt;, &gt;,
        // &quot; and &#39; entities produced below into &amp;.
        escapedValue = escapedValue.replace("&", "&amp;");
        escapedValue = escapedValue.replace("<", "&lt;");
        escapedValue = escapedValue.replace(">", "&gt;");
        escapedValue = escapedValue.replace("\"", "&quot;");
        escapedValue = escapedValue.replace("'", "&#39;");
        return escapedValue;
    }

    private static String unescapeHtml(String value) {
        String unescapedValue = value;
        unescapedValue = unescapedValue.replace("&lt;", "<");
        unescapedValue = unescapedValue.replace("&gt;", ">");
        unescapedValue = unescapedValue.replace("&quot;", "\"");
        unescapedValue = unescapedValue.replace("&#39;", "'");
        unescapedValue = unescapedValue.replace("&nbsp;", " ");
        // &amp; is decoded last, so input such as &amp;lt; becomes the literal text &lt; rather
        // than being decoded twice into <.
        unescapedValue = unescapedValue.replace("&amp;", "&");
        return unescapedValue;
    }
   /**
    * <p>Set the Note ID of the NOTE annotation.</p>
    * @param newnoteId stores the Note Id of the NoteAnnot instance
    *
    */
	public void setNoteId(long newnoteId) {
		// validate requires this id to be greater than zero, and the field starts at 0, so it must
		// be set before validation passes.
		this.noteId = newnoteId;
	}
    /**
    * <p>Get the Note ID of the Note annotation.</p>
    *
    * @return long of Note ID of NoteAnnot.
    */
	public long getNoteId() {
		return this.noteId;
	}
  /**
    * <p>Set the Rotation of the Note annotation</p>
    * @param rotationValue stores the Rotation degree of the Note annotation
    *
    */
    public void setRotationValue(int rotationValue) {
        this.rotationValue = rotationValue;
    }
    /**
    * <p>Get the Rotation of the Note annotation</p>
    *
    * @return int of Rotation Value of Note.
    */
    public int getRotationValue() {
        return rotationValue;
    }

    /**
     * <p>Returns true when other object contains the same annotation points as
     * this object.</p>
     *
     * @param other an object to be compared with this object
     * @return true if the other object contains the same annotation like this
     *          Object otherwise false.
     */
    @Override
    public boolean equals(Object other) {
        boolean same = false;
        if (other instanceof NoteAnnot) {
            NoteAnnot annot = (NoteAnnot) other;
            if (super.equals(annot)) {
                // Rotation and id must match once the inherited comparison has succeeded.
                same = (this.rotationValue == annot.rotationValue
                        && this.noteId == annot.noteId);
                if (same){
                    // Texts must also match. A null text equals only another null text.
                    same = (null == this.noteText) ? null == annot.noteText
                            : this.noteText.equals(annot.noteText);
                }
            }
        }
        return same;
    }

    /**
    * Validates that this annotation has a note ID and note text.
    *
    * @throws  AnnotValidateException if any of the annot are invalid
    */
    @Override
	public void validate() throws AnnotValidateException {
        super.validate();
        // Text set through setNoteText is never empty, because even "" is wrapped. The emptiness
        // check therefore only fails for text that was never set or that arrived empty through
        // field binding.
        if (0 < this.noteId &&
            null != this.noteText && !this.noteText.isEmpty()) {
            return;
        }
        throw new AnnotValidateException();
    }

}
