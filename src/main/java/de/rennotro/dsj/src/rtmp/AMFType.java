/*
 * Holds a type code and a value and turns them into wire bytes, with toBytes writing the encoding
 * and encodedSize predicting its length. The two methods must agree case by case, because type 3
 * sizes its buffer with encodedSize and then copies each child's toBytes output back to back.
 * Codes with bit 0x100 set are tagged encoding 3 and use AMF3 helpers; the rest use AMF helpers. A
 * code outside the switch gives null from toBytes and 0 from encodedSize.
 */
package de.rennotro.dsj.src.rtmp;

import de.rennotro.dsj.DSJUtils;

public class AMFType {
	private boolean longHeader = true;
	private int encoding;
	private int type;
	private Object value; 
		
	public AMFType(int type, Object value) {
		this.value = value;
    	this.type = type;
    	// types with bit 0x100 set are AMF3 types
    	encoding = ((this.type & 0x100) != 0 ? 3 : 0);
	}
	
	public AMFType(int type, Object value, boolean longHeader) {
		this(type, value);
		this.longHeader = longHeader;
	}		
	
	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}
	
	public String toString() {
		return DSJUtils.hex(getType())+": "+getValue().toString();
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}
	
	public int getEncoding() {
		return encoding;
	}
	
	final byte[] toBytes() {
		byte[] d = null;
		
		switch(type) {
			case 0: d = new byte[9];
					AMF.encodeNum(Double.doubleToLongBits(Double.parseDouble(value.toString())), d, 0);
					break;
			case 1: d = new byte[2];
					AMF.encodeBool((Boolean)value, d, 0);
					break;
			case 2: String s = value.toString();
					// Any case of "undefined" is written as the lone byte 6, like type 6;
					// encodedSize returns 1 to match.
					if(s.equalsIgnoreCase("undefined")) {
						return new byte[]{6};
					}
					// String length plus 3 with the long header, plus 2 without; "abc" with the
					// long header takes 6 bytes.
					d = new byte[s.length()+(longHeader ? 3 : 2)];
					AMF.encodeString(s, longHeader, d, 0);
					break;
			case 3: AMFType[] subTypes = (AMFType[])value;
					// One marker byte plus every child's encodedSize, so a child whose toBytes
					// length differs from its encodedSize would shift every later offset.
					d = new byte[encodedSize()];
					d[0] = 3;
					int off = 1;
					for(int i=0; i<subTypes.length; i++) {
						byte[] sub = subTypes[i].toBytes();
						System.arraycopy(sub, 0, d, off, sub.length);
						off += sub.length;
					}
					break;
			case 4: int ii = Integer.parseInt(value.toString());
					d = new byte[4];
					AMF.encodeInt(ii, d, 0);
					break;
			case 5: return new byte[]{5};
			case 6: return new byte[]{6};
			case 9: return new byte[]{0, 0, 9};
			case 16: int shrt = Integer.parseInt(value.toString());
					d = new byte[2];
					AMF.encodeShort(shrt, d, 0);
					break;
			
			case 256: return new byte[]{0};
			case 257: return new byte[]{1};
			case 258: return new byte[]{2};
			case 259: return new byte[]{3};
			case 260: int v = Integer.parseInt(value.toString());
					// The call with a null buffer only supplies the byte count; the second call
					// writes into the sized array.
					d = new byte[AMF3.encodeVarLengthInt(v, null, 0)];
					AMF3.encodeVarLengthInt(v, d, 0);
					break;
			case 261: d = new byte[9];
					AMF3.encodeDouble(Double.doubleToLongBits(Double.parseDouble(value.toString())), d, 0);
					break;
			case 262: String str = value.toString();
					d = new byte[str.length()+3];
					AMF3.encodeString(str, true, d, 0);
					break;
			default: break;
		}


		return d;
	}
	
	final int encodedSize() {
		int size = 0;
		
		switch(type) {
			case 0: return 9;
			case 1: return 2;
			case 2: String s = value.toString();
					if(s.equalsIgnoreCase("undefined")) {
						return 1;
					}
					return s.length()+(longHeader ? 3 : 2);
			case 3: AMFType[] subTypes = (AMFType[])value;
					size = 1; // object marker
					for(int i=0; i<subTypes.length; i++) {
						size += subTypes[i].encodedSize();
					}
					return size;
			case 4: return 4;
			case 5: return 1;
			case 6: return 1;
			case 9: return 3;
			case 16: return 2;
			
			case 256:
			case 257:
			case 258:
			case 259: return 1;
			// Uses the same null-buffer length call as toBytes.
			case 260: return AMF3.encodeVarLengthInt(Integer.parseInt(value.toString()), null, 0);
			case 261: return 9;
			case 262: String str = value.toString();
					return str.length()+3;
			default: break;
		}


		return size;
	}

	
}
