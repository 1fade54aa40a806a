/*
 * Turns an authentication response JSON into a token, expiry and type, or, when errorType and
 * errorDetail are both present, into an error detail and status code. isInvalid reports whether
 * any of the three token fields is missing, and getRemainingTime subtracts TimeUtils' current time
 * from the parsed expiry.
 */
package com.app.core.cloud.auth;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import com.app.core.cloud.TimeUtils;
import com.app.util.log.Logger;

public class AuthToken {
	
	private static final String TAG = AuthToken.class.getSimpleName();
	static Logger logger = new Logger(TAG, Log.VERBOSE);
	
	private String token = null;
	private String expire = null;
	private String type = null;
	
	// True when the response carried an error
	private boolean error = true;
	private String errorDetail = "";
	private int errorCode = 0;
	
	public AuthToken(){
		
	}
	
	/**
	 * A JSONException is only logged, so any fields read before it keep their values.
	 */
	public AuthToken(JSONObject json){
		try {
			if(json.has("errorType") && json.has("errorDetail")){
				error = true;
				errorDetail = json.getString("errorDetail");
				if(json.has("status")){
					errorCode = json.getInt("status");
				}
			}
			else{
				error = false;
				if(json.has("token") && !json.isNull("token")){
					token = json.getString("token");
				}
				if(json.has("expire") && !json.isNull("expire")){
					expire = json.getString("expire");
				}
				if(json.has("type") && !json.isNull("type")){
					type = json.getString("type");
				}
			}
		} catch (JSONException e) {
			logger.d("Invalid json");
			e.printStackTrace();
		}
	}
	
	/**
	 * The error fields are left as they are.
	 */
	public void clear(){
		token = null;
		expire = null;
		type = null;
	}

	public boolean isInvalid(){
		return token == null || expire == null || type == null;
	}
	
	public String getToken(){
		return token;
	}
	public long getRemainingTime(){
		// Without an expiry, 1000 is returned in place of a difference.
		long remainTime = 1000L; 
		if(expire == null){
			return remainTime;
		}
		long expireTime = TimeUtils.parseTime(expire);
		long currentTime = TimeUtils.currentTime();
		return expireTime - currentTime;
	}
}
