/*
 * Which server of a content server connection a request goes to: the connection's machine and
 * port first, then its pool of secondaries (repository.secondaries, which holds the machine of a
 * stored connection) in turn. The server that last
 * answered is remembered for each connection, so later requests start there.
 */
package oracle.imaging.repository.ucm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.imaging.Connection;
import oracle.imaging.common.MachinePort;

public class UcmConnectionCache {

    private static final Map<Long, MachinePort> currentMachines = new ConcurrentHashMap<Long, MachinePort>();

    /** The server the connection's requests start with. */
    public static MachinePort getInitialMachinePort(Connection.Details details) {
        MachinePort current = currentMachines.get(details.getConnectionId());
        return (current != null && getMachinePorts(details).contains(current)) ? current : getMachinePorts(details).get(0);
    }

    /**
     * The first server of the connection not yet attempted, which becomes the one later requests
     * start with; when all were attempted, the first of them.
     */
    public static MachinePort getNextMachinePort(Connection.Details details, List<MachinePort> attempts) {
        List<MachinePort> machines = getMachinePorts(details);
        for (MachinePort machine : machines) {
            if (!attempts.contains(machine)) {
                currentMachines.put(details.getConnectionId(), machine);
                return machine;
            }
        }
        currentMachines.remove(details.getConnectionId());
        return machines.get(0);
    }

    private static List<MachinePort> getMachinePorts(Connection.Details details) {
        List<MachinePort> machines = new ArrayList<MachinePort>();
        if (details.get("repository.machine") != null) {
            machines.add(new MachinePort(details.get("repository.machine"), details.get("repository.port"), MachinePort.Type.PRIMARY));
        }
        String secondaries = details.get("repository.secondaries");
        if (secondaries != null) {
            for (MachinePort secondary : MachinePort.parseMachines(MachinePort.Type.SECONDARY, secondaries)) {
                if (!machines.contains(secondary)) {
                    machines.add(secondary);
                }
            }
        }
        return machines;
    }
}
