/*
 * Handles text-console commands for the contacts service. The first letter of the first word picks
 * the action, options are read as "-x value" pairs, and each action returns one message line that
 * is printed indented. An unknown letter prints the help text instead. All real work goes to
 * ContactsService; this class only parses input and words the results.
 */
package casa.dodwanapp.contacts;

import casa.dodwan.util.Console;

import java.io.BufferedReader;
import java.io.PrintStream;

public class ContactsConsole extends Console {
  private ContactsService service;

  public ContactsConsole(ContactsService service) {
    this.service = service;
  }

  /**
   * Only the first character is tested, so "u" and "user" select the same action. The help branch
   * leaves result null, so no extra line is printed.
   */
  public void processCommand(String cmds[], BufferedReader in, PrintStream stdout) {
    String cmd = cmds[0];
    String result = null;
    if(cmd.startsWith("u")) {
      result = makeUser(cmds);
    } else if(cmd.startsWith("g")) {
      result = makeGroup(cmds);
    } else if(cmd.startsWith("k")) {
      result = changeGroupKey(cmds);
    } else if(cmd.startsWith("m")) {
      result = changeMyKey();
    } else if(cmd.startsWith("e")) {
      result = exportVCard(cmds);
    } else if(cmd.startsWith("i")) {
      result = importVCard(cmds, in);
    } else if(cmd.startsWith("l")) {
      result = listNames();
    } else {
      help("  ", stdout);
    }    
    if(result != null) {
      stdout.println("  " + result);
    }
  }  

  public void help(String prefix, PrintStream stdout) {
    stdout.println(prefix + "[l]ist names " + "\n" + 
        prefix + "[e]xport vcard <-n full_name> " + "\n" + 
        prefix + "[i]mport vcard <-v vcard> "+ "\n" + 
        prefix + "make[u]ser <-i user_id> <-h host_id> " + "\n" +
        prefix + "make[g]roup <-i group_id> <-s seed> " + "\n" +  
        prefix + "change[k]ey <-i group_id> <-s seed> " + "\n" + 
        prefix + "change[m]ykey " + "\n"); 
  }

  private String makeUser(String cmds[]) {
    String result;
    String uid = parseOption(cmds, "i");
    if(uid == null) {
      result = "User id missing";
    } else {
      String hostId = parseOption(cmds, "h");
      if(hostId == null) {
        result = "User hostid missing";
      } else {
        Contact user = service.makeUser(uid, hostId);
        result = (user != null? "User created (UID=" + user.getUID() + ")": "The user could not be created");
      }
    }
    return result;
  }

  /**
   * A seed above 0 also makes a group key and reports a private group. A missing, zero or negative
   * seed gives a public group.
   */
  private String makeGroup(String cmds[]) {
    String result;
    String gid = parseOption(cmds, "i");
    if(gid == null) {
      result = "Group id missing";
    } else {
      int seed = 0;
      String seedStr = parseOption(cmds, "s");
      if(seedStr != null) {
        // The message is set before parsing so the catch can return it as is.
        result = "Seed must be an integer";
        try {
          seed = Integer.parseInt(seedStr);
        } catch(NumberFormatException nfe) {
          return result;
        }
      }
      Group group = service.makeGroup(gid, seed);
      if(group != null) {
        if(seed > 0) {
          service.makeGroupKey(group, seed);
          result = "Private group created (UID=" + group.getUID() + ")";
        } else {
          result = "Public group created (UID=" + group.getUID() + ")";
        }
      } else {
        result = "The group could not be created";
      }
    }
    return result;
  }

  /**
   * The seed is required here. A false result from the service is reported as a missing group.
   */
  private String changeGroupKey(String cmds[]) {
    String result = null;
    String gid = parseOption(cmds, "i");
    if(gid == null) {
      result = "Group id missing";
    } else {
      String seedStr = parseOption(cmds, "s");
      if(seedStr != null) {     
        result = "Seed must be an integer";
        int seed;
        try {
          seed = Integer.parseInt(seedStr);
        } catch(NumberFormatException nfe) {
          return result;
        }
        boolean success = service.makeGroupKey(gid, seed);
        result = (success? "Private group key changed": "No \"" + gid + "\" group");
      } else {
        result = "Seed missing";
      }
    }
    return result;
  }

  private String changeMyKey() {
    // A false result is reported as a missing profile.
    boolean success = service.changeMyKey();
    return (success? "My key changed": "My profile does not exist");
  }

  private String exportVCard(String cmds[]) {
    String result;
    String fullName = parseOption(cmds, "n");
    if(fullName == null) {
      result = "Fullname missing";
    } else {
      result = service.showVCard(fullName);
      if(result == null) {
        result = "No \"" + fullName + "\" contact";
      }
    }
    return result;
  }

  private String importVCard(String cmds[], BufferedReader in) {
    String result;
    String vcard = parseOption(cmds, "v");
    if(vcard == null) {
      result = "VCard missing";
    } else {
      // The console splits a line into words, so the card's lines after its first follow the
      // command, up to END:VCARD.
      try {
        // Each pass reads the next line and then appends it after CRLF, so the END:VCARD line is
        // included. For example, "-v BEGIN:VCARD" followed by "FN:a" and "END:VCARD" yields
        // "BEGIN:VCARD\r\nFN:a\r\nEND:VCARD".
        for(String line = vcard; in != null && line != null && !line.equalsIgnoreCase("END:VCARD"); vcard += "\r\n" + line)
          line = in.readLine();
      } catch(java.io.IOException e) {
        return e.toString();
      }
      Contact contact = service.parseVCard(vcard);
      if(contact == null) {
        result = "Error while parsing contact";
      } else {
        service.addContact(contact);
        result = "\"" + contact.getFN() + "\" added.";
      }
    }
    return result;
  }  

  private String listNames() {
    StringBuffer sb = new StringBuffer();
    sb.append("Groups:");
    for(String gid : service.getGroupNames()) {
      sb.append(" " + gid);
    }
    sb.append("\nUsers:");
    for(String uid : service.getUserNames()) {
      sb.append(" " + uid);
    }
    return sb.toString();
  }

  /**
   * The scan stops before the last word, so a flag with no value after it gives null, and the
   * first match wins. For example, with "u -i bob -h h1", option "h" gives "h1".
   */
  private String parseOption(String[] cmds, String option) {
    for(int i = 1; i < cmds.length - 1; i++) {
      if(cmds[i].equals("-" + option)) {
        return cmds[++i];
      }
    }
    return null;
  }
}
