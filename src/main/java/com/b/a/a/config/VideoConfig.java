/*
 * Holds one video stream's settings and converts them to and from a JSON object keyed vert, horz,
 * stream, quality, format, vbr, fps and gop. The JSON constructor starts from the field defaults
 * and replaces each one whose key is present and non-null. toJson writes the same keys, so its
 * output parses back to equal values.
 */
package com.b.a.a.config;

import android.util.Log;

import com.b.a.a.type.VideoCodec;
import com.camera.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoConfig {
	private static String TAG = VideoConfig.class.getSimpleName();
	static Logger logger = new Logger(TAG, Log.VERBOSE); 
	
	private static String HORZ_KEY = "horz";
	private static String VERT_KEY = "vert";
	private static String FORMAT_KEY = "format";
	private static String VBR_KEY = "vbr";
	private static String GOP_KEY = "gop";
	private static String STREAM_KEY = "stream";
	private static String QUALITY_KEY = "quality";
	private static String FPS_KEY = "fps";
	
	/**
	 * height is stored under vert and width under horz.
	 */
	private int height = 480;
	private int width = 640;
	private boolean variableBitrate = true;
	private double fps = 480;
	private int gopSize = 60;
	private int quality = 0;
	private VideoCodec codec = VideoCodec.H_264;
	private String streamName = "Vid";
	
	public VideoConfig(){
		
	}

	/**
	 * Keys are read in the order vert, horz, stream, quality, format, vbr, fps, gop. A missing or
	 * null key only logs and keeps its default. A value that cannot be read as the required type
	 * throws, and the catch leaves that field and every later one unchanged. For example, a
	 * quality of "high" keeps format, vbr, fps and gop at H_264, true, 480 and 60.
	 */
	public VideoConfig(JSONObject json) {
		try {
			if(json.has(VERT_KEY) && !json.isNull(VERT_KEY)){
				height = json.getInt(VERT_KEY);
			}else{
				logger.error("Not found "+VERT_KEY);
			}
			if(json.has(HORZ_KEY) && !json.isNull(HORZ_KEY)){
				width = json.getInt(HORZ_KEY);
			}else{
				logger.error("Not found "+HORZ_KEY);
			}
			
			if(json.has(STREAM_KEY) && !json.isNull(STREAM_KEY)){
				streamName = json.getString(STREAM_KEY);
			}else{
				logger.error("Not found "+STREAM_KEY);
			}
			if(json.has(QUALITY_KEY) && !json.isNull(QUALITY_KEY)){
				quality = json.getInt(QUALITY_KEY);
			}else{
				logger.error("Not found "+QUALITY_KEY);
			}
			if(json.has(FORMAT_KEY) && !json.isNull(FORMAT_KEY)){
				String format = json.getString(FORMAT_KEY);
				// Only the exact string H.264 selects a codec; any other name keeps the current
				// one.
				if(format.equals("H.264")){
					codec = VideoCodec.H_264;
				}
			}else{
				logger.error("Not found "+FORMAT_KEY);
			}
			if(json.has(VBR_KEY) && !json.isNull(VBR_KEY)){
				variableBitrate = json.getBoolean(VBR_KEY);
			}else{
				logger.error("Not found "+VBR_KEY);
			}
			
			if(json.has(FPS_KEY) && !json.isNull(FPS_KEY)){
				fps = json.getDouble(FPS_KEY);
			}else{
				logger.error("Not found "+FPS_KEY);
			}
			
			if(json.has(GOP_KEY) && !json.isNull(GOP_KEY)){
				gopSize = json.getInt(GOP_KEY);
			}else{
				logger.error("Not found "+GOP_KEY);
			}
			
		} catch (JSONException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(VERT_KEY, height);
			json.put(HORZ_KEY, width);
			json.put(STREAM_KEY, streamName);
			// format is written only when the codec is H_264, so a null codec set through setCodec
			// omits the key.
			if(codec == VideoCodec.H_264){
				json.put(FORMAT_KEY, "H.264");
			}
			json.put(VBR_KEY, variableBitrate);
			json.put(FPS_KEY, fps);
			json.put(QUALITY_KEY, quality);
			json.put(GOP_KEY, gopSize);
		} catch (JSONException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		return json;
	}

	
	public void setFps(double fps) {
		this.fps = fps;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setCodec(VideoCodec codec) {
		this.codec = codec;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public void setVariableBitrate(boolean variableBitrate) {
		this.variableBitrate = variableBitrate;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setGopSize(int gopSize) {
		this.gopSize = gopSize;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}
}
