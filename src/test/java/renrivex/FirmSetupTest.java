/*
 * Drives the real FirmSetup window from the test thread: each button press and the window's
 * creation go through the Swing event thread with invokeAndWait, and results are read back by
 * polling the status label, the log and the bytes the fake device received. A ServerSocket on a
 * free port plays the device; link connects the form to it and starts echo on its own thread, and
 * the fault field switches echo to silence or a reset. Each test gets a fresh form and device, and
 * close shuts both, along with any Server link, so no thread or port outlives a test.
 */
package renrivex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Clicks the real window's buttons. A local socket plays the device: it records what it receives
 * and answers each burst with $, the same bytes, $.
 */
class FirmSetupTest
{
    FirmSetup form;
    ServerSocket device;
    /**
     * Written by the echo thread and read by the test thread; it holds every byte the form sent,
     * in arrival order.
     */
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    // "quiet": the device answers nothing; "reset": it resets the link after its first reply.
    String fault = "";

    @BeforeEach
    void open() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> form = new FirmSetup());
        // Port 0 lets the system pick a free port, which the tests then put in the form's port
        // field.
        device = new ServerSocket(0);
    }

    @AfterEach
    void close() throws Exception
    {
        if (form.srv != null)
            form.srv.closeConnection();

        device.close();
        SwingUtilities.invokeAndWait(form::dispose);
    }

    static void click(JButton button) throws Exception
    {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        // Polls every 50 ms and fails after 200 tries, so a condition gets about ten seconds.
        for (int i = 0; !condition.getAsBoolean(); i++)
        {
            assertTrue(i < 200, "timed out");
            Thread.sleep(50);
        }
    }

    void waitForStatus(String status) throws Exception
    {
        waitFor(() -> form.statusLabel.getText().equals(status));
    }

    /** Connects the form as a client to the test's device, which first sends the greeting. */
    void link(String greeting) throws Exception
    {
        form.ipField.setText("127.0.0.1");
        form.portField.setText("" + device.getLocalPort());
        click(form.connectButton);
        // Blocks until the form's client socket arrives, so the greeting is sent only once the
        // link exists.
        Socket socket = device.accept();
        socket.getOutputStream().write(greeting.getBytes("US-ASCII"));
        new Thread(() -> echo(socket)).start();
        // Waiting for Connected. here keeps later clicks from racing the Server's start-up.
        waitForStatus("Connected.");
    }

    void echo(Socket socket)
    {
        try
        {
            InputStream in = socket.getInputStream();
            // One write a reply, as the device sends it.
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            byte[] buf = new byte[256];

            for (int n; (n = in.read(buf)) != -1;)
            {
                received.write(buf, 0, n);

                if (fault.equals("quiet"))
                    continue;

                // The radio link's delay: a reply never comes back at once.
                Thread.sleep(100);
                out.write('$');
                out.write(buf, 0, n);
                out.write('$');
                out.flush();

                if (fault.equals("reset"))
                {
                    // A zero linger makes close reset the link at once instead of closing it in
                    // order, so the form sees a broken link rather than a clean end.
                    socket.setSoLinger(true, 0);
                    socket.close();
                }
            }
        }
        catch (Exception ex)
        {
            // The program closed the link.
        }
    }

    @Test
    void clientModeShowsEachReplyAndRefusesAnUnreadableFile() throws Exception
    {
        link("");
        form.commandField.setText("V1");
        click(form.checkButton);
        form.commandField.setText("S2");
        click(form.checkButton);
        // Each reply is $, the command, $, yet the log shows only the command, so the $ markers
        // are stripped before logging.
        assertEquals("V1\nS2\n", form.log.getText());

        form.fileField.setText("no/such/firmware.txt");
        click(form.startButton);
        waitForStatus("Cannot read no/such/firmware.txt.");
        // Start is disabled only after the file has been read, so a read failure leaves both
        // buttons usable.
        assertTrue(form.startButton.isEnabled());
        // Four bytes are the two commands, V1 and S2; the failed Start sent nothing.
        assertEquals(4, received.size());
    }

    @Test
    void listenModeConnectsWhenTheDeviceDoes() throws Exception
    {
        int port = device.getLocalPort();
        // Closing the test's listener frees the port so the form, with an empty IP, can listen on
        // it itself.
        device.close();
        form.portField.setText("" + port);
        click(form.connectButton);

        try (Socket socket = new Socket("127.0.0.1", port))
        {
            waitForStatus("Connected.");
        }
    }

    @Test
    void withoutALinkNothingRuns() throws Exception
    {
        click(form.checkButton);
        waitForStatus("Not connected.");

        int port = device.getLocalPort();
        device.close();
        form.ipField.setText("127.0.0.1");
        form.portField.setText("" + port);
        click(form.connectButton);
        waitForStatus("Disconnected.");
        // Nothing listens on the freed port, so the connect attempt fails and the status stays at
        // Disconnected.
        assertFalse(form.srv.connected);

        click(form.startButton);
        waitForStatus("Not connected.");
    }

    void update(boolean bootload, String greeting) throws Exception
    {
        Path file = Files.createTempFile("firm", ".txt");
        Files.writeString(file, "hdr<4142W4344Z45>");
        link(greeting);
        form.fileField.setText(file.toString());
        form.bootloadBox.setSelected(bootload);
        long started = System.nanoTime();
        click(form.startButton);

        waitFor(() -> received.size() >= 5);
        // The full update must reach the device within three seconds of the click.
        assertTrue(System.nanoTime() - started < 3_000_000_000L, "waited for the idle seconds");
        // Only the five hex pairs arrive as bytes, 41 42 43 44 45; the hdr prefix, the brackets
        // and the W and Z letters never reach the device.
        assertArrayEquals(new byte[] {0x41, 0x42, 0x43, 0x44, 0x45}, received.toByteArray());
        waitFor(() -> form.log.getText().endsWith("Firmware update complete."));
        assertTrue(form.startButton.isEnabled() && form.checkButton.isEnabled());

        // The update closes the link.
        click(form.checkButton);
        waitForStatus("Not connected.");
        Files.delete(file);
    }

    @Test
    void firmwareChunksArriveInOrder() throws Exception
    {
        update(false, "");
    }

    @Test
    void bootloadStartsOnTheGreetingAmidOtherBytes() throws Exception
    {
        update(true, "xB8z9");
    }

    @Test
    void anUpdateThatBreaksOffSaysSo() throws Exception
    {
        Path file = Files.createTempFile("firm", ".txt");
        form.fileField.setText(file.toString());

        // A slip in a chunk's hex, a link that breaks before the last chunk, a silent device.
        for (String[] run : new String[][] {{"<41G2>", ""}, {"<41W42>", "reset"}, {"<41W42>", "quiet"}})
        {
            Files.writeString(file, run[0]);
            fault = run[1];
            link("");
            click(form.startButton);
            waitFor(() -> form.log.getText().contains("Firmware update failed"));
            assertTrue(form.startButton.isEnabled() && form.checkButton.isEnabled());
            click(form.checkButton);
            waitForStatus("Not connected.");
            // Clearing the log keeps the next run's check from matching this run's failure
            // message.
            form.log.setText("");
        }

        Files.delete(file);
    }

    @Test
    void hexPairsBecomeBytesAndAnOddDigitIsDropped() throws Exception
    {
        link("");
        // 4142 gives A and B; the trailing F has no partner and adds nothing.
        assertEquals("AB", form.srv.convertHexToString("4142F"));
        waitFor(() -> received.size() >= 2);
        // The converted bytes are also sent to the device, as the received bytes show.
        assertArrayEquals(new byte[] {0x41, 0x42}, received.toByteArray());
    }
}
