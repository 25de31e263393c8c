/*
 * Collects hardware and system identifiers through OSHI and keeps them as strings on the instance.
 * It also fills a static PingRequest, shared by every instance, with CPU model, memory, OS,
 * runtime and free disk space. initFingerPrint runs the retrieve steps in a fixed order, and any
 * exception in them aborts the whole run. On the shared request, each hardware, OS and runtime
 * field is written only while it is still null, so the first successful run decides those values.
 * The disk-space value is the exception: setMachineBinPath overwrites it on every call.
 */
package it.ralvanex.armpclient.os;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.licensing.bean.PingRequest;

import java.io.File;
import java.io.Serializable;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.Display;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.NetworkParams;
import oshi.software.os.OperatingSystem;

public class FingerPrint implements Serializable {
	private static final long serialVersionUID = 1650562558518880944L;

	private final static Logger logger = LoggerFactory.getLogger(FingerPrint.class);

	private String macID;
	private String diskID;
	private String hostname;
	private String biosID;
	private String baseID;
	private String videoID;
	private String cpuID;
	/**
	 * Fallback text. biosID takes it when there is no firmware data, and retrieveHostname returns
	 * it when network params are null.
	 */
	private final static String UNKNOWN = "unknown";

	/**
	 * Static, so one path is shared by all instances. It is set only through setMachineBinPath,
	 * which also refreshes disk space.
	 */
	private static String machineBinPath = null;

	/**
	 * Created when the class loads and shared process-wide. setPingRequest swaps in another
	 * object, and later retrieve calls fill only that object's null fields.
	 */
	private static PingRequest pingRequest = new PingRequest();

	public static PingRequest getPingRequest() {
		return pingRequest;
	}

	public static void setPingRequest(PingRequest pingRequest) {
		FingerPrint.pingRequest = pingRequest;
	}

	public static String getMachineBinPath() {
		return machineBinPath;
	}

	/**
	 * Stores the path first, then records free space on its volume in whole megabytes. If the path
	 * does not exist, the previous disk-space value is left as it was. Any exception, such as the
	 * NullPointerException new File throws for a null path, sets the value to null.
	 */
	public static void setMachineBinPath(String machineBinPath) {
		FingerPrint.machineBinPath = machineBinPath;
		// calcolo spazio libero su disco
		try{
			File machBin = new File(machineBinPath);
			if(machBin.exists()){
			    // Integer division truncates toward zero. For example, 5,368,709,120 bytes /
			    // 1,048,576 gives 5120, and 1,572,864 bytes gives 1.
			    long free =  machBin.getFreeSpace() / (1024 * 1024);
				pingRequest.setDisk_space(free);
			}
		}catch(Exception ex){
			pingRequest.setDisk_space(null);
		}
	}

	/**
	 * Each step writes its own field. Only the ping-request step catches its own errors, so a
	 * failure in any other step becomes ERROR_FINGER_PRINT. Only the message of the original
	 * exception is logged, and its stack trace is dropped.
	 */
	public void initFingerPrint() throws ArubaLicensingException {
		try {
			logger.debug("FingerPrint: Inizializzazione sistema....");
			SystemInfo si = new SystemInfo();
			HardwareAbstractionLayer hal = si.getHardware();
			OperatingSystem os = si.getOperatingSystem();
			logger.debug("CPU ID");
			retrieveCpuID(hal);
			logger.debug("Base ID");
			retrieveBaseID(hal.getComputerSystem());
			logger.debug("Video ID");
			// OSHI returns lists, and the helpers take arrays, so each list is converted with a
			// zero-length typed array.
			retrieveVideoID(hal.getDisplays().toArray(new Display[0]));
			logger.debug("MAC ID");
			retrieveMacID(hal.getNetworkIFs().toArray(new NetworkIF[0]));
			logger.debug("DISK ID");
			retrieveDiskID(hal.getDiskStores().toArray(new HWDiskStore[0]));
			logger.debug("BIOS ID");
			retrieveBiosID(hal.getComputerSystem());
			logger.debug("HOSTNAME");
			retrieveHostname(os.getNetworkParams());
			retrievePingRequest(si);
			logger.debug("CpuID: " + cpuID);
			logger.debug("BaseID: " + baseID);
			logger.debug("VideoID: " + videoID);
			logger.debug("BiosID: " + biosID);
			logger.debug("DiskID: " + diskID);
			logger.debug("Hostname: " + hostname);
			logger.debug("MacID: " + macID);
			logger.debug("FingerPrint: Inizializzazione completata....");
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			throw new ArubaLicensingException("ERROR_FINGER_PRINT", "ERROR_FINGER_PRINT");
		}

	}

	/**
	 * Fills the shared PingRequest from OSHI and system properties. Errors are logged and
	 * swallowed here, so this step never fails initFingerPrint.
	 */
	private void retrievePingRequest(SystemInfo si) {
		try {
			HardwareAbstractionLayer hal = si.getHardware();
			if (hal != null) {
				// The null guard keeps a value set by an earlier run or by the caller.
				if (hal.getProcessor() != null && pingRequest.getCpu_model() == null) {
					pingRequest.setCpu_model(hal.getProcessor().getProcessorIdentifier().getName());
				}
				if (hal.getMemory() != null && pingRequest.getMemory() == null) {
					// Total memory in bytes is converted to megabytes, so 8,589,934,592 bytes
					// becomes 8192.
					pingRequest.setMemory(hal.getMemory().getTotal() / (1024 * 1024));
				}

			}
			OperatingSystem os = si.getOperatingSystem();
			String osType = "";
			String osDescr = os.getFamily();
			String osVersion = os.getVersionInfo().getVersion() != null
					? os.getVersionInfo().getVersion().toString()
					: "";
			String osArch = "";
			// Maps the reported manufacturer to a type label. If no case matches, osType stays the
			// empty string.
			if (os != null) {
				if ("GNU/Linux".equals(os.getManufacturer()))
					osType = "LINUX";
				else if ("Apple".equals(os.getManufacturer()))
					osType = "MACOS";
				else if ("Unix/BSD".equals(os.getManufacturer()) || "Oracle".equals(os.getManufacturer()))
					osType = "UNIX";
				else if ("Microsoft".equals(os.getManufacturer()))
					osType = "WINDOWS";
			}
			osArch = System.getProperty("os.arch");
			// A 32-bit JVM on 64-bit Windows reports os.arch as x86. IsWow64Process sets a nonzero
			// flag for a 32-bit process running on 64-bit Windows, and in that case amd64 is
			// reported instead.
			if (StringUtils.isNotBlank(osArch) && "x86".equalsIgnoreCase(osArch)
					&& "Microsoft".equals(os.getManufacturer())) {
				try {
					IntByReference isWow64 = new IntByReference(1);
					WinNT.HANDLE hProcess = Kernel32.INSTANCE.GetCurrentProcess();
					Kernel32.INSTANCE.IsWow64Process(hProcess, isWow64);
					if (isWow64.getValue() > 0)
						osArch = "amd64";
				} catch (Exception ex) {
					logger.error("Error detecting Operating System Architecture", ex);
				}
			}

			if (pingRequest.getOperating_system_type() == null) {
				pingRequest.setOperating_system_type(osType);
			}
			if (pingRequest.getOperating_system() == null) {
				pingRequest.setOperating_system(osDescr);
			}

			if (pingRequest.getOperating_system_version() == null) {
				pingRequest.setOperating_system_version(osVersion);
			}

			if (pingRequest.getOperating_system_architecture() == null) {
				pingRequest.setOperating_system_architecture(osArch);
			}

			if (pingRequest.getRuntime_version() == null) {
				pingRequest.setRuntime_version(System.getProperty("java.version"));
			}
			// Builds the VM name followed by the vendor in brackets, giving name[vendor]. When the
			// vendor property is blank, the name is used alone.
			String runtime = System.getProperty("java.vm.name");
			if (StringUtils.isNotBlank(System.getProperty("java.vm.vendor"))) {
				runtime += "[" + System.getProperty("java.vm.vendor") + "]";
			}
			if (pingRequest.getRuntime() == null) {
				pingRequest.setRuntime(runtime);
			}
		} catch (Exception ex) {
			logger.error("Error retrieving pingRequest info", ex);
		}
	}

	/**
	 * Reads the processor ID up to three times, treating null and empty alike. If all three reads
	 * are empty, the computer system manufacturer is used instead.
	 */
	private void retrieveCpuID(HardwareAbstractionLayer hal) {
		CentralProcessor processor = hal.getProcessor();
		cpuID = processor.getProcessorIdentifier().getProcessorID();

		if (cpuID == null || cpuID.equals("")) {
			cpuID = processor.getProcessorIdentifier().getProcessorID();
			if (cpuID == null || cpuID.equals("")) {
				cpuID = processor.getProcessorIdentifier().getProcessorID();
				if (cpuID == null || cpuID.equals("")) {
					ComputerSystem computerSystem = hal.getComputerSystem();
					cpuID = computerSystem.getManufacturer();
				}
			}
		}
	}

	/**
	 * Joins seven system and baseboard strings with no separator. Java concatenation writes any
	 * null part as the text null.
	 */
	private void retrieveBaseID(ComputerSystem computerSystem) {
		this.baseID = computerSystem.getManufacturer();
		this.baseID += computerSystem.getSerialNumber();
		this.baseID += computerSystem.getModel();
		this.baseID += computerSystem.getBaseboard().getManufacturer();
		this.baseID += computerSystem.getBaseboard().getModel();
		this.baseID += computerSystem.getBaseboard().getSerialNumber();
		this.baseID += computerSystem.getBaseboard().getVersion();
	}

	/**
	 * Takes toString of the first display only. With no displays, videoID stays null.
	 */
	private void retrieveVideoID(Display[] displays) {

		if (displays == null || displays.length == 0)
			return;
		Display display = displays[0];
		videoID = display.toString();
	}

	/**
	 * Looks for the interface most likely in real use. It keeps non-virtual, non-loopback,
	 * non-point-to-point interfaces and falls back to all of them if none qualify. It then picks
	 * the one with the most received packets. For example, eth0 with 100 packets and wlan0 with
	 * 5000 gives wlan0. The search starts from nets[0], which stays chosen unless a candidate
	 * received strictly more packets, so ties keep the earlier one.
	 */
	private void retrieveMacID(NetworkIF[] nets) {
		// With no interfaces, macID stays null.
		if (nets.length == 0)
			return;
		NetworkIF used = nets[0];
		try {

			List<NetworkIF> realIFs = new ArrayList();
			for (int i = 0; i < nets.length; i++) {
				NetworkInterface nif = nets[i].queryNetworkInterface();
				if (nif != null && !nif.isVirtual() && !nif.isLoopback() && !nif.isPointToPoint())
					realIFs.add(nets[i]);
			}
			// se non esiste nemmeno una scheda valida passo quelle che ho
			if (realIFs.size() == 0) {
				for (int i = 0; i < nets.length; i++)
					realIFs.add(nets[i]);
			}
			for (NetworkIF net : realIFs) {
				if (net.getPacketsRecv() > used.getPacketsRecv()) {
					used = net;
				}
			}
		} catch (Exception e) {
			logger.warn("Errore retrieving physical NIC: ", e);
		} finally {
			if (used != null)
				if (used.getMacaddr() != null) {
					this.macID = used.getMacaddr();
				}
		}
	}

	/**
	 * Uses only the first disk store, joining its model, name and serial. With no stores, diskID
	 * stays null.
	 */
	private void retrieveDiskID(HWDiskStore[] diskStores) {
		if (diskStores == null || diskStores.length == 0)
			return;
		diskID = diskStores[0].getModel();
		diskID += diskStores[0].getName();
		diskID += diskStores[0].getSerial();
	}

	/**
	 * When params are null, it returns UNKNOWN without setting the hostname field, which then
	 * stays null.
	 */
	private String retrieveHostname(NetworkParams networkParams) {

		if (networkParams == null)
			return UNKNOWN;
		hostname = networkParams.getHostName();
		return hostname;
	}

	/**
	 * A missing system or firmware yields UNKNOWN. Otherwise the firmware manufacturer, name,
	 * version and description are joined, and the release date is added only when present.
	 */
	private void retrieveBiosID(ComputerSystem computerSystem) {
		if (computerSystem == null || computerSystem.getFirmware() == null) {
			biosID = UNKNOWN;
			return;
		}
		biosID = computerSystem.getFirmware().getManufacturer();
		biosID += computerSystem.getFirmware().getName();
		biosID += computerSystem.getFirmware().getVersion();
		biosID += computerSystem.getFirmware().getDescription();
		if (computerSystem.getFirmware().getReleaseDate() != null) {
			biosID += computerSystem.getFirmware().getReleaseDate().toString();
		}
	}

	public static Logger getLogger() {
		return logger;
	}

	public String getMacID() {
		return macID;
	}

	public String getDiskID() {
		return diskID;
	}

	public String getHostname() {
		return hostname;
	}

	public String getBiosID() {
		return biosID;
	}

	public String getBaseID() {
		return baseID;
	}

	public String getVideoID() {
		return videoID;
	}

	public String getCpuID() {
		return cpuID;
	}

	/**
	 * Null fields print as the text null.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("FingerPrint[");
		buffer.append("macID=");
		buffer.append(macID);
		buffer.append(", diskID=");
		buffer.append(diskID);
		buffer.append(", hostname=");
		buffer.append(hostname);
		buffer.append(", biosID=");
		buffer.append(biosID);
		buffer.append(", baseID=");
		buffer.append(baseID);
		buffer.append(", videoID=");
		buffer.append(videoID);
		buffer.append(", cpuID=");
		buffer.append(cpuID);
		buffer.append("]");
		return buffer.toString();
	}

}
