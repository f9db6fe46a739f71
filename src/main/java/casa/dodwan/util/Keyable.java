/*
 * Declares one method through which an implementing object supplies its own key of the given type.
 */
package casa.dodwan.util;

public interface Keyable<KEY_TYPE> 
{
   // ==================================================================
   // Other Methods
   // ==================================================================

   public KEY_TYPE getKey ( );
}
