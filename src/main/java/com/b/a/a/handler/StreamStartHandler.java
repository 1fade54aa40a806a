/*
 * Handles stream_start. After reading msgid, cam_id and reason, it forwards the reason to
 * onStreamStart only when cam_id matches the context camera and then answers OK. A mismatched id
 * gets ERROR.
 */
package com.b.a.a.handler;

import android.util.Log;

import com.b.a.a.callback.CameraContext;
import com.b.a.a.callback.CommandHandler;
import com.b.a.a.type.ResultCode;
import com.camera.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamStartHandler implements CommandHandler {

	public final static String TAG = StreamStartHandler.class.getSimpleName();
	static Logger logger = new Logger(TAG, Log.VERBOSE);
	@Override
	public String getCommand() {
		return "stream_start";
	}

	@Override
	public void handle(JSONObject json, CameraContext context) {
		logger.info("Handle " + getCommand());
		try {
			int msgid = json.getInt("msgid");
			long camId = json.getLong("cam_id");
			// reason is required even though a mismatched id never uses it. If any of the three
			// keys is missing, the catch only logs and no response goes out.
			String reason = json.getString("reason");
			
			if(camId != context.getCamera().getId()){
				logger.error("Unknown camera !!!" + camId + " (expected " + context.getCamera().getId()+")");
				context.respond(msgid, getCommand(), ResultCode.ERROR);
			}else{
				context.onStreamStart(reason);
				context.respond(msgid, getCommand(), ResultCode.OK);	
			}
			
			
		} catch (JSONException e) {
			logger.error("Invalid json" + e);
			e.printStackTrace();
		}
		
	}

}
