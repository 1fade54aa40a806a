/*
 * Holds one audio stream's settings and converts them to and from a JSON object keyed stream,
 * format, brt and srt. The JSON constructor starts from the field defaults and overwrites only
 * keys that are present and non-null. Because toJson writes the same keys, its output parses back
 * to equal values.
 */
package com.b.a.a.config;

import android.util.Log;

import com.b.a.a.type.AudioCodec;
import com.camera.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioConfig {
	private static String TAG = AudioConfig.class.getSimpleName();
	static Logger logger = new Logger(TAG, Log.VERBOSE);
	
	private static String FORMAT_KEY = "format";
	private static String BRT_KEY = "brt";
	private static String SRT_KEY = "srt";
	private static String STREAM_KEY = "stream";
	
	private String streamName = "Aud";
	private int bitrate = 128;
	private AudioCodec format = AudioCodec.AAC;
	private double sampleRate = 44.1;
	
	public AudioConfig(){
		
	}

	/**
	 * Keys are read in the order stream, brt, format, srt. A value that cannot be read as the
	 * required type throws, and the catch leaves that field and every later one at its default.
	 * For example, {"stream":"A1","brt":"x"} keeps format AAC and sample rate 44.1.
	 */
	public AudioConfig(JSONObject json) {
		try {
			if(json.has(STREAM_KEY) && !json.isNull(STREAM_KEY)){
				streamName = json.getString(STREAM_KEY);
			}else{
				logger.error("Not found "+STREAM_KEY);
			}
			
			if(json.has(BRT_KEY) && !json.isNull(BRT_KEY)){
				bitrate = json.getInt(BRT_KEY);
			}else{
				logger.error("Not found "+BRT_KEY);
			}
			
			if(json.has(FORMAT_KEY) && !json.isNull(FORMAT_KEY)){
				String formatName = json.getString(FORMAT_KEY);
				// Only the exact string AAC is matched; any other name keeps the current codec.
				if(formatName.equals("AAC")){
					format = AudioCodec.AAC;
				}
			}else{
				logger.error("Not found "+FORMAT_KEY);
			}
			
			if(json.has(SRT_KEY) && !json.isNull(SRT_KEY)){
				sampleRate = json.getDouble(SRT_KEY);
			}else{
				logger.error("Not found "+SRT_KEY);
			}
			
		} catch (JSONException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(STREAM_KEY, streamName);
			if(format == AudioCodec.AAC){
				json.put(FORMAT_KEY, "AAC");
			}
			json.put(BRT_KEY, bitrate);
			json.put(SRT_KEY, sampleRate);
		} catch (JSONException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		return json;
	}

	
	public void setSampleRate(double sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setFormat(AudioCodec format) {
		this.format = format;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamName() {
		return streamName;
	}

	
}
