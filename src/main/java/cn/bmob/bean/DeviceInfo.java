/*
 * Carries what the init handshake reports about the device and the app as plain fields, each set
 * one at a time with nothing checked or derived on the way in. Three fields are read back under
 * other names: system through getOs, sdkVersion through getOsVersion, and clientType as text
 * through getTerminal. getDefaultDeviceId makes a device id from brand and model alone.
 */
package cn.bmob.bean;

import java.util.UUID;

/**
 * What the init handshake reports about the device and the app.
 */
public class DeviceInfo {

	private int versionCode;
	private String versionName;
	private int clientType;
	private String locale;
	private String phoneNumber;
	private String operator;
	private String simSerialNumber;
	private int emulator;
	private String sdkVersion;
	private String system;
	private String country;
	private String model;
	private String brand;
	private String resolution;
	private String deviceId;
	private String networkType;
	/**
	 * Coordinates are kept as the text they were set with, not as numbers.
	 */
	private String latitude;
	private String longitude;

	public int getVersionCode() { return versionCode; }
	public void setVersionCode(int versionCode) { this.versionCode = versionCode; }
	public String getVersionName() { return versionName; }
	public void setVersionName(String versionName) { this.versionName = versionName; }
	public void setClientType(int clientType) { this.clientType = clientType; }
	public void setLocale(String locale) { this.locale = locale; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
	public void setOperator(String operator) { this.operator = operator; }
	public void setSimSerialNumber(String simSerialNumber) { this.simSerialNumber = simSerialNumber; }
	public void setEmulator(int emulator) { this.emulator = emulator; }
	public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }
	public void setSystem(String system) { this.system = system; }
	public void setCountry(String country) { this.country = country; }
	public String getModel() { return model; }
	public void setModel(String model) { this.model = model; }
	public String getBrand() { return brand; }
	public void setBrand(String brand) { this.brand = brand; }
	public String getResolution() { return resolution; }
	public void setResolution(String resolution) { this.resolution = resolution; }
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	public void setNetworkType(String networkType) { this.networkType = networkType; }
	public void setLatitude(String latitude) { this.latitude = latitude; }
	public void setLongitude(String longitude) { this.longitude = longitude; }

	/** The operating system, e.g. "Android:15". */
	public String getOs() { return system; }

	/** The SDK level. */
	public String getOsVersion() { return sdkVersion; }

	/** The client type as text (1: phone). */
	public String getTerminal() { return String.valueOf(clientType); }

	/** Stands for a missing Android id: the same for the same brand and model. */
	public String getDefaultDeviceId() {
		// nameUUIDFromBytes hashes the bytes with MD5 into a version 3 UUID, so equal text always
		// gives an equal id. A null brand or model enters as the text "null". getBytes uses the
		// platform's default charset, so non-ASCII names may give different ids where that default
		// differs.
		return UUID.nameUUIDFromBytes((brand + "/" + model).getBytes()).toString();
	}
}
