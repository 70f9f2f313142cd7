/*
 * Defines the binary command frames sent over the socket and how they are parsed. Every frame
 * written by writeHeader or WebDataPack.toBytes starts with three bytes: an ack flag
 * (SYS_CMD_TYPE_REPLY_YES or SYS_CMD_TYPE_REPLY_NO), a pack index and a command type. A payload
 * follows, and each subclass lays that payload out itself. Subclasses read their fields in
 * buildCommand, which the base constructor calls on the raw bytes, and write them in toBytes after
 * the shared header. WebDataPack is the receiving side's view of any frame: it splits off the
 * header without knowing the subclass.
 */
package com.stream;

import utils.BytesReader;
import utils.BytesWriter;

public abstract class WebCommand { 

	/**
	 * onSuccess gets parsed binary packs and onSuccessString gets text messages. onFailure gets
	 * socket errors or a command that ran out of retries, and onClose gets the close code and
	 * reason.
	 */
	public static interface Callback<T> {
		public void onSuccess(T dataPack);

		public void onSuccessString(String msg);

		public void onFailure(Throwable exception);

		public void onClose(int closeCode, String reason);
	}

	public static final byte CMD_TYPE_BYTES_PACK = -12;
	// 应答包命令类
	public static final byte CMD_TYPE_ANSWER = -11;
	public static final byte CMD_TYPE_STREAM_PACK = -13;

	public static final byte CMD_TYPE_UnSUBSCRIBE = -14;

	public static final byte CMD_TYPE_SUBSCRIBE = -15;
	// 补丁包命令类
	public static final byte CMD_TYPE_STREAM_PACK_PATCH = -10;

	public static class BytesCommand extends WebCommand {

		@Override
		protected void buildCommand(BytesReader reader) {
			// Keeps every byte from the reader's current position to its end as the payload, so
			// the constructor's bytes are sent unchanged after the header.
			data = reader.readBytes(reader.getIndex(), reader.getBytesLenght() - reader.getIndex());
		}

		@Override
		public WebDataPack executeOnServer(String name, WebCommand cmd) {
			return null;
		}

		public BytesCommand(byte[] bytes, boolean needAck) {
			super(bytes);
			this.needAck = needAck;
		}

		@Override
		public byte[] toBytes() {
			BytesWriter buffer = new BytesWriter();
			writeHeader(buffer);
			buffer.writeBytes(getData());
			return buffer.toBytes();
		}

		private static byte cmdType = CMD_TYPE_BYTES_PACK;

		@Override
		public byte getCmdType() {
			return cmdType;
		}

	}

	public static class Subscribe extends WebCommand {

		@Override
		protected void buildCommand(BytesReader reader) {

		}

		@Override
		public WebDataPack executeOnServer(String name, WebCommand cmd) {
			return null;
		}

		public Subscribe(String str, boolean needAck) {
			super(str.getBytes());
			this.needAck = needAck;
		}

		@Override
		public byte getCmdType() {
			return CMD_TYPE_SUBSCRIBE;
		}
	}

	public static class UnSubscribe extends WebCommand {

		@Override
		protected void buildCommand(BytesReader reader) {

		}

		@Override
		public WebDataPack executeOnServer(String name, WebCommand cmd) {
			return null;
		}

		public UnSubscribe(String str, boolean needAck) {
			super(str.getBytes());
			this.needAck = needAck;
		}

		@Override
		public byte getCmdType() {
			return CMD_TYPE_UnSUBSCRIBE;
		}
	}

	public static class StreamCommand extends WebCommand {

		private long recordId;

		private int timeIndex;

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof StreamCommand) {
				StreamCommand rhs = (StreamCommand) obj;
				// Only recordId and timeIndex are compared, so two commands for the same record
				// and time are equal whatever their payloads.
				return (recordId == rhs.recordId && this.timeIndex == rhs.getTimeIndex());
			}
			return false;
		}

		@Override
		protected void buildCommand(BytesReader reader) {
			// Reads in the order toBytes writes after the header, so the input must start at
			// recordId; a full frame needs its three header bytes removed first, as
			// WebDataPack(byte[]) does. These fields have no initializers, so values set here
			// during the super constructor are kept afterwards.
			recordId = reader.readLong();
			timeIndex = reader.readInt();
			this.data = reader.readBytes(reader.getIndex(), reader.getBytesLenght() - reader.getIndex());
		}

		public StreamCommand(long recordId, int time, byte[] data, boolean needAck) {
			super(null);
			this.timeIndex = time;
			this.recordId = recordId;
			this.data = data;
			this.needAck = needAck;
		}

		public int getTimeIndex() {
			return timeIndex;
		}

		@Override
		public byte[] toBytes() {
			BytesWriter stream = new BytesWriter();
			writeHeader(stream);
			stream.writeLong(recordId);
			stream.writeInt(this.getTimeIndex());
			stream.writeBytes(this.getData());
			return stream.toBytes();
		}

		public StreamCommand(byte[] data) {
			super(data);
		}

		@Override
		public WebDataPack executeOnServer(String mUser, WebCommand cmd) {
			return null;
		}

		private static byte cmdType = CMD_TYPE_STREAM_PACK;

		@Override
		public byte getCmdType() {
			return cmdType;
		}
	}

	public static class StreamPatchCommand extends WebCommand {

		private long recordId;

		private int timeIndex;

		public long getRecordId() {
			return recordId;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof StreamPatchCommand) {
				StreamPatchCommand rhs = (StreamPatchCommand) obj;
				return (recordId == rhs.getRecordId() && this.timeIndex == rhs.getTimeIndex());
			} else {
				// Any object that is not a StreamPatchCommand gets identity comparison, since
				// WebCommand does not override equals.
				return super.equals(obj);
			}
		}

		@Override
		protected void buildCommand(BytesReader reader) {
			recordId = reader.readLong();
			timeIndex = reader.readInt();
			this.data = reader.readBytes(reader.getIndex(), reader.getBytesLenght() - reader.getIndex());
		}

		public StreamPatchCommand(long recordId, int time, byte[] data, boolean needAck) {
			super(null);
			this.timeIndex = time;
			this.recordId = recordId;
			this.data = data;
			this.needAck = needAck;
		}

		public int getTimeIndex() {
			return timeIndex;
		}

		@Override
		public byte[] toBytes() {
			BytesWriter stream = new BytesWriter();
			writeHeader(stream);
			stream.writeLong(recordId);
			stream.writeInt(this.getTimeIndex());
			stream.writeBytes(this.getData());
			return stream.toBytes();
		}

		public StreamPatchCommand(byte[] data) {
			super(data);
		}

		@Override
		public WebDataPack executeOnServer(String mUser, WebCommand cmd) {
			return null;
		}

		private static byte cmdType = CMD_TYPE_STREAM_PACK_PATCH;

		@Override
		public byte getCmdType() {
			return cmdType;
		}
	}

	/**
	 * Set by WebSocketStream.send(cmd, cb); the send loop calls it only for commands that need an
	 * ack.
	 */
	Callback<WebDataPack> cb;

	// 系统命令类型
	public static final byte SYS_CMD_TYPE_REPLY_YES = -1;

	public static final byte SYS_CMD_TYPE_REPLY_NO = 0;

	/**
	 * Shared by all commands and threads; as a byte it wraps from 127 to -128, so indexes repeat
	 * after 256 frames.
	 */
	private static byte G_PACK_INDEX = 0;

	byte packIndex = 0;

	public static class WebDataPack {

		private byte[] data;

		private byte cmdType;
		private byte packIndex = 0;

		private boolean ack;

		public WebDataPack(boolean ack, byte packIndex, byte cmdType, byte[] bytes) {
			this.ack = ack;
			this.packIndex = packIndex;
			this.cmdType = cmdType;
			this.data = bytes;
		}

		public byte getCmdType() {
			return cmdType;
		}

		public byte[] getData() {
			return data;
		}

		public byte getPackIndex() {
			return packIndex;
		}

		public boolean isAck() {
			return ack;
		}

		public void setCmdType(byte cmdType) {
			this.cmdType = cmdType;
		}

		public byte[] toBytes() {
			BytesWriter buffer = new BytesWriter();
			// Writes the same header layout as writeHeader, but reuses the stored packIndex
			// instead of drawing a new one.
			buffer.writeByte(ack ? SYS_CMD_TYPE_REPLY_YES : SYS_CMD_TYPE_REPLY_NO);
			buffer.writeByte(packIndex);
			buffer.writeByte(cmdType);
			buffer.writeBytes(data);
			return buffer.toBytes();
		}

		/**
		 * Needs at least three bytes; shorter input throws ArrayIndexOutOfBoundsException, and
		 * exactly three gives an empty payload. Any first byte other than -1 reads as no ack.
		 */
		public WebDataPack(byte[] bytes) {
			ack = bytes[0] == -1;
			packIndex = bytes[1];
			cmdType = bytes[2];
			data = new byte[bytes.length - 3];
			System.arraycopy(bytes, 3, data, 0, data.length);
		}
	}

	boolean needAck = false;

	public boolean isNeedAck() {
		return needAck;
	}

	protected byte[] data;

	public byte[] getData() {
		return data;
	}

	protected abstract void buildCommand(BytesReader reader);

	public abstract WebDataPack executeOnServer(String mUser, WebCommand cmd);

	public abstract byte getCmdType();

	byte getPackIndex() {
		return packIndex;
	}

	void writeHeader(BytesWriter stream) {
		// Each call takes the next global index, so serializing the same command again, as each
		// retry does, gives it a new packIndex: with G_PACK_INDEX at 5 the first call writes 5 and
		// the second 6.
		this.packIndex = G_PACK_INDEX++;
		if (isNeedAck()) {
			stream.writeByte(SYS_CMD_TYPE_REPLY_YES);
		} else {
			stream.writeByte(SYS_CMD_TYPE_REPLY_NO);
		}
		stream.writeByte(this.getPackIndex());
		stream.writeByte(this.getCmdType());
	}

	public byte[] toBytes() {
		BytesWriter stream = new BytesWriter();
		writeHeader(stream);
		stream.writeBytes(this.getData());
		return stream.toBytes();
	}

	/**
	 * Parses only when bytes are given. This runs before subclass field initializers and
	 * constructor bodies, so buildCommand cannot rely on state they set.
	 */
	public WebCommand(byte[] data) {
		if (data != null) {
			buildCommand(new BytesReader(data));
		}
	}

}
