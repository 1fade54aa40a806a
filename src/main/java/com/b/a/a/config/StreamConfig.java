/*
 * Groups lists of video and audio stream settings and maps them to a JSON object with video and
 * audio arrays. Each element is handed to VideoConfig or AudioConfig. The add methods keep stream
 * names unique within each list.
 */
package com.b.a.a.config;

import android.util.Log;

import java.util.ArrayList;

import com.camera.util.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamConfig {
	private static String TAG = StreamConfig.class.getSimpleName();
	static Logger logger = new Logger(TAG, Log.VERBOSE); 
	
	private String VIDEO_KEY = "video";
	private String AUDIO_KEY = "audio";
	private ArrayList<VideoConfig> videos = new ArrayList<VideoConfig>();
	private ArrayList<AudioConfig> audios = new ArrayList<AudioConfig>();
	
	public StreamConfig(){
		
	}

	/**
	 * A missing or null array key leaves that list empty. A non-object element throws out to the
	 * catch: elements already added stay, and the rest are skipped, including the whole audio
	 * array if the video one failed.
	 */
	public StreamConfig(JSONObject json) {
		try {
			
			if(json.has(VIDEO_KEY) && !json.isNull(VIDEO_KEY)){
				JSONArray videoArray = json.getJSONArray(VIDEO_KEY);
				for(int i = 0; i < videoArray.length(); i++){
					videos.add(new VideoConfig(videoArray.getJSONObject(i)));
				}
			}
			
			if(json.has(AUDIO_KEY) && !json.isNull(AUDIO_KEY)){
				JSONArray audioArray = json.getJSONArray(AUDIO_KEY);
				for(int i = 0; i < audioArray.length(); i++){
					audios.add(new AudioConfig(audioArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try{
			// Each list is written in its own try block, so an error in the video part still lets
			// the audio array be written. Empty lists produce empty arrays.
			JSONArray array = new JSONArray();
			for(int i = 0; i < videos.size(); i++){
				array.put(videos.get(i).toJson());
			}
			json.put(VIDEO_KEY, array);
		} catch (JSONException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		
		try{
			JSONArray array = new JSONArray();
			for(int i = 0; i < audios.size(); i++){
				array.put(audios.get(i).toJson());
			}
			json.put(AUDIO_KEY, array);
		} catch (JSONException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		return json;
	}
	
	public void addAudio(AudioConfig audio){
		// Matching is by stream name alone; when the name is already present, the new config is
		// dropped and the existing one is kept.
		boolean found = false;
		for(int i = 0; i < audios.size(); i++){
			AudioConfig aud = audios.get(i);
			if(aud.getStreamName().equals(audio.getStreamName())){
				found = true;
			}
		}
		if(!found){
			audios.add(audio);
		}
	}
	
	public void addVideo(VideoConfig video){
		boolean found = false;
		for(int i = 0; i < videos.size(); i++){
			VideoConfig vid = videos.get(i);
			if(vid.getStreamName().equals(video.getStreamName())){
				found = true;
			}
		}
		if(!found){
			videos.add(video);
		}
	}
	
}
