package veg.network.mediaplayer.data;

public class VendorURLTemplate {
    private String mPrefix="rtsp://";
    private String mVendor="Unknown";
    private String mModel="Other";
    private String mTypeSource="FFMPEG";
    private String mCookies="";
    private String mFlags="";
    /**
     * Default port, used by generateUrl whenever the caller passes port 0.
     */
    private int mPort=1935;
    private String mAudioModel="";
    /**
     * Path part of the template, which may hold tokens such as [USERNAME] or [CHANNEL]; the
     * checkers test this field, not a generated URL.
     */
    private String mURL="";


    public String url(){
        return mURL;
    }

    public String vendor(){return mVendor;}

    public String model(){return mModel;}

    public String cookies(){return mCookies;}
    public String flags(){return mFlags;}

    public void setCookies(String cookies){
        mCookies=cookies;
    }

    public void setFlags(String flags){
        mFlags=flags;
    }

    // ------------------------------------------------------------
    // setters
    public void setUrl(String val ){
        mURL=val;
    }

    public void setVendor(String val ){
        mVendor=val;
    }

    public void setModel(String val ){
        mModel=val;
    }

    public void setTypeSource(String val ){
        mTypeSource=val;
    }

    public String typeSource(){
        return mTypeSource;
    }

    public void setPrefix(String val){
        mPrefix=val;
    }

    public String prefix(){
        return mPrefix;
    }

    public int port(){return mPort;}

    public void setPort(int val){
        mPort=val;
    }

    public String audioModel(){return mAudioModel;}

    public void setAudioModel(String val){
        mAudioModel=val;
    }

    // ------------------------------------------------------------
    // replacers

    public String replaceUsername(String input, String val ) { return input.replace("[USERNAME]",val);}

    /**
     * Each replacer uses String.replace, so every occurrence of the token is swapped; matching is
     * case-sensitive, and [code] is lower case unlike the others.
     */
    public String replacePassword(String input, String val ) { return input.replace("[PASSWORD]",val);}

    public String replaceCode(String input, String val   ) { return input.replace("[code]",val);}

    public String replaceChannel(String input, String val) { return input.replace("[CHANNEL]",val);}

    public String replaceHeight(String input, int val) { return input.replace("[HEIGHT]",Integer.toString(val));}

    public String replaceWidth(String input, int val)  { return input.replace("[WIDTH]",Integer.toString(val));}

    public String replaceAuth(String input, String val)  { return input.replace("[AUTH]",val);}

    // ------------------------------------------------------------
    // checkers

    public boolean hasUsername(){ return mURL.contains("[USERNAME]");}

    /**
     * Checks only the stored template, so a token added later by generateUrl is not seen here.
     */
    public boolean hasPassword(){ return mURL.contains("[PASSWORD]");}

    public boolean hasCode()    { return mURL.contains("[code]");}

    public boolean hasChannel() { return mURL.contains("[CHANNEL]");}

    public boolean hasHeight()  { return mURL.contains("[HEIGHT]");}

    public boolean hasWidth()   { return mURL.contains("[WIDTH]");}

    public boolean hasAuth()    { return mURL.contains("[AUTH]");}

    public String generateUrl(String ip, int port, String username, String password) {
        String auth="";
        String auth_sub_name="[USERNAME]:[PASSWORD]@";

        // The credentials block is added only when the template has neither token and both
        // username and password are non-blank after trimming; if the template has either token, it
        // places the credentials itself.
        if(hasUsername()==false && hasPassword()==false){ // there is no auth information in url
            if(!username.trim().isEmpty() && !password.trim().isEmpty() ){
                auth=auth_sub_name;
            }
        }

        String def_port=Integer.toString(mPort);
        String url_port;
        // Port 0 means no port was given, so with the default mPort the URL gets ":1935".
        if(port!=0){
            url_port=Integer.toString(port);
        } else {
            url_port=def_port;
        }

        String url;
        // A path that already starts with "/" is appended as is, so the URL never gets a double
        // slash after the port.
        if(mURL.startsWith("/"))
            url=mPrefix +  auth + ip + ":" + url_port + mURL;
        else
            url=mPrefix +  auth + ip + ":" + url_port + "/" + mURL;



        // Replacement runs after the credentials block is added, so the "[USERNAME]:[PASSWORD]@"
        // block is filled here too; [code], [CHANNEL] and [AUTH] are not replaced and stay in the
        // result.
        url=replaceUsername(url,username);
        url=replacePassword(url,password);

        // [WIDTH] and [HEIGHT] are always filled with 720 and 480.
        int width = 720;
        url=replaceWidth(url,width);

        int height = 480;
        url=replaceHeight(url,height);

        return url;
    }


}
