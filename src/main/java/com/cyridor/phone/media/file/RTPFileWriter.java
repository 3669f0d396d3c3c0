/*
 * Records RTP traffic to voice.rtp in the working directory. The constructor writes the header,
 * each received packet is encoded by RtpParser and appended as a length-prefixed record, and close
 * flushes the stream. RTPFileReader reads back the same layout.
 */
package com.cyridor.phone.media.file;

import com.cyridor.phone.rtp.RtpListener;
import com.cyridor.phone.rtp.RtpPacket;
import com.cyridor.phone.rtp.RtpParser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTPFileWriter implements RtpListener {

	DataOutputStream dout = null;
	File file;
	RTPFileHeader mHeader;
    private RtpParser mRtpParser;
    
    SimpleDateFormat mDateFormat = new SimpleDateFormat("yyMMdd_HHmmss");

	public RTPFileWriter(RTPFileHeader header) {
        mRtpParser = new RtpParser();
		mHeader = header;

        String filename = "voice.rtp";
	
		file = new File(filename);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException ex) {
			}
		}

		try {
			// FileOutputStream truncates an existing file, so each writer starts a fresh
			// recording.
			dout = new DataOutputStream(new FileOutputStream(file));
			mHeader.writeToStream(dout);
		} catch (FileNotFoundException ex) {
			// If opening fails, dout stays null, and writeBytes and close then do nothing.
			Logger.getLogger(RTPFileWriter.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (IOException ex) {
			Logger.getLogger(RTPFileWriter.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	public void writeBytes(byte[] data) {
		if (dout != null)
			try {
                // Records of Short.MAX_VALUE bytes or more are dropped, so every length fits the
                // signed short the reader reads back.
                if(data.length < Short.MAX_VALUE)
                {
				    dout.writeShort(data.length);
				    dout.write(data);
                }
			} catch (IOException ex) {
				Logger.getLogger(RTPFileWriter.class.getName()).log(Level.SEVERE, null, ex);
			}
	}

	public void close() {
		if (dout != null) {
			try {
				dout.flush();
				dout.close();
			} catch (IOException ex) {
				Logger.getLogger(RTPFileWriter.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}


    @Override
    public void receivedRtpPacket(RtpPacket rtpPacket) {
        this.writeBytes(mRtpParser.encode(rtpPacket));
    }
}
