// Replaces the remote mpscmm/msbd QuoteService, in-process: it hands on to this project's
// FetchPriceHelper. BILLS stands in for the bills that the platform's database holds, by id.
package mpscmm.msbd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.plat.business.helper.pricemodel.helper.FetchPriceHelper;

public class MsbdQuoteService {

  public static final Map<Long, DynamicObject> BILLS = new HashMap<>();

  public static Map<Long, Map<String, Object>> queryMapKeyIgnoreExp(Long[] orgIDs, String entityType, Map<String, Object> quoteParam) {
    return FetchPriceHelper.fetchPriceConditonKey(new HashSet<>(Arrays.asList(orgIDs)), entityType);
  }

  public static Map<Long, Map<String, Object>> quoteByIDsIgnoreExpWithParam(Map<Long, List<Long>> idsMap, String entityType, Map<String, Object> quoteParam) {
    Map<Long, List<DynamicObject>> billMap = new HashMap<>();
    idsMap.forEach((orgId, ids) -> {
      List<DynamicObject> bills = new ArrayList<>();
      for (Long id : ids) {
        // An id with no bill is left out, as a load from the database leaves it out.
        if (BILLS.containsKey(id)) {
          bills.add(BILLS.get(id));
        }
      }
      billMap.put(orgId, bills);
    });
    return FetchPriceHelper.integrationFetchPrice(billMap, entityType, quoteParam);
  }
}
