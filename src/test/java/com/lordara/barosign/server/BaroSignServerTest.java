/*
 * Tests the BaroSignServer servlet end to end through TestServer. It covers loader startup and
 * shutdown, and the registAction, requestPolicy, transferResult and requestResult flow on one
 * session. It also covers the error codes for missing or unknown actions, rids and policies, QR
 * data encryption, third-party session classes, referer checks, placeholders in policies, CA
 * certificates and OIDs, and how the sid and the stored result are built. Each test begins from
 * the default settings. Tests that need other settings call start again, which rewrites the
 * settings file and replaces the shared context and session.
 */
package com.lordara.barosign.server;

import static com.lordara.barosign.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lordara.barosign.init.loader.BaroSignPropertiesLoader;
import com.lordara.barosign.init.loader.MessageLoader;
import com.lordara.barosign.server.qr.QRDataDecrypt;
import com.lordara.barosign.server.session.BaroSignSession;
import com.lordara.core.util.Base64Util;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

class BaroSignServerTest {

	@BeforeEach
	void startDefault() throws Exception {
		start();
	}

	@Test
	void startAnswersAndStopClosesTheLoaders() throws Exception {
		// The uid from the shipped settings; the QR test expects the same value in the decrypted
		// data.
		assertEquals("F2134_", BaroSignPropertiesLoader.getUid());
		assertEquals("result=success&NULL", call("action", "pingCheck"));

		// Shutdown clears the loaders: the uid becomes null, and MessageLoader.close empties the
		// messages, so getMessage falls back to returning the code itself.
		listener.contextDestroyed(new ServletContextEvent(context));
		assertNull(BaroSignPropertiesLoader.getUid());
		assertEquals("102", MessageLoader.getMessage("102", new String[] {"null"}));
	}

	@Test
	void flowFromRegistrationToResult() throws Exception {
		// The extra pair given at registration comes back later in the policy list.
		Map<String, String> regist = register("extra", "abc");
		String rid = regist.get("rid");
		// The rid must be eight digits; the second argument shows the actual rid if the check
		// fails.
		assertTrue(rid.matches("\\d{8}"), rid);
		assertEquals("http://localhost:8080/install.html", regist.get("install_guide"));

		String policyBody = call("action", "requestPolicy", "rid", rid, "title", "hello");
		assertTrue(policyBody.startsWith("result=success&policy_list="), policyBody);
		String policyList = data(policyBody).substring("policy_list=".length());
		Map<String, String> policy = parse(policyList);
		assertEquals("default", policy.get("policy_name"));
		assertEquals("SHA256withRSA", policy.get("sign_alg"));
		assertEquals("hello", policy.get("title"));
		// The nonce is 32 bytes, which the SDK test's seed splits into a 16-byte key and a 16-byte
		// IV.
		assertEquals(32, Base64.getDecoder().decode(policy.get("nonce")).length);
		// server_time is Base64 of the seconds since the epoch as decimal text. The 60-second
		// margin allows for a slow run.
		long serverTime = Long.parseLong(new String(Base64.getDecoder().decode(policy.get("server_time"))));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000L - serverTime) < 60);
		assertEquals("ko", policy.get("lang_type"));
		assertEquals("abc", policy.get("extra"));
		// The rid is the last pair in the list.
		assertTrue(policyList.endsWith("&rid=" + rid), policyList);

		// Before a result is transferred, setStatus and requestResult both answer NULL. After a
		// transfer with ret=0, the stored value comes back unchanged, with no rid added.
		assertEquals("result=success&NULL", call("action", "setStatus", "rid", rid));
		assertEquals("result=success&NULL", call("action", "requestResult", "rid", rid));
		assertEquals("result=success&NULL", call("action", "transferResult", "rid", rid, "returnValue", "ret=0&msg=done"));
		assertEquals("ret=0&msg=done", data(call("action", "requestResult", "rid", rid)));
	}

	@Test
	void missingAndUnknownActionFail() throws Exception {
		// No action and an unknown action give the same code, with "null" put in for {0}.
		assertEquals(fail("102", "null"), call());
		assertEquals(fail("102", "null"), call("action", "deleteAll"));
	}

	@Test
	void qrDataEncryptedWithMasterKeyDecryptsAsTheAppDoes() throws Exception {
		// A fixed 32-byte master key, byte i = 7 * i, so runs repeat: 0, 7, 14, ..., 217.
		byte[] masterKey = new byte[32];
		for (int i = 0; i < masterKey.length; i++) masterKey[i] = (byte) (i * 7);
		String masterKeyStr = Base64.getEncoder().encodeToString(masterKey);
		// Both encryption modes are run. Each start rewrites ENC_MODE and MASTER_KEY and replaces
		// the session.
		for (int mode : new int[] {200, 300}) {
			start("ENC_MODE=" + mode, "MASTER_KEY=" + masterKeyStr);
			String answer = data(call("action", "registAction", "policy_name", "default"));
			// Decrypting with the same mode and key must give the pairs the app reads.
			Map<String, String> qr = parse(new QRDataDecrypt().decryptQRData(mode, qrData(answer), masterKey));
			assertEquals(parse(answer).get("rid"), qr.get("rid"));
			// With no cookies sent, sid holds only the session id.
			assertEquals("JSESSIONID=" + session.getId(), qr.get("sid"));
			// A mock request has server name localhost and port 80, so the url has no port.
			assertEquals("http://localhost/BaroSignServer", qr.get("url"));
			assertEquals("N", qr.get("push_use_yn"));
			assertEquals("F2134_", qr.get("uid"));
		}

		// The loop ends with mode 300 started, so this answer is also in mode 300.
		byte[] altered = Base64Util.decode(qrData(data(call("action", "registAction", "policy_name", "default"))).getBytes());
		// Flipping the lowest bit of the last byte must fail the integrity check instead of
		// decrypting.
		altered[altered.length - 1] ^= 1;
		Exception e = assertThrows(Exception.class, () -> new QRDataDecrypt().decryptQRData(300, Base64.getEncoder().encodeToString(altered), masterKey));
		assertEquals("QR data integrity verification failed", e.getMessage());
	}

	/** The Base64 qrData as it stands in the answer (not URL-decoded once more). */
	private String qrData(String answer) {
		// The answer is already decoded once. The group takes the qrData value up to the next '&'
		// as Base64, without a second decode that would turn '+' into spaces.
		return answer.replaceAll(".*qrData=([^&]*).*", "$1");
	}

	/** A third-party session class, as a site names it in SessionClusterParam. */
	public static class ClusterSession extends MockHttpSession {
		/**
		 * Static, so the test can reach the instances the server creates; the test clears it
		 * before use.
		 */
		static List<ClusterSession> made = new ArrayList<>();

		/**
		 * Registration stores into an instance made through this constructor, so the constructor
		 * keeps this parameter list.
		 */
		public ClusterSession(HttpServletRequest request, HttpServletResponse response) {
			made.add(this);
		}
	}

	@Test
	void thirdPartySessionClass() throws Exception {
		start("SessionClusterMode=2", "SessionClusterParam=" + ClusterSession.class.getName());
		ClusterSession.made.clear();
		String rid = register().get("rid");
		// BaroSignReqID plus the rid is stored in the first instance made, not in the shared mock
		// session.
		assertNotNull(ClusterSession.made.get(0).getAttribute("BaroSignReqID" + rid));
		assertNull(session.getAttribute("BaroSignReqID" + rid));

		// Mode 2 with no class name, or with a class that cannot be loaded, fails even pingCheck
		// with 101.
		start("SessionClusterMode=2");
		assertEquals(fail("101", "null"), call("action", "pingCheck"));
		start("SessionClusterMode=2", "SessionClusterParam=com.example.NoSuchSession");
		assertEquals(fail("101", "null"), call("action", "pingCheck"));
	}

	@Test
	void removeSessionDropsOnlyBaroSignEntries() throws Exception {
		// Two registrations leave two BaroSign entries. removeSession must drop both and keep the
		// site's own user attribute.
		register();
		register();
		session.setAttribute("user", "kim");
		new BaroSignSession().removeSession(request(), new MockHttpServletResponse());
		assertEquals(Collections.singletonList("user"), Collections.list(session.getAttributeNames()));
	}

	@Test
	void unknownOrMissingRidFailsWithTheActionsCode() throws Exception {
		// requestPolicy: no rid or "x1", which is not eight digits, gives 300. An eight-digit rid
		// that was never registered gives 302. The rid, or "null", fills {0}.
		assertEquals(fail("300", "null"), call("action", "requestPolicy"));
		assertEquals(fail("300", "x1"), call("action", "requestPolicy", "rid", "x1"));
		assertEquals(fail("302", "12345678"), call("action", "requestPolicy", "rid", "12345678"));

		assertEquals(fail("400", "null"), call("action", "transferResult"));
		// transferResult: no rid gives 400, an unregistered rid gives 402, and a registered rid
		// without returnValue gives 401.
		assertEquals(fail("402", "12345678"), call("action", "transferResult", "rid", "12345678", "returnValue", "ret=1"));
		String rid = register().get("rid");
		assertEquals(fail("401", "null"), call("action", "transferResult", "rid", rid));

		// requestResult and setStatus share 500 for a missing or malformed rid but differ for an
		// unregistered one: 205 and 600.
		assertEquals(fail("500", "null"), call("action", "requestResult"));
		assertEquals(fail("500", "x1"), call("action", "setStatus", "rid", "x1"));
		assertEquals(fail("205", "12345678"), call("action", "requestResult", "rid", "12345678"));
		assertEquals(fail("600", "12345678"), call("action", "setStatus", "rid", "12345678"));
	}

	@Test
	void unknownPolicyFails() throws Exception {
		// registAction accepts any policy_name. An unknown name fails only at requestPolicy, with
		// the name as the argument.
		String rid = parse(data(call("action", "registAction", "policy_name", "nope"))).get("rid");
		assertEquals(fail("303", "nope"), call("action", "requestPolicy", "rid", rid));
	}

	@Test
	void refererOutsideAllowDomainListFailsThePolicy() throws Exception {
		// Allowed domains are separated by '|'. The Referer is taken at registration and checked
		// at requestPolicy.
		start("AllowDomainList=shop.example|www.example");
		MockHttpServletRequest regist = request("action", "registAction", "policy_name", "default");
		regist.addHeader("Referer", "http://evil.example/sign");
		String rid = parse(data(send(regist))).get("rid");
		assertEquals(fail("105", "null"), call("action", "requestPolicy", "rid", rid));

		regist = request("action", "registAction", "policy_name", "default");
		regist.addHeader("Referer", "http://www.example:8080/sign");
		rid = parse(data(send(regist))).get("rid");
		assertTrue(call("action", "requestPolicy", "rid", rid).startsWith("result=success&policy_list="));
	}

	/**
	 * Registers, then asks for the policy with the given pairs after the rid, and returns the
	 * decoded policy fields.
	 */
	private Map<String, String> policy(String... params) throws Exception {
		String rid = register().get("rid");
		String[] all = new String[params.length + 4];
		all[0] = "action";
		all[1] = "requestPolicy";
		all[2] = "rid";
		all[3] = rid;
		System.arraycopy(params, 0, all, 4, params.length);
		return parse(data(call(all)).substring("policy_list=".length()));
	}

	@Test
	void placeholdersTakeRequestAndSessionValues() throws Exception {
		// A placeholder can sit inside other text, as in the brackets. A placeholder for an absent
		// request parameter becomes empty.
		start("who=[{$session.attributes.user.name}]", "none={$request.parameters.absent}");
		// The attribute name itself contains the dot.
		session.setAttribute("user.name", "kim");
		Map<String, String> policy = policy("title", "hello");
		assertEquals("hello", policy.get("title"));
		assertEquals("[kim]", policy.get("who"));
		assertEquals("", policy.get("none"));
		// A substituted value is not expanded again.
		assertEquals("{$request.parameters.x}", policy("title", "{$request.parameters.x}", "x", "X").get("title"));
	}

	@Test
	void caCertsAndCertOidsInThePolicy() throws Exception {
		KeyPair key = keyPair();
		// root and sub share one key; sub names root as its issuer.
		X509Certificate root = cert("CN=Root CA,O=Test", key.getPublic(), "CN=Root CA,O=Test", key.getPrivate(), -1, 365);
		X509Certificate sub = cert("CN=Sub CA,O=Test", key.getPublic(), "CN=Root CA,O=Test", key.getPrivate(), -1, 365);
		// One PEM file and one DER file; both are read by CACertStore through CertificateFactory.
		String rootPath = write("root.pem", pem(root).getBytes(StandardCharsets.US_ASCII));
		String subPath = write("sub.der", sub.getEncoded());
		// The comment line and the blank line are skipped when the file is read, leaving two OIDs.
		String oidPath = write("oids.txt", "# 허용 OID\n1.2.410.200004.5.2.1.1\n\n1.2.410.200004.5.2.1.2\n".getBytes(StandardCharsets.UTF_8));
		// ca_certs lists file paths separated by '|'.
		start("ca_certs=" + rootPath + "|" + subPath, "cert_oids=" + oidPath);

		String rootB64 = Base64.getEncoder().encodeToString(root.getEncoded());
		String subB64 = Base64.getEncoder().encodeToString(sub.getEncoded());
		Map<String, String> policy = policy();
		// The certificates come back as Base64 DER in the order given in ca_certs, joined with
		// '|'.
		assertEquals(rootB64 + "|" + subB64, policy.get("ca_certs"));
		assertEquals("1.2.410.200004.5.2.1.1|1.2.410.200004.5.2.1.2", policy.get("cert_oids"));
		// ca_cert_ids selects by the subject's CN, so "Sub CA" picks only sub.
		assertEquals(subB64, policy("ca_cert_ids", "Sub CA").get("ca_certs"));

		// A missing CA file makes the default policy fail at requestPolicy with 303, the same code
		// an unknown policy name gives.
		start("ca_certs=" + dir.resolve("missing.pem"));
		String rid = register().get("rid");
		assertEquals(fail("303", "default"), call("action", "requestPolicy", "rid", rid));
	}

	@Test
	void successfulResultGetsTheRidBeforeClientPushId() throws Exception {
		String rid = register().get("rid");
		// For ret=1 the server adds the rid to the last value, URL-encoded, as "%26rid%3D" plus
		// the rid.
		String encodedRid = "%26rid%3D" + rid;
		call("action", "transferResult", "rid", rid, "returnValue", "ret=1&sg=a");
		assertEquals("ret=1&sg=a" + encodedRid, data(call("action", "requestResult", "rid", rid)));
		call("action", "transferResult", "rid", rid, "returnValue", "ret=1&sg=a&clientPushId=p1");
		// When clientPushId is present, the rid goes in before it instead of at the end.
		assertEquals("ret=1&sg=a" + encodedRid + "&clientPushId=p1", data(call("action", "requestResult", "rid", rid)));
	}

	private String sid(Cookie... cookies) throws Exception {
		MockHttpServletRequest regist = request("action", "registAction", "policy_name", "default");
		regist.setCookies(cookies);
		// The qrData value, once the answer is parsed, is itself a list of pairs, so it is parsed
		// again to reach sid.
		return parse(parse(data(send(regist))).get("qrData")).get("sid");
	}

	@Test
	void sidFollowsTheCookieSettings() throws Exception {
		Cookie[] cookies = {new Cookie("JSESSIONID", "c1"), new Cookie("WMONID", "w1"), new Cookie("other", "o1")};
		// Default settings: the JSESSIONID value becomes the session's id, and the other cookies
		// follow in their order.
		assertEquals("JSESSIONID=" + session.getId() + "; WMONID=w1; other=o1", sid(cookies));
		assertEquals("JSESSIONID=" + session.getId(), sid());

		start("UseCookie=true");
		// UseCookie=true keeps the cookie's own JSESSIONID value.
		assertEquals("JSESSIONID=c1; WMONID=w1; other=o1", sid(cookies));

		start("OnlySessionID=true", "MandatoryCookieName=wmonid");
		// OnlySessionID with a mandatory name keeps the session id plus that one cookie. The
		// lower-case name still picks WMONID.
		assertEquals("JSESSIONID=" + session.getId() + "; WMONID=w1", sid(cookies));

		start("OnlySessionID=true", "UseCookie=true", "MandatoryCookieName=");
		// With UseCookie and no mandatory name, only the JSESSIONID cookie is kept. Without that
		// cookie, the session id is used.
		assertEquals("JSESSIONID=c1", sid(cookies));
		assertEquals("JSESSIONID=" + session.getId(), sid());
		assertEquals("JSESSIONID=" + session.getId(), sid(new Cookie("other", "o1")));
	}
}
