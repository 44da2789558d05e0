/*
 * Encrypts and decrypts strings and files with DES. A key alone selects ECB mode, and a key plus
 * an IV selects CBC; init fixes that choice in the type field. In ECB mode string results are
 * Base64 text, and in CBC mode they are hex text from StringUtil. decrypt reverses the same
 * encoding, so text must be decrypted in the mode it was encrypted with. The static helpers build
 * a new instance for each call. The string methods turn failures into an empty string, while the
 * file methods always use ECB and let exceptions escape.
 */
package cn.syrerel.platform.util;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESUtil {
    
    private static final int TYPE_ECB = 1;
    private static final int TYPE_CBC = 2;

    /**
     * init sets this to TYPE_ECB or TYPE_CBC, and it selects both the cipher and the text
     * encoding.
     */
    private int type;
    private SecretKey key;
    /**
     * Holds the CBC IV; it stays null in ECB mode.
     */
    private AlgorithmParameterSpec params;

    public DESUtil(String key) {
        this(key, null);
    }

    public DESUtil(String key, String iv) {
        init(key, iv);
    }
    
    public static String encrypt(String key, String data) {
        DESUtil des = new DESUtil(key);
        return des.encrypt(data);
    }
    
    public static String encryptCbc(String key, String iv, String data) {
        DESUtil des = new DESUtil(key, iv);
        return des.encrypt(data);
    }
    
    public static String decrypt(String key, String data) {
        DESUtil des = new DESUtil(key);
        return des.decrypt(data);
    }
    
    public static String decryptCbc(String key, String iv, String data) {
        DESUtil des = new DESUtil(key, iv);
        return des.decrypt(data);
    }
    
    /**
     * Any exception, including one from a wrong key or IV length, is logged and turned into null,
     * which encrypt and decrypt then report as an empty string.
     */
    private Cipher getCipher(boolean encryptMode) {
        Cipher cipher = null;
        try {
            switch (type) {
                case TYPE_ECB:
                    cipher = getEcb(encryptMode);
                    break;
                case TYPE_CBC:
                    cipher = getCbc(encryptMode);
                    break;
                default:
                    throw new RuntimeException(
                            "Error initializing DESUtil class. Cause: type=" + type);
            }
        } catch (Exception e) {
            LogUtil.log(e);
        }

        return cipher;
    }

    private Cipher getEcb(boolean encryptMode) throws Exception {
        Cipher cipher = null;
        if (encryptMode) {
            // Plain "DES" leaves the mode and padding to the provider's default, while the decrypt
            // branch names ECB with PKCS5 padding explicitly.
            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } else {
            cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
        }

        return cipher;
    }

    private Cipher getCbc(boolean encryptMode) throws Exception {
        // DES works on 8-byte blocks, so the IV must be 8 bytes. Any other length makes init fail,
        // getCipher return null and the caller receive "".
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");  
        int mode = encryptMode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        cipher.init(mode, key, params);
        return cipher;
    }

    /**
     * Errors here are rethrown, unlike in the cipher methods, so a null key makes the constructor
     * fail instead of a later call.
     */
    private void init(String key, String iv) {
        try {
            byte[] rawKey = null;
            if (iv == null) {
                type = TYPE_ECB;   
                
                // ECB key is made from the key bytes, so every instance with the same key agrees
                rawKey = key.getBytes();
                this.key = new SecretKeySpec(rawKey, "DES");

                this.params = null;
            } else {
                type = TYPE_CBC;
                // The key and IV bytes come from the platform default charset.
                rawKey = key.getBytes();
                this.params = new IvParameterSpec(iv.getBytes());
                this.key = new SecretKeySpec(rawKey, "DES");
            }
        } catch (Exception e) {
            throw new RuntimeException("Error initializing DESUtil class. Cause: " + e);
        }
    }
    
    /**
     * Uses ECB whatever mode was chosen at construction, so the input must be ECB ciphertext made
     * with the same key, such as encryptFile output.
     */
    public void decryptFile(String fileIn, String fileOut) throws Exception {
        Cipher cipher = getEcb(false);
        if (cipher != null) {
            InputStream in = new FileInputStream(fileIn);
            OutputStream out =new FileOutputStream(fileOut);
            CipherOutputStream cos = new CipherOutputStream(out, cipher);
            
            int numRead = 0;  
            byte[] buf = new byte[1024];
            while ((numRead = in.read(buf)) >= 0) {  
                cos.write(buf, 0, numRead);  
            }
            
            // Closing the cipher stream first runs the final decryption step, which strips the
            // padding and writes the last block. It also closes out.
            cos.close();
            out.close();
            in.close();
        }
    }
    
	public String decrypt(String message) {
	    String result = "";
	    byte[] bytes = null;
	    Cipher cipher = getCipher(false);
        if (cipher != null) {
            try {
                switch (type) {
                    case TYPE_ECB:
                        // Malformed Base64 or hex input throws; the exception is logged and the
                        // method returns "".
                        bytes = Base64.decode(message, Base64.DEFAULT);
                        break;
                    case TYPE_CBC:
                        bytes = StringUtil.hex2bin(message);
                        break;
                }    
                
                // Example: 8 bytes of ciphertext give 0 to 7 plaintext bytes once the PKCS5
                // padding is removed.
                bytes = cipher.doFinal(bytes);
                result = new String(bytes, "UTF-8");
            } catch (Exception e) {
                LogUtil.log(e);
            }
        }
		return result;
	}

    public String encrypt(String message) {
        String result = "";
        Cipher cipher = getCipher(true);
        if (cipher != null) {
            try {
                byte[] bytes = cipher.doFinal(message.getBytes("UTF-8"));

                switch (type) {
                    case TYPE_ECB:
                        // DEFAULT wraps lines at 76 characters and ends the text with a newline,
                        // so 8 cipher bytes give 12 Base64 characters plus a line break.
                        result = Base64.encodeToString(bytes, Base64.DEFAULT);
                        break;
                    case TYPE_CBC:
                        // With CBC's PKCS5 padding, a 5-byte message gives 8 cipher bytes and an
                        // 8-byte message gives 16, because a full block of padding is added.
                        result = StringUtil.bin2hex(bytes);
                        break;
                }
            } catch (Exception e) {
                LogUtil.log(e);
            }
        }

        return result;
    }
    
    /**
     * Also ECB-only; the encrypting input stream pads the final block when it reaches the end of
     * the source.
     */
    public void encryptFile(String fileIn, String fileOut) throws Exception {
        Cipher cipher = getEcb(true);
        if (cipher != null) {
            InputStream in = new FileInputStream(fileIn);
            OutputStream out =new FileOutputStream(fileOut);
            CipherInputStream cis = new CipherInputStream(in, cipher);
            int numRead = 0;  
            byte[] buf = new byte[1024];
            while ((numRead = cis.read(buf)) > 0) {  
                out.write(buf, 0, numRead);  
            }
            cis.close();
            in.close();
            out.close();
        }
    }
}
