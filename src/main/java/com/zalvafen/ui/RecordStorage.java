package com.zalvafen.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Portable RecordStore, implemented on top of the lib.RecordStore
 */
public final class RecordStorage {

	private String storeName;
	
	/**
	 * Creates a new record storage with namespace
	 * @param storeName
	 */
	public RecordStorage(String storeName) {
		this.storeName = storeName;
	}

	/**
	 * Failures are swallowed, so saveStrings goes on even if clearing failed.
	 */
	private void deleteAllRecords() {
		try {
			RecordStore recordStore = lib.RecordStore.openRecordStore(storeName, true);
			RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				recordStore.deleteRecord(records.nextRecordId());
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the specified array of strings to the record store
	 */
	public final void saveStrings(String[] values) {
		// Everything goes into one record: an int count followed by that many UTF strings. Any
		// failure is ignored silently; the strings are written before the old records are
		// deleted, so a string that cannot be written leaves them as they were.
		try {
			// write the data
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeInt(values.length);
			for (int i = 0; i < values.length; i++) {
				// writeUTF throws on a null element or on a string whose encoding is longer than
				// 65535 bytes; either one aborts the whole save.
				dos.writeUTF(values[i]);
			}
			byte[] buffer = bos.toByteArray();

			// delete all records
			deleteAllRecords();
			
			// open the record store
			RecordStore recordStore = lib.RecordStore.openRecordStore(storeName, true);
			
			// add the record
			try {
				recordStore.addRecord(buffer, 0, buffer.length);
			} finally {
				recordStore.closeRecordStore();
			}
			bos.close();
		} catch (Exception e) { }
	}

	/**
	 * Loads the previously stored strings, or null if
	 * it isn't found
	 */
	public final String[] loadStrings() {
		RecordStore recordStore = null;
		try {
			// The store is opened without creating it, so a store that was never saved makes this
			// throw, and null is returned.
			recordStore = lib.RecordStore.openRecordStore(storeName, false);
			RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
			// Only the first enumerated record is read, which matches saveStrings keeping exactly
			// one record.
			byte[] buffer = records.nextRecord();
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bis);
			int size = dis.readInt();
			String[] strings = new String[size];
			for (int i = 0; i < size; i++) {
				strings[i] = dis.readUTF();
			}
			bis.close();
			return strings;
		} catch (Exception e) { return null; }
		finally {
			try {
				if (recordStore != null) recordStore.closeRecordStore();
			} catch (Exception e) { }
		}
	}
}
