/*
 * Writes the little-endian binary format that FileBinaryInputStream reads, on top of a buffered
 * stream. Each value type has a plain writer and an overload that first writes a one-byte tag; the
 * tag is dropped when it is 0, so tag 0 gives untagged output. Multi-byte numbers are laid out in
 * a little-endian ByteBuffer and copied out byte by byte. Strings carry their length first: one
 * byte for 8-bit strings and two for UTF-16. Output stays in the buffer until it is flushed or
 * closed.
 */
package quarorex.PET;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileBinaryOutputStream extends BufferedOutputStream
{
        public FileBinaryOutputStream(OutputStream out){super(out);}
        public FileBinaryOutputStream(File file) throws FileNotFoundException {super(new FileOutputStream(file));}

        /**
         * Only the tag's low 8 bits are written, so tag 0x105 writes 0x05. Tag 0 writes nothing,
         * so a value written with it is read back with no tag byte before it.
         */
        public void writeTag(int tag) throws IOException
        {
                if (tag==0)
                        return;
                byte value = (byte)tag;
                write(value);
        }
        /**
         * value goes through write(int), which keeps only its low byte.
         */
        public void write(int tag,int value) throws IOException
        {
                writeTag(tag);
                write(value);
        }
        /**
         * Rewinds first, because the put calls left the position at the end, and then copies the
         * first length bytes.
         */
        private void writeByteBuffer(ByteBuffer bb, int length) throws IOException
        {
                ((Buffer) bb).position(0);
                for (int i=0;i<length;i++)
                        write(bb.get());
        }
        /**
         * Low byte first, matching readUInt16.
         */
        public void writeUInt16(int value) throws IOException
        {
                UInt16Maker intValue = new UInt16Maker();
                intValue.setInt(value);
                write(intValue.lsb);
                write(intValue.msb);
        }
        public void writeUInt16(int tag,int value) throws IOException
        {
                writeTag(tag);
                writeUInt16(value);
        }
        /**
         * -2 is written as 0xFE 0xFF.
         */
        public void writeInt16(int value) throws IOException
        {
                ByteBuffer bb = ByteBuffer.allocate(2);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.putShort((short)value);
                writeByteBuffer(bb,2);
        }
        public void writeInt16(int tag,int value) throws IOException
        {
                writeTag(tag);
                writeInt16(value);
        }
        /**
         * 0x01020304 is written as 04 03 02 01.
         */
        public void writeInt(int value) throws IOException
        {
                ByteBuffer bb = ByteBuffer.allocate(4);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.putInt(value);
                writeByteBuffer(bb,4);
        }
        public void writeInt(int tag,int value) throws IOException
        {
                writeTag(tag);
                writeInt(value);
        }
        /**
         * Writes 1 for true and 0 for false; the reader treats any nonzero byte as true.
         */
        public void writeBoolean(boolean value) throws IOException
        {
                write(value?1:0);
        }
        public void writeBoolean(int tag,boolean value) throws IOException
        {
                writeTag(tag);
                writeBoolean(value);
        }
        public void writeFloat(float value) throws IOException
        {
                ByteBuffer bb = ByteBuffer.allocate(4);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.putFloat(value);
                writeByteBuffer(bb,4);
        }
        public void writeFloat(int tag,float value) throws IOException
        {
                writeTag(tag);
                writeFloat(value);
        }
        public void writeDouble(double value) throws IOException
        {
                ByteBuffer bb = ByteBuffer.allocate(8);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.putDouble(value);
                writeByteBuffer(bb,8);
        }
        public void writeDouble(int tag,double value) throws IOException
        {
                writeTag(tag);
                writeDouble(value);
        }
        public void writeAnsiString(String s) throws IOException
        {
                // The length is one unsigned byte, as the reader takes it, so at most 255 chars
                // are written. Each char keeps only its low 8 bits.
                int length = Math.min(s.length(), 255);
                write(length);
                ByteBuffer bb = ByteBuffer.allocate(length);
                for (int i=0;i<length;i++)
                {
                        // For example, 'é' (U+00E9) writes 0xE9, which readAnsiString turns back
                        // into 'é'.
                        byte c = (byte)s.codePointAt(i);
                        bb.put(c);
                }
                writeByteBuffer(bb,length);
        }
        public void writeAnsiString(int tag,String s) throws IOException
        {
                writeTag(tag);
                writeAnsiString(s);
        }
        public void writeUnicodeString(String s) throws IOException
        {
                // The count is in UTF-16 units. Characters outside the BMP are written as
                // surrogate pairs, one code unit at a time.
                writeUInt16(s.length());
                char[] cc = s.toCharArray();
                for (int i=0;i<cc.length;i++)
                {
                        // Each char goes out as two bytes, low byte first: 'A' writes 0x41 0x00.
                        writeUInt16(cc[i]);
                }
        }
        public void writeUnicodeString(int tag,String s) throws IOException
        {
                writeTag(tag);
                writeUnicodeString(s);
        }
        /**
         * Writes a single zero byte, which skipResurved reads as a reserved block of length 0.
         */
        @Deprecated
        public void writeResurved() throws IOException
        {
                write(0);
        }
        /**
         * Writes length zero bytes with no count byte before them.
         */
        @Deprecated
        public void writeResurved(int length) throws IOException
        {
                for (int i=0;i<length;i++)
                        write(0);
        }
}
