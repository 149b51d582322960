package oracle.imaging;

public class SearchParameters
{
}
