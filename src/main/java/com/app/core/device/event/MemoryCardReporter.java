/*
 * Builds a memory-card camera event as JSON for the camera in the given CameraContext. The
 * constructor reads the total and free space of the device data directory once via StatFs, so
 * toJson reports sizes as of construction while its time field is taken on each call.
 */
package com.app.core.device.event;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.b.a.a.callback.CameraContext;
import com.app.util.log.Logger;

public class MemoryCardReporter {
	private static String TAG = MemoryCardReporter.class.getSimpleName();
	
	static Logger logger = new Logger(TAG, Log.VERBOSE);

	private long cameraId = 0;
	// Sizes in MB; the defaults are kept when the API level cannot report them
	private long totalSize = 10;
	private long freeSize = 2;

	public MemoryCardReporter(CameraContext context){
		cameraId = context.getCamera().getId();
		
		File source = Environment.getDataDirectory();
		StatFs sFile = new StatFs(source.getPath());
		// getTotalBytes and getFreeBytes need API 18, so older releases keep the 10 and 2 MB
		// defaults.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			totalSize = sFile.getTotalBytes() / 1024 / 1024;
			freeSize = sFile.getFreeBytes() / 1024 / 1024;
		}
	}
	
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try {
			json.put("cmd", "cam_event");
			json.put("event", "memorycard");
			json.put("cam_id", cameraId);
			// Seconds with a fractional part, e.g. 1500 ms gives 1.5.
			Double time = Double.valueOf(System.currentTimeMillis()) / 1000;
			json.put("time", time);	
			
			JSONObject memorycardInfo = new JSONObject();
			memorycardInfo.put("status", "normal");
			memorycardInfo.put("size", totalSize);
			memorycardInfo.put("free", freeSize);
			json.put("memorycard_info", memorycardInfo);

		} catch (JSONException e) {
			logger.d(e.getMessage());
			e.printStackTrace();
		}
		return json;
	}
}
