/*
 * Holds one revision's id, label, author and date. All four are final fields, set once by the
 * constructor and returned as stored.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

/** A revision on a document's timeline, as its hover card shows it. */
public class HoveredRevisionItem implements Serializable
{
  private final BigInteger m_DID;
  private final String m_RevLabel;
  private final String m_Author;
  /**
   * The getter returns the caller's own Date object, so a later change to it shows here.
   */
  private final Date m_InDate;

  public HoveredRevisionItem(BigInteger dID, String revLabel, String author, Date inDate)
  {
    m_DID = dID;
    m_RevLabel = revLabel;
    m_Author = author;
    m_InDate = inDate;
  }

  public BigInteger getDID()
  {
    return m_DID;
  }

  public String getRevLabel()
  {
    return m_RevLabel;
  }

  public String getAuthor()
  {
    return m_Author;
  }

  public Date getInDate()
  {
    return m_InDate;
  }
}
