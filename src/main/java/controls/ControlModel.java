package controls;

/**
 * One application configuration setting as the settings screen edits it: its id, the category it
 * is listed under, its label and description, and its value as stored. A value the user changed
 * is marked modified, and only modified values are saved as the user's overrides.
 */
public class ControlModel {
	private final String configId;
	private final String label;
	private final String category;
	private String description = "";
	private String value;
	private boolean modified = false;
	private boolean envSpecific = false;

	public ControlModel(String configId, String label, String category, String value) {
		this.configId = configId;
		this.label = label;
		this.category = category;
		this.value = value;
	}

	public String getConfigId() { return configId; }
	public String getLabel() { return label; }
	public String getCategory() { return category; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public boolean isModified() { return modified; }
	public void setModified(boolean modified) { this.modified = modified; }
	public boolean isEnvSpecific() { return envSpecific; }
	public void setEnvSpecific(boolean envSpecific) { this.envSpecific = envSpecific; }
}
