/*
 * Writes one basic and one non-basic tuple and checks the exact bytes, then reads them back by
 * type and by walking a handle, and checks that truncated input and an out-of-range type are
 * refused.
 */
package GalveLio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TLVTest
{
    @Test
    void tuplesAreWrittenReadBackAndWalked()
    {
        TLV tlv = new TLV();
        tlv.AddAttribute(new TLV.BasicTLV((short) 5, (short) 0x1234));
        tlv.AddAttribute(new TLV.NonBasicTLV((short) 2, "abc".getBytes()));
        byte[] bStream = tlv.GetTlv();
        // The basic tuple takes four bytes: type 5 with the 0x80 flag in its high byte, then the
        // value 0x1234 big endian. The non-basic one is type 2, length 3, then the three bytes.
        assertArrayEquals(new byte[] {(byte) 0x80, 5, 0x12, 0x34, 0, 2, 0, 3, 'a', 'b', 'c'}, bStream);

        TLV read = new TLV();
        read.SetTlv(bStream);
        assertArrayEquals("abc".getBytes(), read.GetInfoByType((short) 2));
        // For a basic tuple the lookup returns its two value bytes.
        assertArrayEquals(new byte[] {0x12, 0x34}, read.GetInfoByType((short) 5));
        assertNull(read.GetInfoByType((short) 3));

        TLV.TLVHANDLE handle = new TLV.TLVHANDLE();
        // A handle of -1 stands before the first tuple, so the first NextTlv moves onto it.
        handle.iTlvHandle = -1;
        assertTrue(read.HasNextTlv(handle));
        read.NextTlv(handle);
        assertTrue(read.IsBasicValue(handle));
        TLV.BasicTLV basic = new TLV.BasicTLV();
        read.GetAttribute(handle, basic);
        assertEquals(5, basic.sType);
        assertEquals(0x1234, basic.sValue);
        assertThrows(IllegalArgumentException.class, () -> read.GetAttribute(handle, new TLV.NonBasicTLV()));

        read.NextTlv(handle);
        assertFalse(read.IsBasicValue(handle));
        TLV.NonBasicTLV nonbasic = new TLV.NonBasicTLV();
        read.GetAttribute(handle, nonbasic);
        assertEquals(2, nonbasic.sType);
        assertArrayEquals("abc".getBytes(), nonbasic.bValue);
        assertFalse(read.HasNextTlv(handle));
        assertThrows(IndexOutOfBoundsException.class, () -> read.NextTlv(handle));

        // Without its last byte, the non-basic tuple is shorter than its length field says.
        assertThrows(IllegalArgumentException.class,
                () -> new TLV().SetTlv(Arrays.copyOf(bStream, bStream.length - 1)));
        // Type 0x8001 already has the flag bit set, so AddAttribute refuses it.
        assertThrows(IllegalArgumentException.class,
                () -> tlv.AddAttribute(new TLV.BasicTLV((short) 0x8001, (short) 0)));
    }
}
