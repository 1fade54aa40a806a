/*
 * Handles set_cam_audio_conf by reading msgid and acknowledging with ResultCode.OK; no other field
 * of the message is read, and nothing on the camera is changed.
 */
package com.b.a.a.handler;

import android.util.Log;

import com.b.a.a.callback.CameraContext;
import com.b.a.a.callback.CommandHandler;
import com.b.a.a.type.ResultCode;
import com.app.common.log.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class SetCamAudioConfHandler implements CommandHandler {
	public static final String TAG = SetCamAudioConfHandler.class.getSimpleName();
	static Logger log = new Logger(TAG, Log.VERBOSE);

	@Override
	public String getCommand() {
		return "set_cam_audio_conf";
	}

	@Override
	public void handle(JSONObject message, CameraContext context) {
		log.info("Handle "+getCommand());
		try {
			int msgId = message.getInt("msgid");
			log.info("Handle "+getCommand()+" TODO");
			context.respond(msgId, getCommand(), ResultCode.OK);
		} catch (JSONException e) {
			log.warn("Invalid json"+e);
			e.printStackTrace();
			return;
		}
		
	}
}
