package cl.selravik.fingerprints;

import cl.selravik.fingerprints.BD.CommonApi;
import cl.selravik.fingerprints.Model.Finger;
import cl.selravik.fingerprints.Model.UserList;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;

public class DataAccess {

	private UserList userList = null;
	private CommonApi commonApiObj = null;

	public class Record {
		int userID;
		byte[] fmdBinary;

		Record(int ID, byte[] fmd) {
			userID = ID;
			fmdBinary = fmd;

		}
	}

	public DataAccess(UserList userList, CommonApi i_commonApiObj) {

		this.userList = userList;
		this.commonApiObj = i_commonApiObj;
	}

	public boolean UserExists(String userID) {
		return userList.exists(userID);
	}

	public void insertFingerNewUser(int userID, byte[] fingerprint, int finger) {
		String encodedFingerprint;

		try {
			encodedFingerprint = Base64.encodeBase64String(fingerprint);

			// Only new users get their enrollment updated, and before the push, so a push that
			// throws leaves the enrollment change in place.
			commonApiObj.updateUserEnrollment(userID, null, true);
			commonApiObj.push(new Finger(encodedFingerprint, userID, finger), "finger");
		} catch (Exception e) {

			// Any failure is printed and swallowed, so callers get no sign of whether the finger
			// was stored.
			e.printStackTrace();
		}
	}

	public void insertFingerExistingUser(int userID, byte[] fingerprint, int finger) {
		String encodedFingerprint;

		try {
			encodedFingerprint = Base64.encodeBase64String(fingerprint);
			commonApiObj.push(new Finger(encodedFingerprint, userID, finger), "finger");
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void insertExistingFinger(int userID, byte[] fingerprint, int finger, String key) {
		String encodedFingerprint;

		try {
			encodedFingerprint = Base64.encodeBase64String(fingerprint);
			// Writes under the caller's key via add rather than push, with the same "finger" name
			// as the other inserts.
			commonApiObj.add(new Finger(encodedFingerprint, userID, finger), "finger", key);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
