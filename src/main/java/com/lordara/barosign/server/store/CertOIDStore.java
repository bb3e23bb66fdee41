package com.lordara.barosign.server.store;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * @Description : 인증서 정책 OID 목록 파일 (한 줄에 OID 하나, 빈 줄과 # 으로 시작하는 줄은 제외)
 */
public class CertOIDStore {

	private ArrayList oids = new ArrayList();

	/**
	 * 파일을 읽지 못하면 예외.
	 */
	public static CertOIDStore loadCertOIDs(String path) throws IOException {
		CertOIDStore store = new CertOIDStore();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					store.oids.add(line);
				}
			}
		} finally {
			in.close();
		}
		return store;
	}

	public boolean contains(String oid) {
		return oids.contains(oid);
	}

	/**
	 * OID 들을 '|' 로 연결
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < oids.size(); i++) {
			if (i > 0) sb.append("|");
			sb.append(oids.get(i));
		}
		return sb.toString();
	}
}
