// Stand-in for the platform (kd.bos), written from its callers: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(Throwable e);
}
