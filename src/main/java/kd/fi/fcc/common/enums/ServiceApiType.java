/*
 * Binds each service access type code to the names of the service interface and method called for
 * it; the static getType(String) looks a type up by its code.
 */
package kd.fi.fcc.common.enums;

/**
 * 集成服务的服务接入类型（serviceapitype 的编码），带出该类型调用的服务接口与方法。
 */
public enum ServiceApiType {

    /** 集成 API */
    API("1", "IscApicService", "invokeApi"),
    /** 集成服务流程 */
    SERVICE_FLOW("2", "IscServiceFlowService", "startServiceFlow");

    private final String type;
    private final String sInterface;
    private final String sMethod;

    ServiceApiType(String type, String sInterface, String sMethod) {
        this.type = type;
        this.sInterface = sInterface;
        this.sMethod = sMethod;
    }

    public String getType() {
        return type;
    }

    public String getsInterface() {
        return sInterface;
    }

    public String getsMethod() {
        return sMethod;
    }

    /** The type with this code, or null for an unknown code. */
    public static ServiceApiType getType(String type) {
        for (ServiceApiType apiType : values()) {
            if (apiType.type.equals(type)) {
                return apiType;
            }
        }
        return null;
    }
}
