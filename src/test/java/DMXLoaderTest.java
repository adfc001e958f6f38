/*
 * Drives DMXLoader end to end from JUnit. StartLoader builds it on its own thread while answering
 * any network dialog on the Swing event thread. The tests then press its controls through
 * SwingUtilities.invokeAndWait and read the UDP packets it sends with a DatagramSocket bound to
 * the Art-Net port. Receive and Word take those packets apart, with the DMXLoader message starting
 * kHeaderSize bytes in. The tests rely on config.txt and example.lm in the working folder, and the
 * first test rewrites config.txt and restores it in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Runs start, selection and download through DMXLoader as main starts it, in the folder that holds
 * config.txt and example.lm. Packets go to 127.0.255.255 only, and are caught on the Art-Net port.
 */
public class DMXLoaderTest
{
    /**
     * Bytes ahead of the DMXLoader message in each received packet; the tests read the Art-Net
     * data length big-endian from offsets 16 and 17, just before it.
     */
    static final int kHeaderSize = 18;

    /**
     * Constructs DMXLoader as main does, answering the network dialog, when there is one, with the
     * entry holding 127.0.0.1, and checks the broadcast address before anything is pressed.
     */
    static DMXLoader StartLoader() throws Exception
    {
        // A one-element array lets the lambda hand the constructed loader back, since a lambda can
        // only capture effectively final locals.
        DMXLoader []loader = new DMXLoader[1];
        Thread main = new Thread(() -> loader[0] = new DMXLoader());
        main.start();
        // Polls every 100 ms until the constructor returns, so a modal dialog shown during
        // construction gets answered rather than leaving the constructor waiting on it.
        while (main.isAlive())
        {
            for (Window window : Window.getWindows())
            {
                if (window instanceof JDialog && window.isShowing())
                {
                    // The answer runs on the event thread because it changes Swing components.
                    SwingUtilities.invokeAndWait(() -> AnswerDialog(window));
                }
            }
            main.join(100);
        }
        assertEquals("127.0.255.255", DMXLoader.mBroadcastAddress);
        return loader[0];
    }

    static void AnswerDialog(Window iDialog)
    {
        JComboBox choices = (JComboBox)Find(iDialog, c -> c instanceof JComboBox);
        for (int i = 0; i < choices.getItemCount(); ++i)
        {
            Object item = choices.getItemAt(i);
            if (item != null && item.toString().contains("(127.0.0.1)")) choices.setSelectedIndex(i);
        }
        ((JButton)Find(iDialog, c -> c instanceof JButton && "OK".equals(((JButton)c).getText()))).doClick();
    }

    /**
     * Depth-first, pre-order search: each child is tested before its own children, and the first
     * match in component order is returned, or null when nothing matches.
     */
    static Component Find(Container iParent, Predicate<Component> iTest)
    {
        for (Component child : iParent.getComponents())
        {
            if (iTest.test(child)) return child;
            Component found = (child instanceof Container) ? Find((Container)child, iTest) : null;
            if (found != null) return found;
        }
        return null;
    }

    static byte[] Receive(DatagramSocket iSocket) throws IOException
    {
        DatagramPacket packet = new DatagramPacket(new byte[ArtnetMessage.kBufferSize], ArtnetMessage.kBufferSize);
        // Blocks until a packet arrives, or throws SocketTimeoutException once the socket's
        // timeout runs out.
        iSocket.receive(packet);
        // Trimmed to the received length, so packet.length is the datagram size that the block
        // test compares with the Art-Net length.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    static int Word(byte []iPacket, int iIndex)
    {
        // Unsigned big-endian 16-bit value; masking drops sign extension, so bytes 0x01 and 0xFF
        // give 256 + 255 = 511.
        return ((iPacket[iIndex] & 0xff) << 8) | (iPacket[iIndex+1] & 0xff);
    }

    @Test(timeout = 20000)
    public void StartListsEntriesAndChecksTheFirst() throws Exception
    {
        DMXLoader loader = StartLoader();
        assertTrue(loader.isShowing());
        assertEquals(1, loader.mFileChoice.getItemCount());
        assertEquals("1-Example", loader.mFileChoice.getItemAt(0));
        assertEquals(" Device:  Example", loader.mDeviceTypeLabel.getText());
        assertEquals(" Version:   1.02  12/17/2026  13:30", loader.mVersionLabel.getText());

        // A blank line is skipped, and a config.txt without entries gives an empty list.
        byte []config = Files.readAllBytes(Paths.get("config.txt"));
        // config.txt is restored in finally, so a failed start does not leave the comment-only
        // version behind for later tests.
        try
        {
            Files.write(Paths.get("config.txt"), "# none\n   \n".getBytes());
            loader = StartLoader();
        }
        finally
        {
            Files.write(Paths.get("config.txt"), config);
        }
        assertEquals(0, loader.mFileChoice.getItemCount());
        assertEquals(" Device:", loader.mDeviceTypeLabel.getText());
    }

    @Test(timeout = 20000)
    public void SelectChecksTheFileAndInvalidOnesSendNothing() throws Exception
    {
        DMXLoader loader = StartLoader();
        File folder = Files.createTempDirectory("lm").toFile();
        byte []example = Files.readAllBytes(Paths.get("example.lm"));
        byte []dated = example.clone();
        // Only byte 4 differs from example.lm, and the assertions below show it moves the shown
        // year from 2026 to 2028.
        dated[4] = (byte)128;
        byte []badStart = example.clone();
        badStart[1] = 0x07;
        Files.write(new File(folder, "dated.lm").toPath(), dated);
        Files.write(new File(folder, "bad.lm").toPath(), badStart);

        Select(loader, new File(folder, "dated.lm").getPath());
        assertEquals(" Version:   1.02  12/17/2028  13:30", loader.mVersionLabel.getText());
        // Selecting example.lm again shows that the label is rebuilt from each newly chosen file.
        Select(loader, "example.lm");
        assertEquals(" Version:   1.02  12/17/2026  13:30", loader.mVersionLabel.getText());

        try (DatagramSocket listener = new DatagramSocket(ArtnetMessage.kArtnetPort))
        {
            // A 300 ms wait with no packet counts as nothing sent, which the empty catch below
            // accepts.
            listener.setSoTimeout(300);
            for (String invalid : new String[] { "bad.lm", "missing.lm" })
            {
                // Each invalid file follows a valid selection, so a false mFileValid comes from
                // checking that file and not from an earlier state.
                Select(loader, "example.lm");
                Select(loader, new File(folder, invalid).getPath());
                assertFalse(invalid, loader.mFileValid);
                SwingUtilities.invokeAndWait(() -> loader.mStartButton.doClick());
                try
                {
                    Receive(listener);
                    fail("Start Download sent a packet for " + invalid);
                }
                catch (SocketTimeoutException e)
                {
                }
            }
        }
    }

    static void Select(DMXLoader iLoader, String iFileName) throws Exception
    {
        // The file name is set before the selection, so the handler that runs on selecting entry 0
        // sees this file.
        iLoader.mFileName[0] = iFileName;
        SwingUtilities.invokeAndWait(() -> iLoader.mFileChoice.setSelectedIndex(0));
    }

    @Test(timeout = 20000)
    public void StartDownloadSendsTheFileInBlocks() throws Exception
    {
        DMXLoader loader = StartLoader();
        try (DatagramSocket listener = new DatagramSocket(ArtnetMessage.kArtnetPort))
        {
            // Any expected packet missing for five seconds fails the test with
            // SocketTimeoutException.
            listener.setSoTimeout(5000);
            // A read error ends the download before its first block, and Start works again.
            SwingUtilities.invokeAndWait(() -> loader.mStartButton.doClick());
            assertEquals(DMXLoader.kMsgVersions, Receive(listener)[kHeaderSize]);
            assertEquals(2, Receive(listener)[kHeaderSize]);
            // Closing the input stream makes the next read fail, and mCurrentBlock falling back to
            // 0 marks the download as ended.
            loader.mInput.close();
            while (loader.mCurrentBlock != 0) Thread.sleep(10);

            SwingUtilities.invokeAndWait(() -> loader.mStartButton.doClick());
            byte []versions = Receive(listener);
            assertEquals(DMXLoader.kMsgVersions, versions[kHeaderSize]);
            assertArrayEquals(new byte[] { 3, 1, 12, 17, 126, (byte)135 },
                              Arrays.copyOfRange(versions, kHeaderSize + 8, kHeaderSize + 14));
            assertEquals(2, Receive(listener)[kHeaderSize]);
            // The download now runs: a second press must send nothing more, and choosing another
            // entry changes neither the file being sent nor the device type of its blocks.
            loader.mDevType[1] = 2;
            // Entry 1 gets device type 2 and the same file, so blocks that still carry device type
            // 1 show the running download kept entry 0's values.
            loader.mFileName[1] = "example.lm";
            // The second press and the new selection run in one event-thread task, while the
            // download is already sending.
            SwingUtilities.invokeAndWait(() ->
            {
                loader.mStartButton.doClick();
                loader.mFileChoice.addItem("2-Other");
                loader.mFileChoice.setSelectedIndex(1);
            });

            ByteArrayOutputStream records = new ByteArrayOutputStream();
            int blocks = 0;
            byte []packet;
            // Reads block packets until a message of type 2 arrives after them.
            while ((packet = Receive(listener))[kHeaderSize] != 2)
            {
                ++blocks;
                int artnetLength = Word(packet, 16);
                assertEquals(DMXLoader.kMsgLoadModuleDownload, packet[kHeaderSize]);
                assertEquals(1, packet[kHeaderSize + 1]);
                // Block numbers start at 1 and rise by one per packet.
                assertEquals(blocks, Word(packet, kHeaderSize + 8));
                // The bytes after the header equal the Art-Net length rounded up to even: a length
                // of 301 gives 302 bytes.
                assertEquals(packet.length - kHeaderSize, artnetLength + artnetLength % 2);
                // The field at message offset 6 holds the Art-Net length minus 8, so a length of
                // 300 gives 292.
                assertEquals(artnetLength - 8, Word(packet, kHeaderSize + 6));
                assertTrue(artnetLength < ArtnetMessage.kDataSize);
                // Records follow a 12-byte block header, so artnetLength - 12 bytes of each block
                // are appended.
                records.write(packet, kHeaderSize + 12, artnetLength - 12);
            }
            assertTrue(blocks >= 3);
            // The records of all blocks, joined in order, must equal example.lm byte for byte.
            assertArrayEquals(Files.readAllBytes(Paths.get("example.lm")), records.toByteArray());
            assertTrue(loader.mLog.getText().endsWith("Download complete - " + blocks + " blocks\n"));
        }
    }
}
