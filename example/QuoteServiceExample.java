/*
 * Builds one two-entry bill in memory, then prints the model field lists for org 100 and the VMI
 * quote of that bill.
 */
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.plat.mservice.api.price.QuoteService;
import kd.scmc.plat.mservice.price.QuoteServiceImpl;

/**
 * Does the platform's part: loads the service as a QuoteService and quotes one bill for org 100.
 */
public class QuoteServiceExample {

  public static void main(String[] args) {
    QuoteService quoteService = new QuoteServiceImpl();
    DynamicObject bill = new DynamicObject();
    bill.set("id", 1001L);
    bill.set("supplier", 1L);
    // The entries get ids 2010 and 2099; the tests expect a material 99 entry to come back with
    // zero values in place of a price.
    for (long material : new long[]{10L, 99L}) {
      DynamicObject entry = new DynamicObject();
      entry.set("id", 2000L + material);
      entry.set("material", material);
      bill.getDynamicObjectCollection("billentry").add(entry);
    }
    System.out.println("queryMapKey: " + quoteService.queryMapKey(new Long[]{100L}, "pur_order"));
    Map<String, Object> vmi = quoteService.quoteByDynObj4VMI(100L, new DynamicObject[]{bill}, "pur_order", 1L);
    System.out.println("quoteByDynObj4VMI: " + vmi);
  }
}
