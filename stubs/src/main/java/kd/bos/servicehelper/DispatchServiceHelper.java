// Stand-in for the host platform (stubs/): the dispatch that calls a business application's service
// by the interface and method a checkout integration names. The applications are not rebuilt: the
// services they offer are the base data records of standin_bizservice (serviceinterface,
// servicemethod, name). A known service answers with what it did for the org and period it was
// given; an unknown interface/method fails with a KDBizException saying so.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    /** Calls the service with a task row's params; its answer, or a KDBizException when there is none. */
    public static String invokeService(String serviceInterface, String serviceMethod, Map<String, Object> params) {
        DynamicObject service = BusinessDataServiceHelper.loadSingle("standin_bizservice", "name", new QFilter[] {
            new QFilter("serviceinterface", "=", serviceInterface), new QFilter("servicemethod", "=", serviceMethod)});
        if (service == null) {
            throw new KDBizException(String.format("服务“%s.%s”不存在。", serviceInterface, serviceMethod));
        }
        return String.format("%s：组织%s期间%s已执行。", service.getString("name"), params.get("eorg"), params.get("periodname"));
    }
}
