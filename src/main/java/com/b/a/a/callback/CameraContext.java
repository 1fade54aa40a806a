/*
 * Callback surface that command handlers drive: they read the camera id through getCamera, report
 * stream start or stop reasons, and answer each command through respond.
 */
package com.b.a.a.callback;

import com.camera.sdk.client.Camera;
import com.b.a.a.type.ResultCode;

import org.json.JSONObject;

public interface CameraContext {
	public void onStreamStart(String reason);
	public void onStreamStop(String reason);
	
	public void connect();
	public void disconnect();
	public void reboot();
	public void reset();
	public void release();
	public void startPreview();
	public void stopPreview();
	public void startRecording();
	public void stopRecording();
	public void setDestination(String host);
	public void setCameraId(long id);
	public void send(JSONObject message);
	/**
	 * Handlers pass back the request's msgid and command name so that each reply pairs with its
	 * request.
	 */
	public void respond(int msgid, String command, ResultCode res);
	public Camera getCamera();
}
