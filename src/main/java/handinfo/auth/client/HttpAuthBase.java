/*
 * Builds the POST connection used for authentication in one of two ways, chosen by midpVersion.
 * Version 1 opens the server path directly with form headers; version 2 sends the path to a fixed
 * address and names the real host in a header.
 */
package handinfo.auth.client;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpAuthBase
{
  protected String serverPath = "auth.example/spi/auth/auth.jsp";

  protected int midpVersion = 1;

  public final void setServerPath(String paramString)
  {
    // Null or empty paths are ignored, and the current path is kept.
    if (("".equals(paramString)) || (paramString == null)) {
      return;
    }
    this.serverPath = paramString;
  }

  public final void setMidpVersion(int paramInt) {
    // Only 1 and 2 are accepted; any other value becomes 1.
    if ((paramInt != 1) && (paramInt != 2)) {
      paramInt = 1;
    }
    this.midpVersion = paramInt;
  }

  public final HttpConnection openConnection() throws IOException {
    String str = this.serverPath;
    HttpConnection localHttpConnection = null;
    if (this.midpVersion == 1) {
      localHttpConnection = (HttpConnection)Connector.open(new StringBuffer().append("http://").append(str).toString());
      localHttpConnection.setRequestMethod("POST");
      localHttpConnection.setRequestProperty("User-Agent", 
        "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      localHttpConnection.setRequestProperty("Content-Language", "en-US");
      localHttpConnection.setRequestProperty("Content-Type", 
        "application/x-www-form-urlencoded");
      System.out.println("MIDP Version is 1.0");
    } else if (this.midpVersion == 2) {
      // connect through the gateway and pass the real host in X-Online-Host
      int i = str.indexOf(47);
      // The path is split at the first '/' (char 47), with the host before it and the path from it
      // on; a path with no '/' makes substring throw.
      String str2 = str.substring(0, i);
      String str3 = str.substring(i);
      String str1 = new StringBuffer().append("http://10.0.0.172").append(str3).toString();
      // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
      localHttpConnection = (HttpConnection)Connector.open(str1, 3, true);

      localHttpConnection.setRequestMethod("POST");
      localHttpConnection.setRequestProperty("X-Online-Host", str2);
      localHttpConnection.setRequestProperty("Connection", "Keep-Alive");
      System.out.println("MIDP Version is 2.0");
    }
    return localHttpConnection;
  }
}
