package de.rennotro.dsj.src.rtmp;

/**
 * Available connection parameters for NetConnection-connect().
 * @see AMFType
 */
public class ConnectionParameter extends AMFType{
	/** set key-value pair as member of server side object */
	public final static int OBJECT = 0;
	/** append entry to server side array */
	public final static int APPEND = 1;
	/** prepend entry to server side array */
	public final static int PREPEND = 2;
	/** object is nested server side object  */
	public final static int NESTED = -1;
	
	private String key;
	private int flags;
	
	/**
	 * type and value pass unchanged to AMFType, which derives the encoding from type; flags is
	 * stored as given and not checked against the constants above.
	 */
	public ConnectionParameter(String key, Object value, int type, int flags) {
		super(type, value);
		this.key = key;
		this.flags = flags;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		// A null key reads as an empty string, so toString never prints "null" for it.
		if(key == null) return "";
		return key;
	}

	/**
	 * @return the flags
	 */
	public int getFlags() {
		return flags;
	}
	
	public String toString() {
		return getKey()+", "+getValue().toString()+", "+getType()+", "+getFlags(); 
	}
}
