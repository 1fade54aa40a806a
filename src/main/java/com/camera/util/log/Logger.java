/*
 * Inherits its tag and priority filtering from the common Logger and adds nothing for this
 * package.
 */
package com.camera.util.log;

public class Logger extends com.app.common.log.Logger {
	public Logger(String tag, int level) {
		super(tag, level);
	}
}
