/*
 * Stand-in of the host server core: the taxonomies REST implementation over the taxonomies
 * component's stand-in (zendatra.taxonomies.TaxonomiesHandler), as the request's user, with the
 * request's values and the fields of its JSON object (e.g. dTaxonomyName, dCategoryName,
 * dParentCategoryGUID, dSecurityGroup), answered as the generic implementation answers (LocalData,
 * ResultSets); a document's categories (DOC_CATEGORIES), the taxonomies of a security group
 * (SECURITY_GROUP_TAXONOMIES).
 */
package zendatra.rest.v1_1;

import java.util.HashMap;
import java.util.Map;
import javax.ws.rs.core.Response;

public class WCCTaxonomiesRestImplementation extends RestImplementationBase
{
  Response run(String service, String json, Map<String, String> params, String... keys)
  {
    params = WCCPublicLinksRestImplementation.withBean(json, params == null ? new HashMap<>() : params);
    params.put("dTaxonomyGUID", keys.length > 0 ? keys[0] : params.get("dTaxonomyGUID"));
    params.put("dCategoryGUID", keys.length > 1 ? keys[1] : params.get("dCategoryGUID"));
    return answerService(params, service);
  }

  public Response createTaxonomy(String createBeanJson, Map<String, String> params)
  {
    return run("TAXONOMY_ADD", createBeanJson, params);
  }

  public Response taxonomyInfo(String dTaxonomyGUID, Map<String, String> params)
  {
    return run("TAXONOMY_INFO", null, params, dTaxonomyGUID);
  }

  public Response updateTaxonomy(String dTaxonomyGUID, String updateBeanJson, Map<String, String> params)
  {
    return run("TAXONOMY_EDIT", updateBeanJson, params, dTaxonomyGUID);
  }

  public Response deleteTaxonomy(String dTaxonomyGUID)
  {
    return run("TAXONOMY_DELETE", null, null, dTaxonomyGUID);
  }

  public Response listTaxonomies(Map<String, String> params)
  {
    return run("TAXONOMIES_LIST", null, params);
  }

  public Response createCategory(String dTaxonomyGUID, String createBeanJson, Map<String, String> params)
  {
    return run("CATEGORY_ADD", createBeanJson, params, dTaxonomyGUID);
  }

  public Response categoryInfo(String dTaxonomyGUID, String dCategoryGUID, String fields, Map<String, String> params)
  {
    return run("CATEGORY_INFO", null, params, dTaxonomyGUID, dCategoryGUID);
  }

  public Response updateCategory(String dTaxonomyGUID, String dCategoryGUID, String updateBeanJson, Map<String, String> params)
  {
    return run("CATEGORY_EDIT", updateBeanJson, params, dTaxonomyGUID, dCategoryGUID);
  }

  public Response deleteCategory(String dTaxonomyGUID, String dCategoryGUID)
  {
    return run("CATEGORY_DELETE", null, null, dTaxonomyGUID, dCategoryGUID);
  }

  public Response listCategories(String dTaxonomyGUID, Map<String, String> params)
  {
    return run("CATEGORIES_LIST", null, params, dTaxonomyGUID);
  }

  public Response copyCategory(String dTaxonomyGUID, String dCategoryGUID, String copyBeanJson, Map<String, String> params)
  {
    return run("CATEGORY_COPY", copyBeanJson, params, dTaxonomyGUID, dCategoryGUID);
  }

  public Response listMappedSecurityGroups(String dTaxonomyGUID, Map<String, String> params)
  {
    return run("TAXONOMY_SECURITY_GROUPS", null, params, dTaxonomyGUID);
  }

  public Response addTaxonomyMapping(String dTaxonomyGUID, String mappingBeanJson, Map<String, String> params)
  {
    return run("TAXONOMY_ADD_SECURITY_GROUP", mappingBeanJson, params, dTaxonomyGUID);
  }

  public Response removeTaxonomyMapping(String dTaxonomyGUID, String mappingBeanJson, Map<String, String> params)
  {
    return run("TAXONOMY_REMOVE_SECURITY_GROUP", mappingBeanJson, params, dTaxonomyGUID);
  }

  public Response getDocTaxonomiesInfo(String dDocName, Map<String, String> params)
  {
    params.put("dDocName", dDocName);
    return answerService(params, "DOC_CATEGORIES");
  }

  public Response listAssociatedTaxonomies(String dSecurityGroup, Map<String, String> params)
  {
    params.put("dSecurityGroup", dSecurityGroup);
    return answerService(params, "SECURITY_GROUP_TAXONOMIES");
  }
}
