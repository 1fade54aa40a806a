/*
 * Handles set_stream_config. It checks the message's cam_id against the context camera. On a match
 * it builds a StreamConfig from the whole message, installs it on the camera and answers OK; on a
 * mismatch it answers ERROR.
 */
package com.b.a.a.handler;

import android.util.Log;

import com.b.a.a.callback.CameraContext;
import com.b.a.a.callback.CommandHandler;
import com.b.a.a.config.StreamConfig;
import com.b.a.a.type.ResultCode;
import com.camera.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SetStreamConfigHandler implements CommandHandler {
	public final static String TAG = SetStreamConfigHandler.class.getSimpleName();
	static Logger logger = new Logger(TAG, Log.VERBOSE);
	@Override
	public String getCommand() {
		return "set_stream_config";
	}

	@Override
	public void handle(JSONObject json, CameraContext context) {
		logger.info("Handle " + getCommand());
		try {
			// A missing or non-numeric msgid or cam_id throws into the catch, so no response is
			// sent.
			int msgid = json.getInt("msgid");
			long camId = json.getLong("cam_id");
			if(camId != context.getCamera().getId()){
				logger.error("Unknown camera !!!" + camId + " (expected " + context.getCamera().getId()+")");
				context.respond(msgid, getCommand(), ResultCode.ERROR);
			}else{
				// The video and audio arrays are read from the top level of the command, beside
				// msgid and cam_id.
				StreamConfig config = new StreamConfig(json);
				context.getCamera().setStreamConfig(config);
				context.respond(msgid, getCommand(), ResultCode.OK);
			}
		} catch (JSONException e) {
			logger.error("Invalid json" + e);
			e.printStackTrace();
		}
	}

}
