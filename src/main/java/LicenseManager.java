import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class LicenseManager
{
  /**
   * Holds the four hex digits of one escape and is reused by every split call.
   */
  private static char[] hexBuffer = new char[4];
  
  private static RecordStore store = null;
  
  private static Random random = new Random();
  
  /**
   * Returns min when the bounds match, otherwise a value from min to max - 1; for example,
   * randomInt(9, 18) gives 9..17.
   */
  public static final int randomInt(int min, int max)
  {
    if (min == max)
      return min; 
    return min + Math.abs(random.nextInt()) % (max - min);
  }
  
  /**
   * The result has one slot per separator, and only text that ends in a separator fills a slot. So
   * "a, b," gives ["a", "b"] and any text after the last separator is dropped. With no separator,
   * the whole trimmed string is the single element. Elements are trimmed.
   */
  static final String[] split(String s, char separator) {
    int count = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == separator)
        count++; 
    } 
    String[] result;
    if (count > 0) {
      StringBuffer buff = new StringBuffer();
      int p = 0;
      int k = 0;
      result = new String[count];
      while (k < s.length()) {
        if (s.charAt(k) == separator) {
          k++;
          result[p] = buff.toString().trim();
          p++;
          buff = new StringBuffer();
          continue;
        } 
        // A backslash followed by u and four more characters becomes one decoded character, which
        // is never tested as a separator. Any other backslash is kept as is.
        if (s.charAt(k) == '\\' && k + 1 < s.length()) {
          if (s.charAt(k + 1) == 'u' && k + 5 < s.length()) {
            hexBuffer[0] = s.charAt(k + 2);
            hexBuffer[1] = s.charAt(k + 3);
            hexBuffer[2] = s.charAt(k + 4);
            hexBuffer[3] = s.charAt(k + 5);
            String hexCode = new String(hexBuffer);
            buff.append(parseHexChar(hexCode));
            k += 6;
            continue;
          } 
          buff.append(s.charAt(k));
          k++;
          continue;
        } 
        buff.append(s.charAt(k));
        k++;
      } 
    } else {
      result = new String[1];
      result[0] = s.trim();
    } 
    return result;
  }

    static final String parseHexChar(String hexCode) {
      return String.valueOf((char)Integer.parseInt(hexCode.trim(), 16));
    }
    
    /**
     * readUTF expects a two-byte length before the data, and the high byte is always 0 here, so
     * count must be at most 255. Malformed bytes make readUTF throw, and the method then returns
     * null.
     */
    public static final String decodeUtf(byte[] str, int offset, int count) {
      try {
        byte[] buf = new byte[count + 2];
        buf[0] = 0;
        buf[1] = (byte)count;
        for (int i = 0; i < count; i++)
          buf[i + 2] = str[i + offset]; 
        ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, buf.length);
        DataInputStream dis = new DataInputStream(bais);
        return dis.readUTF();
      } catch (IOException ioe) {}
      return null;
    }
    
    /**
     * Removes writeUTF's two-byte length prefix, giving the form that decodeUtf reads back.
     * Returns null if writeUTF fails, as it does for encodings longer than 65535 bytes.
     */
    public static final byte[] toUtfBytes(String str) {
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(str);
        dos = null;
        byte[] bas = baos.toByteArray();
        byte[] buf = new byte[bas.length - 2];
        for (int i = 2; i < bas.length; i++)
          buf[i - 2] = bas[i]; 
        return buf;
      } catch (IOException ioe) {
        return null;
      } 
    }
  
  /**
   * Defaults to on: a new store gets "1", and "0" is the only stored value that returns false. The
   * first record added to a store gets ID 1, which all reads and setters use.
   */
  public static final boolean isSoundOn() {
    String get = "1";
    boolean isSon = true;
    try {
      store = RecordStore.openRecordStore("SoundRs", true);
      if (store.getNumRecords() <= 0) {
        store.addRecord(toUtfBytes(get), 0, get.getBytes().length);
      } else {
        get = decodeUtf(store.getRecord(1), 0, store.getRecord(1).length);
      } 
      store.closeRecordStore();
    } catch (Exception localException) {}
    if (Integer.parseInt(get) == 1) {
      isSon = true;
    } else if (Integer.parseInt(get) == 0) {
      isSon = false;
    } 
    return isSon;
  }
  
  /**
   * If record 1 does not exist yet, setRecord throws and the swallowed exception leaves the flag
   * unsaved.
   */
  public static final void setSoundOn(boolean sound) {
    try {
      String Sound = "1";
      store = RecordStore.openRecordStore("SoundRs", true);
      if (store != null)
        if (sound) {
          Sound = "1";
          store.setRecord(1, toUtfBytes(Sound), 0, toUtfBytes(Sound).length);
        } else if (!sound) {
          Sound = "0";
          store.setRecord(1, toUtfBytes(Sound), 0, toUtfBytes(Sound).length);
        }  
      store.closeRecordStore();
    } catch (Exception e) {
      try {
        store.closeRecordStore();
      } catch (Exception ce) {}
    }
  }
  
  /**
   * Same scheme in store "handinfoPrice", but the default is off and "1" is the only value that
   * returns true.
   */
  public static final boolean isHandInfoPriceOn() {
    String get = "0";
    boolean isSon = false;
    try {
      store = RecordStore.openRecordStore("handinfoPrice", true);
      if (store.getNumRecords() <= 0) {
        store.addRecord(toUtfBytes(get), 0, get.getBytes().length);
      } else {
        get = decodeUtf(store.getRecord(1), 0, store.getRecord(1).length);
      } 
      store.closeRecordStore();
    } catch (Exception localException) {}
    if (Integer.parseInt(get) == 1) {
      isSon = true;
    } else if (Integer.parseInt(get) == 0) {
      isSon = false;
    } 
    return isSon;
  }
  
  /**
   * Only ever writes "1"; nothing here stores "0" again.
   */
  public static final void setHandInfoPriceOn() {
    try {
      String Sound = "1";
      store = RecordStore.openRecordStore("handinfoPrice", true);
      
      if (store != null)
        store.setRecord(1, toUtfBytes(Sound), 0, toUtfBytes(Sound).length); 
      store.closeRecordStore();
    } catch (Exception e) {}
  }
  
  public static final boolean isPlayMutilOn() {
    String get = "0";
    boolean isSon = false;
    try {
      store = RecordStore.openRecordStore("playMutil", true);
      if (store.getNumRecords() <= 0) {
        store.addRecord(toUtfBytes(get), 0, get.getBytes().length);
      } else {
        get = decodeUtf(store.getRecord(1), 0, store.getRecord(1).length);
      } 
      store.closeRecordStore();
    } catch (Exception localException) {}
    if (Integer.parseInt(get) == 1) {
      isSon = true;
    } else if (Integer.parseInt(get) == 0) {
      isSon = false;
    } 
    return isSon;
  }
  
  public static final void setPlayMutilOn() {
    try {
      String Sound = "1";
      store = RecordStore.openRecordStore("playMutil", true);
      if (store != null)
        store.setRecord(1, toUtfBytes(Sound), 0, toUtfBytes(Sound).length); 
      store.closeRecordStore();
    } catch (Exception e) {}
  }
}
