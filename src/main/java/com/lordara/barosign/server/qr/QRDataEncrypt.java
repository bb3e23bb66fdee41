/*
 * Builds the encrypted QR payload that QRDataDecrypt reverses. A fresh 32-byte random secret is
 * SEED-encrypted under the master key, and the first 16 bytes of that ciphertext give two salts.
 * PBKDF2 over the secret then yields a session key, which encrypts the Base64 form of the message.
 * The result is Esk(msg)||Emk(secret), followed in integrity mode by an HMAC-SHA256 under a second
 * PBKDF2 key, and the whole is Base64-encoded as the QR text.
 */
package com.lordara.barosign.server.qr;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIMAC;
import com.lordara.core.util.Base64Util;
import com.lordara.inibase.logger.Logger;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.pkcs.pkcs5.PBEKey;
import com.lordara.provider.pkcs.pkcs5.PBKDF2;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.PBEParameterSpec;

public class QRDataEncrypt {

    protected static Logger logger = Logger.getLogger(QRDataEncrypt.class);

    public String encryptQRData(int mode, String msg, String masterKeyStr) throws Exception {
        // This overload expects the master key in Base64 and decodes it before delegating.
        return encryptQRData(mode, msg, Base64Util.decode(masterKeyStr.getBytes()));
    }

    public String encryptQRData(int mode, String msg, byte[] masterKey) throws Exception {
        logger.debug("암호화 데이터 : " + msg);
        logger.debug("암호화 데이터 크기 : " + msg.length());
        // Each call draws a new random secret, so the same message encrypts to different output
        // every time.
        byte[] secret = getSecret();
        logger.debug("secret Length : " + secret.length);

        // SECRET 암호화
        byte[] encSecret = encData(masterKey, secret, "SEED/CBC/PKCS5Padding");
        logger.debug("encSecret Length : " + encSecret.length);

        // Taking salts from the ciphertext rather than the secret lets the receiver recover them
        // from the payload; salt1 feeds the session key and salt2 the integrity key.
        byte[] salt1 = new byte[8];
        byte[] salt2 = new byte[8];

        System.arraycopy(encSecret, 0, salt1, 0, 8);
        System.arraycopy(encSecret, 8, salt2, 0, 8);
        logger.debug("salt1 length : " + salt1.length);
        logger.debug("salt2 length : " + salt2.length);

        // PBKDF2 SK KEY 생성
        byte[] sessionKey = getPBKDF2Key(secret, salt1, 1024, "HMACwithSHA256", 32);
        logger.debug("sessionKey length : " + sessionKey.length);

        // sessionKey로 암호화
        byte[] encSkMsg = encData(sessionKey, Base64Util.encode(msg.getBytes()), "SEED/CBC/PKCS5Padding");
        logger.debug("encSkMsg length : " + encSkMsg.length);

        // [암호문]||[암호화된 SECRET]
        byte[] sendDataByte = makeSendMsg(encSkMsg, encSecret);
        logger.debug("sendDataByte length : " + sendDataByte.length);

        byte[] sendMsgWithIntegrityDataByte;
        String sendMsgWithIntegrityData;

        // Plain mode stops here; any other mode value falls through and appends the HMAC. Example:
        // "hello" becomes 8 Base64 bytes, padded to a 16-byte ciphertext; adding the 48-byte
        // encrypted secret gives 64 bytes, which is 88 Base64 characters.
        if(mode == QRDataMake.ENC_MODE_MSG) {
            String sendMsg = new String(Base64Util.encode(sendDataByte)).trim();
            logger.debug("[전송 메세지 : 무결성 검증 N] : " + sendMsg);
            logger.debug("[전송 메세지 크기 ] : " + sendMsg.length());
            return sendMsg;
        }

        // PBKDF2 IK KEY 생성
        byte[] integrityInspectKey = getPBKDF2Key(secret, salt2, 1024, "HMACwithSHA256", 32);
        logger.debug("integrityInspectKey length : " + integrityInspectKey.length);

        // Esk(MSG)||Emk(secret)||무결성데이터
        // 무결성 데이터 생성
        byte[] integrityData = makeIntegrityData(integrityInspectKey, sendDataByte);

        // [암호문]||[암호화된 SECRET]||[Integrity 데이터]
        sendMsgWithIntegrityDataByte = makeSendMsg(sendDataByte, integrityData);

        logger.debug("sendMsgWithIntegrityDataByte length : " + sendMsgWithIntegrityDataByte.length);
        logger.debug("Esk(MSG)||Emk(secret)||HmacSha256ik(Esk(MSG)||Emk(secret)) ====> " + new String(Base64Util.encode(integrityData)));
        // With the 32-byte HMAC the example grows to 96 bytes, or 128 Base64 characters; the
        // decrypt side relies on this fixed HMAC length to locate the secret.
        sendMsgWithIntegrityData = new String(Base64Util.encode(sendMsgWithIntegrityDataByte));
        logger.debug("[전송 메세지 : 무결성 검증 Y] : " + sendMsgWithIntegrityData);
        logger.debug("[전송 메세지 크기 ] : " + sendMsgWithIntegrityData.length());

        return sendMsgWithIntegrityData;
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
     * 주어진 byte 데이터 결합 처리
     * @param data1
     * @param data2
     * @return
     */
    private byte[] makeSendMsg(byte[] data1, byte[] data2) {
        // Concatenates data1 then data2; the order matters because the decrypt side slices by
        // fixed lengths from the end.
        byte[] sendDataByte = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, sendDataByte, 0, data1.length);
        System.arraycopy(data2, 0, sendDataByte, data1.length, data2.length);

        return sendDataByte;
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
        // Runs PBKDF2 with HMAC-SHA256 from the named provider and produces length bytes; both
        // sides must use the same salt, count and length for the keys to match.
        PBEParameterSpec pbeParamSk = new PBEParameterSpec(salt, interationCount);
        PBEKey pk = new PBEKey(data);

        PBKDF2 p2Sk = new PBKDF2(pk, pbeParamSk, Mac.getInstance(hashAlgorithm, LordaraProvider.NAME), length);
        return p2Sk.process();
    }

    /**
     * 대칭키 암호화 처리
     * @param keyIv
     * @param msg
     * @param algorithm
     * @return
     * @throws Exception
     */
    private byte[] encData(byte[] keyIv, byte[] msg, String algorithm) throws Exception {
        INICipher iniCipher = new INICipher();

        // The first 32 bytes of keyIv split into a 16-byte SEED key and a 16-byte CBC IV, so the
        // master key and the derived keys must each be at least 32 bytes.
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        System.arraycopy(keyIv, 0, key, 0, 16);
        System.arraycopy(keyIv, 16, iv, 0, 16);

        return iniCipher.Symmetric_encrypt(key, iv, algorithm, msg);
    }

    /**
     * secret 값 생성 처리
     * @return
     */
    private byte[] getSecret() {
        // 32 bytes, which under padding encrypts to the 48-byte block the decrypt side expects.
        byte[] secret = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(secret);

        return secret;
    }

}
