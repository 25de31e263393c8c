/*
 * Stores named string values either in the Windows registry or in a properties file elsewhere,
 * chosen by checkOS. On Windows the RegistryRoot becomes a hive handle for WinRegistry. On Unix
 * and Mac, buildPathConf turns the root and key path into a file path, and readFileConf or
 * writeFileConf then act on it. The file sits under a fixed root for LOCAL_MACHINE or under the
 * user's home for CURRENT_USER. The class also offers helpers to find a local IPv4 address, start
 * an executable without waiting for it, and read the current process ID.
 */
package it.ralvanex.armpclient.os;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;

import it.ralvanex.armpclient.exception.ArubaLicensingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSUtils {
	private final static Logger logger = LoggerFactory.getLogger(OSUtils.class);

	public static enum OSType {
		Windows, Mac, Unix, Unsupported
	};

	public static enum RegistryRoot {
		LOCAL_MACHINE, CURRENT_USER
	};

	/**
	 * Holds entries only for Mac and Unix. Looking up any other type returns null.
	 */
	private static final HashMap<OSType, String> RootPathNix = createMap();
	private final static String cuDirName = ".agilibJava";	
	private final static String fileConfName = "agilib.conf";

	private static HashMap<OSType, String> createMap() {

		HashMap<OSType, String> myMap = new HashMap<OSType, String>();
		myMap.put(OSType.Mac, "/agilibJava");
		myMap.put(OSType.Unix, "/agilibJava");
		return myMap;

	}


	/**
	 * Matches substrings of the lowercased os.name in order. For example, "mac os x" gives Mac,
	 * "linux" gives Unix through "nux", and "sunos" gives Unsupported. It logs the name on every
	 * call.
	 */
	public static OSType checkOS() {

		String os = System.getProperty("os.name").toLowerCase();
		logger.info("OS: " + os);

		if (os.contains("windows"))
			return OSType.Windows;
		else if (os.contains("mac"))
			return OSType.Mac;
		else if (os.contains("nix") || os.contains("nux") || os.contains("aix"))
			return OSType.Unix;
		return OSType.Unsupported;

	}

	/**
	 * Returns the string value, or null when the key is absent. On Unix and Mac, a missing or
	 * unreadable file throws instead of returning null.
	 */
	public static String readRegistry(RegistryRoot root, String pathKey, String key)
			throws ArubaLicensingException {

		String result = null;
		switch (checkOS()) {
		case Windows:
			try {
				int rootReg;
				switch (root) {
				case LOCAL_MACHINE:
					// HKEY_LOCAL_MACHINE
					rootReg = -2147483646;
					break;
				case CURRENT_USER:
					// HKEY_CURRENT_USER
					rootReg = -2147483647;
					break;
				default:
					throw new ArubaLicensingException("Errore lettura registro", "REGISTRY_ROOT_NOT_VALID");
				}
				result = WinRegistry.readString(rootReg, pathKey, key);
				logger.debug("value for key " + pathKey + "\\" + key + ": " + result);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ie) {
				logger.error(ie.getMessage(), ie);
				throw new ArubaLicensingException(ie);
			}
			break;

		case Unix:
			result = readFileConf(OSUtils.buildPathConf(OSType.Unix, pathKey, root), key);

			break;

		case Mac:
			result = readFileConf(OSUtils.buildPathConf(OSType.Mac, pathKey, root), key);

			break;

		default:
			throw new ArubaLicensingException("UNSUPPORTED_OPERATING_SYSTEM", "UNSUPPORTED_OPERATING_SYSTEM");

		}

		return result;
	}

	/**
	 * On Unix and Mac the value goes to the properties file built for this root and key path.
	 */
	public static void writeRegistry(RegistryRoot root, String pathKey, String key,
			String value) throws ArubaLicensingException {
		switch (checkOS()) {
		case Windows:
			try {
				int rootReg;
				switch (root) {
				case LOCAL_MACHINE:
					// HKEY_LOCAL_MACHINE
					rootReg = -2147483646;
					break;
				case CURRENT_USER:
					// HKEY_CURRENT_USER
					rootReg = -2147483647;
					break;
				default:
					throw new ArubaLicensingException("Registry writing error", "REGISTRY_ROOT_NOT_VALID");
				}

				// The key is created first so the value write has a key to land in on a fresh
				// path.
				WinRegistry.createKey(rootReg, pathKey);
				WinRegistry.writeStringValue(rootReg, pathKey, key, value);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ie) {
				logger.error(ie.getMessage(), ie);
				throw new ArubaLicensingException(ie);
			}
			break;

		case Unix:
			writeFileConf(OSUtils.buildPathConf(OSType.Unix, pathKey, root), key, value);

			break;

		case Mac:
			writeFileConf(OSUtils.buildPathConf(OSType.Mac, pathKey, root), key, value);

			break;

		default:
			throw new ArubaLicensingException("UNSUPPORTED_OPERATING_SYSTEM", "UNSUPPORTED_OPERATING_SYSTEM");

		}

	}

	/**
	 * Loads the whole properties file and returns one entry. Any failure, including a missing
	 * file, becomes ArubaLicensingException with code REGISTRY_ROOT_NOT_VALID, and the stream is
	 * closed in finally either way.
	 */
	private static String readFileConf(String path, String key) throws ArubaLicensingException {

		Properties prop = new Properties();
		InputStream inputStream = null;	
		try {

			inputStream = new FileInputStream(path);
			logger.debug("path file registry: " + path);
			prop.load(inputStream);
			String result = prop.getProperty(key);
			logger.debug("value for key " + key + ": " + result);
			return result;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ArubaLicensingException("Configuration read error", "REGISTRY_ROOT_NOT_VALID");
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

	}

	/**
	 * Starts from an empty Properties and opens the file with truncation. After each call the file
	 * therefore holds only this one key.
	 */
	private static void writeFileConf(String path, String key, String value)
			throws ArubaLicensingException {
		Properties prop = new Properties();
		OutputStream output = null;

		// Strips the file name to get the folder. For example, /agilibJava/Soft/App/agilib.conf
		// gives /agilibJava/Soft/App/.
		Path rootpath = Paths.get(path.replace(fileConfName, ""));

		try {
			// A failure to create the folder is only logged. The FileOutputStream that follows
			// then fails and throws.
			if (!Files.exists(rootpath))
				Files.createDirectories(rootpath);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);

		}

		try {
			output = new FileOutputStream(path);
			prop.setProperty(key, value);
			prop.store(output, null);

		} catch (IOException io) {
			logger.error(io.getMessage(), io);
			throw new ArubaLicensingException(io);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);

				}
			}

		}

	}

	/**
	 * Registry-style backslashes become slashes. With LOCAL_MACHINE on Unix, the key path Soft\App
	 * gives /agilibJava/Soft/App/agilib.conf. With CURRENT_USER and a home of /home/u, it gives
	 * /home/u/.agilibJava/Soft/App/agilib.conf.
	 */
	private static String buildPathConf(OSType osT, String pathKey, RegistryRoot root)
			throws ArubaLicensingException {

		switch (root) {

		case LOCAL_MACHINE:
			return RootPathNix.get(osT) + File.separator + pathKey.replace("\\", "/") + File.separator + fileConfName;

		case CURRENT_USER:
			return System.getProperty("user.home") + File.separator + cuDirName + File.separator + pathKey.replace("\\", "/")
					+ File.separator + fileConfName;

		default:
			throw new ArubaLicensingException("", "REGISTRY_ROOT_NOT_VALID");

		}

	}

	/**
	 * Returns the first IPv4 address of the first interface that is up and not loopback, in
	 * enumeration order. It returns null if there is none or if enumeration throws
	 * SocketException.
	 */
	public static InetAddress getIP() {

		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface iface = interfaces.nextElement();
				// filters out 127.0.0.1 and inactive interfaces
				if (iface.isLoopback() || !iface.isUp())
					continue;

				Enumeration<InetAddress> addresses = iface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress addr = addresses.nextElement();

					if (addr instanceof Inet6Address)
						continue;

					return addr;
				}
			}

			return null;

		} catch (SocketException e) {
			logger.error(e.getMessage(), e);
			return null;

		}

	}

	/**
	 * On Windows the params are joined with a trailing space each, so the array -a, x becomes "-a
	 * x ". Elsewhere the file is made executable and started through ProcessBuilder. On Mac it
	 * runs under screen -d -m, which starts it in a detached session. The method returns true once
	 * the process is started, without waiting for it. Any Throwable yields false.
	 */
	public static boolean launch(String executablePath, String[] params) {
		try {
			if (Platform.isWindows()) {
				StringBuilder parameters = new StringBuilder();
				for (String param : params) {
					parameters.append(param).append(" ");
				}
				return launchWindows(executablePath, parameters.toString());
			}
			giveExecutablePermission(executablePath);
			List<String> cmd = new ArrayList<>();

			if (Platform.isMac()) {
				cmd.add("screen");
				cmd.add("-d");
				cmd.add("-m");
				cmd.add(executablePath);
				cmd.addAll(Arrays.asList(params));
			} else {
				cmd.add(executablePath);
				cmd.addAll(Arrays.asList(params));
			}


			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.start();

			return true;
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			return false;
		}

	}

	/**
	 * Replaces the existing mode with rwxr-xr-x (755). On a file system without POSIX attributes
	 * this throws, and launch catches that.
	 */
	private static void giveExecutablePermission(String executablePath) throws IOException {
		Set<PosixFilePermission> posixFilePermissions = new HashSet<>();
		posixFilePermissions.add(PosixFilePermission.OWNER_EXECUTE);
		posixFilePermissions.add(PosixFilePermission.OWNER_READ);
		posixFilePermissions.add(PosixFilePermission.OWNER_WRITE);
		posixFilePermissions.add(PosixFilePermission.GROUP_EXECUTE);
		posixFilePermissions.add(PosixFilePermission.GROUP_READ);
		posixFilePermissions.add(PosixFilePermission.OTHERS_EXECUTE);
		posixFilePermissions.add(PosixFilePermission.OTHERS_READ);
		Files.setPosixFilePermissions(new File(executablePath).toPath(), posixFilePermissions);
	}
	/**
	 * Starts the executable with its own folder as the working directory, taken up to the last
	 * backslash, so the path must contain one. The process and thread handles are closed right
	 * away because nothing waits on the child. Returns the CreateProcess result.
	 */
	private static boolean launchWindows(String executablePath, String params) {
		WinBase.PROCESS_INFORMATION info = new WinBase.PROCESS_INFORMATION();

		boolean started = Kernel32.INSTANCE.CreateProcess(executablePath,
				" " + params, null, null, false,
				new WinDef.DWORD(0), null, executablePath.substring(0, executablePath.lastIndexOf("\\")), new WinBase.STARTUPINFO(), info);
		if (started) {
			Kernel32.INSTANCE.CloseHandle(info.hProcess);
			Kernel32.INSTANCE.CloseHandle(info.hThread);
		}
		return started;
	}

	/**
	 * Uses the Win32 call on Windows and libc getpid on every other platform.
	 */
	public static int getCurrentProcessPid() {
		if (Platform.isWindows())
			return Kernel32.INSTANCE.GetCurrentProcessId();
		else
			return CLibrary.INSTANCE.getpid();

	}

	/**
	 * JNA binding to the C library. It is loaded when the interface is first initialized, which
	 * happens only on the non-Windows branch.
	 */
	private interface CLibrary extends Library {
		CLibrary INSTANCE = Native.load("c", CLibrary.class);

		int getpid();
	}
}
