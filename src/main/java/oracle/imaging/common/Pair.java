/*
 * Two values kept together, e.g. a page's current and new number.
 */
package oracle.imaging.common;

public class Pair<A, B>
{
  private final A first;
  private final B second;

  public Pair(A first, B second)
  {
    this.first = first;
    this.second = second;
  }

  public A getFirst()
  {
    return first;
  }

  public B getSecond()
  {
    return second;
  }
}
