/*
 * Builds a layered configuration. The default file is loaded, its ${name} references are expanded,
 * and it becomes the defaults layer of confProps_. Next, entries of the user file and then of the
 * JVM system properties are copied on top when the key starts with id and is not listed as
 * immutable. System properties therefore win over the user file, which wins over defaults. Getters
 * read the merged view and fall back to the caller's default. Setters write the merged view and
 * record the key so saveUserConfiguration can write it into the user file.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;

public class ConfigurationProperties
{
  private String      userConfFileName_ = null;
  private Properties  defaultProps_;
  private Properties  userProps_ = null;
  /**
   * Own table holds overrides from the user file, system properties and setters. Its defaults
   * table is defaultProps_, consulted by getProperty when a key has no override.
   */
  private Properties  confProps_;    // default and user props
  /**
   * Keys changed through setters since the last saveUserConfiguration.
   */
  private HashSet<String> modifiedKeys_;  // user props can be modified
  
  public ConfigurationProperties(String id, String defaultConfFileName, String userConfFileName)
  {
    System.out.println("Create ConfigurationProperties("+id+", "+defaultConfFileName+", "+userConfFileName);
    userConfFileName_= userConfFileName;
    
    defaultProps_ = new Properties();
    userProps_ = new Properties();
    modifiedKeys_ = new HashSet<String>();

    // Read default file
    if(defaultConfFileName != null)
    {
      File df = new File(defaultConfFileName);
      // A missing or unreadable default file leaves the defaults empty without failing
      // construction.
      if(df.exists())
        try
        {
          System.out.println("ConfigurationProperties() : Reading default configuration file "+defaultConfFileName);
          FileInputStream fis = new FileInputStream(df);
          defaultProps_.load(fis);
          fis.close();
        }
        catch(Exception e)
        {
          System.out.println("ConfigurationProperties() :  Cannot read default configuration file "+defaultConfFileName);
        }
    }
    replaceVariables(defaultProps_);
    confProps_ = new Properties(defaultProps_);
 
    // At this point confProps_ holds only defaults, so the "immutable" list can come only from the
    // default file. "a.x, a.y" gives the set {"a.x","a.y"} after trimming.
    HashSet<String> immutables = new HashSet<String>();
    String imm = confProps_.getProperty("immutable");
    if(imm != null)
    {
      String []keys = imm.split(",");
      for(int i=0; i < keys.length; i++)
        immutables.add(keys[i].trim());
    }

    // Read user file
    if(userConfFileName != null)
    {
      File uf = new File(userConfFileName);
      if(uf.exists())
      {
        try
        {
          System.out.println("ConfigurationProperties() : Reading user configuration file "+userConfFileName_);
          FileInputStream fis = new FileInputStream(uf);
          // userProps_ keeps every entry of the user file as read, including keys not starting
          // with id. Only the prefixed, mutable ones reach confProps_.
          userProps_.load(fis);
          fis.close();
          complete(confProps_, userProps_, id, immutables);
        }
        catch(Exception e)
        {
          System.out.println("ConfigurationProperties() :  Cannot read user configuration file "+userConfFileName_);
        }
      }
    }

    // Add System properties
    complete(confProps_, System.getProperties(), id, immutables);
  }
  
//  ----------------------------------------------------------------------------

  private void complete(Properties dst, Properties src, String id, HashSet<String> immutables)
  {
    Enumeration keys = src.keys();

    while(keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      // The match is a plain prefix: id "app" accepts "app.port" and also "application".
      if (key.startsWith(id) && !immutables.contains(key))
        dst.setProperty(key, replaceVariables(src.getProperty(key)));
    }
  }
  
//  ----------------------------------------------------------------------------

  private void replaceVariables(Properties props)
  {
    Enumeration keys = props.keys();

    while(keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      props.setProperty(key, replaceVariables(props.getProperty(key)));
    }
  }
  
//  ----------------------------------------------------------------------------

  // Replace each "${name}" with the value of the system property "name", if defined
  private String replaceVariables(String strValue)
  {
    // Each defined ${name} is replaced by the value of system property name. For example,
    // "${user.home}/conf" with user.home set to "/h" gives "/h/conf". Undefined names and "${}"
    // stay as written. An unclosed "${" ends the scan.
    int begIdx = strValue.indexOf("${");
    int endIdx;
    while(begIdx != -1 &&
        (endIdx = strValue.indexOf("}", begIdx+2)) != -1)
    {
      // endIdx two past begIdx means nothing lies between the braces.
      if(begIdx == endIdx-2) // "${}"
        begIdx = strValue.indexOf("${", endIdx);
      else
      {
        String strVal = System.getProperty(strValue.substring(begIdx+2, endIdx));

        if(strVal != null)
        {
          strValue =  strValue.substring(0, begIdx)+ strVal +
            strValue.substring(endIdx+1, strValue.length());
          // The search resumes after the inserted text, so a "${" inside a property value is not
          // expanded again.
          begIdx = strValue.indexOf("${", begIdx+strVal.length());
        }
        else
          begIdx = strValue.indexOf("${", endIdx);
      }
    }    
    return strValue;
  }
  
//  ----------------------------------------------------------------------------
  
  public void saveConfiguration() throws IOException
  {
    if(userConfFileName_ != null)
    {
      System.out.println("ConfigurationProperties()saveConfiguration(): Writing file "+userConfFileName_);
      FileOutputStream fos = new FileOutputStream(userConfFileName_);
 
      // store writes only confProps_'s own entries, not its defaults layer, so default-only keys
      // are not written.
      confProps_.store(fos, null);
    }
  }
  
//  ----------------------------------------------------------------------------
  
  public void saveUserConfiguration() throws IOException
  {
    // Nothing is written unless a setter has changed a key since the last save.
    if(userConfFileName_ != null && !modifiedKeys_.isEmpty())
    {
      System.out.println("ConfigurationProperties().saveUserConfiguration(): Writing file "+userConfFileName_);
      FileOutputStream fos = new FileOutputStream(userConfFileName_);

      // Modified values are merged into the entries read at startup, so the rewritten file keeps
      // user entries outside the id prefix too.
      for(String key : modifiedKeys_)
        userProps_.setProperty(key, confProps_.getProperty(key));
      userProps_.store(fos, null);
      // Clearing makes the next call a no-op until another setter runs.
      modifiedKeys_.clear();
    }
  }

//  ----------------------------------------------------------------------------
    
  public String getString(String key, String defaultValue)
  {
    String s = confProps_.getProperty(key);

    if(s != null)
      return s;
    return defaultValue;
  }

//  ----------------------------------------------------------------------------
    
  public int getInteger(String key, int defaultValue)
  {
    String s = confProps_.getProperty(key);

    // A present but unparsable value such as "12x" falls back to defaultValue.
    if(s != null)
      try { return Integer.parseInt(s); }
      catch(NumberFormatException e){}
    return defaultValue;
  }
  
  /**
   * The suffix is case-insensitive and multiples are binary. "64MB" gives 64*1048576 = 67108864,
   * "512k" gives 524288, "100b" gives 100 and "7" gives 7. "mb" and "kb" are tested before "b"
   * because they also end in "b". The product is not checked: "4096m" is 2^32 and wraps to 0. A
   * parse failure happens before assignment, so defaultValue is kept, as for "64 mb".
   */
  public int getQuantifiedInteger(String key, int defaultValue)
  {
    String s = confProps_.getProperty(key);

    if(s != null)
      try
      {
        s = s.toLowerCase();
        int l = s.length();
        if(s.endsWith("mb"))
        {
          l-=2;
          defaultValue = Integer.parseInt(s.substring(0,l));
          defaultValue *= 1024*1024;
        }
        else if(s.endsWith("m"))
        {
          l-=1;
          defaultValue = Integer.parseInt(s.substring(0,l));
          defaultValue *= 1024*1024;
        }
        else if(s.endsWith("kb"))
        {
          l-=2;
          defaultValue = Integer.parseInt(s.substring(0,l));
          defaultValue *= 1024;
        }
        else if(s.endsWith("k"))
        {
          l-=1;
          defaultValue = Integer.parseInt(s.substring(0,l));
          defaultValue *= 1024;
        }
        else if(s.endsWith("b"))
        {
          l-=1;
          defaultValue = Integer.parseInt(s.substring(0,l));
        }
        else
          defaultValue = Integer.parseInt(s);
      }
      catch(NumberFormatException e){}
    return defaultValue;
  }

//  ----------------------------------------------------------------------------
    
  public long getLong(String key, long defaultValue)
  {
    String s = confProps_.getProperty(key);

    if(s != null)
      try { return Long.parseLong(s); }
      catch(NumberFormatException e){}
    return defaultValue;
  }

//  ----------------------------------------------------------------------------

  public boolean getBoolean(String key, boolean defaultValue)
  {
    String s = confProps_.getProperty(key);

    // parseBoolean never throws. A present value other than "true" in any case yields false, not
    // defaultValue.
    if(s != null)
      try { return Boolean.parseBoolean(s); }
      catch(NumberFormatException e){}
    return defaultValue;
  }

//  ----------------------------------------------------------------------------
  
  public double getDouble(String key, double defaultValue)
  {
    String s = confProps_.getProperty(key);

    if(s != null)
      try { return Double.parseDouble(s); }
      catch(NumberFormatException e){}
    return defaultValue;
  }
  
//  ----------------------------------------------------------------------------

  public void setString(String key, String value)
  {
    // The value goes into confProps_'s own table, shadowing any default. The immutable list is not
    // consulted here.
    confProps_.setProperty(key, value);
    modifiedKeys_.add(key);
  }

  public void setInteger(String key, int value)
  {
    confProps_.setProperty(key, Integer.toString(value));
    modifiedKeys_.add(key);
  }

  public void setLong(String key, long value)
  {
    confProps_.setProperty(key, Long.toString(value));
    modifiedKeys_.add(key);
  }
  
  public void setBoolean(String key, boolean value)
  {
    confProps_.setProperty(key, Boolean.toString(value));
    modifiedKeys_.add(key);
  }

  public void setDouble(String key, double value)
  {
    confProps_.setProperty(key, Double.toString(value));
    modifiedKeys_.add(key);
  }
  
//  ----------------------------------------------------------------------------

  public void dump()
  {
    System.out.println("############# Default Configuration properties :");
    list(defaultProps_);
    System.out.println("############# User Configuration properties :");
    list(userProps_);
    System.out.println("############# Configuration properties :");
    // The third listing shows only confProps_'s own entries, because keys() does not enumerate its
    // defaults table.
    list(confProps_);
  }
//  ----------------------------------------------------------------------------
  private void list(Properties props)
  {
    Enumeration keys = props.keys();

    while(keys.hasMoreElements())
    {
      String key =(String)keys.nextElement();
      String value = props.getProperty(key);
      System.out.println(key+" = "+value);
    }
  }
}
