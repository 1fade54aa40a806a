/*
 * Holds a standalone copy of one channel's connection, login, device and preview properties. It is
 * filled either from a GridData record or from another ChannelInfo, each through a copyFrom method
 * that the matching constructor calls. The GridData path resets the preview ID to 1 and the shot
 * flag to false, while the ChannelInfo path carries every field across. Every property has a plain
 * getter and setter that store values as given, with no checks.
 */
package veg.network.mediaplayer.dialog;

import veg.network.mediaplayer.data.GridData;

/**
 * Copy of channel properties
 */
public class ChannelInfo {
    /**
     * String properties start as empty strings, so a channel made with the no-argument constructor
     * returns empty text, not null, from its getters until a setter stores another value.
     */
    private String mName           = "";
    private String mHost           = "";
    private String mURL            = "";
    private int mPort              = 0;
    private String mUsername       = "";
    private String mPassword       = "";
    private String mVendor         = "";
    private String mModel          = "";
    private String mCameraChannel  = "";
    /**
     * Both IDs start at 1 rather than 0, so a default channel already has a channel ID and preview
     * ID of 1.
     */
    private long mChannelID        = 1;
    private int mPreviewID         = 1;
    private boolean mIsShotTaken   = false;
    private String mImageFile      = "";

    /**
     * Copy all properties
     * @param gridData
     */
    public ChannelInfo(GridData gridData)
    {
        copyFrom(gridData);
    }

    /**
     * Copy GridData properties to this object
     * @param gridData
     */
    public void copyFrom(GridData gridData)
    {
        // Each GridData field is stored as it is, so a null field there replaces the empty default
        // here.
        setName(gridData.name);
        setUrl(gridData.url);

        setHost(gridData.host);
        setPort(gridData.port);

        setUsername(gridData.user);
        setPassword(gridData.password);

        setVendor(gridData.vendor);
        setModel(gridData.model);

        setCameraChannel(gridData.camerachannel);
        setChannelID(gridData.channel_id);

        // Preview ID and shot flag are not taken from gridData but reset, so a channel reloaded
        // from GridData starts with preview 1 and no shot taken.
        setPreviewID(1);
        setIsShotTaken(false);
        setImageFile(gridData.image_file);
    }

    /**
     * Channel with default properties
     */
    public ChannelInfo()
    {

    }

    /**
     * Copy properties from specified channel
     * @param channel Channel
     */
    public ChannelInfo(ChannelInfo channel)
    {
        copyFrom(channel);
    }

    /**
     * Copy properties from Channel to this
     * @param channel Channel
     */
    public void copyFrom(ChannelInfo channel)
    {
        // All thirteen properties are copied, including preview ID and shot flag; strings are
        // immutable, so later setters on either object leave the other unchanged.
        setName(channel.getName());
        setUrl(channel.getUrl());

        setHost(channel.getHost());
        setPort(channel.getPort());

        setUsername(channel.getUsername());
        setPassword(channel.getPassword());

        setVendor(channel.getVendor());
        setModel(channel.getModel());

        setCameraChannel(channel.getCameraChannel());
        setChannelID(channel.getChannelID());

        setPreviewID(channel.getPreviewID());
        setIsShotTaken(channel.isShotTaken());
        setImageFile(channel.getImageFile());
    }

    public String getCameraChannel() {
        return mCameraChannel;
    }

    public long getChannelID() {
        return mChannelID;
    }

    public String getHost() {
        return mHost;
    }

    public String getImageFile() {
        return mImageFile;
    }

    public String getModel() {
        return mModel;
    }

    public String getName() {
        return mName;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getPort() {
        return mPort;
    }

    public int getPreviewID() {
        return mPreviewID;
    }

    public String getUrl() {
        return mURL;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getVendor() {
        return mVendor;
    }

    public boolean isShotTaken() {
        return mIsShotTaken;
    }

    public void setCameraChannel(String camera_channel) {
        this.mCameraChannel = camera_channel;
    }

    public void setChannelID(long channel_id) {
        this.mChannelID = channel_id;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public void setImageFile(String image_file) {
        this.mImageFile = image_file;
    }

    public void setIsShotTaken(boolean mIsShotTaken) {
        this.mIsShotTaken = mIsShotTaken;
    }

    public void setModel(String model) {
        this.mModel = model;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public void setPort(int port) {
        this.mPort = port;
    }

    public void setPreviewID(int mPreviewID) {
        this.mPreviewID = mPreviewID;
    }

    public void setUrl(String url) {
        this.mURL = url;
    }

    public void setUsername(String usr_login) {
        this.mUsername = usr_login;
    }

    public void setVendor(String mVendor) {
        this.mVendor = mVendor;
    }
}
