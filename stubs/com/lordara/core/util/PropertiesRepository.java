// Stand-in for the maker's library (com.lordara.core): one PropertiesManager per class.
package com.lordara.core.util;

import java.util.HashMap;

public class PropertiesRepository {

	private static HashMap repository = new HashMap();

	public static synchronized PropertiesManager getPropertyRepository(Class cls) {
		PropertiesManager manager = (PropertiesManager) repository.get(cls);
		if (manager == null) {
			manager = new PropertiesManager();
			repository.put(cls, manager);
		}
		return manager;
	}
}
