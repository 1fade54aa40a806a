/*
 * Answers get_cam_status by reading msgid and cam_id, then sending one cam_status reply built from
 * the context camera's ip, activity, streaming flag and status LED, with msgid echoed as refid. A
 * mismatched cam_id is logged but still answered.
 */
package com.b.a.a.handler;

import android.util.Log;

import com.b.a.a.callback.CameraContext;
import com.b.a.a.callback.CommandHandler;
import com.app.common.log.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class CamStatusHandler implements CommandHandler {
	public static final String TAG = CamStatusHandler.class.getSimpleName();
	static Logger log = new Logger(TAG, Log.VERBOSE);

	@Override
	public String getCommand() {
		return "get_cam_status";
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
			response.put("cmd", "cam_status");
			response.put("refid", msgId);// THE SAME id
			response.put("orig_cmd", getCommand());
			response.put("cam_id", camId);
			response.put("ip",context.getCamera().getIp());
		    response.put("activity", context.getCamera().getActivity());
		    response.put("streaming", context.getCamera().isStreaming());
		    response.put("status_led", context.getCamera().getStatusLed());
			context.send(response);

		} catch (JSONException e) {
			log.warn("Invalid json" + e);
			e.printStackTrace();
			return;
		}
		
	}
}
