/*
 * A machine and port of a repository server. Secondary servers are kept in a connection's details
 * as one string, "addr=machine:port" entries joined by ';' (as a connection URI's addr
 * parameters give them).
 */
package oracle.imaging.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one repository server address as a machine with an optional port, compared and hashed only
 * by its machine:port authority, so two addresses of different types are equal when their
 * authorities match. parseMachines turns a ';'-joined string of entries, each optionally prefixed
 * "addr=", into a list. createPersistenceString writes a list back in the form parseMachines
 * reads.
 */
public class MachinePort
{
  public static enum Type
  {
    PRIMARY, SECONDARY
  }

  private static final String PREFIX = "addr=";

  private final String machineName;
  private final String port;
  private final Type type;

  public MachinePort(String machineName, String port, Type type)
  {
    this.machineName = machineName;
    this.port = port;
    this.type = type;
  }

  public String getMachineName()
  {
    return machineName;
  }

  public String getPort()
  {
    return port;
  }

  /** The machine and port as an address authority, machine:port. */
  public String getAuthority()
  {
    return (port == null) ? machineName : machineName + ":" + port;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof MachinePort && getAuthority().equals(((MachinePort) o).getAuthority());
  }

  @Override
  public int hashCode()
  {
    return getAuthority().hashCode();
  }

  @Override
  public String toString()
  {
    return getAuthority();
  }

  /**
   * The value must not be null, since split is called on it directly.
   */
  public static List<MachinePort> parseMachines(Type type, String value)
  {
    List<MachinePort> machines = new ArrayList<MachinePort>();
    for (String entry : value.split(";"))
    {
      String address = entry.trim();
      if (address.startsWith(PREFIX))
      {
        address = address.substring(PREFIX.length());
      }
      // Blank entries, such as one after a trailing ';' or a bare "addr=", are skipped.
      if (address.isEmpty())
      {
        continue;
      }
      // Splitting at the last colon turns "addr=host:4444" into machine "host" and port "4444",
      // and "a:b:4444" into machine "a:b"; an entry with no colon gets a null port.
      int colon = address.lastIndexOf(':');
      machines.add(colon < 0 ? new MachinePort(address, null, type)
        : new MachinePort(address.substring(0, colon), address.substring(colon + 1), type));
    }
    return machines;
  }

  public static String createPersistenceString(Type type, List<MachinePort> machines)
  {
    StringBuilder sb = new StringBuilder();
    for (MachinePort m : machines)
    {
      if (sb.length() > 0)
      {
        sb.append(';');
      }
      // The type is not written out, so whoever parses the string supplies it again.
      sb.append(PREFIX).append(m.machineName);
      if (m.port != null)
      {
        sb.append(':').append(m.port);
      }
    }
    return sb.toString();
  }
}
