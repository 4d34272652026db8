/*
 * Reads the little-endian binary format written by FileBinaryOutputStream from a buffered stream:
 * integers, floats, doubles, booleans, length-prefixed 8-bit and UTF-16 strings, dates stored as
 * doubles, and reserved blocks. Each reader takes bytes one at a time with read() and assembles
 * them in a ByteBuffer set to little-endian order. The data carries no type information, so fields
 * must be read in the order they were written. Tag bytes written by the writer's tagged overloads
 * must be read by the caller.
 */
package quarorex.PET;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.GregorianCalendar;

public class FileBinaryInputStream extends BufferedInputStream
{
        /**
         * readUnicodeString reuses these so it does not allocate on every call.
         */
        final StringBuilder sb=new StringBuilder();
        final ByteBuffer bb=ByteBuffer.allocate(2);

        public FileBinaryInputStream(InputStream in){super(in);}
        public FileBinaryInputStream(File file) throws FileNotFoundException {super(new FileInputStream(file));}

        /**
         * The first byte is the low half and the second the high half, joined by UInt16Maker;
         * writeUInt16 writes them in that same order.
         */
        public int readUInt16() throws IOException
        {
                UInt16Maker value = new UInt16Maker();
                value.lsb=read();
                value.msb=read();
                return value.getInt();
        }
        /**
         * Signed variant: the bytes 0xFE 0xFF give -2.
         */
        public int readInt16() throws IOException
        {
                ByteBuffer bb = ByteBuffer.allocate(2);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put((byte)read());
                bb.put((byte)read());
                return bb.getShort(0);
        }
        public boolean readBoolean() throws IOException
        {
                // Any nonzero byte reads as true.
                return read()!=0;
        }
        public float readFloat() throws IOException
        {
                ByteBuffer bb = ByteBuffer.allocate(4);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put((byte)read());
                bb.put((byte)read());
                bb.put((byte)read());
                bb.put((byte)read());
                return bb.getFloat(0);
        }
        public double readDouble() throws IOException
        {
                ByteBuffer bb = ByteBuffer.allocate(8);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put((byte)read());
                bb.put((byte)read());
                bb.put((byte)read());
                bb.put((byte)read());
                bb.put((byte)read());
                bb.put((byte)read());
                bb.put((byte)read());
                bb.put((byte)read());
                return bb.getDouble(0);
        }
        public int readInt() throws IOException
        {
                ByteBuffer bb = ByteBuffer.allocate(4);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put((byte)read());
                bb.put((byte)read());
                bb.put((byte)read());
                bb.put((byte)read());
                return bb.getInt(0);
        }
        public String readAnsiString() throws IOException
        {
                // One unsigned length byte, so 0 to 255 chars; -1 means the stream has ended.
                int length = read();
                if (length < 0)
                        throw new EOFException();
                StringBuilder sb = new StringBuilder(length * 2);
                for (int i=0;i<length; i++)
                {
                        int value = read();
                        // Each byte becomes the char with the same code, U+0000 to U+00FF.
                        sb.append((char)value);
                }
                return sb.toString();
        }
        public String readUnicodeString() throws IOException
        {
                // A count of UTF-16 units, each stored little-endian: 0x41 0x00 decodes to 'A'.
                int length = readUInt16();
                bb.order(ByteOrder.LITTLE_ENDIAN);
                sb.setLength(0);
                for (int i=0;i<length; i++) {
                        ((Buffer) bb).position(0);
                        bb.put((byte) read());
                        bb.put((byte) read());
                        sb.append(bb.getChar(0));
                }
                return sb.toString();
        }
        public GregorianCalendar readDate() throws IOException
        {
                // Dates are stored as doubles and converted by Utils.DateFromDouble.
                double value = readDouble();
                return Utils.DateFromDouble(value);
        }
        /**
         * Reads a count byte and discards that many bytes. The single zero written by
         * writeResurved() reads as an empty block.
         */
        public void skipResurved() throws IOException
        {
                int size = read();
                for (int i=0;i<size;i++)
                        read();
        }
}
