package renrivex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The main window: connects to the device, sends typed commands and starts firmware updates.
 */
@SuppressWarnings("FieldMayBeFinal")
public class FirmSetup extends JFrame
{
    Server srv;
    JTextField ipField = new JTextField(12);
    JTextField portField = new JTextField(6);
    JButton connectButton = new JButton("Connect");
    JLabel statusLabel = new JLabel("Disconnected.");
    JTextField commandField = new JTextField(20);
    JButton checkButton = new JButton("Check");
    JTextField fileField = new JTextField(20);
    JButton browseButton = new JButton("Browse...");
    JCheckBox bootloadBox = new JCheckBox("Bootload");
    JButton startButton = new JButton("Start");
    JTextArea log = new JTextArea(20, 50);

    public FirmSetup()
    {
        super("RenriVex");
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JPanel rows = new JPanel(new GridLayout(0, 1));
        rows.add(row(new JLabel("IP"), ipField, new JLabel("Port"), portField, connectButton));
        rows.add(row(new JLabel("Command"), commandField, checkButton));
        rows.add(row(new JLabel("Firmware file"), fileField, browseButton, bootloadBox, startButton));
        rows.add(row(statusLabel));
        add(rows, BorderLayout.NORTH);
        log.setEditable(false);
        add(new JScrollPane(log), BorderLayout.CENTER);
        pack();

        connectButton.addActionListener(e -> connect());
        checkButton.addActionListener(e -> check());
        browseButton.addActionListener(e -> browse());
        startButton.addActionListener(e -> start());
    }

    private static JPanel row(Component... parts)
    {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));

        for (Component part : parts)
            row.add(part);

        return row;
    }

    /**
     * Server calls this from its own thread too, so the label is changed on the event thread.
     */
    public void setStatus(String text)
    {
        SwingUtilities.invokeLater(() -> statusLabel.setText(text));
    }

    /**
     * An empty IP listens on the port for the device. A Server whose thread never started leaves
     * the status at Disconnected.
     */
    private void connect()
    {
        if (srv != null)
        {
            srv.closeConnection();

            // A listening Server reports Disconnected. once its accept is cut off. Let it do so
            // before the new link reports.
            try
            {
                if (srv.thread != null)
                    srv.thread.join(1000);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
        }

        setStatus("Disconnected.");
        srv = new Server(Integer.parseInt(portField.getText().trim()), this, ipField.getText().trim());
    }

    private boolean linked()
    {
        if (srv != null && srv.connected)
            return true;

        setStatus("Not connected.");
        return false;
    }

    private void check()
    {
        if (linked())
            log.append(srv.XbeeRequest(commandField.getText()) + "\n");
    }

    private void browse()
    {
        JFileChooser chooser = new JFileChooser();

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            fileField.setText(chooser.getSelectedFile().getPath());
    }

    /**
     * FirmWorker enables Start and Check again when it is done.
     */
    private void start()
    {
        if (!linked())
            return;

        String firm;

        try
        {
            firm = Files.readString(Paths.get(fileField.getText()));
        }
        catch (Exception ex)
        {
            setStatus("Cannot read " + fileField.getText() + ".");
            return;
        }

        startButton.setEnabled(false);
        checkButton.setEnabled(false);
        srv.updateFirm(firm, log, bootloadBox.isSelected(), startButton, checkButton);
    }
}
