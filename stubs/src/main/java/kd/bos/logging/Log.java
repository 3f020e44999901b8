// Stand-in for the host platform (stubs/): a logger; errors go to stderr, info only when the
// system property standin.log is "true".
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        if (Boolean.getBoolean("standin.log")) {
            System.err.println("INFO " + name + ": " + message);
        }
    }

    public boolean isErrorEnabled() {
        return true;
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }
}
