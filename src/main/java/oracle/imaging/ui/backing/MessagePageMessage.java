/*
 * The message the session's message page (CommonUserMessage.jspx) shows: its text, title, kind
 * and the exception behind it.
 */
package oracle.imaging.ui.backing;

/**
 * A holder the message page reads through its getters. Only the message type can change after
 * construction.
 */
public class MessagePageMessage
{
    public enum MessageType { INFORMATION, ERROR }

    private String message;
    private String title;
    private Exception exception;
    /**
     * Every constructor leaves the type as INFORMATION, so an error message needs
     * setMessageType(ERROR) afterwards.
     */
    private MessageType messageType = MessageType.INFORMATION;

    /**
     * Leaves message, title and exception null.
     */
    public MessagePageMessage()
    {
    }

    public MessagePageMessage(String message, String title)
    {
        this.message = message;
        this.title = title;
    }

    public MessagePageMessage(String message, String title, Exception exception)
    {
        // Chains to the two-argument constructor so text and title are set in one place.
        this(message, title);
        this.exception = exception;
    }

    public String getMessage()
    {
        return message;
    }

    public String getTitle()
    {
        return title;
    }

    public Exception getException()
    {
        return exception;
    }

    public MessageType getMessageType()
    {
        return messageType;
    }

    public void setMessageType(MessageType messageType)
    {
        this.messageType = messageType;
    }

    /**
     * True only for ERROR; a boolean the page can test directly.
     */
    public boolean getIsError()
    {
        return messageType == MessageType.ERROR;
    }
}
