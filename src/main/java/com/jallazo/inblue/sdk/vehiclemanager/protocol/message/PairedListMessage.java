/*
 * Checks the 101-byte paired-list message (type 0x0F) and splits the bytes after the type byte
 * into five 20-byte entries.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol.message;

@SuppressWarnings("WeakerAccess")
public class PairedListMessage extends Message {

    public static final int MESSAGE_LENGTH = 101;
    public static final int ENTRY_LENGTH = 20;
    public static final int ENTRY_COUNT = 5;

    public PairedListMessage(byte[] data) throws Exception {
        super(data, MESSAGE_LENGTH);
        if (this.getType() != MessageType.PAIRED_LIST_INFORMATION.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public byte[][] getEntries() {
        byte[][] entries = new byte[ENTRY_COUNT][ENTRY_LENGTH];

        for (int i = 0; i < ENTRY_COUNT; i++) {
            // Entry i starts at i*20+1, so entry 2 covers bytes 41 to 60, and each entry is a
            // separate copy.
            System.arraycopy(this.getData(), i * ENTRY_LENGTH + 1, entries[i], 0, ENTRY_LENGTH);
        }

        return entries;
    }
}
