package casa.dodwan.crypto;

/**
 * Key types stored in key stores.
 *  
 */
public enum KeyType {
	
	/**
	 * UNKNOWN is used for a missing alias and for key kinds the other constants don't cover.
	 */
	SECRET_KEY, PUBLIC_KEY, KEY_PAIR, UNKNOWN; 

}
