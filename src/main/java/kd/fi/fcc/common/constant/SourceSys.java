package kd.fi.fcc.common.constant;

/**
 * 来源系统（fcc_sourcesys）。
 */
public final class SourceSys {

    /** 本系统的来源系统编码 */
    public static final String LOCAL_SYS = "KDIERP";

    private SourceSys() {
    }

    /** Whether the source system with this number is the local system. */
    public static boolean isLocalSYS(String number) {
        return LOCAL_SYS.equals(number);
    }
}
