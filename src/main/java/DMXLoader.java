/*
 * Sends a record-structured file to devices as a series of Art-Net pass-through UDP broadcasts,
 * driven from a small Swing window. At construction it reads config.txt into parallel per-entry
 * arrays, builds the window, picks a broadcast address from the local IPv4 interfaces and opens
 * the shared socket. Choosing an entry checks that file's header and fills the version labels;
 * Start sends a versions message, opens the file and arms the repeat timer. From there Swing
 * timers chain the steps: a flush message, then after the start delay one block per block delay
 * until a terminal record, then one last flush. mCurrentBlock is 1 while a download runs and 0
 * otherwise, which gates both the Start button and the start timer.
 */
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

public class DMXLoader extends JFrame
                       implements ActionListener
{
    /**
     * Configuration entries beyond this many are not read.
     */
    static final int kMaxFiles = 20;
	/**
	 * Number of config entries read; the five arrays below hold one entry per index from 0 to
	 * mFileCount-1, and the same index is the combo box position.
	 */
	int mFileCount;
	
	short []mDevType = new short[kMaxFiles];
	String []mDevName = new String[kMaxFiles];
	String []mFileName = new String[kMaxFiles];
	short []mStartDelay = new short[kMaxFiles];
	short []mBlockDelay = new short[kMaxFiles];
	
	/**
	 * Empty until GetConfiguration runs, which must happen before the combo box is built from it.
	 */
	String []mFileChoices = new String[0];
	JComboBox mFileChoice;
	JButton mStartButton;
	JLabel mDeviceTypeLabel;
	JLabel mVersionLabel;
	JTextArea mLog;
	
	/**
	 * Set only by a fully matched header in ValidateFile; Start does nothing while it is false.
	 */
	boolean mFileValid;
	FileInputStream mInput;
	/**
	 * Header bytes of the last validated file; StartDownload sends parts of both in the versions
	 * message.
	 */
	byte []mVersion = new byte[8];
	byte [] mLongVersion = new byte[8];
	int mFileSize;
	/**
	 * Takes only 0 (idle) and 1 (download running).
	 */
	short mCurrentBlock;
	static final int kDataPerBlock = 500;
	
	static final byte kMsgVersions				= 5;
    static final byte kMsgLoadModuleDownload	= 8;
    static final byte kPassStartCode            = (byte)0xaa;

    public static DatagramSocket mSocket;
    
    Timer mStartTimer;
    Timer mBlockTimer;
    Timer mRepeatTimer;
    
    /**
     * Blocks sent in the running download, also sent as each block's ID, so the first block
     * carries 1.
     */
    short mDloadCount = 0;
    int mCurrentFileIndex = 0;
    
    private static final String newline = "\n";

    /**
     * Kept only if CreateSocket fails before choosing an address.
     */
    public static String mBroadcastAddress = "169.254.255.255";

    /**
     * Hold a record read from the file that did not fit in the previous block; 257 bytes is two
     * start bytes plus the largest length a byte can give, 255.
     */
    boolean mUseSavedRecord = false;
    byte []mSavedRecord;
    
	public DMXLoader()
	{
		super("DMXLoader");
		
		mFileValid = false;
		mCurrentBlock = 0;
		
		mDeviceTypeLabel = new JLabel(" Device:");
		mVersionLabel    = new JLabel(" Version:");

		GetConfiguration();
		mFileChoice = new JComboBox(mFileChoices);
		mFileChoice.addActionListener(this);
				
		mStartButton = new JButton("Start Download");
		mStartButton.addActionListener(this);

		JPanel buttonPanel = new JPanel();		
		buttonPanel.add(mFileChoice);
		buttonPanel.add(mStartButton);
		
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new GridLayout(0, 1));
		infoPanel.add(mDeviceTypeLabel);
		infoPanel.add(mVersionLabel);
		
		JLabel loaderVersionLabel = new JLabel("v1.01 ");
		JPanel versionPanel = new JPanel();
		versionPanel.setLayout(new BoxLayout(versionPanel, BoxLayout.X_AXIS));
		versionPanel.add(Box.createHorizontalGlue());
		versionPanel.add(loaderVersionLabel);
		
		JPanel middlePanel = new JPanel();
		middlePanel.setLayout(new GridLayout(1,0));
		middlePanel.add(infoPanel);
		middlePanel.add(versionPanel);

		mLog = new JTextArea(10,40);
		mLog.setMargin(new Insets(5,5,5,5));
        mLog.setEditable(false);
		JScrollPane logScrollPane = new JScrollPane(mLog);
		
		JPanel mainPanel = new JPanel();		
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(buttonPanel);
		mainPanel.add(middlePanel);
		mainPanel.add(logScrollPane);
		getContentPane().add(mainPanel);	
		
		pack();
		setVisible(true);

		// When more than one IPv4 address exists, CreateSocket asks the user to pick an interface,
		// so the dialog appears after the window.
		CreateSocket();
		try
		{
			// Replaces the unbound socket from CreateSocket with one bound to a free local port,
			// which Send uses.
			mSocket = new DatagramSocket();
		} 
		catch (SocketException e)
		{
			System.out.println("Constructor: socket exception");
		}

	    mSavedRecord = new byte[257];
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	private void CreateSocket()
	{
		try
        {
		    String []netList = new String[10];
		    InetAddress []netAddr = new InetAddress[10];
		    int count = 0;
		    Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
		    for (NetworkInterface netIf : Collections.list(nets))
		    {
		    	Enumeration<InetAddress> nadr = netIf.getInetAddresses();
		    	for (InetAddress addr : Collections.list(nadr))
                {
		    		String sAddr = addr.toString();
		    		// Keeps at most ten addresses; substring(1) drops the first character of
		    		// toString, the slash before the address when no host name is set.
		    		if (sAddr.contains(".") && count < netList.length)	// ipv4 has 4 dot-separated octet values
		    		{
			    		netList[count] = netIf.getDisplayName() + ":  (" + sAddr.substring(1) + ")";
			    		netAddr[count] = addr;
			    		++count;
		    		}
                }
       		}

		    InetAddress broadcast;
		    if (count > 1)
		    {
			    String selected = (String) JOptionPane.showInputDialog(this, "Please select a network interface:", "Choose Network", JOptionPane.PLAIN_MESSAGE, null, netList, netList[0]);
			    broadcast = InetAddress.getByName("255.255.255.255");
			    if (selected != null)
			    {
			        for (int i = 0; i < count; ++i)
			        {
			            if (selected.equals(netList[i]))
			            {
			                broadcast = netAddr[i];
			                break;
			            }
			        }
			    }
			    byte []aRaw = broadcast.getAddress();
			    aRaw[2] = (byte)0xff;
			    aRaw[3] = (byte)0xff;
			    broadcast = InetAddress.getByAddress(aRaw);
			    mBroadcastAddress = broadcast.toString().substring(1);
		    }
		    else if (count == 1)
		    {
			    byte []aRaw = netAddr[0].getAddress();
			    aRaw[2] = (byte)0xff;
			    aRaw[3] = (byte)0xff;
			    netAddr[0] = InetAddress.getByAddress(aRaw);
		    	mBroadcastAddress = netAddr[0].toString().substring(1);
		    }
		    else
		    {
		    	// No IPv4 address found, so fall back to the limited broadcast.
		    	mBroadcastAddress = "255.255.255.255";
		    }
		    System.out.println("Selected: " + mBroadcastAddress);
		    mSocket = new DatagramSocket(null);
        } 
        catch (SocketException e)
		{
			System.out.println("CreateSocket: socket exception");
		}
		catch (UnknownHostException e)
		{
			System.out.println("CreateSocket: unknown host exception");
		}
	}
	
	/**
	 * Each non-blank line not starting with '#' needs five whitespace-separated tokens: device
	 * type, name, file name, start delay in seconds, and block delay in milliseconds.
	 */
	void GetConfiguration()
	{
		File configFile = new File("config.txt");
		BufferedReader in;
		
		try
		{
			in = new BufferedReader(new FileReader(configFile));
		} 
		catch (FileNotFoundException e)
		{
			System.out.println("**GetConfiguration - can't open config file!");
			return;
		}
		
		try
		{
			String configLine;
			// Stops after kMaxFiles entries even if more lines follow.
			while (mFileCount < kMaxFiles && (configLine = in.readLine()) != null)
			{
				// Only a '#' in the first column marks a comment; a line with fewer than five
				// tokens or a non-numeric delay throws an unchecked exception that the catch below
				// does not handle.
				if (configLine.trim().length() > 0 && configLine.charAt(0) != '#')
				{
					StringTokenizer st = new StringTokenizer(configLine);
					mDevType[mFileCount] = (short)Integer.parseInt(st.nextToken());
					mDevName[mFileCount] = st.nextToken();
					mFileName[mFileCount] = st.nextToken();
					// Delays are cast to short, so values above 32767 wrap.
					mStartDelay[mFileCount] = (short)Integer.parseInt(st.nextToken());
					mBlockDelay[mFileCount] = (short)Integer.parseInt(st.nextToken());
					++mFileCount;
				}
			}
			in.close();
		} 
		catch (IOException e)
		{
			System.out.println("**GetConfiguration - i/o exception");
		}
		
		mFileChoices = new String[mFileCount];
		for (int i = 0; i < mFileCount; ++i)
		{
			// Entries read as type-name, e.g. type 3 and name Dimmer give 3-Dimmer.
			mFileChoices[i] = mDevType[i] + "-" + mDevName[i];
		}
		
		// Validates the first entry, if any, so the labels match the combo box's initial selection.
		if (mFileCount > 0) ValidateFile(0);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == mFileChoice)
		{
			ValidateFile(mFileChoice.getSelectedIndex());
		}
		else if (e.getSource() == mStartButton)
		{
			// Ignored while a download runs (mCurrentBlock 1) or the selected file failed
			// validation.
			if (mFileValid && mCurrentBlock == 0)	StartDownload();
		}
		else if (e.getSource() == mStartTimer)
		{
			// Swing timers repeat by default, so each timer is stopped before its step runs and
			// the step restarts whichever timer comes next.
			mStartTimer.stop();
			SendNextBlock(); // send block n and start timer to wait for timeout
		}
		else if (e.getSource() == mBlockTimer)
		{
			mBlockTimer.stop();
			SendNextBlock(); // send block n and start timer to wait for timeout
		}
		else if (e.getSource() == mRepeatTimer)
		{
			mRepeatTimer.stop();
			SendFlushMessage();
		}
	}

	/**
	 * The file must start with 0xA0 0x06, followed by 8 version bytes, 16 skipped bytes and 8
	 * long-version bytes. Only then is mFileValid set. The file is read through its own stream, so
	 * a download running from mInput goes on.
	 */
	void ValidateFile(int iIndex)
	{
		mFileValid = false;
		FileInputStream input;
		try
		{
			input = new FileInputStream(mFileName[iIndex]);
		} 
		catch (FileNotFoundException e)
		{
			System.out.println("**ValidateFile - can't open file " + mFileName[iIndex]);
			return;
		}
		try
		{
			byte []hdr = new byte[2];
			input.read(hdr);
			if (hdr[0] == (byte)kHdr && hdr[1] == (byte)0x06) 
			{
				input.read(mVersion);
				// The year byte is read unsigned and offset from 1900.
				int year    = (mVersion[2] & 0xff) + 1900;
				// The fourth version byte counts six-minute steps: 125 gives 750 minutes, shown as
				// 12:30.
				int minutes = (mVersion[3] & 0xff) * 6;
				int hours   = minutes / 60;
				minutes     %= 60;
				mDeviceTypeLabel.setText(" Device:  " + mDevName[iIndex]);
				
				byte []midVersion = new byte[16];
				input.read(midVersion);
				input.read(mLongVersion);
				// Bytes are printed signed; the minor version is zero-padded, so 1 and 5 show as
				// 1.05.
				mVersionLabel.setText(
						" Version:   " + mLongVersion[0] + "." + String.format("%02d", mLongVersion[1]) + 
						"  " + mVersion[0]  + "/" + mVersion[1]  + "/" + year + "  " + 
						hours + ":" +  String.format("%02d", minutes)); 
				
				mFileValid = true;
			} 
			else
			{
				System.out.println("**ValidateFile - invalid LM file: " + mFileName[iIndex] + " " 
			                        + hdr[0] + " " + hdr[1]);
			}
			input.close();
		} 
		catch (IOException e)
		{
			System.out.println("**ValidateFile - i/o exception");
		}
	}
    /**
     * mLongVersion[2] is sent as the revision in StartDownload's versions message.
     */
    private static byte kVersionRevisionIdx				= 2;	// offset of the revision number in the version array
	
	void StartDownload()
	{
		int index = mFileChoice.getSelectedIndex();
        mCurrentFileIndex = index;
		// All three timers tick at the entry's block delay; only the start timer's first delay is
		// replaced below, so the flush follows the versions message one block delay later.
		mStartTimer = new Timer(mBlockDelay[index], this);
		mBlockTimer = new Timer(mBlockDelay[index], this);
		mRepeatTimer = new Timer(mBlockDelay[index], this);
		mStartTimer.stop();
		mBlockTimer.stop();
		mRepeatTimer.stop();
		Date today = new Date();
		DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale("en", "US"));
		mLog.append(formatter.format(today) + ": Initiate download - " + mDevName[index] + newline);
		mLog.append("Device resetting, load will commence in " + mStartDelay[index] + " seconds..." + newline);
		// Start delay is in seconds, e.g. 5 becomes 5000 ms before the first block.
		mStartTimer.setInitialDelay(mStartDelay[index] * 1000);
				
		// 24 is the body size that follows: 8 bytes of type, count, zero, -1 and length words, the
		// 6 bytes the length word names, and 10 padding bytes.
		ArtnetMessage msg = new ArtnetMessage(ArtnetMessage.kArtnetOpPassThrough, kPassStartCode, (short)24);
		msg.Add(kMsgVersions);
		msg.Add((byte)1);				// passthrough count
		msg.Add((short)0);
		msg.Add((short)-1);
		msg.Add((short)6);				// message length
		msg.Add(mLongVersion[kVersionRevisionIdx]);		// revision
		msg.Add((byte)(mDevType[index] & 0x00ff));
		for (int i = 0; i < 4; ++i)
		{
			msg.Add(mVersion[i]);
		}
		// pad message
		for (int i = 0; i < 10; ++i)
		{
			msg.Add((byte)0);
		}
		
		Send(msg.mBuffer, msg.mSize);

		try
		{
			// Opened only after the versions message is sent; mCurrentBlock becomes 1 only once
			// the file is open, and a missing file returns before the repeat timer starts, so
			// nothing more is sent.
			mInput = new FileInputStream(mFileName[index]);
			mFileSize = mInput.available();
			mCurrentBlock = 1;
			mDloadCount = 0;
			mUseSavedRecord = false;
		} 
		catch (FileNotFoundException e)
		{
			System.out.println("**StartDownload - can't open file(?) " + mFileName[index]);
			return;
		} 
		catch (IOException e)
		{
			System.out.println("**StartDownload - i/o exception");
		}
		// Starts the chain: the repeat timer sends a flush, which arms the start timer while
		// mCurrentBlock is 1.
		mRepeatTimer.restart();	
	}
	/**
	 * Record type bytes; each record in the file is a type byte, a length byte and that many data
	 * bytes.
	 */
	private static int kHdr   = 0xa0;
	private static int kData  = 0xa3;
	private static int kCount = 0xa5;
	private static int kTerm  = 0xa7;
	private static byte kNumRecordStartBytes = 2;  // # of bytes in file per record start (type, length)
	void SendNextBlock()
	{
		boolean done = false;
		int index = mCurrentFileIndex;
		
		try
		{
			if (mDloadCount == 0) mLog.append("Download start, block timing: " + mBlockDelay[mCurrentFileIndex] + "ms" + newline);

			short length = 0;
			// 512 is a placeholder; every path that ends the loop below calls SetLength with the
			// real length before sending.
			ArtnetMessage msg = new ArtnetMessage(ArtnetMessage.kArtnetOpPassThrough, kPassStartCode, (short)ArtnetMessage.kDataSize);
			
            ++mDloadCount;
			boolean full = false;
            msg.Add(kMsgLoadModuleDownload);
			msg.Add((byte)mDevType[index]);	// device type
			msg.Add((short)0);
			msg.Add((short)-1);
			// Placeholder for the length word at index 24, which SetLength overwrites.
			msg.Add((short)(length+4));	// message length
			msg.Add(mDloadCount);		// block ID
			msg.Add((short)0xff);
			// 4 counts the block ID and the 0xff word after the message length field.
			length += 4;
			
			// A record held over from the previous block goes first without a size check. It is at
			// most 257 bytes, so after the 4 counted bytes it always fits.
			if (mUseSavedRecord)
			{
				// Adding 256 maps a type byte read as negative back to its unsigned value, e.g.
				// 0xa7 read as -89 gives 167.
				short savedRecordType = (short)(mSavedRecord[0] + 256);
				int savedRecLength = mSavedRecord[1];
				// Length bytes above 127 come back negative and are made unsigned, e.g. -56 gives
				// 200.
				if (savedRecLength < 0) savedRecLength = mSavedRecord[1] + 256;

				length += savedRecLength + kNumRecordStartBytes;
				msg.Add(mSavedRecord, savedRecLength + kNumRecordStartBytes);
				
				// check for end of file
				if (savedRecordType == kTerm)
				{
					done = true;
					msg.SetLength(length);
				}
			}
			while (!done && !full)
			{
				int recLength = 0;
				byte [] recStart = new byte[kNumRecordStartBytes];
				// At end of file read leaves recStart as zeros, so the type becomes 256 and the
				// loop ends through the bad-type branch; a file without a terminal record still
				// finishes this way.
				mInput.read(recStart);
				short recordType = (short)(recStart[0] + 256);
				// Any type byte from 0x00 to 0x7f becomes 256 or more and lands here too; the
				// block built so far is still sent and the download ends as complete.
				if (recordType != kHdr && recordType != kData && recordType != kCount && recordType != kTerm)
				{
					done = true;
					msg.SetLength(length);
                    System.out.println("bad record type " + recordType);
					continue;
				}

				if (recStart[1] < 0)
				{
					recLength = recStart[1] + 256;
				}
				else
				{
					recLength = recStart[1];
				}
				byte [] record = new byte[recLength];
				mInput.read(record);
				
			    // length counts bytes from the block ID on, after a 26-byte prefix, so a block is
			    // at most 26 + 503 = 529 bytes. Example: length 470 and a 30-byte record give 502,
			    // which fits; length 480 gives 512, so the record waits.
			    if (length + recLength + kNumRecordStartBytes < 504)
			    {
	                // Cleared only here or by StartDownload, so after a saved terminal record it
	                // stays set until the next download.
	                mUseSavedRecord = false;
	                
	                length += recLength + kNumRecordStartBytes;
	                msg.Add(recStart, kNumRecordStartBytes);
	                msg.Add(record,   recLength);
	                
	                if ( recordType == kTerm ) 
	                {
	                    done = true;
	                    msg.SetLength(length);
	                }
			    }
			    else
			    {
			    	// record does not fit, keep it for the next block
			    	full = true;
    				// The record is already read from mInput, so it must be kept here to be sent
    				// first in the next block.
    				mUseSavedRecord = true;
    				for (int i = 0; i < kNumRecordStartBytes; ++i) mSavedRecord[i] = recStart[i];
    				for (int i = 0; i < recLength; ++i) mSavedRecord[kNumRecordStartBytes + i] = record[i];
    				msg.SetLength(length);
			    }
			}
			
            // send the packet
		    Send(msg.mBuffer, msg.mSize);
		 
		} 
		catch (IOException e)
		{
			System.err.println("SendNextBlock:  IO exception " + e);
			// A read error ends the download, without the last flush or the completion line, so
			// Start works again.
			mLog.append("Download failed - " + e + newline);
			mCurrentBlock = 0;
			return;
		}
		
		if (!done)
		{
			// More records remain, so the next block goes out one block delay from now.
			mBlockTimer.restart();
		}
		else
		{
		    Date today = new Date();
		    DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale("en", "US"));
		    mLog.append(formatter.format(today) + ": Download complete - " + mDloadCount + " blocks" + newline);
		    mDloadCount = 0;

			// Back to idle: Start works again, and the flush sent by the repeat timer no longer
			// arms the start timer.
			mCurrentBlock = 0;
			try
			{
				mInput.close();
			} 
			catch (IOException e)
			{
				System.err.println("SendNextBlock: error closing file");
			}
			mRepeatTimer.restart();
		}
	}
	void SendFlushMessage()
	{
		ArtnetMessage msg = new ArtnetMessage(ArtnetMessage.kArtnetOpPassThrough, kPassStartCode, (short)24);
		// Body is 1 + 1 + 2 + 2 + 2 + 16 = 24 bytes, matching the length given to the constructor.
		msg.Add((byte)2);				// flush message
		msg.Add((byte)0);
		msg.Add((short)0);
		msg.Add((short)-1);
		msg.Add((short)0);
		for (int i = 0; i < 16; ++i)
		{
			msg.Add((byte)0);
		}
		Send(msg.mBuffer, msg.mSize);
		// Only the flush that follows StartDownload starts the block sequence, after the start
		// delay; the flush after the last block leaves it stopped.
		if (mCurrentBlock == 1) mStartTimer.restart();
	}
	
	public static void Send(byte[] iMsg, int iSize)
	{
		try
		{
		    // force udp length to be even
		    iSize += iSize % 2;
		    // The address string is resolved again on every send, and mSocket must already exist.
		    DatagramPacket packet = new DatagramPacket(iMsg, iSize, InetAddress.getByName(mBroadcastAddress), ArtnetMessage.kArtnetPort);
			mSocket.send(packet);
		} 
		catch (UnknownHostException e)
		{
			System.out.println("Send: unknown host");
		} 
		catch (IOException e)
		{
			System.out.println("Send: i/o exception");
		}
	}

	public static void main(String[] args)
	{
		new DMXLoader();
	}
}
