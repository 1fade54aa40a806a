/*
 * Handles cam_update_preview by storing the request's cam_id in the context and acknowledging with
 * ResultCode.OK under the same msgid.
 */
package com.b.a.a.handler;

import android.util.Log;

import com.b.a.a.callback.CameraContext;
import com.b.a.a.callback.CommandHandler;
import com.b.a.a.type.ResultCode;
import com.app.common.log.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class CamUpdatePreviewHandler implements CommandHandler {
	public static final String TAG = CamUpdatePreviewHandler.class
			.getSimpleName();
	static Logger log = new Logger(TAG, Log.VERBOSE);

	@Override
	public String getCommand() {
		return "cam_update_preview";
	}

	@Override
	public void handle(JSONObject message, CameraContext context) {
		log.info(" begin");
		try {
			int msgId = message.getInt("msgid");

			// Read with getInt, unlike the long read by the status handlers; if msgid or cam_id is
			// missing, the camera id is left unchanged and no acknowledgement goes out.
			int nCamId = message.getInt("cam_id");	// camera id
			context.setCameraId(nCamId);	
			
			context.respond(msgId, getCommand(), ResultCode.OK);

		} catch (JSONException e) {
			log.warn("Invalid json" + e);
			e.printStackTrace();
			return;
		}
		
	}
}
