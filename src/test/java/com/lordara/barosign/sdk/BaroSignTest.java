/*
 * Tests the site-side BaroSign reader against a test server. Before all tests it builds a CA, a
 * second CA on the same key, a user certificate with a subject alternative name and two policy
 * OIDs, and an expired certificate. retdata acts as the app and the browser through registAction,
 * requestPolicy, transferResult and requestResult. The tests then check the signature, IP,
 * parameters, certificate validity, identity and policy in what comes back. Each test first starts
 * the default server, so settings that a test changes with start last only for that test.
 */
package com.lordara.barosign.sdk;

import static com.lordara.barosign.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lordara.core.crypto.INICipher;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaroSignTest {

	static final String SSN = "8001011234567";
	static final String OID = "1.2.410.200004.5.2.1.1";
	static final String OID2 = "1.2.410.200004.5.2.1.2";
	/**
	 * The random value the app encrypts into er. getDecR must return these exact bytes, and the
	 * VID below is built from them.
	 */
	static final byte[] RANDOM = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);

	static KeyPair userKey;
	static X509Certificate ca, otherCa, user, expired;

	@BeforeAll
	static void certificates() throws Exception {
		KeyPair caKey = keyPair();
		userKey = keyPair();
		// A critical extension that marks the two CA certificates as CAs. The user and expired
		// certificates do not carry it.
		Extension isCa = new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded());
		ca = cert("CN=Test CA,O=Test", caKey.getPublic(), "CN=Test CA,O=Test", caKey.getPrivate(), -1, 365, isCa);
		// Shares ca's key but not its subject. user names "CN=Test CA,O=Test" as its issuer, which
		// only ca matches.
		otherCa = cert("CN=Other CA,O=Test", caKey.getPublic(), "CN=Other CA,O=Test", caKey.getPrivate(), -1, 365, isCa);

		// 식별번호 확인: VID = SHA256(SHA256(DER SEQUENCE { PrintableString ssn, BIT STRING random }))
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		// SSN and RANDOM here are the values that checkVID and getDecR are later tested against,
		// so the two must change together.
		byte[] vid = sha256.digest(sha256.digest(new DERSequence(new ASN1Encodable[] {new DERPrintableString(SSN), new DERBitString(RANDOM)}).getEncoded()));
		ASN1Encodable identifyData = new DERSequence(new ASN1Encodable[] {new DERUTF8String("홍길동"),
				new DERSequence(new DERSequence(new ASN1Encodable[] {new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(vid)}))});
		GeneralNames san = new GeneralNames(new GeneralName(GeneralName.otherName, new OtherName(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), identifyData)));
		CertificatePolicies policies = new CertificatePolicies(new PolicyInformation[] {
				new PolicyInformation(new ASN1ObjectIdentifier(OID)), new PolicyInformation(new ASN1ObjectIdentifier(OID2))});
		// The policies are listed OID first, then OID2; getCertOID and getCertOIDs are expected in
		// that order.
		user = cert("CN=홍길동,O=Test", userKey.getPublic(), "CN=Test CA,O=Test", caKey.getPrivate(), -1, 365,
				new Extension(Extension.subjectAlternativeName, false, san.getEncoded()),
				new Extension(Extension.certificatePolicies, false, policies.getEncoded()));
		// Valid from 30 days ago to 1 day ago, so it has already expired. It has no extensions.
		expired = cert("CN=Expired,O=Test", userKey.getPublic(), "CN=Test CA,O=Test", caKey.getPrivate(), -30, -1);
	}

	@BeforeEach
	void startDefault() throws Exception {
		start();
	}

	/**
	 * Encodes as form data, so a space becomes '+' and '&' or '=' inside a value are escaped.
	 */
	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** The app's SEED encryption under the nonce (first 16 bytes key, last 16 IV), in Base64. */
	static String seed(byte[] nonce, byte[] data) throws Exception {
		// The server's nonce is 32 bytes, so the key half and the IV half do not overlap.
		return Base64.getEncoder().encodeToString(new INICipher().Symmetric_encrypt(Arrays.copyOf(nonce, 16), Arrays.copyOfRange(nonce, 16, 32), "SEED/CBC/PKCS5Padding", data));
	}

	/**
	 * The flow as the app and the browser run it: registAction, requestPolicy (the nonce), the
	 * app's signed data through transferResult (ret=1 puts the rid in), requestResult; returns
	 * the retdata the site's page hands to BaroSign.
	 */
	static String retdata(boolean signNonce) throws Exception {
		String rid = register().get("rid");
		// The body after data() is "policy_list=" plus an encoded list. parse decodes the nonce
		// value once more before the Base64 decode.
		byte[] nonce = Base64.getDecoder().decode(parse(data(call("action", "requestPolicy", "rid", rid)).substring("policy_list=".length())).get("nonce"));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(userKey.getPrivate());
		// With signNonce false the app signs other bytes, so verify must reject a result that
		// otherwise matches.
		signature.update(signNonce ? nonce : "other".getBytes());
		// The app's fields, each value URL-encoded. The Encrypted_ values and er are encrypted
		// with the nonce, and devinfo holds its own encoded pairs.
		String signed = "sg=" + enc(Base64.getEncoder().encodeToString(signature.sign())) + "&cert=" + enc(pem(user))
				+ "&er=" + enc(seed(nonce, RANDOM)) + "&name=" + enc("kim")
				+ "&Encrypted_addr=" + enc(seed(nonce, "Seoul".getBytes()))
				+ "&devinfo=" + enc("Encrypted_model=" + enc(seed(nonce, "SM-G991N".getBytes())) + "&Encrypted_os=" + enc(seed(nonce, "Android".getBytes())));
		// The whole signed string is encoded once more as the retdata value inside returnValue.
		call("action", "transferResult", "rid", rid, "returnValue", "ret=1&retdata=" + enc(signed));
		String result = data(call("action", "requestResult", "rid", rid));
		// Everything after the first "retdata=" is taken, including the encoded rid the server
		// adds to that value.
		return result.substring(result.indexOf("retdata=") + "retdata=".length());
	}

	@Test
	void readsAndVerifiesTheSignedResult() throws Exception {
		BaroSign baroSign = new BaroSign(retdata(true), session);
		assertTrue(baroSign.verify());
		assertTrue(baroSign.checkIP("127.0.0.1"));
		assertFalse(baroSign.checkIP("127.0.0.2"));
		assertEquals("kim", baroSign.getParameter("name"));
		assertEquals("Seoul", baroSign.getParameter("Encrypted_addr"));
		// devinfo comes back with the Encrypted_ prefix dropped from each name and each value
		// decrypted.
		assertEquals("model=SM-G991N&os=Android", baroSign.getParameter("devinfo"));
		assertArrayEquals(RANDOM, baroSign.getDecR());
		assertEquals(user, baroSign.getCertificate());
		assertNotNull(baroSign.getSignature());
		// Reading the result leaves no BaroSignReqID entries in the session.
		assertFalse(Collections.list(session.getAttributeNames()).stream().anyMatch(name -> name.startsWith("BaroSignReqID")));

		// A second flow on the same session in which only the signed bytes differ.
		assertFalse(new BaroSign(retdata(false), session).verify());

		// The same result is read through the setters and an explicit parse instead of the
		// constructor.
		BaroSign later = new BaroSign();
		later.setRetdata(retdata(true));
		later.setSession(session);
		later.parse();
		assertTrue(later.verify());
	}

	@Test
	void certificateValidityByDatesOrPathValidation() throws Exception {
		// With the default settings the user certificate passes, and expired, whose end date is
		// past, fails.
		assertTrue(new BaroSign(retdata(true), session).vefiryCert());
		assertFalse(new BaroSign().verifyCert(expired));

		// The cpv file maps category names to CA files: default to ca, other to otherCa.
		String cpv = write("cpv.properties", ("default=" + write("ca.pem", pem(ca).getBytes()) + "\nother=" + write("other.pem", pem(otherCa).getBytes()) + "\n").getBytes());
		// With Rfc3280Mode=1, user passes under the default category, whose CA is its issuer, and
		// fails once cpvCategory points at otherCa.
		start("Rfc3280Mode=1", "cpvPropertiesPath=" + cpv);
		assertTrue(new BaroSign().verifyCert(user));
		start("Rfc3280Mode=1", "cpvPropertiesPath=" + cpv, "cpvCategory=other");
		assertFalse(new BaroSign().verifyCert(user));
	}

	@Test
	void identityAndPolicyOfTheCertificate() throws Exception {
		BaroSign baroSign = new BaroSign(retdata(true), session);
		// The VID is built again from the given number and the decrypted random, so one changed
		// digit gives false.
		assertTrue(baroSign.checkVID(SSN));
		assertFalse(baroSign.checkVID("8001011234568"));
		// The # line is skipped when the file is read. OID2 matches alone because one allowed
		// policy OID of user is enough.
		assertTrue(baroSign.checkOID(write("allowed.txt", ("# OID\n" + OID2 + "\n").getBytes())));
		assertFalse(baroSign.checkOID(write("other.txt", "1.2.410.200004.5.4.1.1\n".getBytes())));
		// getCertOID gives the first policy OID of the certificate, whatever the allowed list
		// holds.
		assertEquals(OID, baroSign.getCertOID());
		assertArrayEquals(new String[] {OID, OID2}, baroSign.getCertOIDs());
	}

	@Test
	void licensedStartIsRefused() throws Exception {
		String retdata = retdata(true);
		// The constructor with a configuration argument fails with this exact message.
		Exception e = assertThrows(Exception.class, () -> new BaroSign("conf", retdata, session));
		assertEquals("License check fail", e.getMessage());
	}
}
