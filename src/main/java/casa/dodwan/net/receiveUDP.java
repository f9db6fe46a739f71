/*
 * Listens for UDP datagrams on a local address and prints the size and sender of each one. The
 * constructor picks the socket kind: a multicast local address gets a MulticastSocket that joins
 * the group, optionally on the interface owning a given address, while any other address gets a
 * plain DatagramSocket bound to it. run then receives forever into one reused packet. main builds
 * both addresses from command-line options and calls run on the calling thread.
 */
package casa.dodwan.net;

import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

public class receiveUDP implements Runnable
{
  private DatagramSocket socket_ = null;
  private byte[] buffer_ = null;
  private DatagramPacket packet_ = null;
  
  public receiveUDP(InetSocketAddress la, InetAddress if_addr) throws Exception 
  {
    InetAddress ipa = la.getAddress();
    System.out.println("LocalAddress "+(ipa instanceof Inet4Address ? "(IPv4) " : "(IPv6) ")+la);
    NetworkInterface ifs = null;
    // An if_addr that belongs to no local interface ends the process with status 1 before any
    // socket is opened.
    if(if_addr != null)
    {
      ifs = NetworkInterface.getByInetAddress(if_addr);
      if(ifs == null)
      {
        System.out.println("Invalid interface address");
        System.exit(1);
      }
      System.out.println("InterfaceAddress "+(if_addr instanceof Inet4Address ? "(IPv4) " : "(IPv6) ")+if_addr);
    }
    
    if(la.getAddress().isMulticastAddress()) 
    {
      // The socket is bound to the port alone, not to the group address; the join below is what
      // makes group traffic arrive, on the default interface when none was given.
      socket_ = new MulticastSocket(la.getPort());
      if(ifs == null)
      {
        ((MulticastSocket)socket_).joinGroup(la.getAddress());
      }
      else
      {
        ((MulticastSocket)socket_).joinGroup(la, ifs);
      }
    } 
    else 
    {
      socket_ = new DatagramSocket(la);
    }
    
    buffer_ = new byte[64500];
    packet_ = new DatagramPacket(buffer_,buffer_.length);
  }
  
  public void run() 
  {
    // Never returns; a failed receive is printed and the loop goes on.
    for(;;) 
    {
      try 
      {
        socket_.receive(packet_);
        System.out.println("<- ["+packet_.getLength()+"] "+packet_.getSocketAddress());
      } 
      catch(Exception e) 
      {
        System.err.println(e);
      }
    }
  }

  public static void help()
  {
    System.out.println("\n"+
                       "Syntax: receiveUDP [-la address] [-lp port] {-if address}\n"+
                       "\n"+
                       "Default: la   = 0.0.0.0\n"+
                       "         lp   = 8000\n");
  }
  
  public static void main(String[] args) throws Exception 
  {  
    if(ArgumentParsing.searchIndex("-h",args) != -1)
    {
      help();
      System.exit(0);
    }
    
    String la = "0.0.0.0";
    int    lp = 8000;
    String if_ = null;
    
    try 
    {
      // Each option is looked up on its own and a missing one keeps its default; only a value that
      // fails to parse stops the program with status 1.
      try { la = ArgumentParsing.searchString("-la",args); } catch(ArgumentNotFoundException _e) {}
      try { lp = ArgumentParsing.searchInt("-lp",args);    } catch(ArgumentNotFoundException _e) {}
      try { if_ = ArgumentParsing.searchString("-if",args);} catch(ArgumentNotFoundException _e) {}
    } 
    catch (ArgumentParsingException _e) 
    {
      Command.parsingException(_e);
      System.exit(1);
    }
    
    InetSocketAddress local_a = new InetSocketAddress(la,lp);
    InetAddress if_a = (if_ != null ? InetAddress.getByName(if_) : null);
    
    (new receiveUDP(local_a,if_a)).run();

  }
  
}
