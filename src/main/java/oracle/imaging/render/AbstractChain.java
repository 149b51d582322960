/*
 * A link of the render chain of responsibility: it does its step on the payload and hands it on
 * to the next link, when there is one.
 */
package oracle.imaging.render;

import oracle.imaging.ImagingException;

public abstract class AbstractChain
{
  protected AbstractChain link;

  /** Sets the link that follows this one and returns it, so a chain is built from its head. */
  public AbstractChain setLink(AbstractChain link)
  {
    this.link = link;
    return link;
  }

  public boolean hasLink()
  {
    return link != null;
  }

  public abstract RenderPayload processAndPassItOn(RenderPayload payload) throws ImagingException;
}
