/*
 * Builds strings for the local media HTTP server. One method gives dotted IPv4 text from a packed
 * int. Two others build http links under /KEFMEDIA on HTTPServerData.HOST and PORT, appending the
 * URL-encoded path. The link methods return null when building fails.
 */
package com.dravovex.KEF_Remote.UPNPServer;

import com.dravovex.KEF_Remote.Http.HTTPServerData;
import com.dravovex.KEF_Remote.System.mLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

public class Utility {

    private static final String TAG = Utility.class.getSimpleName();

    public static String intToIp(int ip) {
        StringBuilder sb = new StringBuilder().append( (ip & 0xff) ).append( "." )
                .append( (ip >> 8 & 0xff) ).append( "." ).append( (ip >> 16 & 0xff) )
                .append( "." ).append( (ip >> 24 & 0xff) );
        return sb.toString();
    }


    static public String createLink(File inFile) {
        String completeUri = null;
        try {
            String filepath = inFile.getAbsolutePath();
            String urlencode = java.net.URLEncoder.encode(filepath,"UTF-8");
            URI uri = new URI("http",HTTPServerData.HOST+":"+ HTTPServerData.PORT,filepath,null,null);

            String uriString = uri.toString();
            String port = HTTPServerData.PORT+"";
            String uriHeader = uriString.substring(0,uriString.indexOf(port)+port.length());

            // URLEncoder also encodes slashes, so the whole absolute path becomes one segment,
            // e.g. "/a b" becomes "%2Fa+b".
            completeUri = uriHeader+"/KEFMEDIA"+"/"+urlencode;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return completeUri;
    }

    public static String createAlbumArtLink(String uri) {
        String completeUri = null;
        // Null or empty input returns null before any URI is built.
        if (uri == null || uri.length() == 0) {
            return completeUri;
        }

        try {
            String urlencode = java.net.URLEncoder.encode(uri, "UTF-8");
            URI uriReq = new URI("http", HTTPServerData.HOST + ":" + HTTPServerData.PORT, uri, null, null);

            String uriString = uriReq.toString();
            String port = HTTPServerData.PORT + "";
            String uriHeader = uriString.substring(0, uriString.indexOf(port) + port.length());

            completeUri = uriHeader + "/KEFMEDIA" + "/" + urlencode;
        } catch (Exception e) {
            mLog.e(TAG, "createAlbumArtLink error " + e);
        }

        return completeUri;
    }
}
