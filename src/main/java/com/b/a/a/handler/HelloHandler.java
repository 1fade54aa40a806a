/*
 * Handles the hello command: copies whichever of ca, sid, upload_url and media_server are present
 * onto the context camera, acknowledges with ResultCode.OK, starts the camera and then
 * disconnects. Keys absent from the message leave the camera's earlier values in place.
 */
package com.b.a.a.handler;

import android.util.Log;

import com.b.a.a.callback.CameraContext;
import com.b.a.a.callback.CommandHandler;
import com.b.a.a.type.ResultCode;
import com.app.common.log.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles welcome message, configuring current connection
 */
public class HelloHandler implements CommandHandler {
	public static final String TAG = HelloHandler.class.getSimpleName();
	static Logger log = new Logger(TAG, Log.VERBOSE);

	@Override
	public String getCommand() {
		return "hello";
	}

	
	/** configure the camera based on the {@link JSONObject} */
	@Override
	public void handle(JSONObject message, CameraContext context) {
		try {
			int msgId = message.getInt("msgid");
			if (message.has("ca"))
				context.getCamera().setCa(message.getString("ca"));
			
			if (message.has("sid"))
				context.getCamera().setSid(message.getString("sid"));
			
			if (message.has("upload_url")) {
				context.getCamera().setUploadUrl(message.getString("upload_url"));
			}

			if (message.has("media_server")) {
				context.getCamera().setMediaServer(message.getString("media_server"));
			}
			
			// The acknowledgement is issued before start and disconnect, so it is sent on the
			// connection that disconnect then ends; a missing msgid stops everything before any
			// setting is changed.
			context.respond(msgId,getCommand(),ResultCode.OK);
			
			context.getCamera().start();
			
			context.disconnect();

		} catch (JSONException e) {
			log.warn("Invalid json"+e);
			e.printStackTrace();
			return;
		}

	}

}
