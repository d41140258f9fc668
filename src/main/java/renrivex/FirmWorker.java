/*
 * Streams a hex-text firmware image to the device over the Server's socket on a background thread,
 * and appends progress dots to a text area as it goes. It first waits for a boot banner or drains
 * stale input, then sends each delimited chunk as raw bytes through Server.convertHexToString and
 * waits for a reply before building the next. done() reports the outcome and re-enables the two
 * buttons.
 */
package renrivex;

import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

@SuppressWarnings("FieldMayBeFinal")
public class FirmWorker extends SwingWorker<Void, Void> {

    private String firm;
    private Server srv;
    private JTextArea text;
    private boolean bootload;
    private JButton btnStart;
    private JButton btnChk;

    public FirmWorker(Server srv, String firm, JTextArea text, boolean bootload, JButton startButton, JButton checkButton) {
        this.srv = srv;
        this.firm = firm;
        this.text = text;
        this.bootload = bootload;
        this.btnStart = startButton;
        this.btnChk = checkButton;
    }

    @Override
    protected Void doInBackground() throws Exception {
        boolean ready = false;
        int count = 0;
        int chk = 0;
        String curVal = "";
        int x = 0;
        
        // In bootload mode it waits for 'B', then '8', then '9' or '7', and skips any other
        // characters between them. count rises only on idle one-second polls, so six silent
        // seconds end the wait without failing the update.
        if (bootload) {
            while (count < 6) {
                if (srv.in.ready()) {
                    char c = (char) srv.in.read();

                    if (c == 'B' && chk == 0) {
                        chk++;
                    }
                    if (c == '8' && chk == 1) {
                        chk++;
                    }
                    if ((c == '9' && chk == 2) || (c == '7' && chk == 2)) {
                        break;
                    }
                } else {
                    Thread.sleep(1000);
                    count++;
                }
            }
        } else {
            while (srv.in.ready()) {
                srv.in.read();
            }
        }
        
        for (int i = 0; i < firm.length(); i++) {
            char c = firm.charAt(i);

            // Everything before the first '<' is skipped, and the '<' itself is never sent.
            if (ready == false) {
                if (c == '<') {
                    ready = true;
                }
            } else {
                // 'W' and 'Z' end a chunk and go on, while '>' ends the last chunk and the whole
                // image. For "<4142W43>" the bytes 0x41 0x42 go out first, then 0x43.
                if (c == 'W' || c == '>' || c == 'Z') {
                    // Draining here discards leftover input, so the wait below needs fresh input
                    // that arrives after this send.
                    while (srv.in.ready()) {
                        srv.in.read();
                    }

                    srv.convertHexToString(curVal);

                    if (c == '>') {
                        break;
                    }

                    // Wait up to six seconds for any reply before building the next chunk. A silent
                    // device or a dropped link fails the update.
                    for (int wait = 0; !srv.in.ready(); wait++) {
                        if (wait == 120) {
                            throw new IOException("No reply from the device.");
                        }
                        Thread.sleep(50);
                    }

                    curVal = "";
                } else {
                    curVal += c;
                }
            }

            // x counts every character, including those before '<'. A dot therefore marks 250
            // characters, and a line break follows every 50 dots.
            x++;

            if (x % 250 == 0) {
                text.append(".");
            }

            if (x % 12500 == 0) {
                text.append("\n");
            }
        }

        srv.closeConnection();
        
        return null;
    }

    /**
     * Runs on the event thread even when the background work threw, so the buttons are always
     * re-enabled. get() rethrows what the work threw, and the log then says the update failed.
     */
    @Override
    protected void done() {
        try {
            get();
            text.append("\n\n\nFirmware update complete.");
        } catch (Exception ex) {
            text.append("\n\n\nFirmware update failed: " + ex.getMessage());
        }
        btnStart.setEnabled(true);
        btnChk.setEnabled(true);
        srv.closeConnection();
    }
}
