package com.renveren.ublox;

/**
 * Builds UBX frames: sync chars B5 62, class, id, 2-byte little-endian payload length, payload and
 * the two Fletcher checksum bytes CK_A, CK_B computed over class, id, length and payload.
 */
class Message
{
    private static final byte SYNC_CHAR_1 = (byte)0xB5;
    private static final byte SYNC_CHAR_2 = (byte)0x62;

    /**
     * CFG-MSG (06 01): sets the output rate of message cls/id on the current port, in navigation
     * solutions per output (0 turns it off).
     */
    static byte[] setMessageRate(byte cls, byte id, byte rate)
    {
        return createMessage(new byte[] {0x06, 0x01, 0x03, 0x00, cls, id, rate});
    }

    /**
     * Poll of AID-HUI (0B 02, empty payload): GPS health, UTC and ionosphere parameters.
     */
    static byte[] pollAidHui()
    {
        return createMessage(new byte[] {0x0B, 0x02, 0x00, 0x00});
    }

    /**
     * Frames a message given as class, id, 2-byte little-endian length and payload, e.g.
     * {06 01 03 00 02 15 01} gives B5 62 06 01 03 00 02 15 01 22 70.
     */
    static byte[] createMessage(byte[] classIdLenPayload)
    {
        byte[] message = new byte[classIdLenPayload.length + 4];
        message[0] = SYNC_CHAR_1;
        message[1] = SYNC_CHAR_2;
        System.arraycopy(classIdLenPayload, 0, message, 2, classIdLenPayload.length);

        int ckA = 0;
        int ckB = 0;
        for (byte b : classIdLenPayload)
        {
            ckA = (ckA + (b & 0xFF)) & 0xFF;
            ckB = (ckB + ckA) & 0xFF;
        }
        message[message.length - 2] = (byte)ckA;
        message[message.length - 1] = (byte)ckB;

        return message;
    }
}
