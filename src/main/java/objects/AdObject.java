package objects;

/**
 * An ad: its icon's path on the ad server, its name and its description.
 */
public class AdObject {
    private String icon, name, description;

    /**
     * Constructor.
     * @param icon The icon's path, relative to the ad server's base URL.
     * @param name The name.
     * @param description The description.
     */
    public AdObject(String icon, String name, String description) {
        this.icon = icon;
        this.name = name;
        this.description = description;
    }

    /** The icon's path, relative to the ad server's base URL. */
    public String getIcon() {
        return icon;
    }

    /** The name. */
    public String getName() {
        return name;
    }

    /** The description. */
    public String getDescription() {
        return description;
    }
}
