package com.lordara.barosign.init.loader;

/**
 * @Description : Properties File load를 위한 Interface
 */
public interface CacheLoader {

	/**
	 * Loaders are loaded when the context starts and closed when it is destroyed.
	 * BaroSignPropertiesLoader.close uses the manager set in load, so load must come first.
	 */
	public static final String DLMT = "*";
	public static final int BUFFER_SIZE = 4096;
	
	/* 설정 파일을 읽어 들여 해당 설정을 변수에 담는 역할 */
	void load();

	/* Loader에 대한 리소스 해제 */
	void close();
}
