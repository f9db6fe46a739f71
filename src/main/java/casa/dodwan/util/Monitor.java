package casa.dodwan.util;

import casa.dodwan.message.Message;

import java.util.HashMap;

/** outilisé pour le logging du composant monitoring
 *
 */

public class Monitor implements Sink<Message> {
  /**
  * 
  * Le nom du monitor
  */

  private String name_;
  
  /**
  * 
  * Nb de Messages jusqu'a present
  */

  private int allMessages_;
  /**
  *
  * Nb de messages d'un jeu d'échantillon
  */
  private int stepMessages_;


   // ------------------------------------------------------------------
   // Private
   // ------------------------------------------------------------------

  /**
  * 
  * Associe un nb de messages par type de service (exple : info/msn)
  */

  private HashMap<String,Integer> services_;

  /**
  *
  * Associe un nb de message par type de service, mais accumulé sur différents echantillon
  * jusqu'a ce qu'on vide par getStepServices
  */

  private HashMap<String,Integer> stepServices_;
  

  /**
   *  le composant qui prendra en se(rie les msg
  */
  private Sink<Message> out_;

  /**
   * Without out_, messages are only counted and go no further.
   */
  public Monitor(String name){
    name_=name;
    out_=null;
    allMessages_=0;
    services_=new HashMap<String,Integer>();
    stepServices_=new HashMap<String,Integer>();
  }

  public Monitor(String name,Sink<Message> out){
    name_=name;
    out_=out;
    allMessages_=0;
    services_=new HashMap<String,Integer>();
    stepServices_=new HashMap<String,Integer>();
  }

  public int getAllMessages() {return allMessages_;}

  public String getName() {return name_;}

  /** affiche et renvoie le nb de messages d'un certain type
  */
  public int getServices(String serviceType) {
    int res=0;
    // An unseen type returns 0 and prints nothing.
    if (services_.get(serviceType)!=null) { 
      System.out.println("Monitor : "+serviceType+" "+String.valueOf(services_.get(serviceType)));
      res=services_.get(serviceType).intValue();
    }
    return res;
  }
  
  public int getStepMessages() {return stepMessages_;}

  /** affiche et renvoie le nb de messages passés depuis la derniere fois qu'on a appelé
  * cette fonction pour un certain type
  */
  public int getStepServices(String serviceType) {
    int res=0;
    if (stepServices_.get(serviceType)!=null) { 
      res=stepServices_.get(serviceType).intValue();
      System.out.println("Monitor : "+serviceType+" "+res);
      // Reading a seen type resets its step count and the overall stepMessages_ as well.
      // stepMessages_ therefore counts messages since the last such read of any type.
      stepServices_.put(serviceType,new Integer(0));
      stepMessages_=0;
    }
    return res;
  }

  public String toHtml() {return name_+"masc.util.Monitor : TODO ecrire la méthode";}
  /**routine en charge de recevoir le flux et d'incrementer les stats
  *
  */

  @Override
  public void write(Message m) throws Exception {
    String atype=m.getDescriptor().getServiceType();
    // services_ and stepServices_ always receive the same keys, so the stepServices_ lookup in the
    // else branch never finds a missing key.
    if (!services_.containsKey(atype)){
      services_.put(atype,new Integer(1));
      stepServices_.put(atype,new Integer(1));
    } else {
      int nb=services_.get(atype).intValue()+1;
      services_.put(atype,nb);
      int nbstep=stepServices_.get(atype).intValue()+1;
      stepServices_.put(atype,nbstep);
    }
    allMessages_++;
    stepMessages_++;
    
    // Counting happens before forwarding, so a message is counted even when out_ throws.
    if (out_ != null){out_.write(m);}
  }

}//class
