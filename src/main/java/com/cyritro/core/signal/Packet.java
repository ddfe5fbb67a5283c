/*
 * Shared base for requests and responses. It holds the header magic constants, a process-wide
 * message id counter, and the ErrorCode table that maps numeric result codes to names. Response
 * uses ErrorCode.fromCode to translate the result code it reads from each header.
 */
package com.cyritro.core.signal;

import com.cyritro.units.Payload;

public abstract class Packet extends Payload
{
	static final byte[] headerMagic = new byte[]{0x47, 0x49, 0x50, 0x31};
	/**
	 * The same four magic bytes, with one extra leading byte.
	 */
	static final byte[] headerMagicPrefixed = new byte[]{(byte)0xCE, 0x47, 0x49, 0x50, 0x31};

	/**
	 * Shared by every packet; nextId pre-increments, so the first id handed out is 1.
	 */
	private static long idCounter = 0x0L;


	static long nextId()
	{
		return ++idCounter;
	}

	/**
	 * SUCCESS is 0 and every failure code is 0x8000 or above; UNKNOWN_ERROR's 0x9999 is also the
	 * code Response holds before a header is read.
	 */
	public enum ErrorCode
	{
		SUCCESS(0x0000),
		BASE_CODE(0x8000),
		UNINITIALIZED(0x8001),
		ACCESS_DENIED(0x8002),
		BUSY(0x8003),
		IO_ERROR(0x8004),
		OS_FAILED(0x8005),
		OPERATION_FAILED(0x8006),
		BAD_ALLOC(0x8007),
		BAD_MESSAGE(0x8008),
		UNKNOWN_MESSAGE(0x8009),
		BAD_VALUE_TYPE(0x800a),
		BAD_VALUE_NAME(0x800b),
		BAD_VALUE(0x800c),
		VALUE_IS_READ_ONLY(0x800D),
		VALUE_IS_WRITE_ONLY(0x800E),
		BAD_PARAMETER(0x800F),
		BAD_INSTANCE_ID(0x8010),
		PAIRING_ERROR(0x8011),
		PAIRING_AUTHENTICATION(0x8012),
		PAIRING_MAX_PEERS(0x8013),
		PAIRING_MAX_TRIES(0x8014),
		PAIRING_UNAVAILABLE(0x8015),
		PAIRING_BUSY(0x8016),
		PAIRING_IN_PROGRESS(0x8017),
		PAIRING_NOT_IN_PROXIMITY(0x8018),
		OTA_INVALID_STATE(0x8019),
		OTA_INVALID_IMAGE(0x801a),
		OTA_VERIFY_FAILED(0x801b),
		FLASH_READ(0x801c),
		FLASH_WRITE(0x801d),
		ALREADY_PERFORMING_OTA(0x8801),
		MISMATCHED_PAIRING_IDS(0x8802),
		TIMED_OUT(0x8803),
		NULL_SALT(0x8804),
		INITIALIZED(0x8805),
		PAIRING_OUT_OF_RANGE(0x8806),
		EXPLICIT_DISCONNECT(0x8807),
		UNKNOWN_ERROR(0x9999);

		private int rawCode;
		private final int code;

		ErrorCode(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}


		private static ErrorCode[] cachedValues;

		/**
		 * values() builds a new array on each call, so the first result is cached and reused by
		 * fromCode.
		 */
		public static ErrorCode[] getValues()
		{
			if(cachedValues == null)
				cachedValues = ErrorCode.values();

			return cachedValues;
		}

		/**
		 * Linear search over the constants. An unmatched code, e.g. 0x1234, is stored in rawCode
		 * of the single shared UNKNOWN_ERROR constant, replacing any earlier unmatched code, and
		 * UNKNOWN_ERROR is returned.
		 */
		static ErrorCode fromCode(int code)
		{
			for(ErrorCode ec : getValues())
			{
				if(ec.getCode() == code)
					return ec;
			}
			UNKNOWN_ERROR.rawCode = code;
			return UNKNOWN_ERROR;
		}
	}
}
