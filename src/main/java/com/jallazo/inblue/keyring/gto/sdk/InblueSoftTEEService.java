/*
 * Implements IInblue by passing each call to a static Connector command of a trusted application
 * running in a TEE. Every public method follows the same pattern. It opens the TEE, runs one
 * Connector command that writes into an output array this class sizes, closes the TEE, and then
 * checks the returned status. The TA identifier in tauuid is shared state: it is read from TaAdmin
 * in the constructor and read again on first open if that failed. Any exception inside a command,
 * including the method's own InblueException, is caught and rethrown as a new InblueException
 * carrying only the message. PIN, PUK, global status and signature commands return their buffer
 * even when the command fails, with a fallback error code written into it.
 */
package com.jallazo.inblue.keyring.gto.sdk;

import android.content.Context;
import android.util.Log;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.jallazo.inblue.keyring.gto.sdk.connector.Connector;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.TaAdmin;

import java.util.ArrayList;

/**
 * Service implementation driving the TA through the TEE connector.
 * Each operation opens the TEE, runs the command and closes the TEE again.
 */
public class InblueSoftTEEService implements IInblue {

	/** Constants for commands */
	public final static String TAG = "InBlue.SoftTee";
	/**
	 * Indexes into the int array returned by Connector.getCidpuList: index 1 holds the number of
	 * bytes written to the output buffer, and index 0 holds the command status.
	 */
	public final static int LENGHT_ALLOCATED_BUFFER_GET_LIST_CIDPU_INDEX = 1;
	public final static int RESULT_COMMAND_GET_LIST_CIDPU_INDEX = 0;

	/**
	 * TA identifier given to Connector.openTEE; stays null if the constructor's lookup failed, in
	 * which case openTEE looks it up again.
	 */
	public byte[] tauuid;
	public byte[] service_ID;
	private final Context context;

	public InblueSoftTEEService(byte[] service_id, Context context) {
		service_ID = service_id;
		this.context = context;
		// Registers the context with the agent library before any TEE access is attempted.
		AndroidContextResolver.setContext(context);

		// get TA id
		try {
			// A failed lookup is only printed, so the service is still built with tauuid null.
			tauuid = TaAdmin.getInstance(context).getTaId();
		} catch (InblueException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Close the TEE
	 */
	private void closeTEE() {
		Connector.closeTEE();
	}

	/**
	 * Open the TEE
	 * 
	 * @throws InblueException
	 *             if the TEE could not be opened
	 */
	private void openTEE() throws InblueException {
		// Lazy retry of the TA id lookup. An InblueException from TaAdmin here is outside the try
		// below, so it reaches the caller's catch unchanged.
		if (tauuid == null) {
			tauuid = TaAdmin.getInstance(context).getTaId();
		}
		try {
			// Any failure from the connector, checked or unchecked, becomes an InblueException
			// with the same message, and the original cause is dropped.
			Connector.openTEE(0, tauuid, null, 0);
		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] calculateResponse(byte[] serviceId, byte[] parameters, byte pot, byte[] signature, byte nbResp,
			byte resp, byte indexParam) throws InblueException {

		// The output buffer takes the signature's length, so a 32-byte signature gives a 32-byte
		// response.
		byte[] res = new byte[signature.length];
		// Single-byte arguments are put into one-element arrays because the connector takes every
		// parameter as an array.
		byte[] potA = { pot };
		byte[] nbRespA = { nbResp };
		byte[] respA = { resp };
		byte[] indexParamA = { indexParam };

		long temp = 0;

		try {

			// Each phase is timed with System.nanoTime, and the difference is logged in
			// nanoseconds under TAG.
			temp = System.nanoTime();
			openTEE();
			Log.i(TAG, "Time to open TEE: " + (System.nanoTime() - temp));

			temp = System.nanoTime();
			int err = Connector
					.calculateResponse(serviceId, parameters, potA, signature, nbRespA, respA, indexParamA, res);
			Log.i(TAG, "Time to calculate the response: " + (System.nanoTime() - temp));

			temp = System.nanoTime();
			closeTEE();
			Log.i(TAG, "Time to close TEE: " + (System.nanoTime() - temp));

			// The status is checked only after closeTEE, so a failed command still closes the
			// session. The exception thrown here is caught below and rewrapped with the same
			// message.
			if (err != 0) {
				throw new InblueException("Generic Action execution failed");
			}

			return res;

		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] calculateSSync(byte[] serviceId, byte[] growPuDate, byte[] sidPu) throws InblueException {
		// Fixed 48-byte output for the sync value.
		byte[] result = new byte[48];
		try {
			openTEE();
			int err = Connector.calculateSSync(null, serviceId, growPuDate, sidPu, result);
			closeTEE();
			if (err != 0) {
				throw new InblueException("calculateSSync execution failed");
			}
			return result;
		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] calculateSignature(byte[] serviceId, byte[] challenge) throws InblueException {
		// 65 bytes: 32 of signature, 32 of access id and a final error byte, the layout
		// SignatureResponse splits apart.
		byte[] res = new byte[65];
		int err = 0;

		try {
			openTEE();
			err = Connector.calculateSignature(serviceId, challenge, res);

			// A failure reported without an error byte gets OTHER_ERROR's ordinal, 3, so the
			// caller sees a nonzero code. No exception is thrown, and the buffer is returned.
			if ((err != 0) && (res[64] == 0)) {
				res[64] = (byte) KeyRing.AccessKeysError.OTHER_ERROR.ordinal();
			}

			closeTEE();
			return res;

		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public int checkInitKey() throws InblueException {
		try {
			openTEE();
			// The raw connector status is returned as is, and no value of it is treated as a
			// failure.
			int err = Connector.checkInitKey();
			closeTEE();
			return err;
		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public int confirmOwnership(byte[] serviceId, byte[] savePuDate, byte rightsPu, byte[] accessId)
			throws InblueException {
		byte[] rightsPuA = { rightsPu };
		try {
			openTEE();
			// The status code is returned to the caller rather than thrown on a nonzero value.
			int err = Connector.confirmOwnership(null, serviceId, savePuDate, rightsPuA, accessId);
			closeTEE();
			return err;
		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] getAccessId() throws InblueException {
		byte[] accessId = new byte[KeyRing.ACCESS_ID_SIZE];
		try {
			openTEE();
			int err = Connector.getAccessId(accessId);
			closeTEE();
			if (err != 0) {
				throw new InblueException("get accessId execution failed");
			}
			return accessId;
		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public ArrayList<byte[]> getCidpuList(byte[] serviceId) throws InblueException {
		final int LEN_CIDPU_TSR_TSREND_RIGHTS = 45;
		// Room for the TA's maximum number of 45-byte records, so a maximum of 10 gives 450 bytes.
		// getMaxNumberOfKeys opens and closes the TEE itself before the open below.
		byte[] outCidpubuffer = new byte[LEN_CIDPU_TSR_TSREND_RIGHTS * getMaxNumberOfKeys()[0]];

		ArrayList<byte[]> list = new ArrayList<byte[]>();
		try {
			openTEE();
			int[] result = Connector.getCidpuList(null, serviceId, outCidpubuffer);
			closeTEE();
			Log.i("SoftTee outCidpubuffer", " outputCidpuBufLen  " + result[LENGHT_ALLOCATED_BUFFER_GET_LIST_CIDPU_INDEX]);
			if (result[RESULT_COMMAND_GET_LIST_CIDPU_INDEX] != 0) {
				throw new InblueException("get Cidpu List execution failed. err = "+ result[RESULT_COMMAND_GET_LIST_CIDPU_INDEX]);
			}
			
			// Cuts the used part of the buffer into 45-byte records. A reported length of 90
			// yields two entries, at offsets 0 and 45, which KeyMetaData later splits into fields.
			for(int i = 0; i < result[LENGHT_ALLOCATED_BUFFER_GET_LIST_CIDPU_INDEX]; i+=LEN_CIDPU_TSR_TSREND_RIGHTS){
				byte[] cidpu = new byte[LEN_CIDPU_TSR_TSREND_RIGHTS];
				System.arraycopy(outCidpubuffer, i, cidpu, 0 , cidpu.length);
				list.add(cidpu);
			}
			return list;
		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] getGlobalStatus(byte[] serviceId) throws InblueException {
		byte[] outBuffer = new byte[2];
		int err = 0;

		try {
			openTEE();
			err = Connector.getGlobalStatus(serviceId, outBuffer);

			// If the command fails without setting byte 1, byte 1 is set to 3, the ordinal of
			// PinCodeError.OTHER_ERROR. GlobalStatus reads that byte as a nonzero flag.
			if ((err != 0) && (outBuffer[1] == 0)) {
				outBuffer[1] = (byte) KeyRing.PinCodeError.OTHER_ERROR.ordinal();
			}

			closeTEE();
			return outBuffer;

		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] getKeyParameters(byte[] serviceId, byte[] signature, byte compression) throws InblueException {
		byte[] compressionA = { compression };
		byte[] parameter = null;
		// compression 0x01 selects a 32-byte result, and any other value selects a 64-byte one.
		if (compression == 0x01) {
			parameter = new byte[KeyRing.ACCESS_SIGNATURE_SIZE];
		} else {
			parameter = new byte[64];
		}
		try {
			openTEE();
			int err = Connector.getKeyParameters(null, serviceId, signature, compressionA, parameter);
			closeTEE();
			if (err != 0) {
				throw new InblueException("get Key parameters execution failed");
			}
			return parameter;
		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] getMaxNumberOfKeys() throws InblueException {
		// One byte, whose element 0 callers read as the key count.
		byte[] result = new byte[1];
		try {
			openTEE();
			int err = Connector.getMaxNumberOfKeys(result);
			closeTEE();
			if (err != 0) {
				throw new InblueException("get max number of keys execution failed");
			}
			return result;
		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] getPinCodeStatus() throws InblueException {
		// Two bytes: [0] is the attempts count and [1] the error code, the order PinCodeStatus
		// reads them in.
		byte[] outBuffer = new byte[2];
		int err = 0;

		try {
			openTEE();
			err = Connector.getPinCodeStatus(outBuffer);

			// Same fallback: on failure with no error byte, byte 1 becomes OTHER_ERROR's ordinal
			// so the status never reads as no error.
			if ((err != 0) && (outBuffer[1] == 0)) {
				outBuffer[1] = (byte) KeyRing.PinCodeError.OTHER_ERROR.ordinal();
			}

			closeTEE();
			return outBuffer;

		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] getPukCodeStatus() throws InblueException {
		byte[] outBuffer = new byte[2];
		int err = 0;

		try {
			openTEE();
			err = Connector.getPukCodeStatus(outBuffer);

			if ((err != 0) && (outBuffer[1] == 0)) {
				// Same fallback as for the PIN status, using the PIN error codes for the PUK as
				// well.
				outBuffer[1] = (byte) KeyRing.PinCodeError.OTHER_ERROR.ordinal();
			}

			closeTEE();
			return outBuffer;

		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] getSidpu() throws InblueException {
		// Fixed 16-byte output.
		byte[] sIdpu = new byte[16];
		try {
			openTEE();
			int err = Connector.getSidpu(sIdpu);
			closeTEE();
			if (err != 0) {
				throw new InblueException("get sidpu execution failed");
			}
			return sIdpu;
		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] getVersion() throws InblueException {
		// Fixed 2-byte version output.
		byte[] versionA = new byte[2];
		try {
			openTEE();
			int err = Connector.getVersion(versionA);
			closeTEE();
			if (err != 0) {
				throw new InblueException("get version execution failed");
			}
			return versionA;
		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] presentPinCode(byte[] serviceId, byte[] previousPinCode, byte[] newPinCode, byte[] settings)
			throws InblueException {
		byte[] res = new byte[2];
		int err = 0;

		try {
			openTEE();
			err = Connector.presentPinCode(null, serviceId, previousPinCode, newPinCode, settings, res);

			// On failure with a zero error byte, OTHER_ERROR's ordinal is written so PinCodeStatus
			// decodes it as OTHER_ERROR.
			if ((err != 0) && (res[1] == 0)) {
				res[1] = (byte) KeyRing.PinCodeError.OTHER_ERROR.ordinal();
			}

			closeTEE();
			return res;

		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public int remoteService(byte[] serviceId) throws InblueException {
		int err;
		try {
			openTEE();
			err = Connector.remoteService(null, null, serviceId, null, null);
			closeTEE();
			// Only -1 counts as failure; any other value, including other nonzero codes, is
			// returned to the caller.
			if (err == -1) {
				throw new InblueException("remote service execution failed");
			}
			return err;
		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] setPinCode(byte[] previousPinCode, byte[] newPinCode) throws InblueException {
		byte[] res = new byte[2];
		int err = 0;

		try {
			openTEE();
			err = Connector.setPinCode(previousPinCode, newPinCode, res);

			// Same OTHER_ERROR fallback on byte 1 when the change fails without a code.
			if ((err != 0) && (res[1] == 0)) {
				res[1] = (byte) KeyRing.PinCodeError.OTHER_ERROR.ordinal();
			}

			closeTEE();
			return res;

		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

	@Override
	public byte[] unlockPinCode(byte[] pukCode) throws InblueException {
		byte[] res = new byte[2];
		int err = 0;

		try {
			openTEE();
			err = Connector.unlockPinCode(pukCode, res);

			// Same OTHER_ERROR fallback on byte 1 when the unlock fails without a code.
			if ((err != 0) && (res[1] == 0)) {
				res[1] = (byte) KeyRing.PinCodeError.OTHER_ERROR.ordinal();
			}

			closeTEE();
			return res;

		} catch (Exception e) {
			throw new InblueException(e.getMessage());
		}
	}

}
