/**
 * Assembles one outgoing UDP packet in a fixed 1500-byte buffer, with mSize counting the bytes
 * written so far. Both constructors write the text Art-Net, a zero byte, the opcode high byte
 * first, a zero word and the class-wide sequence number. The second constructor then adds a start
 * code, a zero word and a length word at bytes 16 and 17, leaving 18 bytes. Callers append fields
 * with the Add overloads, each of which writes nothing when the value would not fit, and may call
 * SetLength last to patch two length words in place.
 */
public class ArtnetMessage
{
    public static final int		kArtnetPort				= 6454;
    public static final short	kArtnetOpModuleInfo		= 0x0A1A;
    public static final short	kArtnetOpModuleDload	= 0x0B1A;
    public static final short	kArtnetOpPassThrough	= 0x0C1A;
    
    private static final short	kArtnetLengthIdx	= 16;
    private static final short	kOurLengthIdx		= 24;
    
    public static final int kDataSize = 512;
    /**
     * Shared by all messages and bumped once per constructor call; as a byte it wraps from 127 to
     * -128.
     */
    protected static byte sSeqNum = 0;
    protected static final int kBufferSize  = 1500;

    public byte []mBuffer = new byte[kBufferSize];
    public int mSize = 0;
    
    /**
     * Reads iVersion[0] through iVersion[7], so the array needs at least eight elements.
     */
    public ArtnetMessage(short iOpCode, short iDevice, byte []iVersion)
    {
        Add("Art-Net");
        Add((byte)0);
        Add(iOpCode);
        Add((short)0);
        Add(sSeqNum++);
        Add((byte)0);
        Add(iDevice);
        for (int i = 0; i < 8; ++i)
        {
            Add(iVersion[i]);
        }
    }

    public ArtnetMessage(short iOpCode, byte iStartCode, short iLength)
    {
        Add("Art-Net");
        Add((byte)0);
        Add(iOpCode);
        Add((short)0);
        Add(sSeqNum++);
        Add(iStartCode);
        Add((short)0);
        Add(iLength);
    }

    public void Add(byte iByte)
    {
        if (mSize < kBufferSize)
        {
            mBuffer[mSize++] = iByte;
        }
    }
    
    public void Add(short iWord)
    {
        if (mSize+1 < kBufferSize)
        {
            mBuffer[mSize++] = (byte)((iWord & 0xff00) >> 8);
            mBuffer[mSize++] = (byte)(iWord & 0x00ff);
        }
    }

    public void Add(char iWord)
    {
        if (mSize+1 < kBufferSize)
        {
            mBuffer[mSize++] = (byte)((iWord & 0xff00) >> 8);
            mBuffer[mSize++] = (byte)(iWord & 0x00ff);
        }
    }

    public void Add(byte []iByte, int iSize)
    {
        if (mSize + iSize <= kBufferSize)
        {
            for (int i = 0; i < iSize; ++i)
            {
                mBuffer[mSize++] = iByte[i];
            }
        }
    }
    
    /**
     * Each char is cast to a byte, so only its low eight bits are kept.
     */
    public void Add(String iString)
    {
        if (mSize + iString.length() <= kBufferSize)
        {
            for (int i = 0; i < iString.length(); i++)
            {
                mBuffer[mSize++] = (byte)iString.charAt(i);
            }
        }
    }

    /**
     * The fixed indexes fit a message from the second constructor whose caller appends exactly six
     * bytes before its own length word, as DMXLoader does. Example: iLength 500 puts 0x01 0xFC
     * (508) at bytes 16-17 and 0x01 0xF4 (500) at bytes 24-25.
     */
    public void SetLength(short iLength)
    // Art-Net length field counts 8 bytes more than our own length field
    {
        mBuffer[kArtnetLengthIdx] = (byte)(((iLength+8) & 0xff00) >> 8);
        mBuffer[kArtnetLengthIdx+1] = (byte)((iLength+8) & 0x00ff);
        mBuffer[kOurLengthIdx] = (byte)((iLength & 0xff00) >> 8);
        mBuffer[kOurLengthIdx+1] = (byte)(iLength & 0x00ff);
    }
}
