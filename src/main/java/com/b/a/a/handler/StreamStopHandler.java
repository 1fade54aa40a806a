/*
 * Handles stream_stop in the same pattern as stream start: a matching cam_id passes the reason to
 * onStreamStop and answers OK, while any other id answers ERROR.
 */
package com.b.a.a.handler;

import android.util.Log;

import com.b.a.a.callback.CameraContext;
import com.b.a.a.callback.CommandHandler;
import com.b.a.a.type.ResultCode;
import com.camera.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamStopHandler implements CommandHandler {

	public final static String TAG = StreamStopHandler.class.getSimpleName();
	static Logger logger = new Logger(TAG, Log.VERBOSE);
	@Override
	public String getCommand() {
		return "stream_stop";
	}

	@Override
	public void handle(JSONObject json, CameraContext context) {
		logger.info("Handle " + getCommand());
		try {
			int msgid = json.getInt("msgid");
			long camId = json.getLong("cam_id");
			// A missing msgid, cam_id or reason throws to the catch, which logs without
			// responding.
			String reason = json.getString("reason");
			
			if(camId != context.getCamera().getId()){
				logger.error("Unknown camera !!!" + camId + " (expected " + context.getCamera().getId()+")");
				context.respond(msgid, getCommand(), ResultCode.ERROR);
			}else{
				// onStreamStop runs before respond, so the OK reply goes out only after the
				// context has handled the stop.
				context.onStreamStop(reason);
				context.respond(msgid, getCommand(), ResultCode.OK);	
			}
		} catch (JSONException e) {
			logger.error("Invalid json" + e);
			e.printStackTrace();
		}
		
	}

}
