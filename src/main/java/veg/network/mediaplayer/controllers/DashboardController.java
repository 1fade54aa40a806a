/*
 * Talks to a bundle-id portal over HTTP(S) through one shared instance. check_bundle_id sends a
 * GET and get_bundle_id sends a POST with a JSON body; before either, open() runs while no TLS
 * context exists yet. The two request methods share mInfo. A session id is taken from the
 * Set-Cookie headers of any non-401 response, and later GETs send it back as a Cookie. Results
 * come back as a pair of HTTP status and body, with negative codes for local failures.
 */
package veg.network.mediaplayer.controllers;

import android.util.Log;
import android.util.Pair;

import com.client.api.session.SessionInfo;
import com.client.api.session.SessionConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import veg.network.mediaplayer.activity.MyApplication;
import veg.network.mediaplayer.library.R;

public class DashboardController
{
  private static final String TAG = DashboardController.class.getSimpleName();
  
  /**
   * Milliseconds: 15 s to connect, 10 s to read.
   */
  private static final int connectTimeout = 15000;
  private static final int readTimeout = 10000;
  
  private static DashboardController mInstance = null;

  /**
   * The URL is bundleIdCheckingServer followed by the id as given, unencoded. It returns (-1, "")
   * for an empty id or a malformed URL, (-2, "") on protocol or I/O failure, and (401, "") when
   * unauthorized. Otherwise it returns the status and the body.
   */
  private Pair<Integer, String> executeGetRequest(String serverAddress, String bundleId)
  {
    Pair<Integer, String> pair;

    // bundleId must be non-null, since equals is called on it.
    if (bundleId.equals(""))
    {
      return new Pair<>(-1, "");
    }

    try
    {
      URL url = new URL(bundleIdCheckingServer + bundleId);
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      int responseCode;

      con.setRequestMethod("GET");
      con.setReadTimeout(readTimeout);
      con.setConnectTimeout(connectTimeout);
      con.setDoInput(true);
      con.setDoOutput(false);
      con.setUseCaches(false);

      if(mInfo.getSessionId() != null) {
        con.setRequestProperty("Cookie", SessionConstants.COOKIE_NAME + "=" + mInfo.getSessionId() + ";");
      }

      StringBuilder sb = new StringBuilder();

      // Asking for the status sends the request; a 401 returns before the cookie is read, so a
      // rejected response leaves the stored session id as it was.
      if(con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) { //401 unauthorized
        return new Pair<>(HttpURLConnection.HTTP_UNAUTHORIZED, "");
      }else {
        readCookie(con);
      }

      responseCode = con.getResponseCode();
      InputStream inputStream;

      // A status below 400 reads the normal body; 400 and up read the error stream.
      if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST)
      {
        inputStream = con.getInputStream();
      }
      else
      {
        inputStream = con.getErrorStream();
      }

      // An error status without a body has no error stream.
      if (inputStream == null)
      {
        return new Pair<>(responseCode, "");
      }

      BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
      String line;

      // readLine drops line breaks, so the lines are joined with no separator.
      while ((line = in.readLine()) != null)
      {
        sb.append(line);
      }

      pair = new Pair<>(responseCode, sb.toString());
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
      pair = new Pair<>(-1, "");
    }
    catch (ProtocolException e)
    {
      e.printStackTrace();
      pair = new Pair<>(-2, "");
    }
    catch (IOException e)
    {
      e.printStackTrace();
      pair = new Pair<>(-2, "");
    }

    return pair;
  }

  /**
   * The JSON field access_token is the endpoint_channel string followed by the URL-encoded token.
   * A null token sends no body at all. I/O failures are thrown to the caller.
   */
  private Pair<Integer, String> executePostRequest(String serverAddress, String accessToken) throws IOException
  {
    URL url = new URL(serverAddress);
    Log.i(TAG, "executePostRequest "+ url.toString());

    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

    connection.setRequestMethod("POST");
    connection.setReadTimeout(readTimeout);
    connection.setConnectTimeout(connectTimeout);
    connection.setDoInput(true);
    connection.setUseCaches(false);

    connection.setRequestProperty("Content-type", "application/json");

    JSONObject object = null;

    if (accessToken != null) {
      object = new JSONObject();
      try {
        String token = MyApplication.self.getResources().getString(R.string.endpoint_channel) + URLEncoder.encode(accessToken, "utf-8");
        object.put("access_token", token);
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if (object != null) {
      connection.setDoOutput(true);
      OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
      writer.write(object.toString());
      writer.flush();
      writer.close();
    }
    else {
      connection.setDoOutput(false);
    }

    StringBuilder sb = new StringBuilder();

    Log.d(TAG, "POST ResponseCode: " + connection.getResponseCode() + " for URL: " + url);

    // A 401 comes back with an empty body and no cookie handling.
    if(connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) { // 401 unauthorized
      return new Pair<>(connection.getResponseCode(), sb.toString());
    }else {
      readCookie(connection);
    }

    int responseCode = connection.getResponseCode();

    boolean isError = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST;

    InputStream stream = isError ? connection.getErrorStream() : connection.getInputStream();

    // An error status without a body has no error stream.
    if (stream == null) {
      return new Pair<>(responseCode, sb.toString());
    }

    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

    String line;

    while ((line = reader.readLine()) != null) {
      sb.append(line);
    }

    return new Pair<>(responseCode, sb.toString());
  }

  /**
   * Created on first call and reused afterwards.
   */
  public static DashboardController getInstance()
  {
    if (mInstance == null)
    {
      mInstance = new DashboardController();
    }

    return mInstance;
  }

  /**
   * For each Set-Cookie header only the first parsed cookie is checked; a match on COOKIE_NAME
   * overwrites the stored session id. A header that makes parse throw NullPointerException is
   * skipped.
   */
  private void readCookie(HttpURLConnection con){
    List<String> cookies = con.getHeaderFields().get("Set-Cookie");
    List<HttpCookie> cookiesList;

    if(cookies != null){
      for(String data : cookies){

        try {
          cookiesList = HttpCookie.parse(data);
        }catch (NullPointerException e){
          continue;
        }

        HttpCookie cookie = cookiesList.get(0);

        if ( cookie.getName().equals(SessionConstants.COOKIE_NAME) ) {
          mInfo.setSessionId(cookie.getValue());
        }
      }
    }
  }

  private static String HOST = "relay.example";
  private static String PROTOCOL = "http";
  private static int PORT = 80;

  /**
   * Session state kept across requests for the life of the instance.
   */
  private SessionInfo mInfo = new SessionInfo();
  
  private SSLContext mSslContext = null;


  private String bundleIdCheckingServer = "https://portal.example/api/v1/bundle/?code_id=";
  private String bundleIdGetServer = "https://portal.example/api/v1/bundle/";
  
  public Pair<Integer, String> check_bundle_id(String bundle_id)
  {
    if(mSslContext == null) {
      open();
    }

    return executeGetRequest(bundleIdCheckingServer, bundle_id);
  }
  
  public Pair<Integer, String> get_bundle_id(String base64)
  {
    if(mSslContext == null) {
      open();
    }

    Pair<Integer, String> pair;
    
    try
    {
      pair = executePostRequest(bundleIdGetServer, base64);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // An I/O failure on the POST maps to -1, whereas the GET maps it to -2.
      pair = new Pair<>(-1, "");
    }

    return pair;
  }
  
  /**
   * Installs the TLS context's socket factory as the process-wide default, so every
   * HttpsURLConnection opened afterwards uses it. Any failure is printed and not thrown.
   */
  void open()
  {
    try
    {
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(null, null);

      mSslContext = SSLContext.getInstance("TLS");

      // default trust managers: server certificates are verified against the system trust store
      mSslContext.init(null, null, null);

      HttpsURLConnection.setDefaultSSLSocketFactory(mSslContext.getSocketFactory());
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
    catch (KeyManagementException e)
    {
      e.printStackTrace();
    }
    catch (CertificateException e)
    {
      e.printStackTrace();
    }
    catch (KeyStoreException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
