package com.meltario.freewaysdk.android;

import android.text.TextUtils;
import android.util.Base64;

import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class SessionAuthManager {
	private final String hmacAlgorithm = "HmacMD5";

	private final String charset = "UTF-8";

	private String sessionKey; // Key

	private String token; // Token

	private String blobKey;

	private static SessionAuthManager instance = null;

	private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, SessionAuthManager.class.getSimpleName());

	public static SessionAuthManager getInstance() {
		// Lazily create the Singleton
		synchronized (SessionAuthManager.class) {
			if (null == instance) {
				synchronized (SessionAuthManager.class) {
					instance = new SessionAuthManager();
				}
			}
		}

		return instance;
	}

	private SessionAuthManager() {
		blobKey = buildBlobKey();
	}

	/**
	 * Builds the blobKey by decoding its three parts with the xor key and
	 * joining them together
	 * 
	 * @return blobKey
	 */
	private String buildBlobKey() {

		String xorKey = SdkUtils.decryptHexString("");
		String xorKeyPart1 = SdkUtils.decryptHexString("");
		String xorKeyPart2 = SdkUtils.decryptHexString("");
		String xorKeyPart3 = SdkUtils.decryptHexString("");
		xorKeyPart1 = SdkUtils.decodeXorBase64(xorKeyPart1, xorKey);
		xorKeyPart2 = SdkUtils.decodeXorBase64(xorKeyPart2, xorKey);
		xorKeyPart3 = SdkUtils.decodeXorBase64(xorKeyPart3, xorKey);

		return xorKeyPart1 + xorKeyPart2 + xorKeyPart3;
	}

	/**
	 * Parses the configuration
	 * 
	 * @param clientConfig
	 * @return error code
	 */
	public ErrorCode parseClientConfig(JSONObject clientConfig) {
		return decodeClientConfig(clientConfig);
	}

	/**
	 * Returns the token
	 * 
	 * @return token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Builds the Authorization header value from the auth response and the
	 * domain
	 * 
	 * @param authResponse
	 * @param domain
	 * @return auth, or null if it could not be built
	 */
	public String buildAuthHeader(
			VerizonEligibilityProcessor.AuthResponse authResponse,
			String domain) {

		String auth = null;
		if (authResponse != null
				&& !TextUtils.isEmpty(authResponse.instanceId)) {
			try {
				Decryptor decryptor = new Decryptor.Builder().setInput(sessionKey)
						.build();
				String decryptedInstanceId = decryptor.decrypt(authResponse.instanceId);

				byte[] instanceId = Base64.decode(decryptedInstanceId, Base64.DEFAULT);

				String hashedDomainWithSessionToken = computeHashedDomain(
						domain, authResponse.sessionToken);

				Logger.debugExtra(TAG, "",
						"hashedDomainWithSessionToken computed");

				String userName = String.format("", authResponse.sessionVer,
						authResponse.sessionId,
						hashedDomainWithSessionToken);

				Logger.debugExtra(TAG, "", "userName built");

				auth = ""
						+ Base64.encodeToString(
								concatBytes(userName.getBytes("UTF-8"),
										instanceId), Base64.NO_WRAP);
				Logger.debugExtra(TAG, "", "Auth built");

			} catch (IllegalArgumentException ex) {
				Logger.printStackTrace(ex);
			} catch (NullPointerException ex) {
				Logger.printStackTrace(ex);
			} catch (NoSuchAlgorithmException e) {
				Logger.printStackTrace(e);
			} catch (InvalidKeySpecException e) {
				Logger.printStackTrace(e);
			} catch (UnsupportedEncodingException e) {
				Logger.printStackTrace(e);
			} catch (InvalidKeyException e) {
				Logger.printStackTrace(e);
			} catch (IllegalBlockSizeException e) {
				Logger.printStackTrace(e);
			} catch (BadPaddingException e) {
				Logger.printStackTrace(e);
			} catch (NoSuchPaddingException e) {
				Logger.printStackTrace(e);
			} catch (ArrayIndexOutOfBoundsException e) {
				Logger.printStackTrace(e);
			} catch (NoSuchProviderException e) {
				Logger.printStackTrace(e);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		return auth;
	}

	private byte[] concatBytes(byte[] byte1, byte[] byte2) {

		byte[] data = new byte[byte1.length + byte2.length];
		for (int i = 0; i < data.length; i++)
			data[i] = (i < byte1.length) ? byte1[i] : byte2[i - byte1.length];

		return data;
	}

	private String computeHashedDomain(final String domain,
			final String keyString) throws UnsupportedEncodingException,
			InvalidKeyException, NoSuchAlgorithmException {
		Logger.debugExtra(
				TAG,
				"",
				String.format(
						"getHashedDomainWithSessionToken -> domain[%s]",
						domain));
		Mac mac = Mac.getInstance(hmacAlgorithm);
		byte[] keyBytes = keyString.getBytes(charset);
		SecretKeySpec signingKey = new SecretKeySpec(keyBytes, hmacAlgorithm);
		mac.init(signingKey);
		byte[] rawHmac = mac.doFinal(domain.getBytes("ASCII"));
		String hash = SdkUtils.toHexString(rawHmac);
		return hash;
	}

	/**
	 * Decrypts the v4Blob of the client config and stores the token and key
	 * found in it
	 * 
	 * @param clientConfigJson
	 * @return NONE if both the token and the key were found, else UNKNOWN
	 */
	private ErrorCode decodeClientConfig(JSONObject clientConfigJson)

	{

		ErrorCode status = ErrorCode.UNKNOWN;

		if ((clientConfigJson == null)
				|| clientConfigJson.isNull("clientConfig")) {
			// if the clientConfig object is null, mark that our configuration
			// is stale
			markConfigStale(true);
			return status;
		}

		JSONObject clientConfig = clientConfigJson
				.optJSONObject("clientConfig");
		if (clientConfig != null) {
			String clientDetails = null;
			String encryptedToken = null;
			String configToken = null;
			String key = null;

			if (!clientConfig.isNull("v4Blob")) {
				encryptedToken = clientConfig
						.optString("v4Blob");
				if (!TextUtils.isEmpty(encryptedToken)) {
					try {
						Decryptor decryptor = new Decryptor.Builder()
								.setInput(blobKey).build();
						clientDetails = decryptor.decrypt(encryptedToken);

						// Finds all the Values in the JsonObject
						JSONObject obj = new JSONObject(clientDetails);
						configToken = obj
								.optString("Token");
						key = obj
								.optString("Key");

						// Join the lines of the key into a single line
						if (!TextUtils.isEmpty(key)) {
							StringBuilder sb = new StringBuilder();

							StringReader sr = new StringReader(key);
							BufferedReader br = new BufferedReader(sr);

							String str;
							while ((str = br.readLine()) != null) {
								sb.append(str);
							}

							key = sb.toString();
							sr.close();
							br.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

			// Keep the previous values when the new ones are empty
			token = TextUtils.isEmpty(configToken) ? token
					: configToken;
			sessionKey = TextUtils.isEmpty(key) ? sessionKey : key;

			// return NONE only when both the token and the key were found
			if (!TextUtils.isEmpty(configToken) && !TextUtils
					.isEmpty(key)) {
				status = ErrorCode.NONE;

			}

		} else {
			markConfigStale(true);
		}

		return status;
	}

	private void markConfigStale(final boolean isStale) {
	}

}
