package app.flow;

import app.definition.Pair2;

/**
 * Data for one menu entry. MenuAction treats description and voiceCommand as formula sources.
 */
public class MenuItem2 {

    /**
     * The display text of this menu item.
     */
    public String description;

    /**
     * The voice command used to select this menu item.
     */
    public String voiceCommand;

    /**
     * The name of the item to transfer control to.
     */
    public Pair2 nextConnector;

    /**
	* An optional hint for this item.
	*/
    public String hint = "";

    /**
     * Constructor to initialize the object.
     */
    public MenuItem2() {
    }

    /**
	* Gets the ID of the next action item.
	* 
	* @return The Id of the next action item.
	*/
	public String getNextId() {
		// Returns the empty string when no connector is set, the same as the menu's own
		// connectors.
		return this.nextConnector == null ? "" : this.nextConnector.label;
	}

    /**
	* Constructor to initialize the class.
	* 
	* @param description
	*            Display text of the item.
	* @param voiceCommand
	*            Voice command used to select the menu item.
	* @param connector
	*            Name of the item to transfer control to.
	*/
	public MenuItem2(String description, String voiceCommand, Pair2 connector) {
		this.description = description;
		this.voiceCommand = voiceCommand;
		this.nextConnector = connector;
	}
}
