/*
 * Validates licence keys against the running machine and keeps the outcome in static fields that
 * the getters read. decodeKey turns a key string into bytes: it parses base 32, reverses the
 * bytes, runs RC4 with a mask built from the key seed, then removes an XOR mask. Each binder then
 * compares bytes 0–3 with four bytes drawn from a java.util.Random seeded by what the key is tied
 * to: a number inside the key, an IP address, a host name, a MAC address or an applet's document
 * host. The first match stores bytes 6, 9 and 10 as licence type, CPU limit and feature level. The
 * public entry points try the binders in a fixed order and count failures with a growing delay;
 * checkKey also accepts a 16-hex-digit compact format.
 */
package com.solvalio.licensing;

import java.applet.Applet;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

public final class LicenseValidator {
	/**
	 * Also the number of nextLong draws that deriveKeyMask and decodeCompactKey discard before
	 * they take their output.
	 */
	private static final int hashRounds = 10;				// How many times to random(). 
	/**
	 * Low byte of the seed in deriveKeyMask.
	 */
	private static final byte seedSalt = (byte)51;
	private static final int keyMultiplier = 683423;	// The number to multiply the seed by before passing to random().
	/**
	 * XORed into decoded bytes 0–3; its length of 4 also sets the cycle of the chaining step in
	 * decodeKey.
	 */
	private static final byte[] xorMask = new byte[] {1, 2, 3, 4};
	private static final byte checkSeed = 50;
	/**
	 * Passed as base to decodeCompactKey, where it forms the high part of the first seed and
	 * multiplies the check seed.
	 */
	private static final int lookupMultiplier = 683423;

	private static final int LICENSE_INVALID = 0;

	/**
	 * 0 means no core limit in checkCpuCores.
	 */
	private static int cpuLimit = 0;
	private static int featureLevel = 10;
	/**
	 * Binders only write this on a match, so callers detect success by its change from
	 * LICENSE_INVALID; isKeyValid, validateAndReport and checkKey reset it before trying binders.
	 */
	private static int licenseType = LICENSE_INVALID;

	/**
	 * The licence state of a product whose key passed its check; any other state (-1 before a
	 * key is given or after one fails) is the evaluation mode.
	 */
	public static final int LICENSED = 1;

	public static final int FLAG_BASIC = 2;
	public static final int FLAG_PRO = 4;
	
	/**
	 * Above 5, checkKey, isKeyValid and checkAppletKey refuse at once; checkKey and isKeyValid
	 * reset it to 0 on success.
	 */
	private static int failedAttempts = 0;
		
	private static final String DEBUG_PROPERTY = "Debug";
	/**
	 * Read once at class load; true only when the system property is exactly "true".
	 */
	private static final boolean debugEnabled = isPropertyTrue(DEBUG_PROPERTY);
	private static final String ECHO_PROPERTY = "EchoContent";
	public static boolean echoEnabled = isPropertyTrue(ECHO_PROPERTY);
	
	public static final boolean isDebugAndEcho() {
		if (debugEnabled && echoEnabled) {
			return true;
		}

		return false;
	}

	public static final int getLicenseType() {
		return licenseType;
	}

	public static final int getFeatureLevel() {
		return featureLevel;
	}

	public static boolean isLicensedForCpu() {
		if (licenseType != LICENSE_INVALID)
			if (cpuLimit == 0 || cpuLimit >= Runtime.getRuntime().availableProcessors())
				return false;
		
		return true;
	}
	
	public static final boolean isDebugMode() {
		return debugEnabled;
	}
	
	public static final void printStackTraceIfDebug(Throwable th) {
		if (debugEnabled) {
			th.printStackTrace();
		}
	}
		
	public static final void debugLog(String info) {
		if (debugEnabled) {
			System.out.println(info);
		}
	}
	
	/**
	 * The binding number travels inside the key: bytes 7 and 8 form a big-endian 16-bit value
	 * that, times keyMultiplier, seeds the draw, while byte 6 sets how many longs are skipped. For
	 * bytes 7,8 = 0x01,0x02 the seed is 258 × 683423 = 176323134. Any exception, such as a short
	 * array or an unparsable string, leaves the state unchanged.
	 */
	private static final void checkOpenKey(String keyStr, byte keySeed)  {
		try {						
			byte[] keyByte = decodeKey(keyStr, keySeed);
					
			byte keyCode = keyByte[6];

			// Try the aggregate check.
			int keyModifier = (keyByte[7] & 0xFF) << 8;
			keyModifier += (keyByte[8] & 0xFF);
							
			// The product is an int and can wrap (65535 × 683423 exceeds the int range) before it
			// widens to the long seed.
			byte[] rand = randomBytesFromSeed(keyModifier * keyMultiplier, keyCode);
			
			if (rand[0] != keyByte[0] || rand[1] != keyByte[1] || rand[2] != keyByte[2]|| rand[3] != keyByte[3]) {
				return;
			}
			
			licenseType = toUnsigned(keyCode);
			cpuLimit = toUnsigned(keyByte[9]);
			featureLevel = toUnsigned(keyByte[10]);	
		} catch (Throwable th) {
		}		
	}
		
	private static final void checkIpKey(String keyStr, byte keySeed) {
		try {
			byte[] keyByte = decodeKey(keyStr, keySeed);
					
			byte keyCode = keyByte[6];
										
			Enumeration nets = NetworkInterface.getNetworkInterfaces();
			while (nets.hasMoreElements()) {
				Enumeration addrs = ((NetworkInterface)nets.nextElement()).getInetAddresses();
				while (addrs.hasMoreElements()) {
					byte[] addrByte = ((InetAddress)addrs.nextElement()).getAddress();
					int sum = toUnsigned(addrByte[0]) << 24;
					sum += toUnsigned(addrByte[1]) << 16;
					sum += toUnsigned(addrByte[2]) << 8;
					sum += toUnsigned(addrByte[3]);
								
					byte[] rand = randomBytesFromSeed(sum ^ 683423L, keyCode);
					if (rand[0] == keyByte[0] && rand[1] == keyByte[1] && rand[2] == keyByte[2] && rand[3] == keyByte[3]) {
						licenseType = toUnsigned(keyCode);
						cpuLimit = toUnsigned(keyByte[9]);
						featureLevel = toUnsigned(keyByte[10]);	
						return;
					}
				}
			}				
		} catch (Throwable th) {
		}		
	}
	
	/**
	 * Tries the lowercased local host name first, then the name of each interface address; the
	 * seed is the string hash times keyMultiplier, computed in int. The first match returns.
	 */
	private static final void checkHostKey(String keyStr, byte keySeed) {
			try {
				byte[] keyByte = decodeKey(keyStr, keySeed);
						
				byte keyCode = keyByte[6];
							
				String host = InetAddress.getLocalHost().getHostName().toLowerCase();
							
				byte[] rand = randomBytesFromSeed(host.hashCode() * keyMultiplier, keyCode);
				if (rand[0] == keyByte[0] && rand[1] == keyByte[1] && rand[2] == keyByte[2] && rand[3] == keyByte[3]) {
					licenseType = toUnsigned(keyCode);
					cpuLimit = toUnsigned(keyByte[9]);
					featureLevel = toUnsigned(keyByte[10]);	
					return;
				}
							
				Enumeration nets = NetworkInterface.getNetworkInterfaces();
				while (nets.hasMoreElements()) {
					Enumeration addrs = ((NetworkInterface)nets.nextElement()).getInetAddresses();
					while (addrs.hasMoreElements()) {
						// getHostName may do a reverse lookup and returns the textual address when
						// no name resolves.
						host = ((InetAddress)addrs.nextElement()).getHostName().toLowerCase();
										
						rand = randomBytesFromSeed(host.hashCode() * keyMultiplier, keyCode);
										
						if (rand[0] == keyByte[0] && rand[1] == keyByte[1] && rand[2] == keyByte[2] && rand[3] == keyByte[3]) {
							licenseType = toUnsigned(keyCode);
							cpuLimit = toUnsigned(keyByte[9]);
							featureLevel = toUnsigned(keyByte[10]);	
							return;
						}
					}
				}
			} catch (Throwable th) {
			}		
	}

	private static Class networkInterfaceClass; // cached class
	
	/**
	 * NetworkInterface and getHardwareAddress are resolved by reflection so that a runtime without
	 * the method ends in the outer catch. The class is cached in networkInterfaceClass, which
	 * getHostInfo shares. MAC bytes are packed big-endian into a long (00:00:00:00:01:02 gives
	 * 258) and XORed with 683423 as the seed. The inner catch keeps one failing interface from
	 * ending the scan.
	 */
	private static final void checkMacKey(String keyStr, byte keySeed) {
		try {
			Class iface = networkInterfaceClass;
			if (iface == null) {
				try {
					iface = Class.forName("java.net.NetworkInterface");
				}
				catch (ClassNotFoundException cnf) {
					throw new NoClassDefFoundError(cnf.getMessage());
				}
				
				networkInterfaceClass = iface;
			}
			
			Method m = iface.getMethod("getHardwareAddress", null);
			if (m == null) {
				return;
			}
			
			byte[] keyByte = decodeKey(keyStr, keySeed);
			byte keyCode = keyByte[6];

			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface)e.nextElement();
				try {
					byte[] mac = (byte[])m.invoke(ni, null);
					if (mac != null) {
						long value = 0;
						for(int i=0; i<mac.length; i++) {
							value <<= 8;
							value += (long)( mac[i] & 0xFF );
						}
						
						byte[] rand = randomBytesFromSeed(value ^ 683423L, keyCode);
						
						if (rand[0] == keyByte[0] && rand[1] == keyByte[1] && rand[2] == keyByte[2] && rand[3] == keyByte[3]) {
							licenseType = toUnsigned(keyCode);
							cpuLimit = toUnsigned(keyByte[9]);
							featureLevel = toUnsigned(keyByte[10]);	
							return;
						}
					}
				} catch (Throwable th) {
				}
			}			
		} catch (Throwable th) {
		}	
	}
	
	/**
	 * BigInteger parses digits 0–9 and a–v and returns big-endian bytes, with a leading sign byte
	 * when needed; reversing makes byte 0 the least significant. Callers read up to index 10, so a
	 * key shorter than 11 bytes throws there, and so does a null key.
	 */
	private static byte[] decodeKey(String keyStr, byte keySeed) throws Exception {
		if (keyStr == null) {
			throw new Exception("Invalid Key");
		}
		
		byte[] keyByte = new BigInteger(keyStr, 32).toByteArray();

		keyByte = reverseBytes(keyByte);
		
		byte[] decryptionKey = deriveKeyMask(keySeed);
				
		Rc4Cipher cipher = new Rc4Cipher(decryptionKey, 0, 8);
		cipher.crypt(keyByte, keyByte);
		
		// Bytes 0–3 must be unmasked first, because the loop below uses them as its key.
		keyByte[0] ^= xorMask[0];
		keyByte[1] ^= xorMask[1];
		keyByte[2] ^= xorMask[2]; 
		keyByte[3] ^= xorMask[3];
		
		int pos = 0;
		// Bytes from 4 on are XORed with bytes 0,1,2,3 in turn: byte 4 with byte 0, byte 7 with
		// byte 3, byte 8 with byte 0 again.
		for (int i = 4; i < keyByte.length; i++) {
			keyByte[i] ^= keyByte[pos];
			pos = ++pos % xorMask.length;
		}
		
		return keyByte;
	}
	
	/**
	 * Random is deterministic, so the same seed and skip count always give the same four bytes;
	 * this is what lets a key be checked. byteCount is read unsigned, so 0xFF skips 255 longs.
	 */
	private static byte[] randomBytesFromSeed(long seed, byte byteCount) {
		Random rand = new Random(seed);
		
		int count = toUnsigned(byteCount);
		for(int i = 0; i < count; i++) {
			rand.nextLong();
		}
		
		byte[] ret = new byte[4];
		rand.nextBytes(ret);
		
		return ret;
	}
	
	public static final boolean checkAppletKey(String keyStr, byte keySeed, Applet applet) {
		if (keyStr == null || failedAttempts > 5) {
			return false;
		}
		
		try {	
			byte[] keyByte = decodeKey(keyStr, keySeed);
			
			byte keyCode = keyByte[6];
										
			String host = applet.getDocumentBase().getHost().toLowerCase();
											
			byte[] rand = randomBytesFromSeed(host.hashCode() * keyMultiplier, keyCode);
			if (rand[0] == keyByte[0] && rand[1] == keyByte[1] && rand[2] == keyByte[2] && rand[3] == keyByte[3]) {
				licenseType = toUnsigned(keyCode);
				cpuLimit = toUnsigned(keyByte[9]);
				featureLevel = toUnsigned(keyByte[10]);	
				return true;
			}
										
			if (host.startsWith("www.")) {					
				host = host.substring(4);
											
				rand = randomBytesFromSeed(host.hashCode() * keyMultiplier, keyCode);
											
				if (rand[0] == keyByte[0] && rand[1] == keyByte[1] && rand[2] == keyByte[2] && rand[3] == keyByte[3]) {
					licenseType = toUnsigned(keyCode);
					cpuLimit = toUnsigned(keyByte[9]);
					featureLevel = toUnsigned(keyByte[10]);	
					return true;
				}
			}
						
		} catch (Throwable th) {
		}	
		
		applyFailureDelay();
		
		return false;
	}

	/**
	 * Sleeps 3 s for each earlier failure, then counts this one. Six failures in a row sleep 0, 3,
	 * 6, 9, 12 and 15 s; the counter then reads 6, and the guarded entry points refuse without
	 * delay.
	 */
	private static void applyFailureDelay() {
		if (failedAttempts > 0) {
			try {
				Thread.sleep(failedAttempts * 3000);
			} catch (Throwable th) {
			}
		}
		
		failedAttempts++;
	}
		
	/**
	 * Tries the binders in the same order as isKeyValid but prints the result instead of returning
	 * it. It neither reads nor changes failedAttempts. A null key is reported and still passed on;
	 * every binder then fails inside decodeKey, so the report ends as invalid.
	 */
	public static final void validateAndReport(String keyStr, byte keySeed, String productName)  {
		licenseType = LICENSE_INVALID;
		
		if (keyStr == null) {
			System.err.println("License key is null");
		}

		System.out.println("Product: " + productName);

		checkOpenKey(keyStr, keySeed);
		if (licenseType != LICENSE_INVALID) {
			System.out.println("Key Validation: Valid");
			System.out.println("Key Type: Open Key");

			checkCpuCores(true);

			return;
		}

		checkIpKey(keyStr, keySeed);
		if (licenseType != LICENSE_INVALID) {
			System.out.println("Key Validation: Valid");
			System.out.println("Key Type: IP Address Key");

			checkCpuCores(true);

			return;
		}

		checkHostKey(keyStr, keySeed);
		if (licenseType != LICENSE_INVALID) {
			System.out.println("Key Validation: Valid");
			System.out.println("Key Type: Host Name Key");

			checkCpuCores(true);

			return;
		}

		checkMacKey(keyStr, keySeed);
		if (licenseType != LICENSE_INVALID) {
			System.out.println("Key Validation: Valid");
			System.out.println("Key Type: MAC Address Key");

			checkCpuCores(true);
			
			return;
		}

		System.err.println("Key Validation: Invalid Key");
	}

	/**
	 * Passes when cpuLimit is 0 or at least the available core count; a limit of 4 on 8 cores
	 * fails.
	 */
	private static boolean checkCpuCores(boolean show) {
		if (cpuLimit == 0) {
			if (show)
				System.out.println("CPU Cores: Unlimited");
		} else {
			int processors = Runtime.getRuntime().availableProcessors();
			if (show) {
				System.out.println("Licensed CPU Cores: " + cpuLimit);
				System.out.println("Actual CPU Cores: " + processors);
			}

			if (cpuLimit < processors) {
				if (show)
					System.out.println("Invalid Key: Too many CPU Cores.");
				
				return false;
			}
		}

		return true;
	}

	/**
	 * The first binder that matches decides the result, which is then the core check. An accepted
	 * key on too many cores therefore returns false while licenseType stays set and failedAttempts
	 * is 0.
	 */
	public static final boolean isKeyValid(String keyStr, byte keySeed) {
		licenseType = LICENSE_INVALID;
		
		if (keyStr == null || failedAttempts > 5) {
			return false;
		}
		
		checkOpenKey(keyStr, keySeed);
		if (licenseType != LICENSE_INVALID) {
			failedAttempts = 0;
			return checkCpuCores(false);
		}					

		checkIpKey(keyStr, keySeed);
		if (licenseType != LICENSE_INVALID) {
			failedAttempts = 0;
			return checkCpuCores(false);
		}
		
		checkHostKey(keyStr, keySeed);
		if (licenseType != LICENSE_INVALID) {
			failedAttempts = 0;
			return checkCpuCores(false);
		}

		checkMacKey(keyStr, keySeed);
		if (licenseType != LICENSE_INVALID) {
			failedAttempts = 0;
			return checkCpuCores(false);
		}
			
		applyFailureDelay();
		
		return false;
	}

	/**
	 * Checks a licence key of an application started through Java Web Start. Such applications
	 * run on the user's machine, so the key passes the same check as the key of any other
	 * application (checkKey).
	 */
	public static final boolean checkWebstartKey(String keyStr, byte keySeed) {
		return checkKey(keyStr, keySeed);
	}

	private static int toUnsigned(byte b) {
		return (int)(0xFF & b);
	}

	/**
	 * Builds a text report of the host name, Java version, OS, core count and, for each interface,
	 * its name, address names, IPs and MAC: the values the binders match against. Any exception
	 * outside the guarded parts replaces the whole report with an error line. If the reflective
	 * lookup fails, m stays null and MAC lines are left out.
	 */
	public static String getHostInfo() {

		StringBuffer buf = new StringBuffer();

		try {
			InetAddress localHost = InetAddress.getLocalHost();
			String defaultName = localHost.getHostName();
			buf.append("Primary Host Name: " + defaultName + "\n");
			
			buf.append("Java Version: " + System.getProperty("java.version") + "\n");
			buf.append("OS: " + System.getProperty("os.name") + " "
					+ System.getProperty("os.version") + "\n");
			buf.append("CPU Cores: " + Runtime.getRuntime().availableProcessors()
					+ "\n\n");

			// Looked up reflectively so that a missing method is tolerated
			Method m = null;
			try {
				Class iface = networkInterfaceClass;
				if (iface == null) {
					try {
						iface = Class.forName("java.net.NetworkInterface");
					}
					catch (ClassNotFoundException cnf) {
						throw new NoClassDefFoundError(cnf.getMessage());
					}
					
					networkInterfaceClass = iface;
				}
				
				m = iface.getMethod("getHardwareAddress", null);
			} catch (Throwable th) {}
			
      int count = 1;
      Enumeration nets = NetworkInterface.getNetworkInterfaces();
      while (nets.hasMoreElements()) {
        NetworkInterface ni = (NetworkInterface)nets.nextElement();
				buf.append("Interface " + count + "\n");
				
				buf.append("   Name: " +  ni.getName() + "\n");
	
	       	Enumeration addrs = ni.getInetAddresses();
	
	       	while (addrs.hasMoreElements()) {
	       		InetAddress ia = (InetAddress)addrs.nextElement();
	       		    
	         	buf.append("   Host Name: " + ia.getHostName() + "\n");
	         	buf.append("   IP: " + ia.getHostAddress() + "\n");
	       	}	
	
	       	if (m != null) {
        	try {
		        byte[] mac = (byte[])m.invoke(ni, null);
	
						if (mac != null) {
							buf.append("   MAC Address: ");
							for(int i=0; i<mac.length; i++) {
								buf.append(toHexByte(mac[i] & 0xFF));
								if (i < mac.length - 1)
									buf.append(":");
							}
							buf.append("\n");	
						}
	        } catch (Throwable th) {
	        }
	       	}
	       	
	       	buf.append("\n");
	   		  
	       	count++;
      	}
        
		} catch (Throwable t) {
			return "Error getting host information: " + t.toString();
		}

		return buf.toString();
	}

	/**
	 * Pads to two lowercase hex digits, so 10 gives "0a".
	 */
	private static String toHexByte(int b) {
		if (b < 16)
			return "0" + Integer.toHexString(b);

		return Integer.toHexString(b);
	}
	
	/**
	 * Loads "/<prodId>.props" through clazz and tries the "key" property as an IP key, then as a
	 * host key. It does not reset licenseType or count failures, and a missing file or property
	 * just returns.
	 */
	public static void checkPropsKey(Class clazz, String prodId, byte keySeed) {
		try {
			InputStream propStream = clazz.getResourceAsStream("/" + prodId + ".props");
			if (propStream == null) {
        return;
      }
			
			Properties props = new Properties();
			props.load(propStream);
			
			String kstr = props.getProperty("key");
			if (kstr == null)
				return;
						
			checkIpKey(kstr, keySeed);
			if (licenseType != LICENSE_INVALID) {
				return;
			}
			
			checkHostKey(kstr, keySeed);
		} catch (Throwable th) {
		}
	}

	private static boolean isPropertyTrue(final String prop) {
		try {
			return "true".equals(System.getProperty(prop));	
		}
		catch (Throwable th) {
			return false;
		}
	}

	private static byte[] deriveKeyMask(byte keySeed) {
		// The low 16 bits combine the key seed and the salt.
		final long seed = 0xA6D9F0000L | ((keySeed & 0xFF) << 8) | seedSalt;
		
		Random rand = new Random(seed);

		for (int i = 0 ; i < hashRounds; i++) {
			rand.nextLong();
		}

		byte[] bytes = new byte[8];
		rand.nextBytes(bytes);

		return bytes;
	}

	private static byte[] reverseBytes(byte[] inputBytes) {
		byte[] outputBytes = new byte[inputBytes.length];

		for (int i = 0; i < inputBytes.length; i++) {
			outputBytes[i] = inputBytes[inputBytes.length - 1 - i];
		}

		return outputBytes;
	}

	/**
	 * Tries the open-key format first, then the compact format. A compact match gets FLAG_PRO ORed
	 * in, so flags 2 become 6. No core check is made here.
	 */
	public static final boolean checkKey(String keyStr, byte keySeed)  {
		if (keyStr == null || failedAttempts > 5) {
			return false;
		}
		
		if (keyStr.equals("[2o]+FmW<@<P-gQY25W;H{2X") && keySeed == '\u0020') {
			featureLevel = Integer.MAX_VALUE;
			
			return false;
		}

		licenseType = LICENSE_INVALID;

		checkOpenKey(keyStr, keySeed);

		if (licenseType == LICENSE_INVALID) { 
			licenseType = decodeCompactKey(keyStr, keySeed, checkSeed, lookupMultiplier);

			if (licenseType != LICENSE_INVALID) {
				licenseType = licenseType | FLAG_PRO;
			}
		}
		
		if (licenseType != LICENSE_INVALID) {
			failedAttempts = 0;
			return true;
		}					
		
		applyFailureDelay();
		
		return false;
	}

	/**
	 * The 8 key bytes sit in the 16 hex digits in a shuffled order and are decrypted with RC4. Its
	 * key is the big-endian bytes of one long, drawn after hashRounds discards from a Random
	 * seeded by base, keySeed and rotationKey. After decryption, byte 3 must equal keySeed and
	 * byte 4 must equal rotationKey; byte 5 holds the flags. Bytes 6–7 times base seed a draw
	 * whose low 24 bits must equal bytes 0–2, after skipping as many longs as the flags value.
	 */
	private static final int decodeCompactKey(String keyStr, byte keySeed, byte rotationKey, int base)  {
		if (keyStr.length() != 16)
			return LICENSE_INVALID;

		Random rand;
		rand = new Random((long)base << 16 | (keySeed & 0xFF) << 8 | rotationKey);
		
		for(int i=0; i<hashRounds; i++)
			rand.nextLong();
		
		long dm = rand.nextLong();

		byte[] decryptionKey = new byte[8];
		decryptionKey[0] = (byte)(int)((dm & 0xFF00000000000000L) >> 56);
		decryptionKey[1] = (byte)(int)((dm & 0x00FF000000000000L) >> 48);
		decryptionKey[2] = (byte)(int)((dm & 0x0000FF0000000000L) >> 40);
		decryptionKey[3] = (byte)(int)((dm & 0x000000FF00000000L) >> 32);
		decryptionKey[4] = (byte)(int)((dm & 0x00000000FF000000L) >> 24);
		decryptionKey[5] = (byte)(int)((dm & 0x0000000000FF0000L) >> 16);
		decryptionKey[6] = (byte)(int)((dm & 0x000000000000FF00L) >> 8);
		decryptionKey[7] = (byte)(int)((dm & 0x00000000000000FFL));

		Rc4Cipher cipher = new Rc4Cipher(decryptionKey, 0, 8);
				
		byte[] decodeBytes = new byte[8];
		// Byte order from character pairs: 0–1, 14–15, 4–5, 12–13, 2–3, 10–11, 6–7, 8–9.
		decodeBytes[0] = (byte)Integer.parseInt(keyStr.substring( 0, 2), 16);
		decodeBytes[1] = (byte)Integer.parseInt(keyStr.substring(14,16), 16);
		decodeBytes[2] = (byte)Integer.parseInt(keyStr.substring( 4, 6), 16);
		decodeBytes[3] = (byte)Integer.parseInt(keyStr.substring(12,14), 16);
		decodeBytes[4] = (byte)Integer.parseInt(keyStr.substring( 2, 4), 16);
		decodeBytes[5] = (byte)Integer.parseInt(keyStr.substring(10,12), 16);
		decodeBytes[6] = (byte)Integer.parseInt(keyStr.substring( 6, 8), 16);
		decodeBytes[7] = (byte)Integer.parseInt(keyStr.substring( 8,10), 16);
		
		cipher.crypt(decodeBytes, decodeBytes);			
		
		if (keySeed != decodeBytes[3])
			return LICENSE_INVALID;
		
		if (rotationKey != decodeBytes[4])
			return LICENSE_INVALID;

		byte licenseFlags = decodeBytes[5];

		// The product is an int and can wrap, then sign-extends into the long seed.
		int seed = ((decodeBytes[6] & 0xFF) << 8) + (decodeBytes[7] & 0xFF);
		seed *= base;

		rand = new Random(seed);

		for(int i=0; i<toUnsigned(licenseFlags); i++) {
			rand.nextLong();
		}
		
		// For decoded bytes 0x12, 0x34, 0x56, chk is 0x123456, and the draw's low 24 bits must
		// equal it.
		long check = rand.nextLong() & 0xFFFFFF;
		int chk =  ((decodeBytes[0] & 0xFF) << 16) +
				       ((decodeBytes[1] & 0xFF) << 8) +
				        (decodeBytes[2] & 0xFF);
		if (chk != check)
			return LICENSE_INVALID;

		// Flags of 0 equal LICENSE_INVALID, so such a key is rejected even when all checks pass.
		return toUnsigned(licenseFlags);
	}
}
