/*
 * Checks QuoteServiceImpl through the QuoteService interface, using the model for org 100 and
 * entity type pur_order, with org 200 as an org that has no model. Priced values come under
 * rowKey$$field. quoteByMap, quoteByMapIgnoreExp, quoteByDynObj and quoteByIDs are also expected
 * to give an underscore-joined copy such as 1_price, while quoteByMapIgnoreExpWithParam is
 * expected not to. quoteByIDs reads its bills from the static MsbdQuoteService.BILLS, which keeps
 * whatever a test puts there.
 */
package kd.scmc.plat.mservice.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.scmc.plat.mservice.api.price.QuoteService;
import mpscmm.msbd.MsbdQuoteService;
import org.junit.jupiter.api.Test;

class QuoteServiceImplTest {

  private static final String TYPE = "pur_order";
  private static final String NO_MODEL = "Org 200 has no price model for entity type pur_order.";

  private final QuoteService quoteService = new QuoteServiceImpl();

  /**
   * Entry i of bill id gets id id*10+i, so bill(3L, 1L, 10L, 99L) has entry 30 with material 10
   * and entry 31 with material 99.
   */
  private static DynamicObject bill(long id, Object supplier, long... materials) {
    DynamicObject bill = new DynamicObject();
    bill.set("id", id);
    bill.set("supplier", supplier);
    for (int i = 0; i < materials.length; i++) {
      DynamicObject entry = new DynamicObject();
      entry.set("id", id * 10 + i);
      entry.set("material", materials[i]);
      bill.getDynamicObjectCollection("billentry").add(entry);
    }
    return bill;
  }

  private static Map<String, Object> row(Object supplier, Object material) {
    Map<String, Object> row = new HashMap<>();
    row.put("supplier", supplier);
    row.put("material", material);
    return row;
  }

  /**
   * Puts all rows under one org; a test merges two such maps with putAll to cover several orgs.
   */
  private static Map<Long, List<Map<String, Object>>> rows(long orgId, Map<String, Object>... rows) {
    Map<Long, List<Map<String, Object>>> propertiesMap = new HashMap<>();
    propertiesMap.put(orgId, Arrays.asList(rows));
    return propertiesMap;
  }

  @Test
  void queryMapKeyGivesTheFieldListsOfTheModel() {
    Map<String, List<String>> keys = quoteService.queryMapKey(new Long[]{100L, 100L}, TYPE).get(100L);
    assertEquals(Collections.singletonList("supplier"), keys.get("header"));
    assertEquals(Collections.singletonList("material"), keys.get("entry"));
    assertEquals(Arrays.asList("price", "priceandtax", "istax", "taxrateid", "taxrate"), keys.get("result"));
  }

  @Test
  void queryMapKeyIgnoreExpKeepsFailedOrgs() {
    Map<Long, Map<String, ?>> keys = quoteService.queryMapKeyIgnoreExp(new Long[]{100L, 200L}, TYPE);
    assertEquals(true, keys.get(100L).get("success"));
    assertEquals(Collections.singletonList("supplier"), keys.get(100L).get("header"));
    assertEquals(false, keys.get(200L).get("success"));
    assertEquals(NO_MODEL, keys.get(200L).get("msg"));
  }

  @Test
  void quoteByMapPricesRowsByTheFirstMatchingLine() {
    // Row 1 is supplier 2 with material 10 and gets 9.50. Row 2, material 99, matches no line and
    // has no price. Row 3 passes the Strings "1" and "11" and is still expected to be priced.
    Map<String, Object> prices = quoteService.quoteByMap(rows(100L, row(2L, 10L), row(1L, 99L), row("1", "11")), TYPE).get(100L);
    assertEquals(new BigDecimal("9.50"), prices.get("1$$price"));
    assertEquals(new BigDecimal("10.74"), prices.get("1_priceandtax"));
    assertEquals(true, prices.get("1$$istax"));
    assertEquals(1L, prices.get("1_taxrateid"));
    assertNull(prices.get("2$$price"));
    assertEquals(false, prices.get("3_istax"));
    assertEquals(new BigDecimal("20.00"), prices.get("3$$price"));
  }

  @Test
  void quoteByMapIgnoreExpKeepsFailedOrgs() {
    Map<Long, List<Map<String, Object>>> propertiesMap = rows(100L, row(1L, 10L));
    // Org 200 sits beside org 100, so one call has to return both a priced org and a failed one.
    propertiesMap.putAll(rows(200L, row(1L, 10L)));
    Map<Long, Map<String, ?>> prices = quoteService.quoteByMapIgnoreExp(propertiesMap, TYPE);
    assertEquals(new BigDecimal("10.00"), prices.get(100L).get("1_price"));
    assertEquals(false, prices.get(200L).get("success"));
    assertEquals(NO_MODEL, prices.get(200L).get("msg"));
  }

  @Test
  void quoteByMapIgnoreExpWithParamTakesConditionsFromTheParam() {
    Map<String, Object> quoteParam = new HashMap<>();
    quoteParam.put("supplier", 1L);
    quoteParam.put("material", 11L);
    // The row holds only material 10, so the supplier can only come from quoteParam.
    Map<String, Object> priceRow = new HashMap<>();
    priceRow.put("material", 10L);
    Map<String, ?> prices = quoteService.quoteByMapIgnoreExpWithParam(rows(100L, priceRow), TYPE, quoteParam).get(100L);
    assertEquals(new BigDecimal("11.30"), prices.get("1$$priceandtax"));
    assertFalse(prices.containsKey("1_priceandtax"));
  }

  @Test
  void quoteByDynObjPricesEachEntryOfEachBill() {
    // Bill 1, supplier 1, has entry 10 with material 11 and entry 11 with material 10; bill 2,
    // supplier 2, has entry 20 with material 10. Keys carry the bill id, the entry id and the
    // 1-based entry place, so entry 11 becomes 1_11_2.
    Map<String, Object> prices = quoteService.quoteByDynObj(100L, new DynamicObject[]{bill(1L, 1L, 11L, 10L), bill(2L, 2L, 10L)}, TYPE, true);
    assertEquals(new BigDecimal("20.00"), prices.get("1$$10$$1$$price"));
    assertEquals(new BigDecimal("10.00"), prices.get("1_11_2_price"));
    assertEquals(new BigDecimal("9.50"), prices.get("2_20_1_price"));
  }

  @Test
  void quoteByIDsPricesTheStoredBills() {
    // Id 8 has no stored bill and is expected to be skipped rather than to fail the call.
    MsbdQuoteService.BILLS.put(7L, bill(7L, 1L, 10L));
    Map<String, Object> prices = quoteService.quoteByIDs(100L, new Long[]{7L, 8L}, TYPE, true);
    assertEquals(new BigDecimal("10.00"), prices.get("7$$70$$1$$price"));
    assertEquals(new BigDecimal("10.00"), prices.get("7_70_1_price"));
  }

  @Test
  void quoteByDynObj4VMIGivesTheTablePerBillAndEntry() {
    // The result is expected as a table keyed by bill id and then entry id; entry 31, which no
    // line prices, still gets a zero value of each result field's type.
    Map<String, Object> result = quoteService.quoteByDynObj4VMI(100L, new DynamicObject[]{bill(3L, 1L, 10L, 99L)}, TYPE, 1L);
    assertEquals(true, result.get("success"));
    Map<Long, Map<Long, Map<String, Object>>> table = (Map<Long, Map<Long, Map<String, Object>>>) result.get("result");
    Map<String, Object> priced = table.get(3L).get(30L);
    assertEquals(new BigDecimal("10.00"), priced.get("price"));
    assertEquals(new BigDecimal("0.13"), priced.get("taxrate"));
    assertEquals(true, priced.get("istax"));
    Map<String, Object> unpriced = table.get(3L).get(31L);
    assertEquals(BigDecimal.ZERO, unpriced.get("price"));
    assertEquals(BigDecimal.ZERO, unpriced.get("priceandtax"));
    assertEquals(false, unpriced.get("istax"));
    assertEquals(0L, unpriced.get("taxrateid"));
    assertEquals(BigDecimal.ZERO, unpriced.get("taxrate"));
  }

  @Test
  void anOrgWithoutAModelFailsAsEachMethodSays() {
    // queryMapKey and quoteByMap throw with the model's message. quoteByDynObj throws only when
    // isThrowException is true and otherwise returns the message under msg. quoteByDynObj4VMI puts
    // the message under result with success false.
    assertEquals(NO_MODEL, assertThrows(KDBizException.class, () -> quoteService.queryMapKey(new Long[]{200L}, TYPE)).getMessage());
    assertEquals(NO_MODEL, assertThrows(KDBizException.class, () -> quoteService.quoteByMap(rows(200L, row(1L, 10L)), TYPE)).getMessage());
    DynamicObject[] bills = {bill(4L, 1L, 10L)};
    assertEquals(NO_MODEL, assertThrows(KDBizException.class, () -> quoteService.quoteByDynObj(200L, bills, TYPE, true)).getMessage());
    assertEquals(NO_MODEL, quoteService.quoteByDynObj(200L, bills, TYPE, false).get("msg"));
    Map<String, Object> vmi = quoteService.quoteByDynObj4VMI(200L, bills, TYPE, 1L);
    assertEquals(false, vmi.get("success"));
    assertEquals(NO_MODEL, vmi.get("result"));
  }
}
