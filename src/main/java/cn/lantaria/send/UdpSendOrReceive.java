/*
 * Wraps a DatagramSocket to send a byte message to a host and port and, optionally, to wait for
 * one reply decoded as GB2312 text. The no-argument send and sendForReceive use the fields set by
 * the four-argument constructor, while the overloads with parameters use only their arguments. The
 * overload sendForReceive with parameters closes the socket it is given when it returns or throws;
 * the no-argument version leaves the socket open until close.
 */
package cn.lantaria.send;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * UDP发送工具
 */
public class UdpSendOrReceive{
    /**
     * UDP Socket 通信
     */
	private DatagramSocket socket;
    /**
     * 目标地址
     */
	private String address;
    /**
     * 目标端口
     */
	private int port;
	/**
     * 发送消息
     */
	private byte[] msg;

	/**
	 * Leaves every field unset; only the overloads that take their own socket and the null-guarded
	 * methods work then.
	 */
	public UdpSendOrReceive(){}

	public UdpSendOrReceive(DatagramSocket socket, String address, int port,
			byte[] msg) {
		this.socket = socket;
		this.address = address;
		this.port = port;
		this.msg = msg;
	}

	/**
	 * Enough for receive, timeout and local-address calls, since no target or message is stored.
	 */
	public UdpSendOrReceive(DatagramSocket socket) {
		this.socket = socket;
	}

	/**
	 * 发送UDP消息
	 * @param socket
	 * @param address
	 * @param port
	 * @param msg
	 * @return 本地端口号
	 * @throws IOException
	 */
	public int send(DatagramSocket socket, String address, int port, byte[] msg)
			throws IOException {
		// getByName resolves a host name or a literal IP, may block on DNS lookup, and throws
		// UnknownHostException, which is an IOException.
		DatagramPacket pack = new DatagramPacket(msg, msg.length,
				InetAddress.getByName(address), port);

		socket.send(pack);
		// Returns the socket's local port so a caller can wait for replies on that same port.
		return socket.getLocalPort();
	}

	/**
	 * 发送UDP消息
	 * @throws IOException
	 */
	public void send() throws IOException {
		DatagramPacket pack = new DatagramPacket(msg, msg.length,
				InetAddress.getByName(address), port);
		socket.send(pack);
		System.out.println("Udp___IP:" + socket.getLocalAddress());
		System.out.println("Udp___Port:" + socket.getLocalPort());
	}

	/**
	 * 设置超时时间
	 * @param time
	 */
	public void setSoTimeOut(int time) {
		try {
			if (socket != null) {
				// A timeout of 0 waits forever; a positive value makes receive throw
				// SocketTimeoutException after that many milliseconds. A null socket is skipped.
				socket.setSoTimeout(time);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 接收消息
	 * @return string
	 * @throws IOException
	 */
	public String receive() throws IOException {
		// Blocks until a datagram arrives or the timeout expires; a datagram longer than 1024
		// bytes is cut to its first 1024 bytes.
		byte[] msgByte = new byte[1024];
		DatagramPacket packet = new DatagramPacket(msgByte, msgByte.length);
		socket.receive(packet);
		// Decodes only getLength() bytes, e.g. a 4-byte reply holding two GB2312 characters
		// becomes a 2-character string.
		return new String(packet.getData(), 0, packet.getLength(), "GB2312");
	}

	/**
	 * 发送并接收Udp消息
	 * @param socket
	 * @param address
	 * @param port
	 * @param msg
	 * @throws IOException
	 */
	public String sendForReceive(DatagramSocket socket, String address,
			int port, byte[] msg) throws IOException {
		byte[] msgByte = new byte[1024];
		try {
			DatagramPacket pack = new DatagramPacket(msg, msg.length,
					InetAddress.getByName(address), port);
			DatagramPacket packet = new DatagramPacket(msgByte, msgByte.length);
			// Set before sending, so the wait for the reply lasts at most 10 seconds before
			// SocketTimeoutException.
			socket.setSoTimeout(10000);
			socket.send(pack);
			socket.receive(packet);
			return new String(packet.getData(), 0, packet.getLength(), "GB2312");
		} finally {
			// Runs on success, on timeout and on any other failure, so the caller's socket is
			// always closed afterwards.
			socket.close();
		}

	}

	/**
	 * 发送并接收UDP消息
	 * @throws IOException
	 */
	public String sendForReceive() throws IOException {
		byte[] msgByte = new byte[1024];
		DatagramPacket pack = new DatagramPacket(msg, msg.length,
				InetAddress.getByName(address), port);
		DatagramPacket packet = new DatagramPacket(msgByte, msgByte.length);
		socket.send(pack);
		// The 10-second timeout stays set on this socket for later receive calls.
		socket.setSoTimeout(10000);
		socket.receive(packet);
		System.out.println("IP:" + socket.getLocalAddress() + "\nPort:"
				+ socket.getLocalPort());
		return new String(packet.getData(), 0, packet.getLength(), "GB2312");
	}

	/**
	 * 获取本地端口号
	 * @return int
	 */
	public int getLocalPort() {
		if (socket != null) {
			return socket.getLocalPort();
		}
		// 0 means no socket is held.
		return 0;
	}

	/**
	 * 获取本地IP地址
	 * @return InetAddress
	 */
	public InetAddress getLocalAddress() {
		if (socket != null) {
			return socket.getLocalAddress();
		}
		return null;
	}

	/**
	 * 关闭Socket
	 */
	public void close() {
		if (socket != null) {
			socket.close();
		}
	}

}
