package oracle.imaging;

import java.io.Serializable;

public class SearchValue implements Serializable
{
  private static final long serialVersionUID = 1L;
}
