/*
 * Computes MD5 digests as 32-character lowercase hexadecimal strings, either of a byte array or of
 * a file read in 8 KB blocks, and offers a command-line entry that prints one line per file.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5sum{

  public static String digest(byte[] message) throws Exception {
    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update(message,0,message.length);
    byte[] buffer = md.digest();
    // %032x pads with leading zeros, which BigInteger drops: without padding, a digest whose first
    // byte is zero would print fewer than 32 digits.
    return String.format("%032x", new BigInteger(1,buffer));
  }
  
  public static String digest(String fname) throws Exception {
    MessageDigest md = MessageDigest.getInstance("MD5");
    File file = new File(fname);
    InputStream is = new FileInputStream(file);
    byte[] buf = new byte[8192];
    int cnt;
    // read returns -1 at end of stream, which ends the loop.
    while ((cnt = is.read(buf))>0){
      md.update(buf,0,cnt);
    }
    byte[] buffer = md.digest();
    String res = String.format("%032x", new BigInteger(1,buffer));
    is.close();
    return res;
  }
  
  public static void main(String[] args) throws Exception{
    // With no arguments, the command prints its usage and exits.
    if (args.length == 0){
        System.out.println("MD5sum {file}+");
        System.exit(0);
    }
    for (int i=0; i<args.length; i++){
        System.out.println(digest(args[i])+"  "+args[i]);
    }
  }
  
  
}
