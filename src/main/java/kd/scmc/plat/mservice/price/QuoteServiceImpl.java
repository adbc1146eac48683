/*
 * Fetches prices and price-condition keys per organization, either through FetchPriceHelper or
 * through DispatchServiceHelper calls to the QuoteService of the mpscmm/msbd app. Most results are
 * maps keyed by organization ID whose inner maps carry a "success" flag, a "msg" text and the
 * price fields. Before returning, quoteByMap, quoteByMapIgnoreExp, quoteByDynObj and quoteByIDs
 * copy, in each successful result, every key containing "$$" to a key with "_" in its place.
 * Failures throw KDBizException in quoteByMap and queryMapKey, and in quoteByDynObj and quoteByIDs
 * when isThrowException is set; otherwise they are returned. quoteByDynObj4VMI reuses
 * quoteByDynObj and regroups its flat keys by bill and entry.
 */
package kd.scmc.plat.mservice.price;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.FetchPriceHelper;
import kd.scmc.plat.mservice.api.price.QuoteService;

public class QuoteServiceImpl implements QuoteService {

  /**
   * Keys read from and written to the per-organization result maps; "header", "entry" and "result"
   * hold lists in queryMapKey, "success" and "msg" mark the outcome everywhere.
   */
  private static String HEAD_FLAG = "header";
  private static String ENTRY_FLAG = "entry";
  private static String SUCCESS = "success";
  private static String RESULT = "result";
  private static String MSG = "msg";

  public static final String SPLIT = "\\.";

  private static final Log log = LogFactory.getLog(QuoteServiceImpl.class);

  /**
   * Puts the IDs into a set so a repeated ID is looked up once, then copies only the header, entry
   * and result lists of each organization's key map into a new map.
   */
  @Override
  public Map<Long, Map<String, List<String>>> queryMapKey(Long[] orgIDs, String entityType) {

    Set<Long> orgSet = new HashSet<>(8);
    for (Long id : orgIDs) {
      orgSet.add(id);
    }
    Map<Long, Map<String, Object>> keyResult = FetchPriceHelper
        .fetchPriceConditonKey(orgSet, entityType);
    Map<Long, Map<String, List<String>>> keyResultTraster = new HashMap<>();
    orgSet.forEach(orgId -> {
      Map<String, Object> keyMap = keyResult.get(orgId);
      // The set is a HashSet, so when several organizations fail, which one's msg ends up in the
      // exception is not fixed; the first failure met stops the whole call.
      if (Boolean.TRUE.equals(keyMap.get(SUCCESS))) {
        Map<String, List<String>> keyMapTrasfter = new HashMap<>();
        keyMapTrasfter.put(HEAD_FLAG, (List) keyMap.get(HEAD_FLAG));
        keyMapTrasfter.put(ENTRY_FLAG, (List) keyMap.get(ENTRY_FLAG));
        keyMapTrasfter.put(RESULT, (List) keyMap.get(RESULT));
        keyResultTraster.put(orgId, keyMapTrasfter);
      } else {
        throw new KDBizException(String.valueOf(keyMap.get(MSG)));
      }
    });
    return keyResultTraster;
  }

  /**
   * 查询价格维度（忽略异常）
   *
   * @param orgIDs 组织id集合
   * @return 按组织id分组的价格维度
   */
  @Override
  public Map<Long, Map<String, ?>> queryMapKeyIgnoreExp(Long[] orgIDs, String entityType) {
    // Nothing is done locally: the IDs, the entity type and an empty parameter map go to the
    // dispatched service, and its map is returned as is.
    Map<String, Object> quoteParam = new HashMap<>();
    Map<Long, Map<String, ?>> priceMapKey = (Map<Long, Map<String, ?>>) DispatchServiceHelper
        .invokeBizService("mpscmm", "msbd", "QuoteService", "queryMapKeyIgnoreExp",
            new Object[]{orgIDs, entityType, quoteParam});
    return priceMapKey;
  }

  @Override
  public Map<Long, Map<String, Object>> quoteByMap(Map<Long, List<Map<String, Object>>> propertiesMap, String entityType) {
    Map<String, Object> quoteParam = new HashMap<>();
    Map<Long, Map<String, Object>> priceMapObj = FetchPriceHelper
        .fetchPrice(entityType, propertiesMap, quoteParam);
    // Only organizations present in propertiesMap are checked; an organization with no result map
    // is skipped, not treated as a failure.
    propertiesMap.forEach((id, conditonMap) -> {
      Map<String, Object> resultMap = priceMapObj.get(id);
      if (resultMap != null) {
        if (!Boolean.TRUE.equals(resultMap.get(SUCCESS))) {
          throw new KDBizException(String.valueOf(resultMap.get(MSG)));
        } else {
          // The "_" copies go into a separate map and are added after the loop, because putting
          // into resultMap inside its own forEach could end in ConcurrentModificationException.
          Map<String, Object> resultHistoryMap = new HashMap<>();
          resultMap.forEach((key, value) -> {
            if (key.contains("$$")) {
              // replaceAll takes a regex, so "$" must be escaped; each "$$" pair becomes one "_",
              // left to right, e.g. "a$$b" gives "a_b" and "a$$$b" gives "a_$b". The "$$" key
              // itself stays in the map.
              String newKey = key.replaceAll("\\$\\$", "_");
              resultHistoryMap.put(newKey, value);
            }
          });
          resultMap.putAll(resultHistoryMap);
        }
      }
    });
    return priceMapObj;
  }

  @Override
  public Map<Long, Map<String, ?>> quoteByMapIgnoreExp(Map<Long, List<Map<String, Object>>> propertiesMap, String entityType) {

    Map<String, Object> quoteParam = new HashMap<>();
    Map<Long, Map<String, Object>> priceMapObj = FetchPriceHelper
        .fetchPrice(entityType, propertiesMap, quoteParam);
    propertiesMap.forEach((id, conditonMap) -> {
      Map<String, Object> resultMap = priceMapObj.get(id);
      // Missing and failed results are left unchanged. Only successful ones get the "_" key copies.
      if (resultMap != null && Boolean.TRUE.equals(resultMap.get(SUCCESS))) {
        Map<String, Object> resultHistoryMap = new HashMap<>();
        resultMap.forEach((key, value) -> {
          if (key.contains("$$")) {
            String newKey = key.replaceAll("\\$\\$", "_");
            resultHistoryMap.put(newKey, value);
          }
        });
        resultMap.putAll(resultHistoryMap);
      }
    });
    // Copied into a new map because a Map<Long, Map<String, Object>> cannot be returned as
    // Map<Long, Map<String, ?>> under Java generics.
    Map<Long, Map<String, ?>> allPriceMap = new HashMap<>();
    allPriceMap.putAll(priceMapObj);
    return allPriceMap;
  }

  @Override
  public Map<Long, Map<String, ?>> quoteByMapIgnoreExpWithParam(Map<Long, List<Map<String, Object>>> propertiesMap, String entityType, Map<String, Object> quoteParam) {

    // The caller's quoteParam is passed through, and the results are neither checked for success
    // nor given "_" key copies.
    Map<Long, Map<String, Object>> priceMapObj = FetchPriceHelper.fetchPrice(entityType, propertiesMap, quoteParam);

    Map<Long, Map<String, ?>> allPriceMap = new HashMap<>();
    allPriceMap.putAll(priceMapObj);
    return allPriceMap;
  }

  @Override
  public Map<String, Object> quoteByDynObj(Long orgID, DynamicObject[] bills, String entityType, boolean isThrowException) {

    Map<String, Object> quoteParam = new HashMap<>();
    Map<Long, List<DynamicObject>> billMap = new HashMap<>();
    // All bills go under the single orgID, so the helper's result for that one organization is the
    // whole answer; that map is null when the helper returns no entry for orgID.
    billMap.put(orgID, Arrays.asList(bills));
    Map<Long, Map<String, Object>> priceMapObj = FetchPriceHelper
        .integrationFetchPrice(billMap, entityType, quoteParam);
    Map<String, Object> resultMap = priceMapObj.get(orgID);
    if (resultMap != null) {
      if (Boolean.TRUE.equals(resultMap.get(SUCCESS))) {
        Map<String, Object> resultHistoryMap = new HashMap<>();
        resultMap.forEach((key, value) -> {
          if (key.contains("$$")) {
            String newKey = key.replaceAll("\\$\\$", "_");
            resultHistoryMap.put(newKey, value);
          }
        });
        resultMap.putAll(resultHistoryMap);
      } else {
        // With isThrowException false, a failed result is returned unchanged so the caller can
        // read "success" and "msg" itself.
        if (isThrowException) {
          throw new KDBizException(String.valueOf(resultMap.get(MSG)));
        }
      }
    }
    return resultMap;
  }

  @Override
  public Map<String, Object> quoteByIDs(Long orgID, Long[] ids, String entityType, boolean isThrowException) {

    Map<Long, List<Long>> idsMap = new HashMap<>();
    idsMap.put(orgID, Arrays.asList(ids));
    Map<String, Object> quoteParam = new HashMap<>();
    // Same handling as quoteByDynObj, but the bill IDs are priced by the dispatched
    // quoteByIDsIgnoreExpWithParam, which returns failures instead of throwing.
    Map<Long, Map<String, Object>> priceMapObj = (Map<Long, Map<String, Object>>) DispatchServiceHelper
        .invokeBizService("mpscmm", "msbd", "QuoteService", "quoteByIDsIgnoreExpWithParam",
            new Object[]{idsMap, entityType, quoteParam});
    Map<String, Object> resultMap = priceMapObj.get(orgID);
    if (resultMap != null) {
      if (Boolean.TRUE.equals(resultMap.get(SUCCESS))) {
        Map<String, Object> resultHistoryMap = new HashMap<>();
        resultMap.forEach((key, value) -> {
          if (key.contains("$$")) {
            String newKey = key.replaceAll("\\$\\$", "_");
            resultHistoryMap.put(newKey, value);
          }
        });
        resultMap.putAll(resultHistoryMap);
      } else {
        if (isThrowException) {
          throw new KDBizException(String.valueOf(resultMap.get(MSG)));
        }
      }
    }
    return resultMap;
  }

  @Override
  public Map<String, Object> quoteByDynObj4VMI(Long orgID, DynamicObject[] bills, String entityType, Long schemeID) {

    // isThrowException is false so a failed quote comes back as a map and can be reshaped below
    // rather than thrown.
    Map<String, Object> result = quoteByDynObj(orgID, bills, entityType, false);
    if (result != null) {
      if (Boolean.TRUE.equals(result.get(SUCCESS))) {
        Map<String, Object> successResult = new HashMap<>(2);
        // Shape of the answer: bill primary key, then entry primary key, then the five field
        // values of that entry.
        Map<Long, Map<Long, Map<String, Object>>> finalResult = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
          String id = bill.getPkValue().toString();
          DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
          Map<Long, Map<String, Object>> entryListMapping = new HashMap<>(entrys.size());
          for (int i = 0; i < entrys.size(); i++) {
            Map<String, Object> entryInfoMapping = new HashMap<>(16);
            DynamicObject entry = entrys.get(i);
            String entryID = entry.getPkValue().toString();
            // seq is the entry's 1-based position in "billentry", so the first entry uses "1".
            String seq = String.valueOf(i + 1);
            String priceField = "price";
            String priceAndTaxField = "priceandtax";
            String isTaxField = "istax";
            String taxrateidField = "taxrateid";
            String taxrateField = "taxrate";

            // For bill 10, entry 20 at position 1 the key is "10_20_1_price"; it can match a key
            // the quote returned with "_" or a copy made above from its "$$" form.
            String priceKey =
                id + "_" + entryID + "_" + seq + "_" + priceField;
            if (result.get(priceKey) == null) {
              // A missing price becomes zero; likewise missing priceandtax and taxrate become
              // zero, istax false and taxrateid 0L, so every entry always gets all five fields.
              entryInfoMapping.put(priceField, BigDecimal.ZERO);
            } else {
              entryInfoMapping.put(priceField, result.get(priceKey));
            }

            String priceAndTaxKey =
                id + "_" + entryID + "_" + seq + "_" + priceAndTaxField;
            if (result.get(priceAndTaxKey) == null) {
              entryInfoMapping.put(priceAndTaxField, BigDecimal.ZERO);
            } else {
              entryInfoMapping.put(priceAndTaxField, result.get(priceAndTaxKey));
            }

            String isTaxKey =
                id + "_" + entryID + "_" + seq + "_" + isTaxField;
            if (result.get(isTaxKey) == null) {
              entryInfoMapping.put(isTaxField, false);
            } else {
              entryInfoMapping.put(isTaxField, result.get(isTaxKey));
            }

            String taxrateidKey =
                id + "_" + entryID + "_" + seq + "_" + taxrateidField;
            if (result.get(taxrateidKey) == null) {
              entryInfoMapping.put(taxrateidField, 0L);
            } else {
              entryInfoMapping.put(taxrateidField, result.get(taxrateidKey));
            }

            String taxrateKey =
                id + "_" + entryID + "_" + seq + "_" + taxrateField;
            if (result.get(taxrateKey) == null) {
              entryInfoMapping.put(taxrateField, BigDecimal.ZERO);
            } else {
              entryInfoMapping.put(taxrateField, result.get(taxrateKey));
            }
            // The primary keys are cast to Long here while the lookup keys use toString, so these
            // bills and entries need Long primary keys.
            entryListMapping.put((Long) entry.getPkValue(), entryInfoMapping);
          }
          finalResult.put((Long) bill.getPkValue(), entryListMapping);
        }
        // The success map holds only "success" and "result"; the flat keys and "msg" of the quote
        // are not passed on.
        successResult.put(SUCCESS, true);
        successResult.put(RESULT, finalResult);
        return successResult;
      } else {
        // On failure the quote's own map is changed in place so "result" carries the message; a
        // null quote result is returned as null.
        result.put(SUCCESS, false);
        result.put(RESULT, result.get(MSG));
      }
    }
    return result;
  }
}
