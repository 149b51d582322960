package oracle.wcc.adf.vc.intg;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;

/**
 * What the web views' task flow hands back to the application that embeds it (its page flow's
 * wccReturnValueBean): the documents, folders or items the user picked, and the pin of the page
 * the user ended on.
 */
public class ReturnValueBean implements Serializable
{
  /** A picked item. */
  public abstract static class Item implements Serializable
  {
  }

  /** A picked document: its content id, revision id and file name. */
  public static class Document extends Item
  {
    private final String m_DDocName;
    private final BigInteger m_DID;
    private final String m_DOriginalName;

    public Document(String dDocName, BigInteger dID, String dOriginalName)
    {
      m_DDocName = dDocName;
      m_DID = dID;
      m_DOriginalName = dOriginalName;
    }

    public String getDDocName()
    {
      return m_DDocName;
    }

    public BigInteger getDID()
    {
      return m_DID;
    }

    public String getDOriginalName()
    {
      return m_DOriginalName;
    }

    public String toString()
    {
      return "Document " + m_DDocName + " " + m_DID + " " + m_DOriginalName;
    }
  }

  /** A picked folder: its name and GUID. */
  public static class Folder extends Item
  {
    private final String m_FFolderName;
    private final String m_FFolderGUID;

    public Folder(String fFolderName, String fFolderGUID)
    {
      m_FFolderName = fFolderName;
      m_FFolderGUID = fFolderGUID;
    }

    public String getFFolderName()
    {
      return m_FFolderName;
    }

    public String getFFolderGUID()
    {
      return m_FFolderGUID;
    }

    public String toString()
    {
      return "Folder " + m_FFolderName + " " + m_FFolderGUID;
    }
  }

  private List<Document> m_SelectedDocuments;
  private List<Folder> m_SelectedFolders;
  private List<Item> m_SelectedItems;
  private String m_WccPin;

  public List<Document> getSelectedDocuments()
  {
    return m_SelectedDocuments;
  }

  public void setSelectedDocuments(List<Document> selectedDocuments)
  {
    m_SelectedDocuments = selectedDocuments;
  }

  public List<Folder> getSelectedFolders()
  {
    return m_SelectedFolders;
  }

  public void setSelectedFolders(List<Folder> selectedFolders)
  {
    m_SelectedFolders = selectedFolders;
  }

  public List<Item> getSelectedItems()
  {
    return m_SelectedItems;
  }

  public void setSelectedItems(List<Item> selectedItems)
  {
    m_SelectedItems = selectedItems;
  }

  public String getWccPin()
  {
    return m_WccPin;
  }

  public void setWccPin(String wccPin)
  {
    m_WccPin = wccPin;
  }
}
