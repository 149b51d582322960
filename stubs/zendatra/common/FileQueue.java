/*
 * Stand-in of the host server core: queues of messages kept in files of one directory. A queue
 * is the file QUEUE.queue: one line a message, "id<TAB>state<TAB>reserveTime<TAB>message" in the
 * order appended; a message's state is 1 while it waits and 2 while a worker holds it reserved.
 * Each operation reads and writes the file under a lock on the directory, so reserve and release
 * have nothing to add here. A reservation lapses when not continued within
 * ReservationTimeout (default 2 minutes).
 */
package zendatra.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileQueue
{
  protected static Map<String, Object> m_locks = new ConcurrentHashMap<>();
  protected String m_dir;
  protected Object m_lock;

  public FileQueue(String dir)
  {
    m_dir = FileUtils.directorySlashes(dir);
    new File(m_dir).mkdirs();
    m_lock = m_locks.computeIfAbsent(new File(m_dir).getAbsolutePath(), k -> new Object());
  }

  public void reserve()
  {
  }

  public void release()
  {
  }

  protected long reservationTimeout()
  {
    return zendatra.shared.SharedObjects.getEnvironmentInt("ReservationTimeout", 120) * 1000L;
  }

  protected List<String[]> read(String queue) throws IOException
  {
    List<String[]> list = new ArrayList<>();
    File f = new File(m_dir + queue + ".queue");
    if (f.exists())
    {
      for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
      {
        if (!line.isEmpty())
        {
          list.add(line.split("\t", 4));
        }
      }
    }
    return list;
  }

  protected void write(String queue, List<String[]> list) throws IOException
  {
    StringBuilder text = new StringBuilder();
    for (String[] m : list)
    {
      text.append(String.join("\t", m)).append('\n');
    }
    File tmp = new File(m_dir + queue + ".queue.tmp");
    Files.write(tmp.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    Files.move(tmp.toPath(), new File(m_dir + queue + ".queue").toPath(),
      java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  protected boolean isReservedNow(String[] m)
  {
    return m[1].equals("2") && System.currentTimeMillis() - Long.parseLong(m[2]) < reservationTimeout();
  }

  protected String fill(String[] m, FileMessageHeader header)
  {
    if (header != null)
    {
      header.m_id = m[0];
      header.m_state = isReservedNow(m) ? 2 : 1;
      header.m_reserveTime = Long.parseLong(m[2]);
    }
    return m[3];
  }

  public void appendMessage(String queue, String id, String msg) throws IOException
  {
    synchronized (m_lock)
    {
      List<String[]> list = read(queue);
      list.add(new String[] {id, "1", "0", msg.replace("\n", " ").replace("\t", " ")});
      write(queue, list);
    }
  }

  /** The first message not reserved by a worker, reserved now when asked; null when there is none. */
  public String getFirstAvailableMessage(String queue, boolean reserve, FileMessageHeader header) throws IOException
  {
    synchronized (m_lock)
    {
      List<String[]> list = read(queue);
      for (String[] m : list)
      {
        if (!isReservedNow(m))
        {
          if (reserve)
          {
            m[1] = "2";
            m[2] = String.valueOf(System.currentTimeMillis());
            write(queue, list);
          }
          return fill(m, header);
        }
      }
      return null;
    }
  }

  /** The message of the id, reserved now when asked; null when the queue lacks it. */
  public String findMessage(String queue, String id, boolean reserve, FileMessageHeader header) throws IOException
  {
    synchronized (m_lock)
    {
      List<String[]> list = read(queue);
      for (String[] m : list)
      {
        if (m[0].equals(id))
        {
          if (reserve)
          {
            m[1] = "2";
            m[2] = String.valueOf(System.currentTimeMillis());
            write(queue, list);
          }
          return fill(m, header);
        }
      }
      return null;
    }
  }

  public String getMessageByIndex(int index, String queue, FileMessageHeader header, boolean reserve) throws IOException
  {
    synchronized (m_lock)
    {
      List<String[]> list = read(queue);
      if (index < 0 || index >= list.size())
      {
        return null;
      }
      return findMessage(queue, list.get(index)[0], reserve, header);
    }
  }

  /** Renews the reservation of the message; false when the queue no longer holds it. */
  public boolean continueReservation(String queue, FileMessageHeader header) throws IOException
  {
    synchronized (m_lock)
    {
      List<String[]> list = read(queue);
      for (String[] m : list)
      {
        if (m[0].equals(header.m_id))
        {
          m[1] = "2";
          m[2] = String.valueOf(System.currentTimeMillis());
          write(queue, list);
          return true;
        }
      }
      return false;
    }
  }

  /** Removes the message; false when the queue did not hold it. */
  public boolean deleteMessage(String queue, String id) throws IOException
  {
    synchronized (m_lock)
    {
      List<String[]> list = read(queue);
      boolean removed = list.removeIf(m -> m[0].equals(id));
      write(queue, list);
      return removed;
    }
  }

  public int getCount(String queue) throws IOException
  {
    synchronized (m_lock)
    {
      return read(queue).size();
    }
  }

  public boolean isQueueEmpty(String queue) throws ServiceException
  {
    try
    {
      return getCount(queue) == 0;
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csQueueReadError", null, m_dir + queue));
    }
  }
}
