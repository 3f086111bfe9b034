/*
 * Stand-in for the host's support library (not to be had): a logger per owner, written through
 * java.util.logging, so that each message reaches standard error.
 */
package org.corebounce.rcp;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {

	private final Logger logger;

	private Log(Object owner) {
		logger = Logger.getLogger(owner.getClass().getName());
	}

	public static Log get(Object owner) {
		return new Log(owner);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warning(String message) {
		logger.warning(message);
	}

	public void warning(String message, Throwable t) {
		logger.log(Level.WARNING, message, t);
	}

	public void severe(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}

	/** Logs without asking the user: there is no dialog here in any case. */
	public void severeNoDialog(Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}
}
