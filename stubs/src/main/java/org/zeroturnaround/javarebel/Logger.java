// Stand-in for the reloading agent's SDK (see README.md): writes "[name] LEVEL message" to standard
// error. Trace and debug are on only with -Drebel.log=trace or -Drebel.log=debug. Injected javassist
// code cannot call varargs methods, so the forms it uses exist as plain methods too.
package org.zeroturnaround.javarebel;

public class Logger {

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public boolean isTraceEnabled() {
    return "trace".equals(System.getProperty("rebel.log"));
  }

  public boolean isDebugEnabled() {
    return isTraceEnabled() || "debug".equals(System.getProperty("rebel.log"));
  }

  public boolean isInfoEnabled() {
    return true;
  }

  public void trace(String message) {
    if (isTraceEnabled()) {
      write("TRACE", message, new Object[0]);
    }
  }

  public void debug(String message) {
    if (isDebugEnabled()) {
      write("DEBUG", message, new Object[0]);
    }
  }

  public void info(String message) {
    write("INFO", message, new Object[0]);
  }

  public void info(String message, Throwable t) {
    write("INFO", message, new Object[] { t });
  }

  public void info(String message, Object... args) {
    write("INFO", message, args);
  }

  public void warn(String message) {
    write("WARN", message, new Object[0]);
  }

  public void warn(String message, Throwable t) {
    write("WARN", message, new Object[] { t });
  }

  public void warn(String message, Object... args) {
    write("WARN", message, args);
  }

  public void error(String message, Object... args) {
    write("ERROR", message, args);
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  /** Each {} takes the next argument; a Throwable left over is printed with its stack trace. */
  private void write(String level, String message, Object[] args) {
    StringBuilder sb = new StringBuilder(String.valueOf(message));
    int used = 0;
    for (int at = sb.indexOf("{}"); at >= 0 && used < args.length; at = sb.indexOf("{}", at)) {
      String arg = String.valueOf(args[used++]);
      sb.replace(at, at + 2, arg);
      at += arg.length();
    }
    synchronized (System.err) {
      System.err.println("[" + name + "] " + level + " " + sb);
      if (used < args.length && args[args.length - 1] instanceof Throwable) {
        ((Throwable) args[args.length - 1]).printStackTrace();
      }
    }
  }
}
