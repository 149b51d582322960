package oracle.imaging.search.data;

public class PersistedSearch
{
}
