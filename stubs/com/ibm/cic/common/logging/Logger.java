// Stand-in for the installer toolkit's logger, which no registry serves: only the members this
// library calls, handed on to java.util.logging.
package com.ibm.cic.common.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Logger {

	private final java.util.logging.Logger log;

	private Logger(java.util.logging.Logger log) {
		this.log = log;
	}

	public static Logger getLogger(Class<?> type) {
		return new Logger(java.util.logging.Logger.getLogger(type.getName()));
	}

	public void info(String message) {
		log.info(message);
	}

	public void warning(String message) {
		log.warning(message);
	}

	public void error(String message) {
		log.severe(message);
	}

	public void error(Throwable error) {
		log.log(Level.SEVERE, String.valueOf(error.getMessage()), error);
	}

	public void error(Throwable error, String message, Object[] arguments) {
		// java.util.logging fills the {n} placeholders from the parameters when it formats.
		LogRecord record = new LogRecord(Level.SEVERE, message);
		record.setThrown(error);
		record.setParameters(arguments);
		log.log(record);
	}
}
