/*
 * Declares the quote calls: two give each org's model field lists, three price rows passed as maps
 * per org, two price bills for one org, and one prices bills it loads by id.
 */
package kd.scmc.plat.mservice.api.price;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The price-quote micro service, as the platform calls it.
 */
public interface QuoteService {

  Map<Long, Map<String, List<String>>> queryMapKey(Long[] orgIDs, String entityType);

  /**
   * The IgnoreExp forms return an org without a model as success false with msg, whereas the tests
   * expect queryMapKey and quoteByMap to throw KDBizException.
   */
  Map<Long, Map<String, ?>> queryMapKeyIgnoreExp(Long[] orgIDs, String entityType);

  Map<Long, Map<String, Object>> quoteByMap(Map<Long, List<Map<String, Object>>> propertiesMap, String entityType);

  Map<Long, Map<String, ?>> quoteByMapIgnoreExp(Map<Long, List<Map<String, Object>>> propertiesMap, String entityType);

  Map<Long, Map<String, ?>> quoteByMapIgnoreExpWithParam(Map<Long, List<Map<String, Object>>> propertiesMap, String entityType, Map<String, Object> quoteParam);

  Map<String, Object> quoteByDynObj(Long orgID, DynamicObject[] bills, String entityType, boolean isThrowException);

  Map<String, Object> quoteByIDs(Long orgID, Long[] ids, String entityType, boolean isThrowException);

  Map<String, Object> quoteByDynObj4VMI(Long orgID, DynamicObject[] bills, String entityType, Long schemeID);
}
