package oracle.imaging.config;

public class ServerInfo
{
}
