/*
 * Answers a get_cam_audio_conf request by sending, through the context, a cam_audio_conf message
 * that echoes the request's msgid as refid and carries a caps object in which mic, spkr and
 * backward are all false. A cam_id that differs from the context camera's id is only logged, and
 * the reply still carries the requested id.
 */
package com.b.a.a.handler;

import android.util.Log;

import com.b.a.a.callback.CameraContext;
import com.b.a.a.callback.CommandHandler;
import com.app.common.log.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class CamAudioConfHandler implements CommandHandler {
	public static final String TAG = CamAudioConfHandler.class.getSimpleName();
	static Logger log = new Logger(TAG, Log.VERBOSE);

	@Override
	public String getCommand() {
		return "get_cam_audio_conf";
	}

	/**
	 * The context argument is never read and every flag is a constant, so each reply reports the
	 * same caps.
	 */
	private JSONObject buildCaps(CameraContext context){
		JSONObject caps=new JSONObject();
		try {
			caps.put("mic", false);
			caps.put("spkr", false);
			caps.put("backward", false);
		} catch (JSONException e) {
			log.warn(e.getMessage());
			e.printStackTrace();
		}
		return caps;
	}
	@Override
	public void handle(JSONObject message, CameraContext context) {
		log.info("Handle "+getCommand());
		try {
			int msgId = message.getInt("msgid");
			long camId = message.getLong("cam_id");
			if (camId!=context.getCamera().getId()){
				log.warn("Unknown camera !!!"+camId+" (expected "+context.getCamera().getId()+")");
			}
			// build response
			JSONObject response=new JSONObject();
			response.put("cmd", "cam_audio_conf");
			response.put("cam_id", camId);
			
			response.put("refid", msgId);// THE SAME id
			response.put("orig_cmd", getCommand());
			response.put("caps", buildCaps(context));
			
			context.send(response);

		} catch (JSONException e) {
			log.warn("Invalid json" + e);
			e.printStackTrace();
			return;
		}
		
	}
}
