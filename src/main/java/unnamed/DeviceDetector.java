/*
 * Identifies the handset platform once and caches the result in a static byte, so later calls
 * return at once. It first matches the microedition.platform system property against vendor
 * substrings, then probes for vendor-specific classes with Class.forName in a fixed order,
 * treating any Throwable as the class being absent. getFeatureMask reads only the cached id, so it
 * returns 0 until getPlatformId has stored id 1.
 */
package unnamed;

/**
 * Utility class for handling known platform-specific features
 * 
 */
public final class DeviceDetector {
    /**
     * -1 means detection has not run yet; 0 is the cached "unknown" result, so an unknown device
     * is also probed only once.
     */
    private static byte platformId = -1;
	
	/**
	 * Detects current device platform
	 * 
	 * @return platform ID, 0 if the platform is unknown
	 */
	public static int getPlatformId() {
		byte retId = -1;
		
		if (platformId != -1) {
			return platformId;
		}
		
		String platform = System.getProperty("microedition.platform");
		
		if (platform == null) {
			platform = "";
		}
		
		// Upper-casing makes the vendor tests case-insensitive; the first two match anywhere in
		// the string, the next three only as a prefix.
		if (platform.toUpperCase().indexOf("NOKIA") != -1) {
			retId = 1;
		} else if (platform.toUpperCase().indexOf("SONY") != -1) {
			retId = 2;
		} else if (platform.toUpperCase().startsWith("MOTOROLA") == true) {
			retId = 3;
		} else if (platform.toUpperCase().startsWith("BENQ") == true) {
			retId = 4;
		} else if (platform.toUpperCase().startsWith("SAGEM") == true) {
			retId = 8;
		} else if (platform.indexOf("65") != -1 || platform.indexOf("55") != -1 || platform.indexOf("75") != -1 && platform.indexOf("K75") == -1) {
			retId = 5;
		} else if (platform.toUpperCase().indexOf("XENIUM") >= 0) {
			retId = 9;
		}
		
		if (retId != -1) {
			platformId = retId;
			return retId;
		}
		
		// Class probes run only when the property matched nothing; each probe group that finds a
		// class stops the search.
		try {
			Class.forName("com.nokia.mid.ui.DirectUtils");
			retId = 1;
		} catch (Throwable ex) {
		}
		
		if (retId != -1) {
			platformId = retId;
			return retId;
		}
		
		try {
			Class.forName("com.motorola.multimedia.Vibrator");
			retId = 3;
		} catch (Throwable ex) {
			try {
				Class.forName("com.motorola.phonebook.PhoneBookRecord");
				retId = 3;
			} catch (Throwable ex2) {
				try {
					Class.forName("com.motorola.graphics.j3d.Effect3D");
					retId = 3;
				} catch (Throwable ex3) {
					try {
						Class.forName("com.motorola.multimedia.Lighting");
						retId = 3;
					} catch (Throwable ex4) {
						try {
							Class.forName("com.motorola.multimedia.FunLight");
							retId = 3;
						} catch (Throwable ex5) {
						}
					}
				}
			}
		}
		
		if (retId != -1) {
			platformId = retId;
			return retId;
		}
		
		try {
			Class.forName("com.siemens.mp.game.Light");
			retId = 5;
		} catch (Throwable ex) {
			try {
				Class.forName("com.siemens.mp.io.File");
				retId = 5;
			} catch (Throwable ex2) {
			}
		}
		
		if (retId != -1) {
			return retId; // returned without caching
		}
		
		try {
			Class.forName("com.samsung.util.AudioClip");
			retId = 6;
		} catch (Throwable ex) {
			try {
				Class.forName("com.samsung.util.Vibration");
				retId = 6;
			} catch (Throwable ex2) {
			}
		}
		
		if (retId != -1) {
			platformId = retId;
			return retId;
		}
		
		try {
			Class.forName("mmpp.media.MediaPlayer");
			retId = 7;
		} catch (Throwable ex) {
			try {
				Class.forName("mmpp.phone.Phone");
				retId = 7;
			} catch (Throwable ex2) {
				try {
					Class.forName("mmpp.lang.MathFP");
					retId = 7;
				} catch (Throwable ex3) {
					try {
						Class.forName("mmpp.media.BackLight");
						retId = 7;
					} catch (Throwable ex4) {
					}
				}
			}
		}
		
		if (retId != -1) {
			platformId = retId;
			return retId;
		}
		
		// Caching 0 makes later calls return before the property and class checks.
		platformId = 0;
		return 0;
	}
	
	/**
	 * Reads the cached id without running detection, so before getPlatformId has run the id is
	 * still -1 and the mask is 0x00.
	 */
	public static int getFeatureMask() {
		switch (platformId) {
            case 1:
			    return 0x0f;
		}
		return 0x00;
	}
}
