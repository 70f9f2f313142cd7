package com.obvifen.firmware;

import java.nio.ByteBuffer;

/*
 * Converts Intel HEX firmware text into a binary image.
 */

public class FirmwareImageLoader {

	private static final int STATE_IDLE = 0;
	private static final int STATE_BUSY = 1;
	/**
	 * header
	 */
	public ImageMetaData header = new ImageMetaData();

	// meta data
	public class ImageMetaData {
		public  int reserved;
		public  int version;
		public  int dataLength;
		public  int magic;

		public  int checksum;

		public int fillByte;
		public   int checksumSeed;
		public   int baseAddress;
	}

	/**
	 * Decodes Intel HEX text into a binary image and fills in the header.
	 *
	 * @param frame
	 * @return
	 */
	public byte[] decode(byte[] frame) {
		int offset = 125;
		// The image buffer is 1024 * 125 = 128000 bytes, pre-filled with 0xFF so unwritten bytes
		// read as 0xFF. Data beyond that length throws ArrayIndexOutOfBoundsException.
		byte[] decodedData = new byte[1024 * offset];
		int binIndex = 0;
		// Holds the bytes of one record: [0] byte count, [1..2] address, [3] record type, [4..]
		// data. It is cleared at each line feed.
		ByteBuffer hexBuffer = ByteBuffer.allocate(1000 * 1000);
		int len = frame.length;
		short crc;
		// fill with 0xFF
		for (int i = 0; i < 1024 * offset; i++) {
			decodedData[i] = (byte) 0xFF;
		}

		// hex parsing state
		int hexIndex = 0;
		boolean nextHead = true;
		boolean firstAddr = false;
		int hexTemp = 0;

		for (int fileIndex = 0; fileIndex < len; fileIndex++) {
			byte ch = frame[fileIndex];

			// A record is only acted on at its line feed, so the last record needs a trailing LF.
			if (ch == ':' || ch == 0x0D) {
				// skip record start and carriage return
			} else if (ch == 0x0A) {
				//check data type
				if (hexBuffer.get(3) == 0x00) {
					// from the first record
					if (!firstAddr) {
						// Only the first data record's address is used, e.g. 0x0100 gives 64.
						// Later records are packed back to back whatever their address.
						header.baseAddress = ((((hexBuffer.get(1) & 0xFF) << 8) + (hexBuffer.get(2) & 0xFF)) / 4);// byte address to word address
						firstAddr = true;
					}
					// Put hex data buffer to decoded data buffer
					for (int i = 0; i < hexBuffer.get(0); i++) {
						decodedData[binIndex++] = hexBuffer.get(4 + i);
					}

				}
				// end of file record
				else if (hexBuffer.get(3) == 0x01) {

					// Rounds up to the next multiple of 12, e.g. 25 becomes 36 while 24 stays 24.
					binIndex += 11;// round up to a multiple of 12
					binIndex = (binIndex / 12) * 12;

				}
				// reset buffer for the next record
				hexBuffer.clear();

			} else {

				// Fill hex buffer
				if (nextHead) {
					// high nibble
					if (ch >= 0x30 && ch <= 0x39)
						hexIndex = ch - 0x30;
					else
						hexIndex = ch - 0x37;
					hexTemp = hexIndex;
					nextHead = false;
				}
				// low nibble, byte complete
				else {
					// Letters must be uppercase: 'A' (0x41) - 0x37 = 10.
					if (ch >= 0x30 && ch <= 0x39)
						hexIndex = (hexTemp << 4) + (ch - 0x30);
					else
						hexIndex = (hexTemp << 4) + (ch - 0x37);
					hexTemp = hexIndex;
					nextHead = true;
					hexBuffer.put((byte) hexTemp);
				}
			}

		}

		// total word
		header.dataLength = (binIndex) / 4;
		// crc digest
		crc = 0;
		// The first 4 image bytes are left out of the CRC. The two zero bytes then push the last
		// data bits through the register.
		for (int i = 4; i < binIndex; i++) {
			crc = updateCrc(crc, decodedData[i]);

		}
		crc = updateCrc(crc, (byte) 0);
		crc = updateCrc(crc, (byte) 0);

		header.checksum = crc;

		header.checksumSeed = 0xFFFF;
		header.fillByte = 0xFF;
		header.magic = 0x45454545;
		header.reserved = 0x0000;
		header.version = 0x0001;


		return decodedData;

	}

	/**
	 * Updates a CRC-16 (polynomial 0x1021) with one byte.
	 *
	 * @param crc
	 * @param data
	 * @return
	 */
	static short updateCrc(short crc, byte data) {
		// Shifts the data bits, most significant first, into bit 0 and applies 0x1021 when the bit
		// shifted out was set. There is no initial or final XOR here; the caller starts from 0.
		for (short i = 0; i < 8; i++) {
			boolean bit = ((crc & 0x8000) != 0);
			crc = (short) (0xFFFF & (crc << 1));

			if ((data & 0x80) != 0) {
				crc |= 1;
			}
			if (bit) {
				crc ^= 0x1021;
			}
			data = (byte) (0xFF & (data << 1));
		}
		return crc;
	}
}
