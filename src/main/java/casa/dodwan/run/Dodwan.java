/*
 * Runs one DoDWAN node: it builds the cache, environment, transmission, gossiping, pub/sub and
 * queue services, wires them together, enables them and resumes the node so that it runs but stays
 * offline. resume and suspend act on the whole node and its log file. online and offline switch
 * only the network side: transmission, gossiping and, when going online, the cache. main holds the
 * calling thread in doWait until the console's shutdown command calls doNotify.
 */
package casa.dodwan.run;

import casa.dodwan.cache.CacheService;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.gossip.GossipingService;
import casa.dodwan.pubsub.PubSubService;
import casa.dodwan.queue.QueueService;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.ActivityMonitor;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.Environment;
import casa.dodwan.util.LogManagement;
import casa.dodwan.util.Logger;
import casa.dodwan.util.RandomSeed;
import casa.dodwan.util.Service;
import casa.dodwan.util.SimpleLock;
import casa.dodwan.util.StringGenerator;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.TCPConsole;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Dodwan extends Service {
  public CacheService cacheService;
  public Environment environment;
  public GossipingService gossipingService;
  public PubSubService pubSubService;
  public QueueService queueService;
  public TransmissionService transmissionService;
  public LogManagement logManagement;
  /**
   * Created lazily by console(), but init also assigns a fresh console directly once the services
   * exist.
   */
  private Console console_ = null;
  private Object lock_ = new Object();
  /**
   * Starts false, so a node is offline after construction; only online() sets it, and offline()
   * and suspend() clear it.
   */
  private boolean isOnline_ = false;

  public Dodwan() throws Exception{
    DodwanEnvironment env = DodwanEnvironment.getInstance();

    long period = env.activity_period;

    // A period of 0 disables the activity monitor; otherwise it writes to
    // <directory>/log/<host>_activity.log.
    if (period != 0) {
      File f = new File(env.directory, "log");
      String fname = SystemEnvironment.host + "_activity.log";
      File file = new File(f, fname);
      new ActivityMonitor(period, file).start();
    }

    // Opened before init so that init's first Logger.log call already goes to a file.
    resetLogger();
    init(SystemEnvironment.host, env.directory);
  }

  public static void resetLogger() {
    resetLogger(null);
  }
  
  /**
   * The name is [prefix_]host_yyyy-MM-dd-HH-mm.log in the node's log directory; with minute
   * resolution, two resets within the same minute produce the same file name.
   */
  public static void resetLogger(String prefix) {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.ENGLISH);
    String fname = (prefix == null ? "" : (prefix + "_")) + SystemEnvironment.host
      + "_" + fmt.format(System.currentTimeMillis()) + ".log";
    File f = new File(DodwanEnvironment.getInstance().directory, "log");
    File file = new File(f, fname);
    Logger.enable(file, true, SystemEnvironment.host);
    System.out.println("Now logging in file " + file);
  }
  
  @Override
  public Console console() {
    if( console_ == null ) {
      console_ = new DodwanConsole(this);
    }
    return console_;
  }

  
  
  /**
   * Services are built in dependency order, and gossiping is added as a dispatcher sink before
   * transmission is enabled. The node is then resumed but online() is not called, so transmission,
   * cache and gossiping stay unresumed.
   */
  private void init(String host, File dir) throws Exception{
    Logger.log("dodwan", "seed=" + RandomSeed.getSeed());
    
    StringGenerator.setSeed(host);
    
    cacheService = new CacheService(dir == null ? null : new File(dir, "cache"));
    environment = new Environment();
    transmissionService = new TransmissionService(environment);
    gossipingService = new GossipingService(transmissionService, cacheService.cache, environment);
    transmissionService.dispatcher.addSink(gossipingService);
    pubSubService = new PubSubService(cacheService, gossipingService, dir == null ? null : new File(dir, "pubsub"));
    queueService = new QueueService(pubSubService, dir == null ? null : new File(dir, "queue"));
    transmissionService.enable();
    cacheService.enable();
    gossipingService.enable();
    pubSubService.enable();
    enable();
    console_ = new DodwanConsole(this);
    resume();
    logManagement = new LogManagement(this, new File(dir, "log"));
  }

  @Override
  public void resume() {
    // Reopens a log file when an earlier suspend() disabled the logger, then resumes only pub/sub;
    // the network side waits for online().
    if (verbosity.isEnabled()) {
      System.out.println("Dodwan.resume()");
    }
    super.resume();
    if (!Logger.isEnabled()) {
      resetLogger();
    }
    Logger.log("dodwan", "resume");
    pubSubService.resume();
  }
  
  @Override
  public void suspend() {
    if (verbosity.isEnabled()) {
      System.out.println("Dodwan.suspend()");
    }
    super.suspend();
    pubSubService.suspend();
    gossipingService.suspend();
    cacheService.suspend();
    transmissionService.suspend();
    environment.clearPeers();
    isOnline_ = false;
    if (Logger.isEnabled()) {
      Logger.log("dodwan", "suspend");
      Logger.disable();
    }
  }

  public boolean isOnline() {
    return isOnline_;
  }
  
  /**
   * Repeated calls are ignored. Transmission is resumed first, with a 200 ms pause before cache
   * and gossiping; an interrupted sleep is ignored.
   */
  public void online() {
    if (isOnline_) {
      return;
    }
    if (verbosity.isEnabled()) {
      System.out.println("Dodwan.online()");
    }
    Logger.log("dodwan", "online");
    transmissionService.resume();
    try {
      Thread.sleep(200);
    } catch (Exception e) { }
    cacheService.resume();
    gossipingService.resume();
    isOnline_ = true;
  }
  
  /**
   * Unlike suspend(), this leaves the cache and pub/sub running and keeps the logger enabled.
   */
  public void offline() {
    if (!isOnline_) {
      return;
    }
    if (verbosity.isEnabled()) {
      System.out.println("Dodwan.offline()");
    }
    gossipingService.suspend();
    transmissionService.suspend();
    environment.clearPeers();
    Logger.log("dodwan", "offline");
    isOnline_ = false;
  }

  
  /**
   * Blocks until doNotify is called. An interrupt prints a message and returns early, which lets
   * main go on to exit.
   */
  public void doWait() {
    synchronized (lock_) {
      try {
        lock_.wait();
      } catch (InterruptedException e) {
        System.err.println("Dodwan.doWait() failed");
      }
    }
  }
  
  /**
   * notify wakes a single waiter, which is the main thread blocked in doWait.
   */
  public void doNotify() {
    synchronized (lock_) {
      lock_.notify();
    }
  }

  /**
   * Starts a node, resumed but offline, with its console under "d" on dodwan.console_port; runs
   * until the console's shutdown.
   */
  public static void main(String[] args) throws Exception {
    if (ArgumentParsing.searchIndex("-h", args) != -1) {
      System.out.println("\nSyntax: Dodwan [-h] [-f]  -Dkey=value ...");
      Command.exit(0);
    }
    // -f skips the lock that keeps a second node of the same host from starting.
    boolean no_lock = ArgumentParsing.searchIndex("-f", args) != -1;
    // The lock is only taken without -f, and it is released under the same condition after
    // shutdown.
    if (!no_lock && !SimpleLock.tryLock()) {
      System.out.println("Hmmm! Another DoDWAN instance seems to be running already.");
      System.out.println("Use option -f  if you really want another one.");
      Command.exit(1);
    }
    Dodwan dodwan = new Dodwan();
    new TCPConsole("d", "[d]odwan", dodwan.console(), DodwanEnvironment.getInstance().console_port);
    // Returns once the console's shutdown command calls doNotify.
    dodwan.doWait();
    if (!no_lock) {
      SimpleLock.unlock();
    }
    Command.exit(0);
  }

}
