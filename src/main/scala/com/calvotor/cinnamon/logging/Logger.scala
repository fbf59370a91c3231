/*
 * Declares a four-level Logger and a LoggingProvider that looks one up by class or by name. The
 * standard-out provider builds a new logger on each call and prints one line per message.
 */
package com.calvotor.cinnamon.logging

trait Logger {
  def debug(message: String): Unit
  def info(message: String): Unit
  def warn(message: String): Unit
  def error(message: String): Unit
}

trait LoggingProvider {
  def get(clazz: Class[_]): Logger
  def get(name: String): Logger
}

/**
 * Prints level, source and message to standard out. Used where no actor system log is at hand.
 */
object StandardOutLoggingProvider {
  val getDefault: LoggingProvider = new LoggingProvider {
    // A class is looked up by its fully qualified name, so both overloads print the same source.
    override def get(clazz: Class[_]): Logger = get(clazz.getName)
    override def get(name: String): Logger = new Logger {
      private def print(level: String, message: String): Unit = println(s"[$level] [$name] $message")
      override def debug(message: String): Unit = print("DEBUG", message)
      override def info(message: String): Unit = print("INFO", message)
      override def warn(message: String): Unit = print("WARN", message)
      override def error(message: String): Unit = print("ERROR", message)
    }
  }
}
