/*
 * Holds the two encryption mode constants the QR classes compare against, and derives a master key
 * as the SHA-256 digest of a string.
 */
package com.lordara.barosign.server.qr;

import com.lordara.barosign.constant.BaroSignConstant;
import com.lordara.core.crypto.INIMessageDigest;

public class QRDataMake {

    static final int ENC_MODE_MSG = BaroSignConstant.ENC_MODE_MSG;
    static final int ENC_MODE_MSG_WITH_INTEGRITY_DATA = BaroSignConstant.ENC_MODE_MSG_WITH_INTEGRITY_DATA;

    private static byte[] getMasterKey(String mkStr) throws Exception {
        return new INIMessageDigest().doDigest(mkStr, "SHA256");
    }

}
