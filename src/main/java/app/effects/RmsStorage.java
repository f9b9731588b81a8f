/*
 * Provides static helpers over three MIDP record stores: three one-byte boolean flags, five
 * "level:score" high-score strings, and a user name and code. It also holds the request encoder
 * used by the high-score upload. On its normal path each public store operation opens its store,
 * seeds it on first use so the fixed record IDs exist, does one read or write, and closes it
 * again, which leaves the static RecordStore fields null between calls. buildSignedRequest appends
 * a checksum to the text part, XOR-masks both parts with position-based keys, and returns them as
 * hex.
 */
package app.effects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RmsStorage
{
	/**
	 * Flag record IDs, which are the same numbers as the *_SLOT constants. writeFlag and readFlag
	 * accept only 1 to 3.
	 */
	private static final int FLAG_ONE_ID = 1;
	private static final int FLAG_TWO_ID = 2;
	private static final int FLAG_THREE_ID = 3;
	private static final int HISCORE_ONE_ID = 1;
	private static final int HISCORE_TWO_ID = 2;
	private static final int HISCORE_THREE_ID = 3;
	private static final int HISCORE_FOUR_ID = 4;
	private static final int HISCORE_FIVE_ID = 5;

	private static final int FLAG_ONE_SLOT = 1;
	private static final int FLAG_TWO_SLOT = 2;
	private static final int NO_SLOT = 0;
	private static final int USER_NAME_SLOT = 1;

	/**
	 * Writing offset 0 stores 'T' for true and offset 1 stores 'F' for false. readFlag compares
	 * only with 'T'.
	 */
	private static final byte[] TRUE_MARKER =
	{ 'T', 'F' };

	public static final int USER_NAME_RECORD = 2;
	public static final int RECORD_COUNT = 6;
	public static final int USER_CODE_RECORD = 2;
	public static final int SETTINGS_RECORD = 2;
	public static final int HISCORE_MAX_POS = 8;
	public static final int HISCORE_COUNT = 4;
	public static final int TEXT_LIMIT = 10;

	public static final int HISCORE_POS_ONE = 4;
	public static final int HISCORE_POS_TWO = 4;
	public static final int HISCORE_POS_THREE = 4;
	public static final int SETTINGS_LIMIT = 8;

	/**
	 * Non-null only while an operation is running, because every close method nulls its field.
	 */
	private static RecordStore settingsStore = null;
	private static RecordStore hiScoreStore = null;
	private static RecordStore userStore = null;

	private RmsStorage()
	{
	}

	/**
	 * Gives each byte two lowercase hex digits, with a leading zero when the value is below 16.
	 * For example, {5, -1} becomes "05ff".
	 */
	public static String toHex(byte[] data)
	{
		String hex = "";
		int byteLength = data.length;

		for (int i = 0; i < byteLength; i++)
		{
			// Masks the signed byte to 0..255, so -1 becomes 0xFF instead of a negative number.
			int value = data[i] & 0xFF;
			if (value < 16)
			{
				hex += "0" + Integer.toHexString(value);
			}
			else
			{
				hex += Integer.toHexString(value);
			}
		}
		return hex;
	}

	/**
	 * On a fresh store this adds three one-byte records that receive IDs 1, 2 and 3, each holding
	 * 'T', so flags that were never written read as true.
	 */
	private static void openSettingsStore() throws RecordStoreException
	{
		if (settingsStore == null)
		{
			settingsStore = RecordStore.openRecordStore("Settings", true);
		}
		if (settingsStore.getNumRecords() == 0)
		{
			settingsStore.addRecord(TRUE_MARKER, 0, 1);
			settingsStore.addRecord(TRUE_MARKER, 0, 1);
			settingsStore.addRecord(TRUE_MARKER, 0, 1);
		}
	}

	/**
	 * Nulls the field after closing so the next open call opens the store again.
	 */
	private static void closeSettingsStore() throws RecordStoreException
	{
		if (settingsStore != null)
		{
			settingsStore.closeRecordStore();
			settingsStore = null;
		}
	}

	/**
	 * Any exception, including a failure to open the store, reads as false.
	 */
	public static boolean isFlagOneSet()
	{
		try
		{
			return readFlag(FLAG_ONE_SLOT);
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	public static boolean isFlagTwoSet()
	{
		try
		{
			return readFlag(FLAG_TWO_SLOT);
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	public static boolean isFlagThreeSet()
	{
		try
		{
			return readFlag(FLAG_THREE_ID);
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	/**
	 * Failures are swallowed, so the caller cannot tell whether the flag was stored.
	 */
	public static void setFlagOne(boolean enable)
	{
		try
		{
			writeFlag(FLAG_ONE_SLOT, enable);
		}
		catch (Exception ex)
		{
		}
	}

	public static void setFlagTwo(boolean enable)
	{
		try
		{
			writeFlag(FLAG_TWO_SLOT, enable);
		}
		catch (Exception ex)
		{
		}
	}

	public static void setFlagThree(boolean enable)
	{
		try
		{
			writeFlag(FLAG_THREE_ID, enable);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Opens the store before checking the id, so the seed records exist before setRecord
	 * overwrites one.
	 */
	private static void writeFlag(int id, boolean val) throws RecordStoreException
	{
		openSettingsStore();
		switch (id)
		{
		case FLAG_ONE_ID:
		case FLAG_TWO_ID:
		case FLAG_THREE_ID:
			break;
		default:
			throw new IllegalArgumentException("rmsStorage.set - invalid id: " + id);
		}
		if (val)
		{
			settingsStore.setRecord(id, TRUE_MARKER, 0, 1);
		}
		else
		{
			settingsStore.setRecord(id, TRUE_MARKER, 1, 1);
		}
		closeSettingsStore();
	}

	/**
	 * Returns true only when the record is exactly one byte long and that byte is 'T'.
	 */
	private static boolean readFlag(int id) throws RecordStoreException
	{
		openSettingsStore();
		boolean loadVal = false;
		switch (id)
		{
		case FLAG_ONE_ID:
		case FLAG_TWO_ID:
		case FLAG_THREE_ID:
			break;
		default:
			throw new IllegalArgumentException("rmsStorage.get - invalid id: " + id);
		}
		byte[] record = settingsStore.getRecord(id);

		if (record != null)
		{
			if (record.length == 1)
			{
				loadVal = record[0] == TRUE_MARKER[0];
			}
		}
		closeSettingsStore();
		return loadVal;
	}

	/**
	 * A fresh store gets five records, IDs 1 to 5, each holding "0:0" written by writeUTF, so
	 * getHiscore works before any score has been saved.
	 */
	private static void openHiScoreStore() throws RecordStoreException
	{
		if (hiScoreStore == null)
		{
			hiScoreStore = RecordStore.openRecordStore("HiScore", true);
		}

		if (hiScoreStore.getNumRecords() == 0)
		{
			try
			{
				String levelAndScore = "0:0";
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// writeUTF puts a two-byte length in front of the text, so "0:0" becomes 5 bytes,
				// and readUTF in getHiscore relies on that prefix.
				dos.writeUTF(levelAndScore);

				byte[] result = baos.toByteArray();
				hiScoreStore.addRecord(result, 0, result.length);
				hiScoreStore.addRecord(result, 0, result.length);
				hiScoreStore.addRecord(result, 0, result.length);
				hiScoreStore.addRecord(result, 0, result.length);
				hiScoreStore.addRecord(result, 0, result.length);
			}
			catch (Exception ex)
			{
			}
		}
	}

	private static void closeHiScoreStore() throws RecordStoreException
	{
		if (hiScoreStore != null)
		{
			hiScoreStore.closeRecordStore();
			hiScoreStore = null;
		}
	}

	/**
	 * The first three arguments form the header part; the other six are concatenated in argument
	 * order into the checksummed part, so callers must keep that order.
	 */
	public static String buildSignedRequest(String appId, String appKey, String ver, String hiscore, String code, String user, String email,
			String imei, String imsi)
	{
		// "01" + APP_ID + APP_KEY + ver = HEX
		String data1 = "01" + appId + appKey + ver;
		// hiscore + code + name + email + imei + imsi = TEXT
		String data2 = hiscore + code + user + email + imei + imsi;

		byte[] temp;
		byte[] temp2;

		// checksum = sum of (H_CODE+C_CODE+U_NAME+U_EMAIL+U_IMEI+U_IMSI) bytes * position *
		// 1769

		temp = data2.getBytes();
		// Each byte of the text part is weighted by its position times 1769, so the byte at index
		// 0 adds nothing.
		long checksum = 0;
		int z = temp.length;

		for (int i = 0; i < z; i++)
		{
			// For example, the text "AB" gives 0*65*1769 + 1*66*1769 = 116754.
			checksum += i * (temp[i] * 1769);
		}

		// Zeros are prefixed before the digits, so the substring below can always take 8
		// characters.
		String check = "00000000"; // blank checksum placeholder
		check += checksum;

		// Keeps the last 8 characters. In the example, "00000000116754" becomes "00116754".
		check = check.substring(check.length() - 8, check.length());

		data2 += check;
		temp2 = data2.getBytes();

		// Adjust data2
		byte seed = (byte) (Integer.valueOf(appId).intValue() & (byte) 0x7F);
		// seed is the parsed appId's low 7 bits. For example, appId "300" gives 300 & 127 = 44. A
		// non-numeric appId throws NumberFormatException out of this method.
		for (int i = 0; i < temp2.length; i++)
		{
			temp2[i] = (byte) (temp2[i] ^ seed);
		}

		temp = data1.getBytes();

		// Adjust data1
		int xorValue = 0x24;
		// Masks the header with a key that rises by one per position from 0x24; casting to byte
		// keeps the low 8 bits.
		for (int i = 0; i < temp.length; i++)
		{
			temp[i] = (byte) (temp[i] ^ (xorValue + i));
		}

		// Adjust data2 with position, continuing after data1
		for (int i = 0; i < temp2.length; i++)
		{
			// The key keeps counting from where the header stopped. With a 10-byte header, the
			// first text byte is XORed with 0x24 + 10 = 0x2E on top of the seed.
			temp2[i] = (byte) (temp2[i] ^ (xorValue + i + temp.length));
		}

		// Convert data1+data2 to hex
		return toHex(temp) + toHex(temp2);
	}

	/**
	 * Overwrites one of the five seeded records. Ids outside 1 to 5 throw
	 * IllegalArgumentException.
	 */
	public static void saveHiscore(int id, int score, int level) throws RecordStoreException
	{
		openHiScoreStore();
		int record_id = -1;
		switch (id)
		{
		case HISCORE_ONE_ID:
			record_id = HISCORE_ONE_ID; // 1
			break;
		case HISCORE_TWO_ID:
			record_id = HISCORE_TWO_ID; // 2
			break;
		case HISCORE_THREE_ID:
			record_id = HISCORE_THREE_ID; // 3
			break;
		case HISCORE_FOUR_ID:
			record_id = HISCORE_FOUR_ID; // 4
			break;
		case HISCORE_FIVE_ID:
			record_id = HISCORE_FIVE_ID; // 5
			break;
		default:
			throw new IllegalArgumentException("rmsStorage.saveHiscore - invalid pos: " + id);

		}

		if (record_id != -1)
		{
			try
			{
				// Stored as level then score, so level 3 with score 1200 becomes "3:1200".
				String levelAndScore = String.valueOf(level) + ":" + String.valueOf(score);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(levelAndScore);

				byte[] result = baos.toByteArray();
				hiScoreStore.setRecord(record_id, result, 0, result.length);
			}
			catch (IOException ex)
			{
				// An encoding failure is only printed; the store is still closed below.
				ex.printStackTrace();
			}
		}
		closeHiScoreStore();
	}

	/**
	 * Returns the stored "level:score" text for ids 1 to 5, or "" when the record is null or
	 * cannot be decoded.
	 */
	public static String getHiscore(int id) throws RecordStoreException
	{
		openHiScoreStore();
		int record_id = -1;
		switch (id)
		{
		case HISCORE_ONE_ID:
			record_id = HISCORE_ONE_ID; // 1
			break;
		case HISCORE_TWO_ID:
			record_id = HISCORE_TWO_ID; // 2
			break;
		case HISCORE_THREE_ID:
			record_id = HISCORE_THREE_ID; // 3
			break;
		case HISCORE_FOUR_ID:
			record_id = HISCORE_FOUR_ID; // 4
			break;
		case HISCORE_FIVE_ID:
			record_id = HISCORE_FIVE_ID; // 5
			break;
		default:
			throw new IllegalArgumentException("rmsStorage.getHiscore - invalid pos: " + id);

		}
		if (record_id != -1)
		{
			try
			{
				byte[] record = hiScoreStore.getRecord(record_id);
				if (record != null)
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(record);
					DataInputStream dis = new DataInputStream(bais);
					String hiscore = dis.readUTF();
					closeHiScoreStore();
					return hiscore;
				}
			}
			catch (IOException ex)
			{
			}
		}
		closeHiScoreStore();
		return "";
	}

	/**
	 * A fresh store gets two records, IDs 1 and 2, each holding an empty UTF string, for the name
	 * and the code.
	 */
	private static void openUserStore() throws RecordStoreException
	{
		if (userStore == null)
		{
			userStore = RecordStore.openRecordStore("", true);
		}
		if (userStore.getNumRecords() == 0)
		{
			try
			{
				String data = "";
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(data);

				byte[] result = baos.toByteArray();
				userStore.addRecord(result, 0, result.length);
				userStore.addRecord(result, 0, result.length);
			}
			catch (Exception ex)
			{
			}
		}
	}

	private static void closeUserStore() throws RecordStoreException
	{
		if (userStore != null)
		{
			userStore.closeRecordStore();
			userStore = null;
		}
	}

	/**
	 * Writes the name to record 1 and the code to record 2, each as a writeUTF string, replacing
	 * the previous values.
	 */
	public static void saveUser(String name, String code) throws RecordStoreException
	{
		openUserStore();
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(name);

			byte[] result = baos.toByteArray();
			userStore.setRecord(USER_NAME_SLOT, result, 0, result.length);
			dos.flush();

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(code);

			result = baos.toByteArray();
			userStore.setRecord(USER_CODE_RECORD, result, 0, result.length);
			dos.flush();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		closeUserStore();
	}

	/**
	 * Reads record 1 as a UTF string and returns "" if it is null or cannot be decoded.
	 */
	public static String loadUserName() throws RecordStoreException
	{
		openUserStore();
		try
		{
			byte[] record = userStore.getRecord(USER_NAME_SLOT);
			if (record != null)
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				String text = dis.readUTF();
				closeUserStore();
				return text;
			}
		}
		catch (IOException ex)
		{
		}
		closeUserStore();
		return "";
	}

	/**
	 * Reads record 2 as a UTF string, with the same "" fallback as loadUserName.
	 */
	public static String loadUserCode() throws RecordStoreException
	{
		openUserStore();
		try
		{
			byte[] record = userStore.getRecord(USER_CODE_RECORD);
			if (record != null)
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				String text = dis.readUTF();
				closeUserStore();
				return text;
			}
		}
		catch (IOException ex)
		{
		}
		closeUserStore();

		return "";
	}
}
