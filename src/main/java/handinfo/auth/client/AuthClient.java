/*
 * Logs in by posting a user's credentials over HTTP and reading back a status code and message.
 * The singleton opens its connection through the inherited openConnection and, on HTTP 200, fills
 * an AuthResult from the reply.
 */
package handinfo.auth.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

import handinfo.auth.AuthInfo;

public final class AuthClient extends HttpAuthBase
{
  private static AuthClient instance = new AuthClient();

  private AuthClient()
  {
    // Replaces the inherited default path; setServerPath can still change it later.
    this.serverPath = "auth.example/spi/auth/auth1.jsp";
  }

  public final AuthResult login(AuthInfo paramAuthInfo)
    throws IOException
  {
    AuthResult localAuthResult = new AuthResult();

    HttpConnection localHttpConnection = null;
    DataInputStream localDataInputStream = null;
    DataOutputStream localDataOutputStream = null;
    try
    {
      StringBuffer localStringBuffer = new StringBuffer();
      // Values are joined as uid, pwd, aid, iss without URL encoding, so an '&' or '=' inside a
      // value lands in the body unchanged.
      localStringBuffer.append("uid=" + paramAuthInfo.getUid());
      localStringBuffer.append("&pwd=" + paramAuthInfo.getPwd());
      localStringBuffer.append("&aid=" + paramAuthInfo.getAid());
      localStringBuffer.append("&iss=" + paramAuthInfo.getIss());

      String str = localStringBuffer.toString();
      localHttpConnection = openConnection();
      localDataOutputStream = new DataOutputStream(
        localHttpConnection.openOutputStream());
      // writeUTF puts a two-byte length before the text, so the body is that length followed by
      // modified UTF-8 bytes.
      localDataOutputStream.writeUTF(str);
      int i = localHttpConnection.getResponseCode();
      // On any other response code the result keeps status -2 and a null message.
      if (i == 200) {
        localDataInputStream = new DataInputStream(
          localHttpConnection.openInputStream());

        int j = localDataInputStream.available();
        // The reply is read as a four-byte big-endian status followed by a length-prefixed UTF
        // message.
        int k = localDataInputStream.readInt();

        System.out.println("Count = " + j);
        String str2 = localDataInputStream.readUTF();

        System.out.println("retMsg = " + str2);

        System.out.println("Status = " + k);
        localAuthResult.setStatusCode(k);
        localAuthResult.setMessage(str2);
      }
      if (localHttpConnection != null) {
        localHttpConnection.close();
        localHttpConnection = null;
      }
      if (localDataInputStream != null)
        localDataInputStream.close();
      localDataOutputStream.close();
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
      // Status -3 marks a network failure, and the message holds a fixed prefix plus the exception
      // text.
      localAuthResult.setStatusCode(-3);
      localAuthResult.setMessage("网络错误" + localIOException);
      if (localHttpConnection != null) {
        localHttpConnection.close();
      }
      if (localDataInputStream != null)
        localDataInputStream.close();
      if (localDataOutputStream != null)
        localDataOutputStream.close();
    }
    catch (Exception localException) {
      // Other exceptions leave the result's status as it already was and are only logged.
      if (localHttpConnection != null) {
        localHttpConnection.close();
      }
      if (localDataInputStream != null)
        localDataInputStream.close();
      if (localDataOutputStream != null)
        localDataOutputStream.close();
      System.out.println("Return = " + localAuthResult.getStatusCode() + ":" + 
        localAuthResult.getMessage());
    }

    return localAuthResult;
  }

  public static final AuthClient getInstance() {
    return instance;
  }
}
