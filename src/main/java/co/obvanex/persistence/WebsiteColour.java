/*
 * Maps the website_colour table for the generic persistence layer: the constructor registers its
 * name, id generator, four columns with matching labels and the website_colour_id key with the
 * base class.
 */
package co.obvanex.persistence;

/**
 * <p>Title: WebsiteColour</p>
 */
public class WebsiteColour extends AbstractPersistenceObject {
  // Constants
  public static final String TABLE_NAME = "website_colour";
  public static final String ID_GENERATOR_NAME = "gen_website_colour_id";

  public static final String WEBSITE_COLOUR_ID = "website_colour_id";
  public static final String WEBSITE_ID = "website_id";
  public static final String OBJECT_TO_COLOUR_DOMAIN_ID = "object_to_colour_domain_id";
  public static final String COLOUR = "colour";

  /**
   * Constructor
   */
  public WebsiteColour(PersistenceManager persistenceManager) throws Exception {
    super(persistenceManager);

    setTableName(TABLE_NAME);
    setIDGeneratorName(ID_GENERATOR_NAME);
    // Labels follow the column order one for one, so website_id is labelled WebSite and
    // object_to_colour_domain_id is labelled Component.
    setColumnList(new String[] {
                                 WEBSITE_COLOUR_ID, WEBSITE_ID, OBJECT_TO_COLOUR_DOMAIN_ID,
                    COLOUR
                                 });
    setColumnLabelsList(new String[] {
                        "WebSite Colour Id",
                        "WebSite",
                        "Component",
                        "Colour"
                                     });
    setPrimaryKeyColumnName(WEBSITE_COLOUR_ID);
  }
}
