package quarorex.PET;

public class UInt16Maker
{
    public UInt16Maker(){

    }

    public int getInt()
    {
        // The result stays in 0..65535 because each byte is masked before it is combined.
        return (msb & 0xff) << 8 | lsb & 0xff;
    }

    public void setInt(int i)
    {
        // Bits above 16 are dropped, so setInt(0x12345) stores 0x2345.
        msb = (i & 0xff00) >> 8;
        lsb = (i & 0xff);
    }

    // this defines a unsigned int 16 bit (aka word)
    public int lsb;
    public int msb;
}
