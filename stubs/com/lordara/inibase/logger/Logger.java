// Stand-in for the maker's library (com.lordara.inibase): a logger that hands on to java.util.logging.
package com.lordara.inibase.logger;

import java.util.logging.Level;

public class Logger {

	private java.util.logging.Logger logger;

	private Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(Class cls) {
		return new Logger(cls.getName());
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public void debug(Object msg) {
		logger.log(Level.FINE, String.valueOf(msg));
	}

	public void info(Object msg) {
		logger.log(Level.INFO, String.valueOf(msg));
	}

	public void warn(Object msg) {
		logger.log(Level.WARNING, String.valueOf(msg));
	}

	public void error(Object msg) {
		logger.log(Level.SEVERE, String.valueOf(msg));
	}

	public void error(Object msg, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(msg), t);
	}

	public void fatal(Object msg) {
		logger.log(Level.SEVERE, String.valueOf(msg));
	}

	public void fatal(Object msg, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(msg), t);
	}
}
