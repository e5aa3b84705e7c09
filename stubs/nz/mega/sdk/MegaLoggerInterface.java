// Stand-in for the MEGA SDK's MegaLoggerInterface: receives the log lines of the disk-backed cloud stand-in.
package nz.mega.sdk;

public interface MegaLoggerInterface {
    void log(String time, int loglevel, String source, String message);
}
