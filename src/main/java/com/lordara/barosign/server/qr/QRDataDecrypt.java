/*
 * Reverses the payload built by QRDataEncrypt. decryptQRData Base64-decodes the text and cuts the
 * 48-byte encrypted secret from the tail, or from just before a trailing 32-byte HMAC. It decrypts
 * that secret with the master key, then uses PBKDF2 on the secret to derive the session key and,
 * in integrity mode, the HMAC key, with salts taken from the encrypted secret. The HMAC is checked
 * before the message is decrypted, and the private helpers match the encrypt side so both ends
 * derive identical keys.
 */
package com.lordara.barosign.server.qr;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIMAC;
import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.inibase.logger.Logger;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.pkcs.pkcs5.PBEKey;
import com.lordara.provider.pkcs.pkcs5.PBKDF2;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.PBEParameterSpec;

public class QRDataDecrypt {

    protected static Logger logger = Logger.getLogger(QRDataDecrypt.class);

    public String decryptQRData(int mode, String encData, byte[] masterKey) throws Exception {
        // 암호화된 데이터
        byte[] sendDataByte = Base64Util.decode(encData.getBytes());

        // A 32-byte secret under SEED/CBC with PKCS5 padding grows by one full 16-byte block, so
        // the encrypted secret is fixed at 48 bytes.
        byte[] encSecret = new byte[48];
        int encSecretStartNum = 0;
        int hmacLength = 32;
        if(mode == QRDataMake.ENC_MODE_MSG) {
            // Any mode other than ENC_MODE_MSG is laid out with a trailing HMAC. Example: a
            // 64-byte plain payload puts the secret at 64 - 48 = 16, and a 96-byte integrity
            // payload at 96 - 80 = 16.
            encSecretStartNum = sendDataByte.length - (encSecret.length);
        } else { // (mode == ENC_MODE_MSG_WITH_INTEGRITY_DATA)
            encSecretStartNum = sendDataByte.length - (encSecret.length + hmacLength);
        }
        System.arraycopy(sendDataByte, encSecretStartNum, encSecret, 0, encSecret.length);

        // SECRET 복호화
        byte[] secret = decData(masterKey, encSecret, "SEED/CBC/PKCS5Padding");

        byte[] salt1 = new byte[8];
        byte[] salt2 = new byte[8];

        // Salts come from the encrypted secret, not the plain one, so the receiver can rebuild
        // them before decrypting; these offsets must match QRDataEncrypt.
        System.arraycopy(encSecret, 0, salt1, 0, 8);
        System.arraycopy(encSecret, 8, salt2, 0, 8);

        // PBKDF2 SK KEY 생성
        byte[] sessionKey = getPBKDF2Key(secret, salt1, 1024, "HMACwithSHA256", 32);

        // 무결성 데이터 생성 (PBKDF2 IK KEY 생성)
        if(mode == QRDataMake.ENC_MODE_MSG_WITH_INTEGRITY_DATA) {
            byte[] integrityData1 = new byte[hmacLength];
            System.arraycopy(sendDataByte, sendDataByte.length - hmacLength, integrityData1, 0, hmacLength);

            byte[] integrityInspectKey = getPBKDF2Key(secret, salt2, 1024, "HMACwithSHA256", 32);

            // The HMAC covers everything before the trailing 32 bytes, that is, the message
            // ciphertext plus the encrypted secret.
            byte[] makeIntegrityData = new byte[sendDataByte.length - hmacLength];
            System.arraycopy(sendDataByte, 0, makeIntegrityData, 0, sendDataByte.length - hmacLength);

            byte[] integrityData2 = makeIntegrityData(integrityInspectKey, makeIntegrityData);
            logger.debug("integrityData2 : " + Hex.dumpHex(integrityData2));

            if (MessageDigest.isEqual(integrityData1, integrityData2)) {
                logger.debug("검증성공");
            } else {
                logger.debug("검증실패");
                // A mismatch throws before any message decryption, so altered data yields no
                // plaintext.
                throw new Exception("QR data integrity verification failed");
            }
        }

        // sessionKey로 복호화
        byte[] encSkMsg = new byte[encSecretStartNum];
        System.arraycopy(sendDataByte, 0, encSkMsg, 0, encSkMsg.length);

        byte[] msg = decData(sessionKey, encSkMsg, "SEED/CBC/PKCS5Padding");
        // The plaintext is itself Base64 and is undone here; the bytes become a String in the
        // platform default charset, as msg.getBytes() produced them on the encrypt side.
        String qrData = new String(Base64Util.decode(msg));
        logger.debug("복호화 데이터 : " + qrData);

        return qrData;
    }

    /**
     * Integrity 데이터 생성 시 사용되는 HMac 데이터 처리
     * @param integrityInspectKey
     * @param sendDataByte
     * @return
     * @throws Exception
     */
    private byte[] makeIntegrityData(byte[] integrityInspectKey, byte[] sendDataByte) throws Exception {
        INIMAC iniMac = new INIMAC();
        return iniMac.doMac(sendDataByte, "HMACwithSHA256", integrityInspectKey);
    }

    /**
     * PBKDF 로 키 생성 처리
     * @param data
     * @param salt
     * @param interationCount
     * @param hashAlgorithm
     * @param length
     * @return
     * @throws Exception
     */
    private byte[] getPBKDF2Key(byte[] data, byte[] salt, int interationCount, String hashAlgorithm, int length) throws Exception {
        PBEParameterSpec pbeParamSk = new PBEParameterSpec(salt, interationCount);
        PBEKey pk = new PBEKey(data);

        PBKDF2 p2Sk = new PBKDF2(pk, pbeParamSk, Mac.getInstance(hashAlgorithm, LordaraProvider.NAME), length);
        return p2Sk.process();
    }

    /**
     * 대칭키 복호화 처리
     * @param keyIv
     * @param msg
     * @param algorithm
     * @return
     * @throws Exception
     */
    private byte[] decData(byte[] keyIv, byte[] msg, String algorithm) throws Exception {
        INICipher iniCipher = new INICipher();

        // keyIv must hold at least 32 bytes: the first 16 are the SEED key, the next 16 the CBC
        // IV.
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        System.arraycopy(keyIv, 0, key, 0, 16);
        System.arraycopy(keyIv, 16, iv, 0, 16);

        return iniCipher.Symmetric_decrypt(key, iv, algorithm, msg);
    }

}
