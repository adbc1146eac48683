/*
 * Answers price queries from a properties table keyed by org id and entity type.
 * fetchPriceConditonKey returns each org's header, entry and result field lists. fetchPrice builds
 * rows from plain maps, and integrationFetchPrice builds one row per bill entry. Both pass their
 * rows and the org's model to price, which matches every row against that org's price lines. The
 * table is read once, when the class loads, and is only read after that; an org without a model
 * gets its failure map back in place of prices.
 */
package kd.scmc.plat.business.helper.pricemodel.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Price models and price lists per org and entity type, as pricemodel.properties holds them.
 */
public class FetchPriceHelper {

  /**
   * Loaded during class initialisation, so a read failure surfaces as an
   * ExceptionInInitializerError at the first use of the class.
   */
  private static final Properties MODELS = loadModels();

  private static Properties loadModels() {
    Properties models = new Properties();
    try (InputStream in = FetchPriceHelper.class.getResourceAsStream("/pricemodel.properties")) {
      models.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return models;
  }

  /**
   * The ids come as a Set, so each org appears once in the result.
   */
  public static Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgIds, String entityType) {
    Map<Long, Map<String, Object>> keyResult = new HashMap<>();
    for (Long orgId : orgIds) {
      keyResult.put(orgId, model(orgId, entityType));
    }
    return keyResult;
  }

  public static Map<Long, Map<String, Object>> fetchPrice(String entityType, Map<Long, List<Map<String, Object>>> propertiesMap, Map<String, Object> quoteParam) {
    Map<Long, Map<String, Object>> priceResult = new HashMap<>();
    propertiesMap.forEach((orgId, conditionRows) -> {
      Map<String, Function<String, Object>> rows = new HashMap<>();
      for (int i = 0; i < conditionRows.size(); i++) {
        // Rows are keyed "1", "2" and so on by their place in the list, so the second map's price
        // comes back under "2$$price".
        rows.put(String.valueOf(i + 1), conditionRows.get(i)::get);
      }
      priceResult.put(orgId, price(model(orgId, entityType), orgId + "." + entityType, rows, quoteParam));
    });
    return priceResult;
  }

  public static Map<Long, Map<String, Object>> integrationFetchPrice(Map<Long, List<DynamicObject>> billMap, String entityType, Map<String, Object> quoteParam) {
    Map<Long, Map<String, Object>> priceResult = new HashMap<>();
    billMap.forEach((orgId, bills) -> {
      Map<String, Object> model = model(orgId, entityType);
      // A failed model has no header, so the empty default lets the rows still be built; price
      // then hands back the failure map unchanged.
      List<?> header = (List<?>) model.getOrDefault("header", Collections.emptyList());
      // One row a bill entry, keyed billId$$entryId$$seq with seq 1-based within the bill.
      Map<String, Function<String, Object>> rows = new HashMap<>();
      for (DynamicObject bill : bills) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        for (int i = 0; i < entries.size(); i++) {
          DynamicObject entry = entries.get(i);
          rows.put(bill.getPkValue() + "$$" + entry.getPkValue() + "$$" + (i + 1),
              field -> header.contains(field) ? bill.get(field) : entry.get(field));
        }
      }
      priceResult.put(orgId, price(model, orgId + "." + entityType, rows, quoteParam));
    });
    return priceResult;
  }

  /**
   * The org's field lists with success true, or success false and msg when it has no model.
   */
  private static Map<String, Object> model(Long orgId, String entityType) {
    Map<String, Object> model = new HashMap<>();
    // For org 100 and pur_order, the keys read are 100.pur_order.header, .entry and .result; only
    // the result key decides whether a model exists.
    String prefix = orgId + "." + entityType + ".";
    if (MODELS.getProperty(prefix + "result") == null) {
      model.put("success", false);
      model.put("msg", "Org " + orgId + " has no price model for entity type " + entityType + ".");
      return model;
    }
    model.put("success", true);
    for (String part : new String[]{"header", "entry", "result"}) {
      model.put(part, Arrays.asList(MODELS.getProperty(prefix + part).split(",")));
    }
    return model;
  }

  /**
   * Prices each row by the first price line whose conditions all match it, under "rowKey$$field".
   */
  private static Map<String, Object> price(Map<String, Object> model, String modelKey,
      Map<String, Function<String, Object>> rows, Map<String, Object> quoteParam) {
    if (!Boolean.TRUE.equals(model.get("success"))) {
      return model;
    }
    // Header fields come first and entry fields after them; a price line's condition values are
    // matched by this same position.
    List<String> conditionFields = new ArrayList<>((List<String>) model.get("header"));
    conditionFields.addAll((List<String>) model.get("entry"));
    List<String> resultFields = (List<String>) model.get("result");
    // Each price line as its condition values and its result values, split once for all rows.
    List<String[][]> priceLines = new ArrayList<>();
    // Lines are separated by ';' and each has the form conditions|results, both comma-separated
    // and in the order of the field lists.
    for (String priceLine : MODELS.getProperty(modelKey + ".prices").split(";")) {
      String[] parts = priceLine.split("\\|");
      priceLines.add(new String[][]{parts[0].split(","), parts[1].split(",")});
    }
    Map<String, Object> priceMap = new HashMap<>();
    priceMap.put("success", true);
    rows.forEach((rowKey, row) -> {
      for (String[][] priceLine : priceLines) {
        String[] conditions = priceLine[0];
        String[] results = priceLine[1];
        boolean matches = true;
        for (int i = 0; i < conditionFields.size(); i++) {
          Object value = row.apply(conditionFields.get(i));
          // A field the row lacks is taken from quoteParam; if neither has it, String.valueOf
          // gives "null", which is then compared like any other text.
          if (value == null) {
            value = quoteParam.get(conditionFields.get(i));
          }
          // Values are compared as text, so Long 1 and String "1" both match a condition of 1.
          matches &= String.valueOf(value).equals(conditions[i]);
        }
        if (matches) {
          for (int i = 0; i < resultFields.size(); i++) {
            priceMap.put(rowKey + "$$" + resultFields.get(i), value(results[i]));
          }
          // Only the first matching line in file order counts; this return ends the current row,
          // and a row that no line matches adds no keys.
          return;
        }
      }
    });
    return priceMap;
  }

  /**
   * A price line's result value: Boolean, Long for a whole number, BigDecimal, else String.
   */
  private static Object value(String text) {
    if ("true".equals(text) || "false".equals(text)) {
      return Boolean.valueOf(text);
    }
    // A whole number such as 5 becomes Long 5, while 9.50 becomes a BigDecimal of scale 2, which
    // equals new BigDecimal("9.50") but not 9.5.
    if (text.matches("-?\\d+")) {
      return Long.valueOf(text);
    }
    try {
      return new BigDecimal(text);
    } catch (NumberFormatException e) {
      return text;
    }
  }
}
