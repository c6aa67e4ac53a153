/*
 * Stand-in for the platform: a logger; writes to standard error with {} filled in, a trailing throwable printed.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String format, Object... args) {
        StringBuilder text = new StringBuilder(format == null ? "null" : format);
        int used = 0;
        for (int at = text.indexOf("{}"); at >= 0 && used < args.length; at = text.indexOf("{}", at)) {
            String arg = String.valueOf(args[used++]);
            text.replace(at, at + 2, arg);
            at += arg.length();
        }
        System.err.println(level + " " + name + " - " + text);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            // Only the throwable's toString is printed, so no stack trace appears in this stub's
            // output.
            System.err.println("    " + args[args.length - 1]);
        }
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void warn(String format, Object... args) {
        write("WARN", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    public void error(String message, Throwable e) {
        write("ERROR", message, e);
    }
}
