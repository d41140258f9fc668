// A stand-in for the robot controller, not the device: it only echoes what it receives, so that
// RenriVex can connect, check and stream firmware here. JDK only; run it as
//   java stubs/Device.java PORT [boot]        listens on PORT (program: IP 127.0.0.1, that port)
//   java stubs/Device.java HOST PORT [boot]   connects to the program listening on PORT (IP empty)
// With boot it first sends the bootloader greeting B89. Every burst it receives is printed in hex
// and answered with $, the same bytes, $. When the link closes it prints the byte total and exits.

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class Device {

    public static void main(String[] args) throws Exception {
        boolean boot = args[args.length - 1].equals("boot");
        int count = boot ? args.length - 1 : args.length;
        Socket socket;

        if (count == 1) {
            try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]))) {
                System.out.println("Waiting for the program on port " + args[0] + "...");
                socket = listener.accept();
            }
        } else {
            socket = new Socket(args[0], Integer.parseInt(args[1]));
        }
        System.out.println("Linked with " + socket.getRemoteSocketAddress());

        InputStream in = socket.getInputStream();
        // Buffered, so that each reply leaves in one write.
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());

        if (boot) {
            out.write("B89".getBytes("US-ASCII"));
            out.flush();
        }

        long total = 0;
        byte[] buf = new byte[4096];
        int n;

        // A reset from the program ends the link as a close does.
        try {
            while ((n = in.read(buf)) != -1) {
                ByteArrayOutputStream burst = new ByteArrayOutputStream();
                burst.write(buf, 0, n);

                // Bytes that follow within 50 ms belong to the same burst; the wait also stands for
                // the radio link's delay.
                Thread.sleep(50);
                while (in.available() > 0 && (n = in.read(buf)) != -1) {
                    burst.write(buf, 0, n);
                }

                StringBuilder hex = new StringBuilder();
                for (byte b : burst.toByteArray()) {
                    hex.append(String.format("%02X ", b));
                }
                System.out.println(hex.toString().trim());
                total += burst.size();

                out.write('$');
                burst.writeTo(out);
                out.write('$');
                out.flush();
            }
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }

        System.out.println("Link closed; " + total + " bytes received in all.");
        socket.close();
    }
}
