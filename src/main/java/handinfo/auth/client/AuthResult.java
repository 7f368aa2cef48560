/*
 * Holds a login outcome; status -2 and a null message remain until a server reply or an error sets
 * them.
 */
package handinfo.auth.client;

public final class AuthResult
{
  int statusCode = -2;
  String message = null;

  public final int getStatusCode()
  {
    return this.statusCode;
  }

  public final String getMessage() {
    return this.message;
  }

  public final void setStatusCode(int paramInt)
  {
    this.statusCode = paramInt;
  }

  public final void setMessage(String paramString) {
    this.message = paramString;
  }
}
