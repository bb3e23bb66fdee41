/*
 * Builds a temporary copy of the web application for tests. start writes an edited settings file
 * into a temporary directory, copies web.xml's context parameters onto a mock servlet context and
 * runs the InitializeServlet listener on it. The static context, listener and session are then
 * shared by the helpers, so request, send and call all go through one session until the next start
 * replaces it. The other helpers unwrap "result=success&" answers, build the expected fail body
 * from the loaded messages, and make RSA keys, certificates and files as test input.
 */
package com.lordara.barosign;

import com.lordara.barosign.init.InitializeServlet;
import com.lordara.barosign.init.loader.MessageLoader;
import com.lordara.barosign.server.BaroSignServer;

import java.io.File;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContextEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the web application as web.xml joins it (InitializeServlet on a context with web.xml's
 * parameters) and sends requests to BaroSignServer on one shared session.
 */
public class TestServer {

	/**
	 * Created only once and then reused, so files written by write stay in place when a test calls
	 * start again.
	 */
	public static Path dir;
	public static MockServletContext context;
	public static InitializeServlet listener;
	/**
	 * Replaced on each start, so session attributes are read from the session of the latest start.
	 */
	public static MockHttpSession session;

	/**
	 * Each "KEY=VALUE" replaces the shipped settings file's KEY line; other lines are appended,
	 * that is, to the last policy group.
	 */
	public static void start(String... settings) throws Exception {
		if (dir == null) dir = Files.createTempDirectory("barosign");
		String conf = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/conf/BaroSignServer.properties")), StandardCharsets.UTF_8);
		for (String line : settings) {
			// Matches a whole line that begins with the key and its '=' in multiline mode; e.g.
			// "Rfc3280Mode=1" matches the line starting "Rfc3280Mode=". Pattern.quote keeps dots
			// in the key literal.
			Matcher m = Pattern.compile("(?m)^" + Pattern.quote(line.substring(0, line.indexOf('=') + 1)) + ".*$").matcher(conf);
			// Only the first matching line is replaced, and quoteReplacement keeps '$' or '\' in
			// the value literal. A key that is not found is added at the end, after the last
			// policy group.
			conf = m.find() ? m.replaceFirst(Matcher.quoteReplacement(line)) : conf + line + "\n";
		}
		Files.createDirectories(dir.resolve("WEB-INF/conf"));
		Files.write(dir.resolve("WEB-INF/conf/BaroSignServer.properties"), conf.getBytes(StandardCharsets.UTF_8));

		// The resource base is the temporary directory, so WEB-INF/conf is looked up where the
		// edited settings file was written.
		context = new MockServletContext("file:" + dir, new FileSystemResourceLoader());
		NodeList params = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("context-param");
		// Each context-param's name and value become an init parameter, as a container would set
		// them from web.xml.
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			context.addInitParameter(param.getElementsByTagName("param-name").item(0).getTextContent(),
					param.getElementsByTagName("param-value").item(0).getTextContent());
		}
		listener = new InitializeServlet();
		// Runs the application's startup. Loader state such as MessageLoader's messages is static,
		// so the latest start decides what every later call sees.
		listener.contextInitialized(new ServletContextEvent(context));
		// The session is created after startup and is bound to the new context.
		session = new MockHttpSession(context);
	}

	/** A request on the shared session with the given name, value pairs. */
	public static MockHttpServletRequest request(String... params) {
		// Each request is a POST to /BaroSignServer on the shared session, so values one call
		// stores in the session are seen by the next call.
		MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/BaroSignServer");
		request.setSession(session);
		// params alternate between names and values. With an odd count, params[i + 1] runs past
		// the end and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	public static String send(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The body is read as UTF-8, so non-ASCII message text compares equal to what
		// MessageLoader returns.
		response.setCharacterEncoding("UTF-8");
		// A new servlet instance for each call. service is invoked directly, with no init call.
		new BaroSignServer().service(request, response);
		return response.getContentAsString();
	}

	public static String call(String... params) throws Exception {
		return send(request(params));
	}

	/**
	 * The body the server gives on error. E.g. fail("102", "null") is "result=fail&error_msg="
	 * plus message 102 with {0} replaced by the text "null". If the code has no message, the code
	 * itself is the text.
	 */
	public static String fail(String code, String arg) {
		return "result=fail&error_msg=" + MessageLoader.getMessage(code, new String[] {arg});
	}

	/** "a=1&b=2" as a map, each value URL-decoded; split at the first '='. */
	public static Map<String, String> parse(String data) throws Exception {
		Map<String, String> map = new LinkedHashMap<>();
		// A pair without '=' gives pos -1, and substring(0, -1) then throws. Only the values are
		// URL-decoded, not the keys.
		for (String pair : data.split("&")) {
			int pos = pair.indexOf('=');
			map.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
		}
		return map;
	}

	/** The success body's data, decoded once: "result=success&" + encoded data. */
	public static String data(String body) throws Exception {
		// Any other body, such as a fail answer, ends the test with that body as the message.
		if (!body.startsWith("result=success&")) throw new AssertionError(body);
		// Decodes once only; e.g. "result=success&rid%3D12345678" gives "rid=12345678". Parts that
		// were encoded twice keep one level of encoding.
		return URLDecoder.decode(body.substring("result=success&".length()), "UTF-8");
	}

	/** registAction for the default policy; returns the fields of its answer, with rid. */
	public static Map<String, String> register(String... extra) throws Exception {
		// The four fixed entries come first. An extra "action" pair is added as a second value,
		// and getParameter does not return it.
		String[] params = new String[extra.length + 4];
		params[0] = "action";
		params[1] = "registAction";
		params[2] = "policy_name";
		params[3] = "default";
		System.arraycopy(extra, 0, params, 4, extra.length);
		return parse(data(call(params)));
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate valid from fromDays to toDays (days from now), signed with SHA256withRSA. */
	public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer,
			int fromDays, int toDays, Extension... extensions) throws Exception {
		// The number of milliseconds in a day. now also becomes the serial number, so two
		// certificates built in the same millisecond share one serial.
		long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(now), new Date(now + fromDays * day), new Date(now + toDays * day),
				new X500Name(subject), SubjectPublicKeyInfo.getInstance(key.getEncoded()));
		// Extensions are added in the given order; with none, the certificate carries no
		// extensions.
		for (Extension extension : extensions) builder.addExtension(extension);
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	public static String pem(X509Certificate cert) throws Exception {
		// The MIME encoder breaks lines at 76 characters, the way PEM text is laid out.
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
	}

	public static String write(String name, byte[] data) throws Exception {
		// Writes under dir, so start must have run first. Returns the file's path as text, ready
		// to use in settings.
		return Files.write(dir.resolve(name), data).toString();
	}
}
