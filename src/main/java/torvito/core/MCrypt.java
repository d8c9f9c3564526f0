package torvito.core;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCrypt{
  private String ivString = "malaysia12345678",
           keyString = "KEY_PLACEHOLDER_";
  private IvParameterSpec ivSpec = new IvParameterSpec(ivString.getBytes());
  private SecretKeySpec keySpec = new SecretKeySpec(keyString.getBytes(),"AES");
  private Cipher cipher;
  static char[] hexDigits = "0123456789abcdef".toCharArray();

  public MCrypt(){
    try{
      cipher = Cipher.getInstance("AES/CBC/NoPadding");
    }
    catch (NoSuchAlgorithmException ex){
      ex.printStackTrace();
    }catch (NoSuchPaddingException e){
      e.printStackTrace();
    }
  }

  public static String bytesToHex(byte[] bytes){
    char[] dst = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      dst[i * 2] = hexDigits[(bytes[i] & 0xf0) >>> 4];
      dst[i * 2 + 1] = hexDigits[bytes[i] & 0xf];
    }
    return new String(dst);
  }

  public static byte[] hexToBytes(String str){
    byte[] buffer = null;

    if (str != null && str.length() >= 2) {
      int len = str.length() / 2;
      buffer = new byte[len];
      for (int i=0; i< len; i++) {
        buffer[i] = (byte) Integer.parseInt(str.substring(i*2,i*2+2),16);
      }
    }
    return buffer;
  }


  private static String padWithZeros(String text){

    int srcLen = text.getBytes().length;
    int destLen = srcLen + (16 - (srcLen % 16)) ;

    int i;
    for (i = srcLen; i < destLen; i++)
      text += '\u0000';

    return text;
  }

  public byte[] encrypt(String text) throws Exception
  {
    if(text == null || text.length() == 0)
      throw new Exception("Empty string");

    try{
      cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
      return cipher.doFinal(padWithZeros(text).getBytes());
    }
    catch (Exception e){
      throw new Exception("[encrypt] " + e.getMessage());
    }
  }

  public byte[] decrypt(String code) throws Exception
  {
    if(code == null || code.length() == 0)
      throw new Exception("Empty string");

    byte[] decrypted = null;

    try{
      cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
      decrypted = cipher.doFinal(hexToBytes(code));
      if(decrypted.length > 0)
      {
        int trim = 0;
        for(int i = decrypted.length - 1; i >= 0; i--)
          if(decrypted[i] == 0) trim++;
          else break;

        if(trim > 0)
        {
          byte[] newArray = new byte[decrypted.length - trim];
          System.arraycopy(decrypted, 0, newArray, 0,decrypted.length - trim);
          decrypted = newArray;
        }
      }
      return  decrypted;

    }
    catch (Exception e){
      throw new Exception("[decrypt] " + e.getMessage());
    }
  }
}
