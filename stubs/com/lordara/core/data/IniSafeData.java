// Stand-in for the maker's library (com.lordara.core): an empty data holder passed along with an IniSafeException.
package com.lordara.core.data;

import java.io.Serializable;

public class IniSafeData implements Serializable {

	private static final long serialVersionUID = 1L;
}
