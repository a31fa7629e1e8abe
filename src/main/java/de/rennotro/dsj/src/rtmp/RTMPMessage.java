package de.rennotro.dsj.src.rtmp;

/**  
 * The RTMPMessage class encapsulates commands, message data and meta data passed to a server. 
 * Values will usually be passed in form of an AMFType array.<br>
 * 
 * @see AMFType
 * 
 */
public class RTMPMessage {
	private int messageType;
	private int chunkStreamId = 3;
	private int streamId;
	private int chunkSize = 128;
	private int chunkIndex = 1;
	private int headerSize = 12;
	
	private AMFType[] values;	
	
	/**
	 * Creates a general RTMPMessage.
	 * @param messageType 	message type ID
	 * @param values		values composing the message
	 */
	public RTMPMessage(int messageType, AMFType[] values) {
		this.values = values;
		this.messageType = messageType;
	}

	/**
	 * Creates a specific RTMPMessage. Normally those will be used to pass commands to a/v-server.
	 * @param chunkStreamId 	chunk stream ID
	 * @param streamId		stream ID; 0    - for NetConnection
										1-n  - for NetStream
	 * @param messageType 	message type ID
	 * @param values		values composing the message 
	 */
	public RTMPMessage(int chunkStreamId, int streamId, int messageType, AMFType[] values) {
		this.chunkStreamId = chunkStreamId;
		this.values = values;
		this.messageType = messageType;
		this.streamId = streamId;
	}
	
	/**
	 * Creates a customized RTMPMessage. Normally those will be used to pass commands to a/v-server.
	 * @param chunkStreamId 	chunk stream ID
	 * @param streamId		stream ID; 0    - for NetConnection
										1-n  - for NetStream
	 * @param messageType 	message type ID
	 * @param values		values composing the message
	 * @param chunkSize		custom chunk size
	 */	
	public RTMPMessage(int chunkStreamId, int streamId, int messageType, AMFType[] values, int chunkSize) {
		this.chunkStreamId = chunkStreamId;
		this.values = values;
		this.messageType = messageType;
		this.streamId = streamId;
		this.chunkSize = chunkSize;
	}
	
	/**
	 * Returns a byte array representing an RTMP message packet.
	 * @return the encoded message, split into chunks of chunkSize bytes
	 */
	public byte[] toByteArray() {
		int size = 12;
		for(int i=0; i<values.length; i++) {
			size += values[i].encodedSize();
		}
		// Adds one byte for each continuation chunk header, since payload P splits into
		// ceil(P/chunkSize) chunks. Example: P=300 with chunkSize=128 gives chunks 128, 128 and
		// 44, so two extra bytes; P=256 gives one.
		int bufLen = size+(size-12)/chunkSize;
		if((size-12)%chunkSize == 0) {
			bufLen--;
		}
		
		byte[] message = new byte[bufLen];

		// Byte 0 is a fmt 0 basic header, so the id must fit in six bits. Bytes 4 to 6 hold the
		// payload length big-endian. Only the low byte of streamId is written, and timestamp bytes
		// 1 to 3 and bytes 9 to 11 stay zero.
		message[0] = (byte)chunkStreamId;
		message[4] = (byte)((size-12)>>16);
		message[5] = (byte)((size-12)>>8);
		message[6] = (byte)(size-12);
		message[7] = (byte)messageType;
		message[8] = (byte)streamId;
		
		
		int mOff = 12;
		
		int offChunk = 12-headerSize;
		int subsize = 0;
		// Reset on every call so a repeated toByteArray starts again from the first chunk.
		chunkIndex = 1;
		for(int i=0; i<values.length; i++) {
			subsize = values[i].encodedSize();
			// A value that crosses the chunk boundary is copied in pieces, with a continuation
			// header before each following piece.
			if(offChunk+subsize>chunkIndex*chunkSize) {
				int sum = chunkIndex*chunkSize-offChunk;
				int offVal = 0;
				int v;
				if(sum==0) {
					message[mOff++] = (byte)(0xc0|chunkStreamId);
					chunkIndex++;
					sum = subsize;
				}
				while(sum>0) {
					v = Math.min(chunkSize, sum);
					System.arraycopy(values[i].toBytes(), offVal, message, mOff, v);
					mOff += v;
					offVal += v;
					subsize -= v; 
					sum = subsize;
					
					// one-byte continuation chunk header (fmt 3)
					if(sum>0) {
						message[mOff++] = (byte)(0xc0|chunkStreamId);
						chunkIndex++;
					}
					offChunk += v;
				}
			} else {
				System.arraycopy(values[i].toBytes(), 0, message, mOff, subsize);
				mOff += subsize;
				offChunk += subsize;
			}
		}
		
		return message;
	}

}
