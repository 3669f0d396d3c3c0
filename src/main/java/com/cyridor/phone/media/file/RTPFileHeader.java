/*
 * Handles an eight-byte file header: a fixed magic int followed by the codec id, both big-endian
 * as DataOutputStream writes them.
 */
package com.cyridor.phone.media.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RTPFileHeader {

	public static final int MAGIC_1 = 250544401;
	public int mCodec;

	public RTPFileHeader(int codec) {
		mCodec = codec;
	}

	RTPFileHeader() {
	}//will be initialized through the read function

	public void writeToStream(DataOutputStream out) throws IOException {
		out.writeInt(MAGIC_1);
		out.writeInt(mCodec);
	}

	public void readFromStream(DataInputStream in) throws IOException {
		int magic1 = in.readInt();
		// On a mismatched magic value an IOException is thrown and mCodec is left unchanged.
		if (magic1 != MAGIC_1) {
			throw new IOException("Bad file header");
		}
		mCodec = in.readInt();
	}
}
