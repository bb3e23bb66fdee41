package com.lordara.barosign.init.loader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * @Description : BaroSign 메시지(에러코드별 메시지) Properties 파일 로딩
 */
public class MessageLoader implements CacheLoader {

	private static final String CLASSPATH_PREFIX = "classpath:";

	/**
	 * 모든 getMessage 가 읽는 캐시. 마지막으로 load 한 loader 의 메시지가 담긴다.
	 */
	private static Properties messages = new Properties();

	private String path;
	private String charSet;

	public MessageLoader(String path, String charSet) {
		this.path = path;
		this.charSet = charSet;
	}

	/**
	 * classpath: 로 시작하는 경로는 class path 에서, 그 외에는 파일에서 읽는다.
	 */
	public void load() {
		try {
			InputStream in = path.startsWith(CLASSPATH_PREFIX)
					? MessageLoader.class.getClassLoader().getResourceAsStream(path.substring(CLASSPATH_PREFIX.length()))
					: new FileInputStream(path);
			if (in == null) {
				throw new IOException("Not found");
			}
			try {
				Properties loaded = new Properties();
				loaded.load(new InputStreamReader(in, charSet));
				messages = loaded;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Message Properties 로딩 실패 : " + path, e);
		}
	}

	/**
	 * 코드의 메시지에 {0}, {1} ... 을 args 로 채워 반환. 메시지가 없으면 코드 그대로.
	 */
	public static String getMessage(String code, String[] args) {
		String message = messages.getProperty(code);
		if (message == null) {
			return code;
		}
		return MessageFormat.format(message, (Object[]) args);
	}

	public String cachedString() {
		return messages.toString();
	}

	public void close() {
		messages.clear();
	}
}
