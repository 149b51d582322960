package oracle.imaging.common;

public class MachinePort
{
}
