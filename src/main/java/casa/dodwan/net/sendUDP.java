/*
 * Sends UDP datagrams of random uppercase letters whose first byte carries a checksum of the rest,
 * stepping the length from a minimum to a maximum and repeating each length a set number of times.
 * main reads the options and opens one socket on any free local port, kept in a static field that
 * sendPacket uses for every datagram, so main must set it first.
 */
package casa.dodwan.net;

import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

public class sendUDP extends Command
{
  private static DatagramSocket socket_ = null;
  
  private static Random random_ = new Random(System.currentTimeMillis());
  
  /**
   * Sums the bytes into a byte, wrapping on overflow: 'A' (65) plus 'B' (66) is 131, stored as
   * -125.
   */
  private static byte checksum(byte[] _data, int _offset, int _length)
  {
    byte checksum = 0;
    for(int i = _offset; i < _offset+_length; i++) checksum += _data[i];
    return checksum;
  }
  
  /**
   * Byte 0 is written last so the checksum covers only the random bytes 1 to length-1; the array
   * needs at least one element.
   */
  private static void randomize(byte[] _data)
  {
    for(int i = 1; i < _data.length; i++) _data[i] = (byte)('A'+random_.nextInt(26));
    _data[0] = checksum(_data,1,_data.length-1);
  }
  
  public static void sendPacket(int _length, InetAddress _a, int _port) throws Exception
  {
    byte[] data = new byte[_length];
    randomize(data);
    DatagramPacket dgram = new DatagramPacket(data,data.length,_a,_port);
    socket_.send(dgram);
    byte checksum = checksum(data,1,_length-1);
    System.out.println("-> Packet sent to "+dgram.getAddress()+":"+dgram.getPort());
    System.out.println("   length= "+_length+", checksum= "+data[0]+" (expected= "+checksum+")");
  }
  
  public static void help()
  {
    System.out.println("\n"+
                       "Syntax: sendUDP [-a address] [-p port] [-r repeat] [-w time]\n"+
                       "                [-min value] [-max value] [-step value]");
  }
  
  public static void main(String[] args) throws Exception
  {  
    if(args.length == 0 || ArgumentParsing.searchIndex("-h",args) != -1)
    {
      help();
      exit(0);
    }
    
    String dotted_address = null;
    int port = 0;
    int repeat = 1;
    int wait = 0;
    int length_min = 1;
    int length_max = 1;
    int length_step = 1;
    try
    {
      // The lookups run in order and the first missing option jumps to missingArgument, so every
      // option must be given.
      dotted_address = ArgumentParsing.searchString("-a",args);
      port           = ArgumentParsing.searchInt("-p",args);
      repeat         = ArgumentParsing.searchInt("-r",args);
      wait           = ArgumentParsing.searchInt("-w",args);
      length_min     = ArgumentParsing.searchInt("-min",args);
      length_max     = ArgumentParsing.searchInt("-max",args);
      length_step    = ArgumentParsing.searchInt("-step",args);
    }
    catch(ArgumentNotFoundException _e) {missingArgument(_e); exit(1);}
    catch(ArgumentParsingException _e) {parsingException(_e); exit(1);}
    
    InetAddress a = InetAddress.getByName(dotted_address);
    socket_ = new DatagramSocket();
    
    // min 10, max 30, step 10 and repeat 2 send six packets, two each of 10, 20 and 30 bytes,
    // sleeping wait milliseconds after each; the step must be positive for the loop to end.
    for(int length = length_min; length <= length_max; length += length_step)
    {
      for(int j = 0; j < repeat; j++)
      {
        sendPacket(length,a,port);
        Thread.sleep(wait);
      }
    }
    socket_.close();
  }
}
