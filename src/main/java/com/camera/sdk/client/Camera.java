package com.camera.sdk.client;

import com.b.a.a.config.StreamConfig;

/**
 * The camera's state as the cloud sees it: id, address, session values given by the cloud's
 * hello, stream settings and whether it streams.
 */
public class Camera {
	private long id = 0;
	/**
	 * Stays "" until the websocket opens and sets the local address.
	 */
	private String ip = "";
	private boolean activity = false;
	private boolean started = false;
	private boolean streaming = false;
	private String ca = null;
	/**
	 * Null until the cloud's hello gives one. After that, ConnectionManager opens the socket with
	 * "?sid=".
	 */
	private String sid = null;
	private String uploadUrl = null;
	private String mediaServer = null;
	/**
	 * Starts with a default StreamConfig rather than null.
	 */
	private StreamConfig streamConfig = new StreamConfig();

	public long getId(){
		return id;
	}

	public void setId(long id){
		this.id = id;
	}

	public String getIp(){
		return ip;
	}

	public void setIp(String ip){
		this.ip = ip;
	}

	/** True while something happens in front of the camera; nothing detects it here. */
	public boolean getActivity(){
		return activity;
	}

	/** "on" once started by the cloud, else "off". */
	public String getStatusLed(){
		return started ? "on" : "off";
	}

	public boolean isStreaming(){
		return streaming;
	}

	/**
	 * Set by the dispatcher on stream start and stop, and cleared by its reset.
	 */
	public void setStreaming(boolean streaming){
		this.streaming = streaming;
	}

	public void setCa(String ca){
		this.ca = ca;
	}

	public String getSid(){
		return sid;
	}

	public void setSid(String sid){
		this.sid = sid;
	}

	public String getUploadUrl(){
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl){
		this.uploadUrl = uploadUrl;
	}

	public String getMediaServer(){
		return mediaServer;
	}

	public void setMediaServer(String mediaServer){
		this.mediaServer = mediaServer;
	}

	public StreamConfig getStreamConfig(){
		return streamConfig;
	}

	public void setStreamConfig(StreamConfig streamConfig){
		this.streamConfig = streamConfig;
	}

	/** Marks the camera started, as the cloud asks after its hello. */
	public void start(){
		// Nothing in this class sets started back to false.
		started = true;
	}
}
