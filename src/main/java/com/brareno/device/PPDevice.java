package com.brareno.device;

import android.provider.Settings;

import com.brareno.base.PPBase;
import com.brareno.core.internal.util.PPLog;
import com.brareno.device.util.PPDeviceUtil;

/**
 * PPDevice is utility for brareno platform operating using device information.
 * - getAndroidId : return the android ID.
 * - getDeviceId : return the device ID.
 * - getEmail : return the email (always empty).
 * - getPhoneNumber : return the phone number.
 * - getUdid : return the Brareno UDID.
 * - setShareUdid : Setting whether the UDID is shared.
 *
 */
public class PPDevice {

	private static final String FILE_NAME_DEVICE_UDID_SHARE = "brareno_share_udid.uuid";

	private static String androidId;

	private static String deviceId;

	private static String email;

	private static String phoneNumber;

	/**
	 * Volatile so that a change made by setShareUdid is seen by other threads. The default is
	 * true, which means the shared UUID source is used.
	 */
	private static volatile boolean shareUdid = true;

	private static String udid;
	
	private static String udid_share;

	/**
	 * Get the Android ID.
	 *
	 * @return the AndroidId
	 */
	public static String getAndroidId() {
		// Only a non-null result is effectively cached. If Settings returns null, the next call
		// queries again.
		if (androidId == null) {
			androidId = Settings.Secure.getString(PPBase.getAppContext().getContentResolver(), "android_id");
		}
		return androidId;
	}

	/**
	 * Get the Device Id.
	 *
	 * @return the DeviceId
	 */
	public static String getDeviceId() {
		if (deviceId == null) {
			// Passes "" here, whereas the UDID builders pass "DEFAULT" for the same argument.
			deviceId = PPDeviceUtil.getTelephonyDeviceId(PPBase.getAppContext(), "");
		}
		return deviceId;
	}

	/**
	 * Get the Email.
	 *
	 * @return always an empty string
	 */
	public static String getEmail() {
		if (email == null) {
			email = "";
		}
		return email;
	}

	/**
	 * Get the Phone Number.
	 *
	 * @return the Phone Number
	 */
	public static String getPhoneNumber() {
		if (phoneNumber == null) {
			phoneNumber = PPDeviceUtil.getMyNumber(PPBase.getAppContext());
		}
		return phoneNumber;
	}

	/**
	 * Get the Share UDID.
	 *
	 * @return the Share UDID
	 */
	public static boolean getShareUdid() {
		return shareUdid;
	}
	
	/**
	 * Get the UDID.
	 *
	 * @return the UDID
	 */
	public static String getUdid() {
		// Built once and then cached. The UUID source is whichever shareUdid selected at build
		// time, until setShareUdid clears the cache.
		if (udid == null) {
			String uuid;
			if (shareUdid) {
				uuid = PPDeviceUtil.getShareUuid();
			} else {
				uuid = PPDeviceUtil.getAloneUuid();
			}
			udid = PPDeviceUtil.getUdid(uuid,
					PPDeviceUtil.getTelephonyDeviceId(PPBase.getAppContext(), "DEFAULT"));

			PPLog.d("pplus", "getUdid shareUdid : " + shareUdid + " uuid : " + uuid + " udid : " + udid);
		}

		// Logs on every call, including cache hits.
		PPLog.d("pplus", "getUdid shareUdid : " + shareUdid + " udid : " + udid);
		return udid;
	}



	/**
	 * Get the legacy DMQ UDID built from the old standalone UUID.
	 *
	 * @return the UDID, or an empty string if there is no old UUID
	 */
	public static String getUdid_forDmq() {
			// Not cached, so each call reads again. A null old UUID yields "" rather than null.
			String old_uuid = PPDeviceUtil.getAloneUuid_test();
			String old_udid;

			if (old_uuid == null) {
				old_udid = "";
				PPLog.e("old uuid is empty");
			} else {
				old_udid = PPDeviceUtil.getUdid(old_uuid,
						PPDeviceUtil.getTelephonyDeviceId(PPBase.getAppContext(), "DEFAULT"));
			}

			PPLog.e("pplus", "getUdid shareUdid : " + shareUdid + " DMQ_old_uuid : " + old_uuid + " DMQ_old_udid : " + old_udid + " {FOR DMQ}");

		PPLog.d("(compose result)ppplus Old DMQ udid is : " + old_udid + " (by jdoe) {FOR DMQ}");

		return old_udid;
	}

	/**
	 * Unlike getUdid, this always rebuilds the value and overwrites the cached udid, so later
	 * getUdid calls return this result.
	 */
	public static String getUdid_providerSNSlogin() {
		PPLog.w("getUdid_forlogin start!!!");
		String uuid;
		if (shareUdid) {
			uuid = PPDeviceUtil.getShareUuid();
		} else {
			uuid = PPDeviceUtil.getAloneUuid();
		}
		udid = PPDeviceUtil.getUdid(uuid,
				PPDeviceUtil.getTelephonyDeviceId(PPBase.getAppContext(), "DEFAULT"));

		PPLog.d("pplus", "getUdid shareUdid : " + shareUdid + " uuid : " + uuid + " udid : " + udid);

		return udid;
	}
	
	public static String getUdid_share() {
			
			// Recomputed on every call, using the literal "DEFAULT" in place of the telephony
			// device id.
			String uuid_share = PPDeviceUtil.getShareUuid_share();
			PPLog.w(uuid_share+"in getUuid_share()");
			udid_share =  PPDeviceUtil.getUdid(uuid_share,
					"DEFAULT");

			PPLog.e("pplus", "getUdid shareUdid : " + shareUdid + " uuid : " + uuid_share + " udid : " + udid_share);
		
		return udid_share;
	}

	/**
	 * Set the Share UDID.
	 *
	 * @param shareUdid
	 *            whether to share the UUID
	 */
	public static void setShareUdid(boolean shareUdid) {
		// Only an actual change clears the cached udid, so the next getUdid rebuilds it from the
		// other UUID source. Setting the same value keeps the cache.
		if (PPDevice.shareUdid != shareUdid) {
			PPDevice.shareUdid = shareUdid;
			udid = null;
		}
	}

}
