/*
 * Stand-in for unnamed.ProductFinderMaster, a type of the eBay SDK's item attributes API that the SDK on Maven
 * Central no longer has; only website/test/MyAttrDemo, whose bodies are lost, names it. It is a
 * plain type with no members, so that the demo compiles.
 */
package unnamed;

public class ProductFinderMaster {
}
