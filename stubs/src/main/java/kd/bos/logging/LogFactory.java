// Stand-in for the platform (kd.bos), written from its callers: loggers that write errors to standard
// error and drop information messages.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String message) {
            }

            public void info(String format, Object... args) {
            }

            public void error(String message) {
                System.err.println(type.getSimpleName() + ": " + message);
            }

            public void error(Throwable e) {
                error(String.valueOf(e));
            }
        };
    }
}
