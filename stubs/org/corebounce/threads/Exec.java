/*
 * Stand-in for the host's support library (not to be had): how a task is run.
 */
package org.corebounce.threads;

public enum Exec {
	ASYNC
}
