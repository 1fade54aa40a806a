/*
 * Wraps a camera-detail response JSON, keeping the raw object plus either the id and url or, when
 * errorType and errorDetail are both present, the error message and status code. The no-argument
 * constructor and a null argument leave the error flag set, so isError is true unless parsing
 * reached the success branch; a JSONException there also sets it back.
 */
package com.app.core.cloud.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import com.app.util.log.Logger;

public class CloudCameraDetail {
	
	private static final String TAG = CloudCameraDetail.class.getSimpleName();
	static Logger logger = new Logger(TAG, Log.VERBOSE);
	
	// True when the response carried an error (and for an empty detail)
	private boolean error = true;
	/**
	 * Stays 200 unless an error response carries a status field.
	 */
	private int errorCode = 200;
	private String errorMessage = null;
	
	private long id = 0;
	private String url = "";
	private JSONObject json = null;
	
	public CloudCameraDetail(){
		error = true;
	}
	
	public CloudCameraDetail(JSONObject json){
		if (json != null){
			this.json = json;
			
			logger.info("CloudCameraDetail = " + json.toString());
			try {
				if(json.has("errorType") && json.has("errorDetail")){
					error = true;
					errorMessage = json.getString("errorDetail");
					if(json.has("status")){
						errorCode = json.getInt("status");
					}
				}
				else{
					error = false;
					if(json.has("id") && !json.isNull("id")){
						id = json.getLong("id");
					}
					if(json.has("url")){
						url = json.getString("url");
					}
				}
			} catch (JSONException e) {
				error = true;
			}
		}
	}
	
	public boolean isError(){
		return error;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	public int getErrorCode(){
		return errorCode;
	}
	
	public long getId(){
		return id;
	}
	public String getUrl(){
		return url;
	}
	
	public JSONObject getJson(){
		return json;
	}
}
