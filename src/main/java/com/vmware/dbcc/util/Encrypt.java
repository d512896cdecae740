/*
 * Turns a byte array and a password into a self-describing binary blob, optionally as Base64 text,
 * and back. encrypt derives an AES key from the password and a fresh 8-byte salt, encrypts in CBC
 * mode with a provider-chosen IV, and computes an HmacSHA1 of the plaintext with the same key. It
 * writes a magic int, the length-prefixed salt, and a length-prefixed block of IV, ciphertext and
 * MAC, with every int little-endian. decrypt reads that layout back through readByteArray and
 * readLittleEndianInt, rebuilds the key from the stored salt, decrypts, and compares the MAC.
 * Failures surface as EncryptException.
 */
package com.vmware.dbcc.util;

import com.vmware.dbcc.exception.EncryptException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {
    
    private static final String ALGORITHM = "AES";
    private static final String ALGORITHM_KEY = "PBKDF2WithHmacSHA1";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String MAC_ALGORITHM = "HmacSHA1";
    
    /**
     * PBKDF2 uses the round count, and decrypt applies the size cap to each length-prefixed array
     * it reads. The magic value is written first and checked first.
     */
    private static final int LICENSECHECK_MAKEKEY_ROUNDS = 1000;
    private static final int LICENSECHECK_MAX_SIZE = 8191;
    private static final int LICENSECHECK_MAGIC_V1 = 0xCAFE0001;
    /**
     * 16 is the AES block size, which is also the CBC IV length, and 20 is the HmacSHA1 output
     * length. decrypt splits the data block using these fixed sizes.
     */
    private static final int USED_IV_SIZE = 16;
    private static final int USED_MAC_SIZE = 20;
    
    
    public static String encryptReturnBase64(byte[] data, String password) throws EncryptException {
        byte[] dataEncrypted = encrypt(data, password);
        return MyBase64.encode(dataEncrypted);
    }

    /**
     * Example: 10 bytes of data pad to 16 bytes of ciphertext, so the block is 16+16+20 = 52 bytes
     * and the whole output is 4+4+8+4+52 = 72 bytes.
     */
    public static byte[] encrypt(byte[] data, String password) throws EncryptException {
        if (data == null || data.length == 0) {
            throw new EncryptException("Data must be not empty");
        }
        if (password == null || password.length() == 0) {
            throw new EncryptException("Password must be not empty");
        }
        
        try {
            byte[] salt = randomBytes(8);
            SecretKey secret = genSecretKey(password.toCharArray(), salt);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // No IV is passed, so the provider picks a random one. It is read back from the cipher
            // parameters so it can be stored in the output.
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            AlgorithmParameters params = cipher.getParameters();
            byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
            byte[] dataEncrypted = cipher.doFinal(data);
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(secret);
            // The MAC covers the plaintext rather than the ciphertext, so decrypt can check it
            // only after decrypting.
            byte[] dataMac = mac.doFinal(data);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeLittleEndianInt(baos, LICENSECHECK_MAGIC_V1);
            writeLittleEndianInt(baos, salt.length);
            baos.write(salt);
            int blockDataSize = iv.length + dataEncrypted.length + dataMac.length; 
            writeLittleEndianInt(baos, blockDataSize);
            baos.write(iv);
            baos.write(dataEncrypted);
            baos.write(dataMac);

            return baos.toByteArray();

        } catch (Exception e) {
            // An EncryptException is rethrown as is so it is not wrapped twice. Any other failure
            // is wrapped with its cause.
            if (e instanceof EncryptException) {
                throw (EncryptException) e;
            }
            throw new EncryptException("Failed to encrypt data", e);
        }
    }

    public static byte[] decryptBase64Input(String dataEncryptedBase64, String password) throws EncryptException {
        if (dataEncryptedBase64 == null || dataEncryptedBase64.length() == 0) {
            throw new EncryptException("Encrypted data must be not empty");
        }
        
        byte[] dataEncrypted = MyBase64.decode(dataEncryptedBase64);

        return decrypt(dataEncrypted, password);
    }

    public static byte[] decrypt(byte[] dataEncrypted, String password) throws EncryptException {
        if (dataEncrypted == null || dataEncrypted.length == 0) {
            throw new EncryptException("Encrypted data must be not empty");
        }
        if (password == null || password.length() == 0) {
            throw new EncryptException("Password must be not empty");
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(dataEncrypted);
            int magic = readLittleEndianInt(bais);
            if (magic != LICENSECHECK_MAGIC_V1) {
                throw new EncryptException("Invalid magic");
            }

            byte[] salt = readByteArray(bais);
            byte[] dataBlock = readByteArray(bais);
            
            // The block must be longer than 36 bytes so that at least one ciphertext byte is left
            // after the IV and MAC. Example: a 52-byte block gives 16 ciphertext bytes at offset
            // 16 and the MAC at offset 32.
            if(dataBlock.length <= (USED_IV_SIZE + USED_MAC_SIZE)) {
                throw new EncryptException("Invalid data block size");
            }
            
            byte[] iv = new byte[USED_IV_SIZE];
            System.arraycopy(dataBlock, 0, iv, 0, USED_IV_SIZE);
            
            int dataBlockEncryptedSize = dataBlock.length - USED_IV_SIZE - USED_MAC_SIZE; 
            byte[] dataBlockEncrypted = new byte[dataBlockEncryptedSize];
            System.arraycopy(dataBlock, USED_IV_SIZE, dataBlockEncrypted, 0, dataBlockEncryptedSize);
            
            byte[] expectedMac = new byte[USED_MAC_SIZE];
            System.arraycopy(dataBlock, USED_IV_SIZE + dataBlockEncryptedSize, expectedMac, 0, USED_MAC_SIZE);
            
            // The stored salt reproduces the key made by encrypt. A wrong password usually fails
            // in doFinal on padding, otherwise at the MAC comparison.
            SecretKey secret = genSecretKey(password.toCharArray(), salt);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(dataBlockEncrypted);
            
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(secret);
            byte[] dataMac = mac.doFinal(data);
            
            if(expectedMac.length != dataMac.length) {
                throw new EncryptException("Invalid mac block size");
            }
            
            // The loop stops at the first byte that differs.
            for(int i = 0; i < expectedMac.length; i++) {
                if(dataMac[i] != expectedMac[i]) {
                    throw new EncryptException("Invalid mac check");
                }
            }
            return data;
        }
        catch (Exception e) {
            if (e instanceof EncryptException) {
                throw (EncryptException) e;
            }
            throw new EncryptException("Failed to decrypt data", e);
        }
    }
    
    /**
     * Reads a 4-byte length, then that many bytes. A zero length yields an empty array. If the
     * stream holds fewer bytes than the length, read returns a smaller count or -1, and the count
     * check rejects it.
     */
    public static byte[] readByteArray(ByteArrayInputStream bais) throws Exception {
        int len = readLittleEndianInt(bais);
        if (len < -1) {
            throw new EncryptException("Unable to read byte array length");
        }
        if (len > LICENSECHECK_MAX_SIZE) {
            throw new EncryptException("Byte array length too big");
        }
        
        byte[] res = new byte[len];

        len = bais.read(res);
        if (len != res.length) {
            throw new EncryptException(String.format("Read byte array length: %d not as expected: %d", len, res.length));
        }
        return res;
    }
    
    /**
     * read() returns -1 at the end of the stream, so ORing the four values is negative if any byte
     * was missing. Example: bytes 01 00 FE CA give 0xCAFE0001.
     */
    public static int readLittleEndianInt(ByteArrayInputStream bais) throws Exception {
        int ch1 = bais.read();
        int ch2 = bais.read();
        int ch3 = bais.read();
        int ch4 = bais.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EncryptException("Failed to read int");
        }
        return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));
    }
    
    /**
     * The inverse of readLittleEndianInt: it writes the lowest byte first.
     */
    public static void writeLittleEndianInt(ByteArrayOutputStream baos, int value) throws IOException{
        baos.write((value >>> 0) & 0xFF);
        baos.write((value >>> 8) & 0xFF);
        baos.write((value >>> 16) & 0xFF);
        baos.write((value >>> 24) & 0xFF);
    }
    
    /**
     * PBKDF2 yields a 128-bit key. Rewrapping its bytes as an AES SecretKeySpec lets Cipher accept
     * it, and the same key also keys the HMAC.
     */
    public static SecretKey genSecretKey(final char[] password, final byte[] salt) throws InvalidKeySpecException, NoSuchAlgorithmException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM_KEY);
        KeySpec spec = new PBEKeySpec(password, salt, LICENSECHECK_MAKEKEY_ROUNDS, 128);
        SecretKey tmp = factory.generateSecret(spec);
        return new SecretKeySpec(tmp.getEncoded(), ALGORITHM);
    }
    
    /**
     * A new SecureRandom is created on each call.
     */
    public static byte[] randomBytes(int len){
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[len];
        random.nextBytes(bytes);
        return bytes;
    }
    


}
