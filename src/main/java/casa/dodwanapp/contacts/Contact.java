/*
 * Wraps a VCard as an address-book entry, so every field it reads or writes lives as a vCard
 * element, not as a Java field. getInstance picks Group or User from the card's KIND element, and
 * both constructors settle the uid, which names the contact's .vcf file. Keys are held by the
 * shared CryptoService. save imports a key carried in the card into that store and replaces the
 * card's KEY value with the KEY_MASKED marker. exportVCard writes the real key text back before
 * exporting, and hasKey accepts a masked KEY only when the store holds a key under the uid.
 */
package casa.dodwanapp.contacts;

import casa.dodwan.crypto.CryptoService;
import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.DataBufferizer;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwanapp.vcard.VCard;
import casa.dodwanapp.vcard.VCardElement;
import casa.dodwanapp.vcard.VCardParam;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class Contact implements Serializable, Comparable<Contact> {
  private static final long serialVersionUID = 1L;

  protected static final String UID = "UID";
  protected static final String KIND = "KIND";
  protected static final String FN = "FN";
  protected static final String N = "N";
  protected static final String REV = "REV";
  protected static final String NICKNAME = "NICKNAME";
  protected static final String SORT_AS = "SORT-AS";
  private static final String KEY = "KEY";
  private static final String PHOTO = "PHOTO";

  private static final String MEDIATYPE = "MEDIATYPE";
  private static final String ALIAS = "ALIAS";

  protected static final String VALUE = "VALUE";

  /**
   * PHOTO values are stored as this data URI; getPhoto strips exactly this many leading characters
   * before decoding, without checking the prefix.
   */
  private static final String prePhoto = "data:image/png;base64,";

  private static final String extension = ".vcf";

  //valeur qui sert à repérer une vcard mettant de côte la valeur de la clef
  protected static final String KEY_MASKED = "keystore";

  /**
   * MEDIATYPE parameter attached to every KEY element that setKey writes.
   */
  private static final String mediatype_value = "application/casa-crypto";

  /**
   * Shared by all contacts: the key store behind makeKey, hasKey, exportVCard, saveKey and
   * deleteKey.
   */
  private static CryptoService cryptoService = CryptoService.getInstance();
  /**
   * Time-seeded and used only by makeUID to fill the two sequence bytes of a generated UID.
   */
  private static Random random = new Random(System.currentTimeMillis());

  /**
   * Format of REV values. setRev writes it and getRev parses it back, so both must keep the same
   * pattern.
   */
  private static final DateFormat dateFormat =
      new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSZ");

  protected VCard vcard;
  protected String uid;

  private boolean group;

  /**
   * A KIND value of "group", in any case, gives a Group; any other value, or no KIND element,
   * gives a User.
   */
  public static Contact getInstance(VCard vcard) {
    if(isGroup(vcard))
      return new Group(vcard);
    else
      return new User(vcard);
  }

  /**
   * The uid is generated first because makeUID adds a UID element to the brand-new card; REV is
   * stamped with the creation time.
   */
  protected Contact(String fullName, boolean group) {
    vcard = new VCard();
    uid = makeUID(vcard);
    setFN(fullName);
    setRev(new Date());

    this.group = group;
  }

  /**
   * If the given card has no UID element, makeUID adds one, so the caller's card is modified.
   */
  protected Contact(VCard vcard, boolean group) {
    this.vcard = vcard;
    this.group = group;
    uid = makeUID(vcard);
  }

  /**
   * True only when this card's FN equals the full name built from the configured uid and host.
   */
  public boolean isMe() {
    String fn = ContactsEnvironment.getInstance().getMyFullName();
    return (fn != null ? fn.equals(getFN()) : false);
  }

  public VCard getVCard() {
    return vcard;
  }

  public String getUID() {
    return uid;
  }

  public String getKeyId() {
    // The key id is the uid, because makeDefaultKey and saveKey keep this contact's key under that
    // alias.
    return hasKey()? uid: null;
  }

  public boolean hasPhoto() {
    VCardElement e = vcard.getElement(PHOTO);
    return (e != null);
  }

  /**
   * A KEY element that still holds key text counts as a key. A masked one counts only if the store
   * has the uid alias. A store error is swallowed and gives false.
   */
  public boolean hasKey() {
    VCardElement<?> e = vcard.getElement(KEY);
    if(e != null) {
      if(!e.valueToString().equals(KEY_MASKED)) {
        return true;
      }
      try {
        return cryptoService.containsKey(uid);
      } catch(GeneralSecurityException gse) {}
    }
    return false;
  }

  public void makeDefaultKey() {
    makeKey(uid, 0);
  }

  public void makeDefaultKey(long seed) {
    makeKey(uid, seed);
  }

  /**
   * Groups get a secret key whose text goes into KEY; users get a key pair and only the public
   * half goes into KEY. Either way the store alias is the key argument.
   */
  public void makeKey(String key, long seed) {
    try {
      if(group) {
        if(seed != 0) {
          /* Un seed non nul est combiné au hash de l'uid du groupe. */ 
          seed *= Arrays.hashCode(uid.getBytes());
        }
        cryptoService.makeSecretKey(key, seed);
        setKey(key, cryptoService.secretKeyToString(key));
      } else {
        cryptoService.makeKeyPair(key);
        setKey(key, cryptoService.publicKeyToString(key));
      }
    } catch(Exception e) {
      // Any failure is only printed; the KEY element is left as it was if generation fails before
      // setKey.
      e.printStackTrace();
    }
  }

  /**
   * When KEY is requested and a key exists, the masked value in this card is replaced in memory
   * with the stored key text, so the export carries the real key. The next save masks it again.
   */
  public VCard exportVCard(Collection<String> fields) {
    if(fields.contains(KEY) && hasKey()) {
      try {
        if(group) {
          setKey(uid, cryptoService.secretKeyToString(uid));
        } else {
          setKey(uid, cryptoService.publicKeyToString(uid));
        }
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    return vcard.export(fields);
  }

  /*
   * getters
   */
  public String getNickname() {
    VCardElement<?> element = vcard.getElement(NICKNAME);
    // Falls back to the full name when the card has no NICKNAME.
    return element != null ? element.valueToString() : getFN();
  }

  public String getFN() {
    return vcard.getFN();
  }

  public String getCompoundName() {
    VCardElement<?> element = vcard.getElement(N);
    return element != null ? element.valueToString() : null;
  }

  public String getKey() {
    VCardElement<?> element = vcard.getElement(KEY);
    return element != null ? element.valueToString() : null;
  }

  /**
   * Takes the second component of the N list and returns it only when it is wrapped in brackets
   * around at least one character. For example "[x]" gives "x", while "[]" gives null because its
   * length is not above 2.
   */
  public String getName() {
    VCardElement<?> element = vcard.getElement(N);
    if(element != null) {
      List value = (List) element.getValue();
      if(value.size() > 1) {
        String name = value.get(1).toString();
        if(name.length() > 2 && name.startsWith("[") && name.endsWith("]")) {
          return name.substring(1, name.length() - 1);
        }
      }
    }
    return null;
  }

  public byte[] getPhoto() {
    byte[] photo = null;
    VCardElement<?> element = vcard.getElement(PHOTO);
    if(element != null) {
      String photoStr = element.valueToString();
      photoStr = photoStr.substring(prePhoto.length());

      photo = CryptoService.getInstance().decode(photoStr);
    }
    return photo;
  }

  /**
   * A parse failure is printed and falls through to the epoch default described below.
   */
  public Date getRev() {
    VCardElement<?> element = vcard.getElement(REV);
    if(element != null) {
      String rev = element.valueToString();
      try {
        return dateFormat.parse(rev);
      } catch(ParseException pe) {
        pe.printStackTrace();
      }
    }
    // A card without REV, or one that does not parse, counts as older than any with one.
    return new Date(0);
  }

  public String getValue(String fieldName) {
    VCardElement<?> element = vcard.getElement(fieldName);
    return element != null ? element.valueToString() : null;
  }

  /*
   * setters
   */
  public void setFN(String fullName) {
    if(fullName != null) {
      vcard.setElement(VCardElement.makeElement(FN, fullName));
      vcard.setElement(VCardElement.makeElement(NICKNAME, ContactsUtils.getPseudo(fullName)));
    }
  }

  /**
   * FN is rebuilt from the new nickname and the host part of the current FN, so the two fields
   * stay consistent.
   */
  public void setNickname(String nickname) {
    if(nickname != null) {
      String host = ContactsUtils.getHost(getFN());
      String fn = ContactsUtils.makeFullName(nickname, host);

      vcard.setElement(VCardElement.makeElement(NICKNAME, nickname));
      vcard.setElement(VCardElement.makeElement(FN, fn));
    }
  }

  public void setCompoundName(String name) {
    if(name != null) {
      vcard.setElement(VCardElement.makeElement(N, name));
    } else {
      vcard.removeElement(N);
    }
  }

  /**
   * Puts the name in the second of five N components, so "x" is stored as ";x;;;", which is the
   * slot getName reads. Null removes N.
   */
  public void setName(String name) {
    if(name != null) {
      setCompoundName(";" + name + ";;;");
    } else {
      setCompoundName(null);
    }
  }

  /**
   * Replaces any existing KEY element. The ALIAS parameter records the store alias that saveKey
   * reads back. A null value is ignored.
   */
  public void setKey(String key, String value) {
    if(value != null) {
      VCardElement<?> keyElement = VCardElement.makeElement(KEY, value);
      keyElement.addParam(new VCardParam(MEDIATYPE, mediatype_value));
      keyElement.addParam(new VCardParam(ALIAS, key));
      vcard.setElement(keyElement);
    }
  }

  public void setPhoto(byte[] photo) {
    if(photo != null) {
      String photoStr = prePhoto + CryptoService.getInstance().encode(photo);
      VCardElement<?> photoElement = VCardElement.makeElement(PHOTO, photoStr);
      vcard.setElement(photoElement);
    }
  }

  public void setRev(Date date) {
    VCardElement<?> element = VCardElement.makeElement(REV, dateFormat.format(date));
    // Marks the REV value as a timestamp.
    element.addParam(new VCardParam(VALUE, "timestamp"));
    vcard.setElement(element);
  }

  /**
   * The key is saved and masked first, so the file gets the KEY_MASKED marker instead of the key
   * text.
   */
  public void save(File path) throws IOException {
    if(vcard.getElement(KEY) != null) {
      saveKey();
    }
    File file = contactFile(path);
    vcard.save(new FileWriter(file));
  }

  /**
   * Turns contactFile's IOException into an unchecked IllegalArgumentException for callers that
   * only need the File.
   */
  public File getFile(File path) {
    try {
      return contactFile(path);
    } catch(IOException ioe) {
      throw new IllegalArgumentException(ioe.getMessage(), ioe);
    }
  }

  /**
   * Drops the card's KEY element and the store entry under the uid; failures are only printed.
   */
  public void deleteKey() {
    try {
      vcard.removeElement(KEY);
      cryptoService.removeAlias(uid);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /*
   * private
   */

  private void saveKey() {
    VCardElement<?> keyElement = vcard.getElement(KEY);
    String keyValue = keyElement.valueToString();
    // An already masked value means the key is in the store, so nothing is done.
    if(!keyValue.equals(KEY_MASKED)) {
      String alias = keyElement.getParamValue(ALIAS);
      try {
        // The key text is imported under its ALIAS only if the store lacks that alias, then the
        // card is masked under the uid. If the import throws, the card keeps the unmasked text.
        if(!cryptoService.containsKey(alias)) {
          if(group) {
            cryptoService.parseSecretKey(alias, keyValue);
          } else {
            cryptoService.parsePublicKey(alias, keyValue);
          }
        }
        setKey(uid, KEY_MASKED);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The file is uid.vcf inside path. Its canonical parent must equal the canonical path, so a uid
   * with separators or ".." that would resolve elsewhere gets an IOException.
   */
  private File contactFile(File path) throws IOException {
    File file = new File(path, uid + extension);
    File parent = file.getCanonicalFile().getParentFile();
    if(parent == null || !parent.equals(path.getCanonicalFile())) {
      throw new IOException("Invalid contact file name: " + uid);
    }
    return file;
  }

  /**
   * An existing UID element is used as is. Otherwise a new uid is built from the current time and
   * random bytes, with the host name appended, and added to the card. If the buffer writing fails,
   * null is returned and no UID element is added.
   */
  private String makeUID(VCard vcard) {
    String uid = null;
    VCardElement<?> element = vcard.getElement(UID);
    if(element != null) {
      uid = element.getValue().toString();
    } else {
      try {
        byte[] time = new byte[8];
        DataBufferizer.writeLong(System.currentTimeMillis(), time, 0);
        // Only the low four bits of the first time byte are kept, and then its lowest bit is set.
        time[0] &= 0xF;
        time[0] |= 0x01;

        byte[] seq = new byte[2];
        DataBufferizer.writeShort((short) random.nextInt(), seq, 0);
        // Only the low six bits of the first sequence byte are kept, and then bit 0x10 is set.
        seq[0] &= 0x3F;
        seq[0] |= 0x10;

        StringBuffer uidsb = new StringBuffer();
        // Groups, in order: time bytes 4-7, bytes 2-3, bytes 0-1, then the sequence bytes in
        // swapped order, then the host.
        uidsb.append(DataBufferizer.bufferToString(time, 4, 4) + '-');
        uidsb.append(DataBufferizer.bufferToString(time, 2, 2) + '-');
        uidsb.append(DataBufferizer.bufferToString(time, 0, 2) + '-');
        uidsb.append(DataBufferizer.bufferToString(seq, 1, 1));
        uidsb.append(DataBufferizer.bufferToString(seq, 0, 1));
        uidsb.append('-');
        uidsb.append(SystemEnvironment.host);

        uid = uidsb.toString();
        vcard.addElement(VCardElement.makeElement(UID, uid));
      } catch(BufferAccessException bae) {
        bae.printStackTrace();
      }
    }
    return uid;
  }

  private static boolean isGroup(VCard vcard) {
    VCardElement<?> element = vcard.getElement(KIND);
    return (element != null? element.getValue().toString().equalsIgnoreCase("group"): false);
  }

  /**
   * Builds one element to return and a separate element with the same field and value to store in
   * the card.
   */
  protected VCardElement<?> setElement(String field, String value) {
    VCardElement<?> element = VCardElement.makeElement(field, value);
    vcard.setElement(VCardElement.makeElement(field, value));
    return element;
  }

  /**
   * Orders by nickname alone, so two contacts with the same nickname compare equal and a TreeSet
   * such as the one in getUsers keeps only one of them.
   */
  public int compareTo(Contact contact) {
    return getNickname().compareTo(contact.getNickname());
  }
}
