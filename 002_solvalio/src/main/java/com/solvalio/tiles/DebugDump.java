/*
 * Writes an array slice as a hex dump to a fixed text file, replacing the file's contents on each
 * call, with 32 values per row.
 */
package com.solvalio.tiles;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;

public class DebugDump {

	/**
	 * Row labels are zero-padded to three digits, so row 7 prints as 007 and row 1000 as 1000.
	 */
	private static DecimalFormat indexFormat = new DecimalFormat("000");

	public static void dumpBytes(byte[] b, int offset, int count) {

		try {
			FileWriter fw = new FileWriter("c:/acme/tmp/data_java.txt");
			int col = 0;
			int row = 0;
			for (int i = 0; i < count; i++) {
				if (col == 0) {
					fw.write(indexFormat.format(row) + " - ");
					row++;
				}
				int val = 0;
				// Masking with 0xff maps a signed byte to 0..255, so (byte) -1 prints as ff.
				val = b[offset + i] & 0xff;
				if (val < 16)
					fw.write("0" + Integer.toHexString(val) + " ");
				else
					fw.write("" + Integer.toHexString(val) + " ");
				col++;
				// After the 32nd value a CRLF ends the row, and the next value starts a new
				// labelled row.
				if (col == 32) {
					fw.write("\r\n");
					col = 0;
				}
			}
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void dumpInts(int[] b, int offset, int count) {

		try {
			FileWriter fw = new FileWriter("c:/acme/tmp/data_java.txt");
			int col = 0;
			int row = 0;
			for (int i = 0; i < count; i++) {
				if (col == 0) {
					fw.write(indexFormat.format(row) + " - ");
					row++;
				}
				int val = 0;
				val = b[offset + i];
				if (val < 16)
					fw.write("0" + Integer.toHexString(val) + " ");
				else
					fw.write("" + Integer.toHexString(val) + " ");
				col++;
				if (col == 32) {
					fw.write("\r\n");
					col = 0;
				}
			}
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
