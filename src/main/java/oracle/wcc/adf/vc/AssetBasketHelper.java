package oracle.wcc.adf.vc;

import java.util.ArrayList;

import oracle.wcc.adf.model.AssetBasketManager;
import oracle.wcc.adf.model.Rendition;

/** The rendition clipboard's actions on the pages: renditions added, and their links mailed. */
public final class AssetBasketHelper
{
  private AssetBasketHelper()
  {
  }

  public static void addToBasket(ArrayList<Rendition> renditions)
  {
    AssetBasketManager.getInstance().addToBasket(renditions);
  }

  public static void emailLinks(ArrayList<Rendition> renditions, String emailAddresses)
  {
    AssetBasketManager.getInstance().emailLinks(renditions, emailAddresses);
  }
}
