/*
 * Starts the program by showing the FirmSetup window.
 */
package renrivex;

public class RenriVex
{
    public static void main(String[] args) 
    {
        FirmSetup frm = new FirmSetup();
        frm.setVisible(true);
    }
}
