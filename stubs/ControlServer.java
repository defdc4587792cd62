/*
 * Stand-in for the control server that commands the robots, which is not rebuilt here. It speaks
 * the client's frames (version byte, 4-byte big-endian payload length, payload) and answers every
 * frame it reads with a frame of the same version and payload, serving several clients at once.
 *
 * Start: java stubs/ControlServer.java PORT
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ControlServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("control server stand-in on " + server.getLocalSocketAddress());
			while (true) {
				Socket client = server.accept();
				new Thread(() -> answer(client)).start();
			}
		}
	}

	private static void answer(Socket client) {
		try (client) {
			DataInputStream in = new DataInputStream(client.getInputStream());
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			while (true) {
				byte version = in.readByte();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				out.writeByte(version);
				out.writeInt(payload.length);
				out.write(payload);
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed
		} catch (IOException e) {
			System.err.println("client dropped: " + e.getMessage());
		}
	}

}
