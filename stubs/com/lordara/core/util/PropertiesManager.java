// Stand-in for the maker's library (com.lordara.core): reads a settings file of single key=value lines and [group] blocks.
package com.lordara.core.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 빈 줄과 # 으로 시작하는 줄은 건너뛴다. key=value 는 첫 '=' 에서 나누고 앞뒤 공백을 없앤다.
 * [groupKeyword] 줄은 그룹을 열고, 다음 [...] 줄까지의 key=value 는 그 그룹에 속한다.
 * 첫 그룹 앞의 줄들이 single property 이다.
 */
public class PropertiesManager {

	private String filePath = null;
	private String charSet = "UTF-8";
	private String groupKeyword = null;
	private String attributeKey = null;
	private HashMap singleProperties = new HashMap();
	private ArrayList groups = new ArrayList();

	public void setPropertyFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setPropertyCharSet(String charSet) {
		this.charSet = charSet;
	}

	public void setGroupAttributyKeyWord(String groupKeyword, String attributeKey) {
		this.groupKeyword = groupKeyword;
		this.attributeKey = attributeKey;
	}

	public synchronized void load() {
		close();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), charSet));
			try {
				HashMap target = singleProperties;
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) {
						continue;
					}
					if (line.startsWith("[")) {
						target = line.equals("[" + groupKeyword + "]") ? new HashMap() : null;
						if (target != null) groups.add(target);
						continue;
					}
					int pos = line.indexOf('=');
					if (pos > 0 && target != null) {
						target.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Properties load fail : " + filePath, e);
		}
	}

	public synchronized void close() {
		singleProperties.clear();
		groups.clear();
	}

	public String getSingleProperty(String key) {
		return (String) singleProperties.get(key);
	}

	/**
	 * attributeKey 값이 name 인 그룹, 없으면 null
	 */
	public HashMap getGroupProperties(String name) {
		Iterator iter = groups.iterator();
		while (iter.hasNext()) {
			HashMap group = (HashMap) iter.next();
			if (name.equals(group.get(attributeKey))) {
				return group;
			}
		}
		return null;
	}

	public String toString() {
		return new StringBuffer().append(filePath).append(" ").append(singleProperties).append(" ").append(groups).toString();
	}
}
