/*
 * Loads a file in the format RTPFileWriter produces. The file holds the header, then records that
 * are each a two-byte length followed by that many bytes. Each record of at least 12 bytes is
 * decoded into an RtpPacket and appended to mPackets.
 */
package com.cyridor.phone.media.file;

import com.cyridor.phone.rtp.RtpPacket;
import com.cyridor.phone.rtp.RtpParser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTPFileReader {

	public RTPFileHeader mHeader = new RTPFileHeader();
	public List<RtpPacket> mPackets = new ArrayList<RtpPacket>();

    public void load(String filename) throws FileNotFoundException {
        File file = new File(filename);           
        
        DataInputStream din = new DataInputStream(new FileInputStream(file));
        RtpParser parser = new RtpParser();

        // The header is replaced on each call but mPackets is not cleared, so repeated loads
        // append packets.
        mHeader = new RTPFileHeader();

        // IOExceptions, including a bad header, are logged rather than thrown; only
        // FileNotFoundException from opening the file reaches the caller.
        try (din) {
            
            mHeader.readFromStream(din);
            byte[] buffer = new byte[2048];
            
            // Reading stops once two or fewer bytes remain.
            while(din.available() > 2) {
                int size =  din.readShort();
                din.read(buffer, 0, size);
                // Records shorter than the 12-byte fixed RTP header are skipped.
                if(size >= 12)
                    mPackets.add(parser.decode(buffer, size));
            }
            
        } catch (IOException ex) {
            Logger.getLogger(RTPFileReader.class.getName()).log(Level.SEVERE, null, ex);
        }
	}
            


}
