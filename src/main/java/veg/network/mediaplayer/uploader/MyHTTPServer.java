/*
 * Runs an embedded NanoHTTPD web server that lists, downloads, deletes and accepts uploaded files
 * in an upload directory, and serves app assets for every other GET path. serve() routes GET
 * requests by URI prefix, handles a hand-parsed multipart upload on POST /upload, and answers 400
 * to other methods. The upload directory manager is held in a static field, so each constructor
 * replaces the one shared by all instances. setContext must run before asset or upload requests
 * are served, since those use the context for assets and broadcasts, and it also passes the
 * context to the directory manager. After a stored upload, a broadcast intent and the callback set
 * by setCallbackInterface both receive the saved file's path.
 */
package veg.network.mediaplayer.uploader;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHTTPServer extends NanoHTTPD {
    final String LOG_TAG = "ServiceHTTPD";
    Context context;
    static final int DEFAULT_PORT = 8080;
    /**
     * Static, so a server built later replaces the directory every existing instance and the
     * request handlers use.
     */
    public static UploadDirectoryManager uploadDir = null;
    protected MyService.EventCallbackInterface cb = null;
    int port = DEFAULT_PORT;

    public MyHTTPServer() {
        super(DEFAULT_PORT);

        uploadDir = new UploadDirectoryManager();
    }

    public MyHTTPServer(String customUploadPath) throws IOException {
        super(DEFAULT_PORT);

        uploadDir = new UploadDirectoryManager(customUploadPath);
    }

    public MyHTTPServer(int port, String uploadDir) throws IOException {
        super(port);

        // `this.uploadDir` still assigns the static field; the parameter of the same name only
        // hides it here.
        this.uploadDir = new UploadDirectoryManager(uploadDir);
    }

    public String getHostUri() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();

                        //check for ipv4 address
                        if (InetAddressUtils.isIPv4Address(sAddr))
                            return "http://" + sAddr + ":" + this.getPort() + "/";
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response returnVal = null;
        NanoHTTPD.Method verb = session.getMethod();
        String uri = session.getUri();

        if (NanoHTTPD.Method.GET.equals(verb)) {
            // GET routes are matched by prefix in this order, so "/api/files", "/download" and
            // "/delete" take precedence and anything else is looked up among the app's assets.
            if (uri.startsWith("/api/files")) {
                ArrayList<String> fileList = uploadDir.listFiles();

                JSONObject object = new JSONObject();
                try {
                    JSONArray jsonArray = new JSONArray(fileList);
                    object.put("files", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The response body is the directory manager's own JSON.
                returnVal = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", uploadDir.toJSON().toString());
            } else if (uri.startsWith("/download")) {
                // The file name comes from the "filename" query parameter; a name containing the
                // path separator is answered with 404 instead of being looked up.
                String fileName = session.getParms().get("filename");
                if (!fileName.contains(File.separator)) {
                    File file = uploadDir.getFile(fileName);
                    if (file != null) {
                        try {
                            InputStream fis = new FileInputStream(file);
                            returnVal = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,
                                    "application/octet-stream", fis);
                            // Content-Disposition carries the requested name so the client saves
                            // the file under it.
                            returnVal.addHeader("Content-Disposition",
                                    "file; filename=\"" + fileName + "\"");
                        } catch (FileNotFoundException e) {
                        }
                    }
                }

                // Covers a rejected name, an unknown file and a file that could not be opened,
                // each answered with 404.
                if (returnVal == null)
                    returnVal = new NanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND,
                            "text/html", "File not found");
            } else if (uri.startsWith("/delete")) {
                String fileName = session.getParms().get("filename");
                if (!fileName.contains(File.separator)) {
                    File file = uploadDir.getFile(fileName);
                    // Returns at once with 404 when the directory manager does not know the name.
                    if (file == null) return new NanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND, "text/html", "File not found");
                    file.delete();
                    returnVal = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,
                            "text/html", "File deleted");
                } else {
                    returnVal = new NanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND,
                            "text/html", "File not found");
                }
            } else {
                // Needs setContext to have run, since assets are read through the context.
                AssetManager am = context.getAssets();

                try {
                    InputStream is = null;
                    String fileMime = "text/html";

                    // The root path serves index.html; a path ending in "css" is served as
                    // text/css and anything else as text/html.
                    if (uri.equals("/")) {
                        uri = "/index.html";
                    }
                    if (uri.endsWith("css")) {
                        fileMime = "text/css";
                    }

                    is = am.open(uri.substring(1));

                    // The leading slash was stripped above because asset paths are relative, so
                    // "/index.html" opens "index.html"; an asset that does not exist gives 404
                    // through the IOException branch.
                    returnVal = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, fileMime, is);
                } catch (IOException e) {
                    e.printStackTrace();
                    returnVal = new NanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND,
                            "text/html", "File not found");
                }

            }
        } else if (NanoHTTPD.Method.POST.equals(verb)) {
            // Any other POST URI, and an upload that finishes without an early return, falls
            // through to the plain "OK" response below.
            if (uri.equals("/upload")) { // File Upload
                Map<String, String> params = new HashMap<String, String>();
                String contentType = "";
                String contentTypeHeader = session.getHeaders().get("content-type");
                StringTokenizer st = null;
                if (contentTypeHeader != null) {
                    // Splitting on commas, semicolons and spaces makes the first token the bare
                    // media type; the tokenizer keeps the rest, so a further token shows that more
                    // parameters follow.
                    st = new StringTokenizer(contentTypeHeader, ",; ");
                    if (st.hasMoreTokens()) {
                        contentType = st.nextToken();
                    }
                }

                if ("multipart/form-data".equalsIgnoreCase(contentType)) {
                    // Handle multipart/form-data

                    if (!st.hasMoreTokens()) {
                        // A multipart type with no further tokens is answered with 400 before any
                        // of the body is read.
                        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain",
                                "BAD REQUEST: Content type is multipart/form-data but boundary missing.");
                    }
                    int boundaryStartString = contentTypeHeader.indexOf("boundary=");
                    int boundaryContentStart = boundaryStartString + "boundary=".length();
                    // The boundary is everything after "boundary=" to the end of the header, so
                    // "multipart/form-data; boundary=\"xyz\"" gives "xyz" once the quotes are
                    // removed.
                    String boundary = contentTypeHeader.substring(boundaryContentStart, contentTypeHeader.length());
                    if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                        boundary = boundary.substring(1, boundary.length() - 1);
                    }

                    // One 512-byte buffer serves both for reading header lines byte by byte and
                    // for copying the body in chunks.
                    byte[] buf = new byte[512];
                    buf[0] = 0;

                    String pLine = null;
                    Map<String, String> pHeaderMap = new HashMap<String, String>();
                    RandomAccessFile randomAccessFile = null;
                    try {
                        // The body is first written to a temp file from the session's manager and
                        // moved into the upload directory only after it is complete.
                        NanoHTTPD.TempFile file = session.getTempFileManager().createTempFile();
                        randomAccessFile = new RandomAccessFile(file.getName(), "rw");

                        long len = 0;
                        long totalRead = 0;
                        byte b = 0;
                        int j = 0;

                        // The content-length value is parsed here, and a missing header is only
                        // logged; the body copy below is sized by a separate header instead.
                        if (session.getHeaders().containsKey("content-length")) {
                            len = Long.parseLong(session.getHeaders().get("content-length"));
                        } else {
                            Log.e(LOG_TAG, "no content-size in upload request");
                        }

                        // Reads one byte at a time up to and including the first newline, so the
                        // first line of the body lands in buf[0..j).
                        while (b != -1 && b != '\n') {
                            session.getInputStream().read(buf, j, 1);
                            b = buf[j];
                            j++;
                        }

                        pLine = new String(buf).substring(0, j);


                        // boundary line
                        totalRead += pLine.length();
                        // Part headers are parsed only if that first line contains the boundary;
                        // otherwise the header map stays empty and the request is rejected with
                        // 400 below.
                        if (pLine.length() != 0 && (pLine.contains(boundary))) {
                            j = 0;
                            b = 0;
                            while (b != -1 && b != '\n') {
                                session.getInputStream().read(buf, j, 1);
                                b = buf[j];
                                j++;
                            }
                            pLine = new String(buf).substring(0, j);
                            totalRead += pLine.length();

                            // Each "Name: value" line is stored with a trimmed, lowercased name
                            // until a blank line ends the part headers.
                            while (pLine != null && pLine.trim().length() > 0) {
                                int p = pLine.indexOf(':');
                                if (p != -1) {
                                    final String atributeName = pLine.substring(0, p).trim().toLowerCase(Locale.US);
                                    final String atributeValue = pLine.substring(p + 1).trim();
                                    pHeaderMap.put(atributeName, atributeValue);
                                }

                                j = 0;
                                b = 0;
                                while (b != -1 && b != '\n') {
                                    session.getInputStream().read(buf, j, 1);
                                    b = buf[j];
                                    j++;
                                }
                                pLine = new String(buf).substring(0, j);
                                totalRead += pLine.length();
                            }
                        }


                        // create content-disposition attributes
                        String pContentDispositionField = pHeaderMap.get("content-disposition");
                        // Without a Content-Disposition header the file name cannot be known, so
                        // the temp file is closed and the request gets 400.
                        if (pContentDispositionField == null) {
                            safeClose(randomAccessFile);
                            return new NanoHTTPD.Response(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", "BAD REQUEST: Content type is multipart/form-data but no content-disposition info found.");
                        }

                        // Splits the disposition on ';' into key=value pairs, so "form-data;
                        // name=\"f\"; filename=\"a.mp4\"" yields name and filename entries with
                        // quotes still on their values.
                        StringTokenizer st2 = new StringTokenizer(pContentDispositionField, ";");
                        Map<String, String> pParms = new HashMap<String, String>();
                        while (st2.hasMoreTokens()) {
                            String token = st2.nextToken();
                            int pEqualIndex = token.indexOf('=');
                            if (pEqualIndex != -1) {
                                final String attributeName = token.substring(0, pEqualIndex).trim().toLowerCase(Locale.US);
                                final String attributeValue = token.substring(pEqualIndex + 1).trim();
                                pParms.put(attributeName, attributeValue);
                            }
                        }

                        // Get the actual filename
                        String fileName = pParms.get("filename");
                        // Drops the first and last characters to remove the surrounding quotes, so
                        // "\"a.mp4\"" becomes "a.mp4".
                        fileName = fileName.substring(1, fileName.length() - 1);
                        System.out.println("filename: " + fileName);
                        // Empty names, names containing the path separator, and "." and ".." are
                        // rejected before anything is stored.
                        if (fileName.length() == 0 || fileName.contains(File.separator)
                                || fileName.equals(".") || fileName.equals("..")) {
                            safeClose(randomAccessFile);
                            return new NanoHTTPD.Response(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain",
                                    "BAD REQUEST: Invalid file name.");
                        }

                        // Get the size
                        long bytesLeft = Long.parseLong(session.getHeaders().get("uploadfilesize"));
                        // The byte count to copy comes from the custom "uploadfilesize" request
                        // header, not from the multipart structure.
                        System.out.println("filesize: " + bytesLeft);

                        // totalRead is reused here as the count from the last read, so a negative
                        // read ends the loop; for a 1300-byte file the reads ask for 512, 512 and
                        // 276 bytes.
                        while (totalRead >= 0 && bytesLeft > 0) {
                            int readSize = (int) Math.min(buf.length, bytesLeft);
                            totalRead = session.getInputStream().read(buf, 0, readSize);
                            bytesLeft -= totalRead;
                            if (totalRead > 0) {
                                randomAccessFile.write(buf, 0, (int) totalRead);
                            }
                            if (bytesLeft == 0)
                                break;
                        }


                        safeClose(randomAccessFile);
                        // Any remaining byte count, for example after the stream ended early,
                        // gives a 500 response and nothing is stored.
                        if (bytesLeft != 0) {
                            // The file wasn't fully uploaded!
                            return new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain",
                                    "Internal error: file not fully uploaded");
                        }

                        File f = new File(file.getName());
                        // addFile places the completed temp file into the upload directory under
                        // the client's name; a false result gives a 500 response.
                        if (uploadDir.addFile(f, fileName) == true) {
                            // Broadcast the path of the uploaded file
                            Intent intent = new Intent("veg.network.mediaplayer.uploader");
                            // The broadcast and the callback receive the same path, the directory
                            // path joined to the file name with the path separator.
                            intent.putExtra("file", uploadDir.getDirectoryPath() + File.separator + fileName);
                            context.sendBroadcast(intent);

                            // Call Event Notification
                            cb.onFileUploaded(uploadDir.getDirectoryPath() + File.separator + fileName);
                        } else {
                            return new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain",
                                    "Internal error: file not stored");
                        }

                    } catch (Exception e) {
                        // Any failure while reading, parsing or storing closes the temp file and
                        // answers with a generic 500.
                        e.printStackTrace();
                        safeClose(randomAccessFile);
                        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "Internal error");
                    }
                } else {
                    try {
                        // Bodies that are not multipart are parsed into `params`, and the request
                        // is answered with "OK" even when parsing throws.
                        session.parseBody(params);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NanoHTTPD.ResponseException e) {
                        e.printStackTrace();
                    }


                }
            }

            returnVal = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", "OK");
        } else {
            // Methods other than GET and POST are answered with 400.
            returnVal = new NanoHTTPD.Response(NanoHTTPD.Response.Status.BAD_REQUEST,
                    "text/plain", "Bad request");
        }

        return returnVal;
    }

    /**
     * The callback is invoked after each stored upload, so it has to be set before any upload
     * arrives.
     */
    public void setCallbackInterface(MyService.EventCallbackInterface cb) {
        this.cb = cb;
    }

    public void setContext(Context context) {
        this.context = context;
        // Also passes the context to the shared directory manager, which a constructor must
        // already have created.
        uploadDir.setContext(context);
    }
}
