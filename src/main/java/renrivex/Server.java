/*
 * Holds one TCP link to the device, either by listening for a single connection or by dialing out,
 * and offers text and raw-byte streams over it. The constructor opens the socket and starts a
 * thread whose run() completes the connection and builds the streams, so the streams stay null
 * until run() succeeds. The request methods drain input, send a command and collect whatever
 * arrives within a fixed delay. updateFirm hands the link to a FirmWorker, and closeConnection
 * tears it down.
 */
package renrivex;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JTextArea;

@SuppressWarnings("FieldMayBeFinal")
public class Server implements Runnable
{
    boolean connected = false;
    private FirmSetup mainForm;
    public ServerSocket serverSocket;
    public Socket socket;
    public int port;
    public int clientCount;
    public InputStreamReader in;
    public OutputStreamWriter out;
    public DataOutputStream fOut;
    public Thread thread;
    public boolean finish = true;
    public boolean pause = false;
    private boolean client = false;

    /**
     * An empty ip makes this a server that accepts one client on port, and any other value
     * connects to that host. If opening fails, connected stays false and no thread starts.
     */
    public Server(int port, FirmSetup mainForm, String ip)
    {
        this.mainForm = mainForm;
        this.port = port;

        try
        {
            if (ip.isEmpty())
            {
                serverSocket = new ServerSocket(port);
            }
            else
            {
                client = true;
                socket = new Socket(ip, port);
                socket.setTcpNoDelay(false);             
            }

            thread = new Thread(this);
            thread.start();
        }
        catch (Exception ex)
        {
            connected = false;   
        }
    }

    @Override
    public void run()
    {
        try
        {
            // In server mode this blocks the connection thread until a client connects.
            if (!client)
                socket = serverSocket.accept();
            
            in = new InputStreamReader(socket.getInputStream(), "Windows-1252");
            out = new OutputStreamWriter(new BufferedOutputStream(socket.getOutputStream()), "Windows-1252");
            // fOut shares the socket's output stream with out but bypasses the character encoder,
            // so firmware goes out as single raw bytes.
            fOut = new DataOutputStream(socket.getOutputStream());

            connected = true;
            mainForm.setStatus("Connected.");
        }
        catch (Exception e)
        {
            System.out.print(e.getMessage().toString());
            connected = false;
            mainForm.setStatus("Disconnected.");
        }
    }

    /**
     * Sets pause while it works and drains input both before and after sending. It then waits up
     * to ten 100 ms polls for a first character, plus 500 ms more for the rest, and drops every
     * '$'. Any failure is shown as status and yields an empty response.
     */
    public String XbeeRequest(String cmd)
    {
        String response = "";
        
        try
        {
            pause = true;
            
            while (in.ready())
                in.read();

            sendCmd(cmd);

            while (in.ready())
                in.read();

            for (int i = 0; in.ready() == false && i != 10; i++)
                Thread.sleep(100);

            Thread.sleep(500);

            while (in.ready())
            {
                char tmp = (char)in.read();

                if (tmp != '$')
                    response += tmp;
            }
            
            pause = false;
            return response;
        }
        catch (Exception ex)
        {
            pause = false;
            mainForm.setStatus(ex.toString());
        }

        return "";
    }
    
    /**
     * Runs the same exchange as XbeeRequest but waits only 100 ms after the first character, so a
     * slower or longer reply can be cut short.
     */
    public String requestAndReturn(String cmd)
    {
        String response = "";
        
        try
        {
            pause = true;
            
            while (in.ready())
                in.read();

            sendCmd(cmd);

            while (in.ready())
                in.read();

            for (int i = 0; in.ready() == false && i != 10; i++)
                Thread.sleep(100);

            Thread.sleep(100);

            while (in.ready())
            {
                char tmp = (char)in.read();

                if (tmp != '$')
                    response += tmp;
            }
            
            pause = false;
            return response;
        }
        catch (Exception ex)
        {
            pause = false;
            mainForm.setStatus(ex.toString());
        }

        return "";
    }

    public void sendCmd(String cmd)
    {
        try
        {
            out.write(cmd);
            // out is buffered, so without this flush the command could stay in memory and never
            // reach the device.
            out.flush();
        }
        catch (Exception e)
        {
            mainForm.setStatus(e.getMessage().toString() + "\n");
        }
    }

    public void updateFirm(String firm, JTextArea ta, boolean bootload, JButton startButton, JButton checkButton)
    {
        FirmWorker fUpdate = new FirmWorker(this, firm, ta, bootload, startButton, checkButton);
        fUpdate.execute();
    }

    public void sleepMe(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (Exception ex)
        {
            System.out.print(ex.getMessage().toString() + "\n");
        }
    }

    /**
     * Clears connected and sets finish. The socket may be closed twice, and Socket.close does
     * nothing on an already closed socket. Errors are only reported as status.
     */
    public void closeConnection()
    {
        try
        {
            connected = false;

            if (in != null)
            {
                in.close();
                out.close();
                socket.close();
            }
            
            if (serverSocket != null)
                serverSocket.close();
            
            if (socket != null)
                socket.close();
            
            finish = true;
        }
        catch (Exception ex)
        {
            mainForm.setStatus(ex.getMessage().toString() + "\n");
        }
    }

        /**
         * Pairs of hex digits become single bytes: "4142" sends 0x41 0x42 and returns "AB". An odd
         * trailing digit is ignored, and a non-hex pair throws before anything is sent. A failed write
         * throws too.
         */
        public String convertHexToString(String hex) throws IOException
        {
          // decimals holds one char per byte, each from 0 to 255.
          String decimals = "";

          //49204c6f7665204a617661 split into two characters 49, 20, 4c...
          for( int i=0; i < hex.length()-1; i+=2 )
          {
              //grab the hex in pairs
              String output = hex.substring(i, (i + 2));
              //convert hex to decimal
              int decimal = Integer.parseInt(output, 16);
              //convert the decimal to character
              decimals += (char)decimal;
          }

          try
          {
              // writeBytes writes the low eight bits of each char, so every char here becomes
              // exactly the byte parsed from its pair.
              fOut.writeBytes(decimals);
              fOut.flush();
          }
          catch (Exception ex)
          {
              mainForm.setStatus(ex.getMessage().toString());
              // The error is shown as status and then rethrown, so FirmWorker stops the update
              // instead of sending further chunks.
              throw ex;
          }

          return decimals;
        }
}
