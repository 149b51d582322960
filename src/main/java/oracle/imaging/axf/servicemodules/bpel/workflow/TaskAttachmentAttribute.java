/*
 * An attachment of a workflow task: its name and the address of the attached content (for an
 * imaging document, a URL with its DocumentId).
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.io.Serializable;

import oracle.bpel.services.workflow.task.model.AttachmentType;

public class TaskAttachmentAttribute implements Serializable
{
  private final String name;
  private final String attachmentURI;

  public TaskAttachmentAttribute(AttachmentType attachment)
  {
    this(attachment.getName(), attachment.getURI());
  }

  public TaskAttachmentAttribute(String name, String attachmentURI)
  {
    this.name = name;
    this.attachmentURI = attachmentURI;
  }

  public String getName()
  {
    return name;
  }

  public String getAttachmentURI()
  {
    return attachmentURI;
  }
}
