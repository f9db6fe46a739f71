/*
 * Sends whole files over TCP: the sender writes a name header and then the bytes, and closes the
 * connection to mark the end. On the receiving side, run accepts connections until the server
 * socket closes and starts one FileReceiver thread per connection. Each receiver writes the data
 * into the target directory under the received name. main starts a receiver for a given directory
 * and port.
 */
package casa.dodwan.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FileTransfer
{
	File dir_;
	ServerSocket socket_;

	public FileTransfer(int port, File dir)
		throws Exception
	{
		if (! dir.exists())
			dir.mkdirs();

		dir_ = dir;
		socket_ = new ServerSocket(port);
	}

	public void run()
	{
		Socket data = null;
		
		while (! socket_.isClosed())
		{
			try
			{
				data = socket_.accept();
				
				new FileReceiver(data, dir_).start();
			}
			catch (Exception e)
			{
				System.err.println("Transmission failed on socket " + data);
			}
		}
	}

	private static void inToOut(InputStream in, OutputStream out)
	{
		// Copies in 1024-byte chunks until read returns -1 at the end of the stream; any exception
		// ends the copy without being rethrown.
		byte[] buffer = new byte[1024];

		try
		{
			int count = in.read(buffer);

			while (count > 0)
			{
				if (count > 0)
					out.write(buffer, 0, count);

				count = in.read(buffer);
			}
		}
		catch (Exception e)
		{
		}
	}

	public class FileReceiver extends Thread
	{
		private Socket socket;
		private File dir;

		public FileReceiver(Socket socket, File dir)
		{
			this.socket = socket;
			this.dir = dir;
		}

		private void receiveFile(InputStream is, File dir)
			throws Exception
		{
			DataInputStream dis = new DataInputStream(is);

			// The header is a two-byte unsigned length followed by that many name bytes, decoded
			// as ISO-8859-1.
			byte[] b = new byte[dis.readUnsignedShort()];

			dis.readFully(b);

			String filename = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);

			// keep only the last name component so the file stays inside dir
			File file = new File(dir, new File(filename).getName());

			OutputStream os = new FileOutputStream(file);

			inToOut(is, os);

			is.close();

			os.flush();
			os.close();

			System.out.println("Received file " + file);
		}

		@Override
		public void run()
		{
			try
			{
				InputStream input = socket.getInputStream();

				receiveFile(input, dir);
			}
			catch (Exception e)
			{
				System.err.println("Transmission failed on socket " + socket);
			}
		}
	}

	public static void sendFile(File file, InetSocketAddress address)
		throws Exception
	{
		Socket socket = new Socket();
		
		// Gives up if the connection is not made within 2000 ms.
		socket.connect(address, 2000);

		OutputStream oos = socket.getOutputStream();

		FileInputStream is = new FileInputStream(file);

		String fn = file.getName();

		byte[] b = new byte[1024];

		DataBufferizer.writeString(fn, b, 0);

		// Sends 2 plus the name length bytes from the buffer, which is the size of the header that
		// receiveFile reads.
		oos.write(b, 0, 2 + fn.length());

		inToOut(is, oos);

		is.close();
		
		oos.flush();
		// Closing the socket's stream ends the receiver's copy loop.
		oos.close();

		System.out.println("File " + file + " sent to " + address);
	}

	public static void main(String[] args)
		throws Exception
	{
		if (args.length != 2)
		{
			System.err.println("Syntax: FileTransfer [directory] [port]");
			System.exit(1);
		}

		File f = new File(args[0]);
		int port = Integer.parseInt(args[1]);

		FileTransfer fs = new FileTransfer(port, f);
		
		fs.run();
	}
}
