/*
 * Read-only holder of server capability and license data. It has no setters and no constructor
 * arguments, so its private fields can only be filled by reflection, as a JSON library such as
 * Gson does. Otherwise they keep their defaults of false, zero or null.
 */
package com.torlelin.cloud.v2.pojo;

public class Capabilities {
	/**
	 * Feature switches; each reads false when absent from the source data.
	 */
	private boolean ldapUsers;
	private boolean sendEmail;
	private boolean secured;
	private boolean silk;
	private boolean mac;
	/**
	 * License counts, read back as zero when absent.
	 */
	private int nvLicenseDevicesCount;
	private int gridLicenseCount;
	/**
	 * Text values stay null when absent, so callers should check before use.
	 */
	private String onlineHelpLink;
	private String version;
	/**
	 * Held as a long, unlike the int counts, so values beyond the int range fit.
	 */
	private long fileSizeLimit;
	private int defaultReservationPeriod;
	/**
	 * License package flags, each false unless the source data sets it true.
	 */
	private boolean nvIncludedInLicense;
	private boolean scalePackageIncludedInLicense;
	private boolean adminPackageIncludedInLicense;
	private boolean ldapAndSecurityPackageIncludedInLicense;

	public boolean isLdapUsers() {
		return ldapUsers;
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

	public boolean isSecured() {
		return secured;
	}

	public boolean isSilk() {
		return silk;
	}

	public boolean isMac() {
		return mac;
	}

	public int getNvLicenseDevicesCount() {
		return nvLicenseDevicesCount;
	}

	public int getGridLicenseCount() {
		return gridLicenseCount;
	}

	public String getOnlineHelpLink() {
		return onlineHelpLink;
	}

	public String getVersion() {
		return version;
	}

	public long getFileSizeLimit() {
		return fileSizeLimit;
	}

	public int getDefaultReservationPeriod() {
		return defaultReservationPeriod;
	}

	public boolean isNvIncludedInLicense() {
		return nvIncludedInLicense;
	}

	public boolean isScalePackageIncludedInLicense() {
		return scalePackageIncludedInLicense;
	}

	public boolean isAdminPackageIncludedInLicense() {
		return adminPackageIncludedInLicense;
	}

	public boolean isLdapAndSecurityPackageIncludedInLicense() {
		return ldapAndSecurityPackageIncludedInLicense;
	}

	@Override
	public String toString() {
		// Lists every field in declaration order; null strings print as "null".
		return "Capabilities [ldapUsers=" + ldapUsers + ", sendEmail=" + sendEmail + ", secured=" + secured + ", silk=" + silk + ", mac=" + mac + ", nvLicenseDevicesCount=" + nvLicenseDevicesCount + ", gridLicenseCount="
				+ gridLicenseCount + ", onlineHelpLink=" + onlineHelpLink + ", version=" + version + ", fileSizeLimit=" + fileSizeLimit + ", defaultReservationPeriod=" + defaultReservationPeriod
				+ ", nvIncludedInLicense=" + nvIncludedInLicense + ", scalePackageIncludedInLicense=" + scalePackageIncludedInLicense + ", adminPackageIncludedInLicense=" + adminPackageIncludedInLicense
				+ ", ldapAndSecurityPackageIncludedInLicense=" + ldapAndSecurityPackageIncludedInLicense + "]";
	}
	
	
	
}
