/*
 * Reassembles framed messages from a byte stream, one byte per parse() call, with a state machine
 * whose counter mBytesInState restarts at every state change. A frame is the "PET4" prefix, a type
 * byte plus one unused byte, a two-byte size, four unchecked CRC bytes, the body as 16-bit
 * little-endian words, and the "END." suffix. A mismatch or out-of-range size drops the frame and
 * resumes hunting for the prefix, and only a matched suffix makes parse() return true.
 */
package quarorex.PET;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BTPETParser
{
    private UInt16Maker mUInt16Maker;
    private ByteBuffer mBB;
    final byte[] PREFIX = {'P', 'E', 'T', '4'};
    final byte[] SUFFIX = {'E', 'N', 'D', '.'};
    private enum eState {Prefix, DataType, DataSize, CRC, Body, Suffix};
    private eState mState;
    private int[] mData;
    private int mDataSize_bytes;
    private char mDataType;
    int mBytesInState=0;

    public BTPETParser ()
    {
        mState = eState.Prefix;
        mUInt16Maker = new UInt16Maker();
        mBB = ByteBuffer.allocate(2);
        mBB.order(ByteOrder.LITTLE_ENDIAN);
    }
    /**
     * The array is replaced, not reused, when the next frame's size arrives, so a reference taken
     * after a true return stays intact; it is null for an empty body.
     */
    public int[] getData() { return mData; }
    public char getDataType() { return mDataType; }

    private void setState(eState s) { mBytesInState=0; mState = s; }

    /**Reads the next byte. Returns true when a complete message has been read; its data is then available.*/
    public boolean parse(byte b)
    {
        switch (mState)
        {
            case Prefix:
                // A byte that breaks the sequence discards the partial match.
                if (b == PREFIX[mBytesInState])
                {
                    ++mBytesInState;
                    if (mBytesInState == PREFIX.length)
                    {
                        setState(eState.DataType);
                    }
                }
                else
                {
                    mBytesInState=0;
                }
                break;

            case DataType:
                if (mBytesInState == 0)
                {
                    mDataType = (char)b;
                    ++mBytesInState;
                }
                else
                {
                    setState(eState.DataSize);
                }
                break;

            case DataSize:
                if (mBytesInState == 0)
                {
                    mUInt16Maker.lsb = b;
                    ++mBytesInState;
                }
                else
                {
                    mUInt16Maker.msb = b;
                    mDataSize_bytes = mUInt16Maker.getInt();
                    // Sizes outside 0 to 8400 bytes drop the frame.
                    if (mDataSize_bytes < 0 ||
                            mDataSize_bytes > 8400)
                    {
                        setState(eState.Prefix);
                    }
                    else
                    {
                        // An empty body gets no array and goes straight from CRC to suffix;
                        // otherwise an odd final byte is consumed but never stored, e.g. 5 bytes
                        // give 2 words.
                        if(mDataSize_bytes==0)
                            mData=null;
                        else
                            mData = new int[mDataSize_bytes/2];
                        setState(eState.CRC);
                    }
                }
                break;

            case CRC:
                if (++mBytesInState == 4)
                {
                    setState((mDataSize_bytes==0) ? eState.Suffix : eState.Body); // TODO: check crc
                }
                break;

            case Body:
                if (mData!=null)
                {
                    int index, byteInWord;
                    index = mBytesInState/2;
                    // Even byte counts are the low byte of a word, odd ones the high byte, which
                    // completes it.
                    byteInWord = ((mBytesInState & 0x1) == 0) ? 0 : 1;
                    if (byteInWord == 0)
                        mBB.put(0, b);
                    else
                    {
                        mBB.put(1, b);
                        // Bytes 0x34 then 0x12 read as 0x1234 = 4660 and are stored as -4660;
                        // negating in int turns -32768 into 32768 without wrapping.
                        mData[index] = -mBB.getShort(0); // Invert the sign of the values
                    }
                }
                ++mBytesInState;
                if (mBytesInState >= mDataSize_bytes)
                {
                    setState(eState.Suffix);
                }
                break;

            case Suffix:
                if (b == SUFFIX[mBytesInState])
                {
                    ++mBytesInState;
                    if (mBytesInState == SUFFIX.length)
                    {
                        setState(eState.Prefix);
                        return true;
                    }
                }
                else
                {
                    setState(eState.Prefix);
                }
                break;
        }

        return false;
    }
}
