/*
 * Decrypts Base64 ciphertext with a private key that is built once from the PKCS#8 key text given
 * to the builder. The constructor strips marker text from that input, Base64-decodes it,
 * optionally prefixes a header, and has KeyFactory produce a PrivateKey; it then sets the enum's
 * chunk size. decrypt splits the decoded ciphertext into chunks of that size, and decryptBytes
 * runs each chunk through a new Cipher in decrypt mode. Trailing zero bytes are trimmed and the
 * strings are joined. With empty input the key stays null, and any call that reaches decryptBytes
 * throws NullPointerException.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;
import android.util.Base64;

import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Decryptor {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, Decryptor.class.getSimpleName());
    /**
     * Holds the raw key text from Builder.input, not a cipher transformation; cipherTransformation
     * is the value passed to Cipher.getInstance.
     */
    private final String transformation;
    private final String keyAlgorithm;
    private final String charset;
    /**
     * Set by resolveAlgorithm; RSA is the enum's only constant and also the fallback, so this is
     * always RSA.
     */
    private final AlgorithmType algorithmType;
    // Kept per instance: the enum constant is shared by every decryptor.
    private final String cipherTransformation;
    /**
     * When empty, decryptBytes asks for the cipher without naming a provider.
     */
    private final String provider;
    /**
     * Null when the builder input was null or empty.
     */
    private final Key key;

    /**
     * Order matters: algorithmType must be resolved before cipherTransformation can fall back to
     * its name and before updateMaxSize runs. Throws UnsupportedEncodingException for an unknown
     * charset, NoSuchAlgorithmException for an unknown key algorithm, and InvalidKeySpecException
     * when the decoded bytes are not a usable key spec.
     */
    private Decryptor(Builder builder) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        this.transformation = builder.input;
        this.keyAlgorithm = builder.keyAlgorithm;
        this.charset = builder.charset;
        this.algorithmType = resolveAlgorithm(this.keyAlgorithm);
        // An empty builder transformation falls back to the bare enum name, here "RSA".
        this.cipherTransformation = TextUtils.isEmpty(builder.transformation) ? algorithmType.name() : builder.transformation;
        this.provider = builder.provider;

        final String input = transformation;
        final PrivateKey key;
        final String decryptHexString = SdkUtils.decryptHexString("");

        // Null or empty input skips key parsing entirely.
        if (!TextUtils.isEmpty(input)) {
            final boolean hasHeader;
            final String data;
            // hasHeader only records whether the marker was present; the marker text is removed in
            // both branches before decoding.
            if (input.contains(SdkUtils.decodeXorBase64(SdkUtils.decryptHexString(""), decryptHexString))) {
                hasHeader = true;
                data = input.replaceAll(SdkUtils.decodeXorBase64(SdkUtils.decryptHexString(""), decryptHexString), "");
            } else {
                data = input.replaceAll(SdkUtils.decodeXorBase64(SdkUtils.decryptHexString(""), decryptHexString), "");
                hasHeader = false;
            }

            final String keyContent = data.replaceAll("", "");
            byte[] privateKeyBytes = Base64.decode(keyContent.getBytes(charset), Base64.DEFAULT);
            byte[] finalKeyBytes = privateKeyBytes;

            // Only marked input gets the 26-byte prefix from addKeyHeader before it is handed to
            // PKCS8EncodedKeySpec.
            if (hasHeader) {
                finalKeyBytes = addKeyHeader(privateKeyBytes);
            }
            final PKCS8EncodedKeySpec pkcs8Spec = new PKCS8EncodedKeySpec(finalKeyBytes);
            final KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);

            key = keyFactory.generatePrivate(pkcs8Spec);
        } else {
            key = null;
        }
        this.key = key;
        // Runs even when the key is null; for RSA it sets the shared decryption size to 256 bytes.
        algorithmType.updateMaxSize(key);
    }

    /**
     * Returns the first constant whose name occurs case-insensitively in the string, so "rsa" and
     * "RSA/ECB" both give RSA. Empty or unmatched input gives RSA. Locale.ENGLISH keeps
     * lowercasing independent of the device locale, for example the Turkish dotted and dotless i.
     */
    private AlgorithmType resolveAlgorithm(String algorithm) {
        final AlgorithmType defaultAlgorithm = AlgorithmType.RSA;
        if (!TextUtils.isEmpty(algorithm)) {
            AlgorithmType[] values = AlgorithmType.values();
            final int length = values.length;
            for (int i = 0; i < length; i++) {
                final AlgorithmType value = values[i];
                if (algorithm.toLowerCase(Locale.ENGLISH).contains(value.name().toLowerCase(Locale.ENGLISH))) {
                    return value;
                }
            }
        }
        return defaultAlgorithm;
    }

    // Prepends a fixed 26-byte header and writes the two length fields into it.
    private byte[] addKeyHeader(byte[] privateKeyBytes) {
        // Layout of the result: 26 header bytes, then the key bytes unchanged.
        byte[] combined = new byte[privateKeyBytes.length + 26];

        byte[] header = Base64.decode("", Base64.DEFAULT);
        System.arraycopy(header, 0, combined, 0, 26);
        // Writes combined.length - 4 into bytes 2 and 3. For a 1,190-byte key, combined is 1,216
        // bytes and the value 1,212 (0x04BC) fills both bytes. BigInteger.toByteArray returns a
        // minimal two's-complement array, so exactly two bytes come back only for values from 128
        // to 32,767.
        byte[] length = BigInteger.valueOf(combined.length - 4).toByteArray();
        System.arraycopy(length, 0, combined, 2, 2);
        byte[] keyLength = BigInteger.valueOf(privateKeyBytes.length).toByteArray();
        // The raw key length goes into bytes 24 and 25, under the same two-byte range.
        System.arraycopy(keyLength, 0, combined, 24, 2);
        System.arraycopy(privateKeyBytes, 0, combined, 26, privateKeyBytes.length);

        return combined;
    }

    /**
     * Rejects null, Base64-decodes the text and decrypts it in chunks of the enum's size, joining
     * each chunk's plaintext. Example: 512 decoded bytes with a size of 256 give two decryptBytes
     * calls. A size of -1 sends the whole buffer at once. Input that decodes to nothing returns ""
     * without using the key.
     */
    public String decrypt(final String text) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (text == null) {
            throw new NullPointerException("Text to decrypt can't be null");
        }
        byte[] encodedBytes = Base64.decode(text, Base64.DEFAULT);
        String decrypted = "";
        final int chunkSize = algorithmType.getDecryptionMaxSize();
        if (chunkSize != -1) {
            ByteBuffer buffer = ByteBuffer.wrap(encodedBytes);
            while (buffer.position() < buffer.limit()) {
                // The last chunk is shorter when the length is not a multiple of chunkSize, for
                // example 300 bytes gives 256 and 44.
                final int length = Math.min(buffer.remaining(), chunkSize);
                byte[] chunk = new byte[length];
                if (length == 0) {
                    return decrypted;
                }
                buffer.get(chunk, 0, chunk.length);
                decrypted += decryptBytes(chunk);
            }
        } else {
            decrypted += decryptBytes(encodedBytes);
        }
        return decrypted;
    }

    /**
     * Builds and initialises a new Cipher on every call, so chunks share no cipher state. It is
     * public, so a caller can decrypt raw bytes without Base64 or chunking.
     */
    public String decryptBytes(final byte[] encryptedText) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (key == null) {
            throw new NullPointerException("Null Decryption Key.");
        }
        final Cipher cipher;
        if (!TextUtils.isEmpty(provider)) {
            cipher = Cipher.getInstance(cipherTransformation, provider);
        } else {
            cipher = Cipher.getInstance(cipherTransformation);
        }
        cipher.init(Cipher.DECRYPT_MODE, key);
        return trimNullBytes(cipher.doFinal(encryptedText));
    }

    /**
     * Drops only trailing zero bytes: {0x41, 0x42, 0, 0} becomes "AB", and an array of only zeros
     * becomes "". Null input returns null. The text is built with new String, which uses the
     * platform default charset rather than the configured charset field.
     */
    private String trimNullBytes(final byte[] ba) {
        String decryptedText = null;
        if (ba != null) {
            int pos = ba.length - 1;
            while (pos >= 0) {
                if (ba[pos] != 0) break;
                pos--;
            }
            decryptedText = (pos < 0 ? "" : new String(ba, 0, pos + 1));
        }
        return decryptedText;
    }


    /**
     * Sizes live in mutable enum state, so the value set by the most recently built Decryptor
     * applies to every instance.
     */
    private enum AlgorithmType {
        RSA;

        private int chunkSize = -1;
        private int decryptionMaxSize = -1;


        private void updateMaxSize(Key key) {
            if (this.equals(RSA)) {
                decryptionMaxSize = defaultMaxSize();
            }
            Logger.debugExtra(TAG, "", "------------- mDecryptionMaxAllowedSize ----------- = "
                    + decryptionMaxSize);
        }

        /**
         * Fixed 2048-bit modulus: 2048 / 8 = 256 bytes, the size of one RSA ciphertext block for
         * that key.
         */
        private int defaultMaxSize() {
            int defaultRsaModuloBits = 2048;
            return defaultRsaModuloBits / 8;
        }


        /**
         * Returns -1 until updateMaxSize has run, which sends decrypt down its single-call path.
         */
        public int getDecryptionMaxSize() {
            return decryptionMaxSize;
        }
    }

    /**
     * Only input has a setter; transformation, provider, key algorithm and charset always keep the
     * defaults shown.
     */
    public static class Builder {

        private String input;
        private String transformation = "RSA/ECB/PKCS1Padding";
        private String provider = "AndroidOpenSSL";
        private String keyAlgorithm = "RSA";
        private String charset = "UTF-8";

        public Builder setInput(final String input) {
            this.input = input;
            return this;
        }


        /**
         * Key parsing happens here, so bad key text fails at build time and not at decrypt time.
         */
        public Decryptor build() throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {

            return new Decryptor(this);
        }
    }
}
