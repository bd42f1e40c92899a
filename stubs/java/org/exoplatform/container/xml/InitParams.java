// Stand-in for the portal platform's InitParams: the named parameters given to a component.
package org.exoplatform.container.xml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InitParams {

  private final Map<String, ValueParam>  valueParams  = new ConcurrentHashMap<>();

  private final Map<String, ValuesParam> valuesParams = new ConcurrentHashMap<>();

  public void addParameter(ValueParam param) {
    valueParams.put(param.getName(), param);
  }

  public void addParameter(ValuesParam param) {
    valuesParams.put(param.getName(), param);
  }

  /**
   * @return the parameter, null when absent
   */
  public ValueParam getValueParam(String name) {
    return name == null ? null : valueParams.get(name);
  }

  /**
   * @return the parameter, null when absent
   */
  public ValuesParam getValuesParam(String name) {
    return name == null ? null : valuesParams.get(name);
  }

}
