package com.enterprise.alcosystems.service.https;

import com.enterprise.alcosystems.utility.ALLogging;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks the backend's replies, which carry an HMAC-SHA256 in hex over the data they confirm.
 */
public class HttpsHmac {

    private static final String ALGORITHM = "HmacSHA256";

    /**
     * True when incoming is the HMAC of data under key.
     */
    public static boolean checkIncommingData(String key, String data, String incoming) {
        if (incoming == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(incoming);
        } catch (Exception e) {
            ALLogging.e("checkIncommingData Exception:\n", e);
            return false;
        }
    }
}
