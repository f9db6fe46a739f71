/*
 * Relays each MyDetailsListener event unchanged to every listener returned by getListeners, in
 * that collection's order.
 */
package casa.dodwanapp.contacts;

import casa.dodwan.util.Listenable;

import java.util.Set;

public class MyDetailsDispatcher 
	extends Listenable<MyDetailsListener>
	implements MyDetailsListener{


	@Override
	public void myUidUpdated(String uid){
		for (MyDetailsListener l:getListeners())
			l.myUidUpdated(uid);
	}

	@Override
	public void myGidsUpdated(Set<String> groups){
		for (MyDetailsListener l:getListeners())
			l.myGidsUpdated(groups);
	}
	

}
