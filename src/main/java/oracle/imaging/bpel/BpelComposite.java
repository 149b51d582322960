package oracle.imaging.bpel;

public class BpelComposite
{
}
