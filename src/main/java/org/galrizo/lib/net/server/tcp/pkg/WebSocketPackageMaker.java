/*
 * Performs the server side of a WebSocket upgrade on one TCP session, then decodes the frames that
 * follow. Until the handshake ends, bytes go to checkHead, which scans for the blank line ending
 * the HTTP request, requires version 13 and replies 101 with the computed accept key; bytes after
 * that line are fed back into dealData. From then on dealData runs a state machine over need
 * counters, buffering partial sections in lists across calls. dealPackage acts on each complete
 * frame: it closes on close, ignores ping and pong, echoes text, and parses other payloads as
 * SegPackage for the server handler.
 */
package org.galrizo.lib.net.server.tcp.pkg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.galrizo.lib.net.data.SegPackage;
import org.galrizo.lib.net.encoder.WebSocketEncoder;
import org.galrizo.lib.net.server.tcp.SocketSession;
import org.galrizo.lib.net.server.tcp.TCPServer;
import org.galrizo.lib.stream.PackageMaker;

public class WebSocketPackageMaker implements PackageMaker {

	/**
	 * Stays false until checkHead sees the CR LF CR LF that ends the HTTP request; it switches
	 * dealData from handshake scanning to frame parsing.
	 */
	private boolean isHeadCheckEnd = false;
	private TCPServer server;
	private SocketSession session;
	private static final int HEAD_SIZE = 2;

	public WebSocketPackageMaker(TCPServer server, SocketSession session) {
		this.server = server;
		this.session = session;
	}

	/**
	 * Each list collects the fragments of one frame section as they arrive across reads; the
	 * fragments are joined once that section's counter reaches zero.
	 */
	private List<byte[]> headByteList = new ArrayList<>();
	private List<byte[]> extendedHeadByteList = new ArrayList<>();
	private List<byte[]> maskByteList = new ArrayList<>();
	private List<byte[]> bodyByteList = new ArrayList<>();
	/**
	 * Bytes still missing per section; dealData serves the first counter above zero, in the order
	 * head, extended length, mask, body.
	 */
	private int headNeed = HEAD_SIZE;
	private int extendedHeadNeed = 0;
	private int maskNeed = 0;
	private int bodyNeed = 0;
	/**
	 * Full section sizes, used to allocate the join buffers while the matching need counters count
	 * down.
	 */
	private int extendedHeadSize = 0;
	private int bodySize = 0;

	private void reset() {
		headByteList.clear();
		extendedHeadByteList.clear();
		maskByteList.clear();
		bodyByteList.clear();

		headNeed = HEAD_SIZE;
		extendedHeadNeed = 0;
		maskNeed = 0;
		bodyNeed = 0;

		extendedHeadSize = 0;
		bodySize = 0;
	}

	private byte[] headBytesTemp = null;

	/**
	 * Joins the head fragments into the 2-byte header; for example, the fragments {0x81} and
	 * {0x85} give {0x81, 0x85}.
	 */
	private void setUpHead() {
		ByteBuffer buff = ByteBuffer.allocate(HEAD_SIZE);
		for (byte[] b : headByteList) {
			buff.put(b);
		}
		headBytesTemp = buff.array();
	}

	/**
	 * Takes the low 7 bits of the second header byte, so 0x85 gives 5; 126 and 127 mean a 2- or
	 * 8-byte extended length follows.
	 */
	private int calPayloadLength() {
		byte len = headBytesTemp[1];
		len &= 0b01111111;
		return len;
	}

	/**
	 * ByteBuffer reads big-endian. The 2-byte form is masked with 0xFFFF so bytes 0x01 0x00 give
	 * 256; the 8-byte form is a signed long that the caller range-checks.
	 */
	private long calExtendedPayloadLength() {
		ByteBuffer buff = ByteBuffer.allocate(extendedHeadSize);
		for (byte[] b : extendedHeadByteList) {
			buff.put(b);
		}
		buff.flip();
		if (extendedHeadSize == 2) {
			return buff.getShort() & 0xFFFF;
		} else {
			return buff.getLong();
		}
	}

	private boolean isMask() {
		byte mask = headBytesTemp[1];
		if ((mask & 0b10000000) != 0) {
			return true;
		} else
			return false;
	}

	/**
	 * XORs byte i with mask[i % mask.length]; applying the same mask twice restores the data.
	 */
	private byte[] maskX(byte[] data, byte[] mask) {
		byte[] maskBytes = new byte[data.length];
		int mask_length = mask.length;
		for (int i = 0; i < data.length; i++) {
			maskBytes[i] = (byte) (data[i] ^ mask[i % mask_length]);
		}
		return maskBytes;
	}

	/**
	 * The finally reset clears all lists and counters, so the next frame starts fresh even when
	 * parsing or the handler throws.
	 */
	private void dealPackage(TCPServer server, SocketSession session) throws Exception {
		try {
			//FIN RSV1 RSV2 RSV3 (4 bits), opcode (4 bits)
			byte opCode = (byte) (headBytesTemp[0] & 0b00001111);
			if (opCode == 0x8) {
				session.close();
				return;
			} else if (opCode == 0x9 || opCode == 0xA) {
				//ping or pong
				System.out.println("ping or pong, opCode:" + opCode);
				return;
			}
			ByteBuffer bodyBuff = ByteBuffer.allocate(bodySize);
			for (byte[] b : bodyByteList) {
				bodyBuff.put(b);
			}
			byte[] bodyBytes = bodyBuff.array();
			// Mask fragments are joined in arrival order into the 4-byte key.
			if (isMask()) {
				ByteBuffer maskBuff = ByteBuffer.allocate(4);
				for (byte[] b : maskByteList) {
					maskBuff.put(b);
				}
				byte[] mask = maskBuff.array();
				bodyBytes = maskX(bodyBytes, mask);
			}
			// Text frames are decoded as UTF-8 and sent back through WebSocketEncoder with opcode
			// 1; every other opcode is parsed as a SegPackage.
			if (opCode == 0x1) {
				String str = new String(bodyBytes,"utf-8");
				session.sendData(webSocketEncoder.encode(str.getBytes("utf-8"), (byte) 1));
			}else{
				SegPackage pkg = SegPackage.parse(bodyBytes, session.getDESKey());
				server.getHandler().handlePackage(pkg, server, session);
			}
		} finally {
			reset();
		}
	}

	private WebSocketEncoder webSocketEncoder = new WebSocketEncoder();
	@Override
	public void dealData(ByteBuffer buff, int len) throws Exception {
		if (!isHeadCheckEnd) {
			checkHead(server, session, buff, len);
			return;
		}
		int leftBytes;
		// Each pass either completes a section and continues with the remaining bytes, or stores
		// all remaining bytes as a partial section and breaks.
		while ((leftBytes = buff.limit() - buff.position()) > 0) {
			// All counters at zero while bytes remain means no section is expecting data, so the
			// state is reset and the read fails.
			if (headNeed == 0 && extendedHeadNeed == 0 && maskNeed == 0 && bodyNeed == 0) {
				reset();
				throw new IOException("###error:0 0  left:" + leftBytes);
			} else if (headNeed > 0) {
				if (leftBytes >= headNeed) {
					byte[] temp = new byte[headNeed];
					buff.get(temp);
					// Only the chunk that starts the header holds the first header byte; any RSV
					// bit set there (mask 0b01110000) rejects the frame.
					if (headNeed == HEAD_SIZE) {
						if ((temp[0] & 0b01110000) != 0) {
							throw new IOException("stx is wrong:" + temp[0]);
						}
					}
					headByteList.add(temp);
					headNeed = 0;

					setUpHead();
					int payloadLength = calPayloadLength();

					// The mask length is set before the extended-length branches, so the mask is
					// read after any extended length.
					maskNeed = isMask() ? 4 : 0;

					if (payloadLength == 126) {
						extendedHeadNeed = 2;
						extendedHeadSize = 2;
						continue;
					} else if (payloadLength == 127) {
						extendedHeadNeed = 8;
						extendedHeadSize = 8;
						continue;
					} else {
						extendedHeadNeed = 0;
						extendedHeadSize = 0;
						bodyNeed = payloadLength;
						bodySize = payloadLength;
						// An unmasked frame with an empty body has no further bytes to trigger
						// completion, so it is dispatched here.
						if (maskNeed == 0 && bodyNeed == 0) {
							dealPackage(server, session);
						}
						continue;
					}
				} else {
					byte[] temp = new byte[leftBytes];
					buff.get(temp);
					if (headNeed == HEAD_SIZE) {
						if ((temp[0] & 0b01110000) != 0) {
							throw new IOException("stx is wrong:" + temp[0]);
						}
					}
					headByteList.add(temp);
					headNeed -= leftBytes;
					break;
				}
			} else if (extendedHeadNeed > 0) {
				if (leftBytes >= extendedHeadNeed) {
					byte[] temp = new byte[extendedHeadNeed];
					buff.get(temp);
					extendedHeadByteList.add(temp);
					extendedHeadNeed = 0;
					long extendedPayloadLength = calExtendedPayloadLength();
					// A negative or larger-than-int length cannot size the int-based body buffer.
					if (extendedPayloadLength < 0 || extendedPayloadLength > Integer.MAX_VALUE) {
						reset();
						throw new IOException("frame length out of range:" + extendedPayloadLength);
					}
					bodyNeed = (int) extendedPayloadLength;
					bodySize = (int) extendedPayloadLength;
					continue;
				} else {
					byte[] temp = new byte[leftBytes];
					buff.get(temp);
					extendedHeadByteList.add(temp);
					extendedHeadNeed -= leftBytes;
					break;
				}
			} else if (maskNeed > 0) {
				if (leftBytes >= maskNeed) {
					byte[] temp = new byte[maskNeed];
					buff.get(temp);
					maskByteList.add(temp);
					maskNeed = 0;
					// A masked frame with an empty body completes once its mask arrives.
					if (bodyNeed == 0) {
						dealPackage(server, session);
					}
					continue;
				} else {
					byte[] temp = new byte[leftBytes];
					buff.get(temp);
					maskByteList.add(temp);
					maskNeed -= leftBytes;
					break;
				}
			} else if (bodyNeed > 0) {
				if (leftBytes >= bodyNeed) {
					byte[] temp = new byte[bodyNeed];
					buff.get(temp);
					bodyByteList.add(temp);
					bodyNeed = 0;
					// Completing a body dispatches the frame, and continue goes on to parse any
					// next frame in the same buffer.
					dealPackage(server, session);
					continue;
				} else {
					byte[] temp = new byte[leftBytes];
					buff.get(temp);
					bodyByteList.add(temp);
					bodyNeed -= leftBytes;
					break;
				}
			}
		}
	}

	private void checkHead(TCPServer server, SocketSession session, ByteBuffer buff, int len) throws Exception {
		// Copies len bytes from the buffer's current position for the byte scanner.
		byte[] bs = new byte[len];
		buff.get(bs);
		checkHead(server, session, bs);
	}

	private List<byte[]> httpHeadList = new ArrayList<>();
	/**
	 * Tracks the terminator: 1 after CR, 2 after CR LF, 3 after CR LF CR, and 4 when the final LF
	 * arrives; any other byte resets it to 0. It persists across calls, so a terminator split
	 * between reads is still found.
	 */
	private int status = 0;

	private void checkHead(TCPServer server, SocketSession session, byte[] bs) throws Exception {
		for (int i = 0; i < bs.length; i++) {
			if (bs[i] == 13) {
				if (status == 2) {
					status = 3;
				} else {
					status = 1;
				}
			} else if (bs[i] == 10) {
				if (status == 1) {
					status = 2;
				} else if (status == 3) {
					status = 4;
					isHeadCheckEnd = true;
					// The chunk is cut at the final LF so only header bytes reach dealHttpHead;
					// the rest is frame data that dealData now parses because isHeadCheckEnd is
					// already true.
					byte[] current = bs;
					if (i != bs.length - 1) {
						current = new byte[i + 1];
						System.arraycopy(bs, 0, current, 0, i + 1);
					}
					httpHeadList.add(current);
					dealHttpHead(server, session, httpHeadList);
					if (i != bs.length - 1) {
						int leftLength = bs.length - i - 1;
						ByteBuffer leftBuff = ByteBuffer.allocate(leftLength);
						leftBuff.put(bs, i + 1, leftLength);
						leftBuff.flip();
						dealData(leftBuff, leftLength);
					}
					return;
				} else {
					status = 0;
				}
			} else {
				status = 0;
			}
		}
		// A chunk without the terminator is stored whole; more than 10 stored chunks fails the
		// handshake.
		httpHeadList.add(bs);
		if (httpHeadList.size() > 10) {
			throw new IOException("big http head, size:" + httpHeadList.size());
		}
	}

	/**
	 * Joins the chunks and decodes them as UTF-8; a missing Sec-WebSocket-Version header leaves
	 * version null and fails the check below.
	 */
	private void dealHttpHead(TCPServer server, SocketSession session, List<byte[]> httpHeadList) throws Exception {
		int count = 0;
		for (int i = 0; i < httpHeadList.size(); i++) {
			count += httpHeadList.get(i).length;
		}
		ByteBuffer buff = ByteBuffer.allocate(count);
		for (int i = 0; i < httpHeadList.size(); i++) {
			buff.put(httpHeadList.get(i));
		}
		byte[] headBytes = buff.array();
		String info = new String(headBytes, "UTF-8");
		String versionFlag = "Sec-WebSocket-Version:";
		int versionStartIndex = info.indexOf(versionFlag);
		String version = null;
		if (versionStartIndex != -1) {
			// The joined header always ends in CR LF CR LF, so any header line found here has a CR
			// LF after it.
			int versionEndIndex = info.indexOf("\r\n", versionStartIndex);
			version = info.substring(versionStartIndex + versionFlag.length(), versionEndIndex).trim();
		}

		if (!"13".equals(version)) {
			throw new IOException("not support version:" + version);
		}

		String secKey = getInfoByKey("Sec-WebSocket-Key:", info);
		if (secKey != null) {
			String resKey = getSecWebSocketAccept(secKey);
			String response = "HTTP/1.1 101 Switching Protocols\r\n" + "Upgrade: websocket\r\n" + "Connection: Upgrade\r\n" + "Sec-WebSocket-Accept: "
					+ resKey + "\r\n\r\n";
			session.sendData(response.getBytes("UTF-8"));
		} else {
			System.out.println("secKey is null");
		}

	}

	/**
	 * Matches the header name case-sensitively and returns its trimmed value, or null when the
	 * name is absent.
	 */
	private String getInfoByKey(String keyFlag, String info) {
		int keyStartIndex = info.indexOf(keyFlag);
		if (keyStartIndex != -1) {
			int keyEndIndex = info.indexOf("\r\n", keyStartIndex);
			return info.substring(keyStartIndex + keyFlag.length(), keyEndIndex).trim();
		}
		return null;
	}

	/**
	 * The fixed GUID that the WebSocket handshake appends to the client key.
	 */
	private String guid = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	/**
	 * The accept value is Base64 of the SHA-1 digest of the client key followed by the GUID.
	 */
	private String getSecWebSocketAccept(String key) throws Exception {
		String addKey = key + guid;
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(addKey.getBytes("utf-8"), 0, addKey.length());
		byte[] sha1Hash = md.digest();
		return base64Encode(sha1Hash);
	}

	private Base64.Encoder base64Encoder = Base64.getEncoder();

	private String base64Encode(byte[] input) {
		return base64Encoder.encodeToString(input);
	}
}
