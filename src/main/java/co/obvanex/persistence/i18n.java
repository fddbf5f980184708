/*
 * Gives translated strings from one resource bundle, loaded once for the JVM default locale when
 * the class initialises; getInst returns the single eagerly built instance.
 */
package co.obvanex.persistence;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <p>Title: i18n</p>
 */
public class i18n {

  /*
   * Base name of the resource bundle used for translation.
   */
	private static final String BASE_BUNDLE = "co.obvanex.persistence.i18n";

	private ResourceBundle resource_bundle;

  // Singleton
  private static i18n instance = new i18n();

  public static i18n getInst() {
    return instance;
  }

  private i18n() {
    Locale current_locale = Locale.getDefault();
    this.resource_bundle = ResourceBundle.getBundle(BASE_BUNDLE,current_locale);
  }

  public String getString(String propertyName) {
    // ResourceBundle throws MissingResourceException for an absent key.
    return this.resource_bundle.getString(propertyName);
  }


  @Deprecated
  public String getDefaultCountryName() {
    // Reads the default locale at call time, which may differ from the bundle's locale.
    return Locale.getDefault().getDisplayCountry();
  }


}
