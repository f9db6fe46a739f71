/*
 * Console for a Textwan service; it adds no commands of its own.
 */
package casa.dodwanapp.textwan;

import casa.dodwan.util.Console;

public class TextwanConsole extends Console {

	private Textwan textwan;
	public TextwanConsole(Textwan textwan) {
		super();
		this.textwan = textwan;
	}

}
