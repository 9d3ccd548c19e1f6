/*
 * Groups int attribute identifiers as public static final constants on an abstract holder class,
 * so code refers to each one by name rather than by number. Being compile-time constants, these
 * values are inlined by Java into any code that reads them.
 */
package unnamed;

public abstract class AttrResourceIds {

    public static final int alpha = 2130903081;
    public static final int font = 2130903181;
    public static final int fontProviderAuthority = 2130903183;
    public static final int fontProviderCerts = 2130903184;
    public static final int fontProviderFetchStrategy = 2130903185;
    public static final int fontProviderFetchTimeout = 2130903186;
    public static final int fontProviderPackage = 2130903187;
    public static final int fontProviderQuery = 2130903188;
    public static final int fontProviderSystemFontFamily = 2130903189;
    public static final int fontStyle = 2130903190;
    public static final int fontVariationSettings = 2130903191;
    public static final int fontWeight = 2130903192;
    public static final int lStar = 2130903216;
    public static final int nestedScrollViewStyle = 2130903253;
    public static final int queryPatterns = 2130903273;
    public static final int shortcutMatchRequired = 2130903289;
    public static final int ttcIndex = 2130903360;
}
