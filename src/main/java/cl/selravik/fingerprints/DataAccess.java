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

	// Each insert returns true only when the server answered "success", so the caller can tell
	// a finger that was not stored.
	public boolean insertFingerNewUser(int userID, byte[] fingerprint, int finger) {
		try {

			// Only new users get their enrollment updated here, once the finger is stored.
			if (!"success".equals(commonApiObj.push(new Finger(Base64.encodeBase64String(fingerprint), userID, finger), "finger")))
				return false;
			commonApiObj.updateUserEnrollment(userID, null, true);
			return true;
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}
	}

	public boolean insertFingerExistingUser(int userID, byte[] fingerprint, int finger) {
		try {
			return "success".equals(commonApiObj.push(new Finger(Base64.encodeBase64String(fingerprint), userID, finger), "finger"));
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}
	}

	public boolean insertExistingFinger(int userID, byte[] fingerprint, int finger, String storedFingerprint) {
		try {
			// Writes under the stored fingerprint it replaces, via add rather than push, with the
			// same "finger" name as the other inserts.
			return "success".equals(commonApiObj.add(new Finger(Base64.encodeBase64String(fingerprint), userID, finger), "finger",
					storedFingerprint));
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}
	}
}
