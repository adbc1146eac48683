// Stand-in for the platform's call of another app's micro service. The only service here is
// mpscmm/msbd QuoteService, replaced in-process by mpscmm.msbd.MsbdQuoteService.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import mpscmm.msbd.MsbdQuoteService;

public class DispatchServiceHelper {

  public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
    String name = cloudId + "/" + appId + "/" + serviceName;
    if (!"mpscmm/msbd/QuoteService".equals(name)) {
      throw new KDBizException("No micro service " + name);
    }
    for (Method method : MsbdQuoteService.class.getDeclaredMethods()) {
      if (method.getName().equals(methodName)) {
        try {
          return method.invoke(null, params);
        } catch (InvocationTargetException e) {
          throw (RuntimeException) e.getCause();
        } catch (IllegalAccessException e) {
          throw new KDBizException(e.getMessage());
        }
      }
    }
    throw new KDBizException("No method " + methodName + " in micro service " + name);
  }
}
