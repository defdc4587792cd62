/*
 * Turns byte[] messages into frames and back for a MINA filter chain. The encoder writes each
 * payload into one buffer after its header. The decoder is fed by CumulativeProtocolDecoder: it
 * peeks at the header, waits until the whole frame is buffered, then passes the payload on. One
 * encoder and one decoder instance serve every session.
 */
package com.net;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * The control server's frames: the version byte, a 4-byte big-endian payload length, then the
 * payload. Messages are byte[] both ways.
 */
public class ProtocolCodec implements ProtocolCodecFactory {

	/**
	 * One version byte plus the 4-byte length.
	 */
	private static final int HEADER = 5;

	private final byte protocolVersion;

	private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
			byte[] payload = (byte[]) message;
			IoBuffer buffer = IoBuffer.allocate(HEADER + payload.length);
			buffer.put(protocolVersion);
			buffer.putInt(payload.length);
			buffer.put(payload);
			// Flip sets position back to 0 and limit to the bytes written, so the whole frame goes
			// out.
			buffer.flip();
			out.write(buffer);
		}
	};

	/**
	 * Keeps a partial frame until the rest arrives; decodes every whole frame of a read.
	 */
	private final ProtocolDecoder decoder = new CumulativeProtocolDecoder() {
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
			if (in.remaining() < HEADER) {
				return false;
			}
			// The length is read at an absolute index past the version byte, so nothing is
			// consumed yet, and returning false keeps the partial frame for the next read.
			// Example: bytes 1,0,0,0,2,'h' give length 2, and 6 < 7, so it waits for 'i'.
			int length = in.getInt(in.position() + 1);
			if (in.remaining() < HEADER + length) {
				return false;
			}
			in.skip(HEADER);
			byte[] payload = new byte[length];
			in.get(payload);
			// Returning true makes the base decoder call again while bytes remain, so several
			// frames in one read all come out; the version byte is skipped, not checked.
			out.write(payload);
			return true;
		}
	};

	public ProtocolCodec(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}

}
