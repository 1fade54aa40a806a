/*
 * Handles direct_upload_url by making the url field the context's upload destination and
 * acknowledging with ResultCode.OK; the status field must be present but is only logged.
 */
package com.b.a.a.handler;

import android.util.Log;

import com.b.a.a.callback.CameraContext;
import com.b.a.a.callback.CommandHandler;
import com.b.a.a.type.ResultCode;
import com.app.common.log.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectUploadUrlHandler implements CommandHandler {
	public static final String TAG = DirectUploadUrlHandler.class
			.getSimpleName();
	static Logger log = new Logger(TAG, Log.VERBOSE);

	@Override
	public String getCommand() {
		return "direct_upload_url";
	}

	@Override
	public void handle(JSONObject message, CameraContext context) {
		log.info(" begin");
		try {
			int msgId = message.getInt("msgid");
			String status = message.getString("status");
			String url = message.getString("url");

			log.info(" status=" + status + " url=" + url);

			//set upload destination
			context.setDestination(url);
			
			context.respond(msgId, getCommand(), ResultCode.OK);

		} catch (JSONException e) {
			log.warn("Invalid json" + e);
			e.printStackTrace();
			// A missing msgid, status or url clears the destination rather than keeping an older
			// one, and no acknowledgement is sent.
			context.setDestination(null);	// un-set the destination
			return;
		}

	}
}
