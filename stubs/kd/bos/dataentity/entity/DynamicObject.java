// Stand-in for the platform's DynamicObject: a bill or an entry as named properties.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

  private final Map<String, Object> values = new HashMap<>();

  public void set(String name, Object value) {
    values.put(name, value);
  }

  public Object get(String name) {
    return values.get(name);
  }

  public Object getPkValue() {
    return values.get("id");
  }

  public DynamicObjectCollection getDynamicObjectCollection(String name) {
    return (DynamicObjectCollection) values.computeIfAbsent(name, key -> new DynamicObjectCollection());
  }
}
