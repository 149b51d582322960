package oracle.imaging.common;

public class ProductDetails
{
}
