/*
 * Pairs a command name with the logic that acts on a camera context.
 */
package com.b.a.a.callback;

import org.json.JSONObject;

public interface CommandHandler {
	public String getCommand();
	public void handle(JSONObject json, CameraContext context);
}
