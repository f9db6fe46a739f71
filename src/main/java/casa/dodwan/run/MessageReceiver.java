/*
 * Runs a standalone receiver that subscribes on a DoDWAN node to a descriptor pattern and saves
 * each message delivered to it as a file in a directory. It registers the subscription by sending
 * a "do ps add" console command, either over TCP to the node (-a) or by writing it to a named pipe
 * (-f), and advertises its own listening address. It then accepts connections, handing each one to
 * a ClientHandler thread that decodes a single bundle and writes its payload. The subscription is
 * removed by its key from a shutdown hook, or when the accept loop fails.
 */
package casa.dodwan.run;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.Stream_IO;
import casa.dodwan.net.browseInterfaces;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.DataFormatting;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MessageReceiver extends Thread {

  /**
   * Registered in run(); it withdraws the subscription when the JVM exits.
   */
  private class ShutdownHook extends Thread {

    private MessageReceiver receiver_;

    public ShutdownHook(MessageReceiver receiver) {
      receiver_ = receiver;
    }

    @Override
    public void run() {
      receiver_.removeSubscription();
    }

  }

  private class ClientHandler extends Thread {

    private Socket socket_;
    private File dir_;

    public ClientHandler(Socket socket, File dir) {
      socket_ = socket;
      dir_ = dir;
    }

    /**
     * Each connection carries exactly one bundle, and the socket is closed as soon as the bundle
     * has been read. A receive or decode failure drops the connection without writing anything.
     */
    @Override
    public void run() {

      Descriptor descriptor = null;
      byte[] content = null;

      // reception du message
      try {
        byte[] bundle = Stream_IO.receiveBundle(socket_.getInputStream());
        socket_.close();
        Message msg = bufferizer_.fromBuffer(bundle);
        descriptor = msg.getDescriptor();
        content = msg.getPayload();
      }
      catch (Exception e) {
        System.out.println("Failed to receive message");
        try {
          socket_.close();
        } catch (Exception ee) {
        }
        return;
      }

      String src = descriptor.getAttribute("src");
      String mid = descriptor.getDocumentId();
      String fname = descriptor.getAttribute("file");

      // Messages without a src attribute are not saved.
      if (src == null) {
        System.out.println("Discard: unknown source");
      }
      else {
        System.out.println("Received message " + mid + " from " + src);

        String fullname = null;

        // For example, src "n1" with file "a.txt" gives "n1_a.txt"; without a file attribute the
        // name is "n1_" followed by the document id.
        if (fname == null) {
          fullname = src + "_" + mid;
          System.out.println("This message does not contain a file. Saving in " + fullname);
        }
        else {
          fullname = src + "_" + fname;
          System.out.println("This message contains a file named " + fname + ", saving in " + fullname);
        }

        try {
          // the name comes from the sender; keep the file inside dir_
          File f = new File(dir_, fullname.replace('/', '_').replace(File.separatorChar, '_'));
          // PrintStream(File) truncates an existing file, so a later message with the same name
          // overwrites the earlier one.
          PrintStream out = new PrintStream(f);
          out.write(content);
          out.flush();
          out.close();
        } catch (Exception e) {
          System.out.println("Failed to write " + fullname);
          try {
            socket_.close();
          } catch (Exception ee) {
          }
        }
      }
    }
  }
  private String pattern_;
  private File dir_;
  private ServerSocket server_;
  private MessageBufferizer bufferizer_ = new MessageBufferizer();
  /**
   * When both are set, the TCP address takes precedence over the pipe in sendCommand.
   */
  private InetSocketAddress remoteAddr_ = null;
  private InetSocketAddress localAddr_;
  private String fifo_ = null;
  private String key_;

  public MessageReceiver(String[] args) throws Exception {
    String dirname = null;
    int localPort = 0;

    // help() exits, so construction stops here.
    if (args.length == 0 || args[0].equals("-h")) {
      help();
    }

    try {
      // les arguments non optionnels
      dirname = ArgumentParsing.searchString("-d", args);
      pattern_ = ArgumentParsing.searchString("-p", args);

    } catch (ArgumentNotFoundException e) {
      System.out.println(e);
      System.exit(1);
    } catch (ArgumentParsingException e) {
      System.out.println(e);
      System.exit(1);
    }

    try {
      // les arguments optionnels
      try {
        remoteAddr_ = DataFormatting.toInetSocketAddress(ArgumentParsing.searchString("-a", args));
      } catch (ArgumentNotFoundException e) { }
      try {
        fifo_ = ArgumentParsing.searchString("-f", args);
      } catch (ArgumentNotFoundException e) { }
    } catch (ArgumentParsingException e) {
      System.out.println(e);
      System.exit(1);
    }

    // The subscription command needs somewhere to go, so at least one of -a or -f is required.
    if (fifo_ == null && remoteAddr_ == null) {
      System.out.println("Missing argument: neead at least -a or -f.");
      System.exit(1);
    }
    
    dir_ = new File(dirname);

    if (!dir_.isDirectory()) {
      System.out.println("Invalid directory " + dirname);
      System.exit(1);
    }
    
    // -lp is optional. Port 0 lets the system pick a free port, which is read back so that the
    // subscription advertises the real port.
    try {
      localPort = ArgumentParsing.searchInt("-lp", args);
    } catch (ArgumentNotFoundException e) {
    } catch (ArgumentParsingException e) {
      System.out.println(e);
      System.exit(1);
    }

    server_ = new ServerSocket(localPort);

    if (localPort == 0) {
      localPort = server_.getLocalPort();
    }
    localAddr_ = new InetSocketAddress(browseInterfaces.getInet4Address(), localPort);
    
    System.out.println("Now listening to port #" + localPort);
    System.out.println("Files will be saved in " + dir_);

    // A random key from mr_0 to mr_9999 names this subscription for later removal.
    key_ = "mr_" + ((int) (Math.random() * 10000));


  }
  
  
  
  
  protected void removeSubscription() {
    System.out.println("Removing subscription " + key_ + " for pattern: " + pattern_);
    sendCommand("do ps rem " + key_);
  }
  
  protected void setSubscription() {
    System.out.println("Setting subscription " + key_ + " for pattern: " + pattern_);
    // Yields, for example, "do ps add -k mr_42 -desc <pattern> -a <addr>", with the pattern
    // inserted without quoting.
    sendCommand("do ps add -k " + key_ + " -desc " + pattern_ + " -a " + DataFormatting.toString(localAddr_));
  }

  /**
   * Uses one connection or one pipe write per command; a failure is only printed, never retried.
   */
  private void sendCommand(String command) {
    if (remoteAddr_ != null) {
      try {
        Socket socket = new Socket(remoteAddr_.getAddress(), remoteAddr_.getPort());
        PrintWriter out = new PrintWriter(socket.getOutputStream());
        out.println(command);
        out.flush();
        socket.close();
      } catch (Exception e) {
        System.out.println("Failed to send command to " + remoteAddr_);
      }
    }
    else if (fifo_ != null) {
      try {
        PrintWriter out = new PrintWriter(fifo_);
        out.println(command);
        out.flush();
        out.close();
      } catch (Exception e) {
        System.out.println("Failed to write command in " + fifo_);
      }
    }
  }
  
  
  
  
  
  @Override
  public void run() {

    // The hook is registered before subscribing, so an exit at any later point still removes the
    // subscription.
    Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));

    try {

      setSubscription();
      System.out.println();

      Socket socket;
      // This loop ends only on an exception; the server socket is then closed and the subscription
      // removed.
      while (true) {
        // demande de connection
        socket = server_.accept();
        // creation d'un thread client
        new ClientHandler(socket, dir_).start();

      }
    } catch (Exception e) {
      System.out.println("Closing socket " + server_);
      try {
        server_.close();
      } catch (Exception ee) {
      }
      try {
        removeSubscription();
      } catch (Exception eee) { }
      e.printStackTrace();
    }
  }

  /**
   * Always exits with status 1, even when -h was requested.
   */
  public void help() {
    System.out.println("Syntax: MessageReceiver [-d dir] [-p pattern] [-a  addr|-f fifo] {-lp local port}");
    System.exit(1);
  }

  /**
   * run() is called directly rather than start(), so the accept loop runs on the main thread.
   */
  public static void main(String[] args) throws Exception {
    (new MessageReceiver(args)).run();
  }
}
