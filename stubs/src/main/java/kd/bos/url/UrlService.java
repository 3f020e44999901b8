// Stand-in for the host platform (stubs/): the address of the web application, the stand-in's
// setting "domaincontexturl".
package kd.bos.url;

import standin.Settings;

public class UrlService {

    public static String getDomainContextUrl() {
        return Settings.get("domaincontexturl");
    }
}
