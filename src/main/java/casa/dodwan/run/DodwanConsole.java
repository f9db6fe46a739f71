/*
 * Provides a text console for a Dodwan node. It mounts the consoles of the transmission, cache,
 * gossiping, pub/sub and queue services under short prefixes. Its own commands are matched by
 * prefix and mostly forward to the node's lifecycle methods, to Logger or to LogManagement.
 * Anything it does not recognise goes to the base Console.
 */
package casa.dodwan.run;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.Logger;
import casa.dodwan.util.SystemEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;

public class DodwanConsole extends Console {

  public Dodwan dodwan_;

  /**
   * Reads the node's service fields, so it must be built after Dodwan.init has created them.
   */
  public DodwanConsole(Dodwan dodwan) {
    dodwan_ = dodwan;
    prompt_ = "% ";
    addSubConsole("t", "[t]ransmission", dodwan_.transmissionService.console());
    addSubConsole("ca", "[ca]che", dodwan_.cacheService.console());
    addSubConsole("g", "[g]ossiping", dodwan_.gossipingService.console());
    addSubConsole("ps", "[ps]", dodwan_.pubSubService.console());
    addSubConsole("q", "[q]", dodwan_.queueService.console());
  }

  @Override
  public void help(String prefix, PrintStream out) {
    out.println(prefix + "[su]spend / [resu]me\n" +
                prefix + "[on]line / [off]line\n" +
                prefix + "[n]ame\n" +
                prefix + "[c]learLogFiles\n" +
                prefix + "[u]ploadLogFiles [hostname] [port]\n" +
                prefix + "[req]uestLog <-h host> <-p pattern> <-l hh:mm:ss>\n" +
                prefix + "[rese]tLogger <fname>\n" +
                prefix + "[l]og <string>\n" +
                prefix + "[st]atus\n" +
                prefix + "[shutdown]\n");
    subHelp(prefix, out);
  }

  @Override
  public void processCommand(String[] command, BufferedReader in, PrintStream out) {
    // A command takes the first branch whose prefix it starts with. An abbreviation shorter than
    // that prefix (such as "c" or "s") falls through to the base console, and "shutdown" must be
    // spelled out in full.
    if (command[0].startsWith("on")) {
      online(command, out);
    }
    else if (command[0].startsWith("off")) {
      offline(command, out);
    }
    else if (command[0].startsWith("cl")) {
      clearLogFiles(command, out);
    }
    else if (command[0].startsWith("l")) {
      log(command, out);
    }
    else if (command[0].startsWith("n")) {
      out.println(SystemEnvironment.host);
    }
    else if (command[0].startsWith("su")) {
      suspend(command, out);
    }
    else if (command[0].startsWith("req")) {
      requestLog(command, out);
    }
    else if (command[0].startsWith("resu")) {
      resume(command, out);
    }
    else if (command[0].startsWith("rese")) {
      resetLogger(command, out);
    }
    else if (command[0].startsWith("st")) {
      status(command, out);
    }
    else if (command[0].startsWith("u")) {
      uploadLogFiles(command, out);
    }
    else if (command[0].startsWith("shutdown")) {
      shutdown(command, out);
    }
    else {
      super.processCommand(command, in, out);
    }
  }

  /**
   * Needs -h host and -p pattern. -l is optional and defaults to 5*60*1000 = 300000, five minutes
   * in milliseconds. For an exception other than a parsing one, the error is printed and the
   * request is still sent with the values gathered so far.
   */
  public void requestLog(String[] args, PrintStream out) {
    String host = args[1];
    String pattern = args[2];
    long period = 5 * 60 * 1000;
    try {
      try {
        host = ArgumentParsing.searchString("-h", args);
        pattern = ArgumentParsing.searchString("-p", args);
      }
      catch (ArgumentNotFoundException e) {
        Command.missingArgument(e);
        return;
      }
      try {
        period = ArgumentParsing.search_hh_mm_ss("-l", args);
      } catch (ArgumentNotFoundException e) { }
    }
    catch (ArgumentParsingException e) {
      Command.parsingException(e);
      return;
    }
    catch (Exception e) {
      out.println(e);
    }
    dodwan_.logManagement.sendRequest(host, pattern, period);
  }
  
  /**
   * Takes no arguments; any extra word prints help instead of resuming.
   */
  public void resume(String[] command, PrintStream out) {
    if (command.length != 1) {
      help("", out);
      return;
    }
    dodwan_.resume();
  }
  
  /**
   * Takes no arguments; any extra word prints help instead of suspending.
   */
  public void suspend(String[] command, PrintStream out) {
    if (command.length != 1) {
      help("", out);
      return;
    }
    dodwan_.suspend();
  }

  /**
   * Takes no arguments; any extra word prints help instead of going online.
   */
  public void online(String[] command, PrintStream out) {
    if (command.length != 1) {
      help("", out);
      return;
    }
    dodwan_.online();
  }

  /**
   * Unlike online, extra arguments are ignored here.
   */
  public void offline(String[] command, PrintStream out) {
    dodwan_.offline();
  }

  /**
   * Joins the words after the command, each followed by a space, so "l hello world" logs "hello
   * world ".
   */
  public void log(String[] command, PrintStream out) {
    if (command.length <= 1) {
      help("", out);
      return;
    }
    String s = "";
    for (int i = 1; i < command.length; i++) {
      s += command[i] + " ";
    }
    Logger.log("dodwan", s);
  }

  /**
   * Reports only the online flag; a suspended node also shows as offline.
   */
  public void status(String[] command, PrintStream out) {
    out.println("DoDWAN is " + (dodwan_.isOnline() ? "online" : "offline"));
  }
  
  public void clearLogFiles(String[] command, PrintStream out) {
    if (command.length != 1) {
      help("", out);
      return;
    }
    out.println("Clearing log files");
    Logger.clear(new File(DodwanEnvironment.getInstance().directory, "log"));
  }
  
  /**
   * Needs exactly a host and a port. A non-numeric port makes Integer.parseInt throw out of
   * processCommand.
   */
  public void uploadLogFiles(String[] command, PrintStream out) {
    if (command.length != 3) {
      help("", out);
      return;
    }
    String host = command[1];
    int port = Integer.parseInt(command[2]);
    InetSocketAddress sockAddr = new InetSocketAddress(host, port);
    out.println("Uploading log files to " + sockAddr);
    Logger.upload(new File(DodwanEnvironment.getInstance().directory, "log"), sockAddr);
  }
  
  /**
   * With no argument the file name has no prefix; one argument becomes the file name prefix.
   */
  public void resetLogger(String[] command, PrintStream out) {
    if (command.length > 2) {
      help("", out);
      return;
    }
    out.println("Resetting logger");
    if (command.length == 1) {
      Dodwan.resetLogger();
    }
    else {
      Dodwan.resetLogger(command[1]);
    }
  }
  
  /**
   * Wakes main, which releases the instance lock and exits the process.
   */
  public void shutdown(String[] command, PrintStream out) {
    if (command.length != 1) {
      help("", out);
      return;
    }
    dodwan_.doNotify();
  }
  
}
