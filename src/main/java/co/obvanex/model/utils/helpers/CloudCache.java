/*
 * Holds four static tables, shared by all callers, that map a company name to a stored combo list
 * string; getCache returns null for a name that isCached does not find, and cache stores or
 * replaces the list for a name.
 */
package co.obvanex.model.utils.helpers;

import java.util.Hashtable;

/**
 * Shared caches keyed by company name; each table starts empty, and isCached
 * treats null as empty.
 */
public class CloudCache {
    public static Hashtable<String, String> VENDOR_COMBO_LIST_CACHE = new Hashtable<String, String>();
    public static Hashtable<String, String> SITE_COMBO_LIST_CACHE = new Hashtable<String, String>();
    public static Hashtable<String, String> CATEGORY_COMBO_LIST_CACHE = new Hashtable<String, String>();
    public static Hashtable<String, String> HOTKEY_COMBO_LIST_CACHE = new Hashtable<String, String>();


    /**
     * A null company name throws NullPointerException here, since Hashtable does not accept null
     * keys.
     */
    public static boolean isCached(Hashtable<String, String> cache, String companyName) {
        if (cache == null) {
            return false;
        }

        if (cache.containsKey(companyName)) {
            return true;
        }

        return false;

    }

    /**
     * A null result means either no entry for the name or a null table.
     */
    public static String getCache(Hashtable<String, String> cache, String companyName) {
        if (!CloudCache.isCached(cache, companyName)) {
            return null;
        }

        return cache.get(companyName);
    }

    public static void cache(Hashtable<String, String> cache, String companyName, String comboList) {
        if (cache == null) {
            cache = new Hashtable<String, String>();
        }
        cache.put(companyName, comboList);
    }
}
