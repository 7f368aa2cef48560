/*
 * Declares the four credential values an authentication request sends.
 */
package handinfo.auth;

public abstract interface AuthInfo
{
  public abstract String getIss();

  public abstract String getAid();

  public abstract String getUid();

  public abstract String getPwd();
}
