package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Lookup OIDs
 * - uses a shared PropertySource as lookup table
 * - loads it from the resources or the file system
 */
public class OidResolver {

  /**
   * Access to resource .jar or files.
   */
  private JarResource resources = null;

  /**
   * OID lookup table.
   */
  private static PropertySource oidBundle = null;

  /**
   * Construct OID lookup and set resources.
   * The lookup table is loaded only, if it is not loaded yet.
   * 
   * @param resources resources access class
   * @param language the locale language
   * @param country the locale country
   */
  public OidResolver(JarResource resources, String language, String country) throws AuthException {

    // The table is static, so the first constructor's language and country apply to all later
    // instances.
    this.resources = resources;
    if (null == oidBundle) {
      oidBundle = findBundle(language, country);
    }
    // Throws only when none of the three fallback names could be loaded.
    if (null == oidBundle) {
      throw new AuthException(2, "No OID resource bundle found for " + language + "_" + country);
    }
  }

  /**
   * Find OID lookup bundle for a language and country specific file,
   * if failed fall back to a language specific and then the default filename.
   * Note: first try the local resources then the file system
   * 
   * @param language
   * @param country
   * @return the resource bundle
   */
  private final PropertySource findBundle(String language, String country) {
    PropertySource bundle = null;
    StringBuffer resourceNameBuffer = new StringBuffer();
    // file name language country, or
    resourceNameBuffer.append("seccommerce/pkcs/oid/oid");
    resourceNameBuffer.append("_");
    resourceNameBuffer.append(language);
    resourceNameBuffer.append("_");
    resourceNameBuffer.append(country);
    resourceNameBuffer.append(".properties");
    bundle = loadBundle(resourceNameBuffer.toString());
    if (null == bundle) {
      // file name only language
      resourceNameBuffer.setLength(0);
      resourceNameBuffer.append("seccommerce/pkcs/oid/oid");
      resourceNameBuffer.append("_");
      resourceNameBuffer.append(language);
      resourceNameBuffer.append(".properties");
      bundle = loadBundle(resourceNameBuffer.toString());
      if (null == bundle) {
        // file name default
        resourceNameBuffer.setLength(0);
        resourceNameBuffer.append("seccommerce/pkcs/oid/oid");
        resourceNameBuffer.append(".properties");
        bundle = loadBundle(resourceNameBuffer.toString());
        if (null == bundle) {
          Logger.log("oid property filename not found");
        }
      }
    }
    return bundle;
  }

  /**
   * Load a OID resource bundle from file or from locale resources.
   * First try to get the setting from the resource otherwise from the file system.
   * 
   * @param bundleName name of OID property resource
   * @return OID lookup table
   */
  private final PropertySource loadBundle(String bundleName) {
    PropertySource bundle = null;
    try {
      // The resource archive is preferred, and the file system is tried only when it has no data.
      if (null != resources) {
        // check global resources
        byte[] resourceData = resources.getResource(bundleName);
        if (null != resourceData) {
          bundle = new PropertySource(new ByteArrayInputStream(resourceData));
          Logger.log("load " + bundleName + " from resource OK");
        }
      }
      if (null == bundle) {
        bundle = new PropertySource(bundleName);
      }
    }
    catch (IOException ie) {
      // An I/O failure yields null, so the caller tries the next, less specific name.
      Logger.log(ie);
    }
    return bundle;
  }

  /**
   * @return true, when loaded successfully
   */
  public static boolean isLoaded() {
    return (null != oidBundle);
  }

  /**
   * Resolve OID to a name.
   * The lookup table has be loaded already.
   * 
   * @param oid the OID to resolve
   * @return the corresponding name or the oid parameter, if failed
   */
  public static String lookup(String oid) {
    String val = null;

    // Unknown OIDs and an unloaded table both return the OID itself.
    if (null != oidBundle) {
      val = oidBundle.getProperty(oid);
    }
    if (null == val) {
      val = oid;
    }
    return val;
  }

  /**
   * Look up a property of the lookup table.
   * The lookup table has be loaded already.
   * 
   * @param propName the name of the property
   * @param defVal the value returned, if the property is not set
   * @return the property value, or null, if the lookup table is not loaded
   */
  public static String lookupWithDefault(String propName, String defVal) {
    String val = null;
    // Returns null, not defVal, while the table is not loaded.
    if (null != oidBundle) {
      val = oidBundle.getProperty(propName, defVal);
    }
    return val;
  }

}
