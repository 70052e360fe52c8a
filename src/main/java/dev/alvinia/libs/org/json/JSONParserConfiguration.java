package dev.alvinia.libs.org.json;

/**
 * Configuration object for the JSON parser. This contains the configuration for
 * the maximum nesting depth.
 */
public class JSONParserConfiguration extends ParserConfiguration {

  /**
   * Default parser configuration.
   */
  public JSONParserConfiguration() {
    // Starts from the defaults held by ParserConfiguration.
    super();
  }

  /**
   * Returns a copy of this object, so that it can be modified locally
   * without affecting the original instance.
   *
   * @return a copy of this object
   */
  @Override
  protected JSONParserConfiguration clone() {
    JSONParserConfiguration clone = new JSONParserConfiguration();
    clone.keepStrings = this.keepStrings;
    clone.maxNestingDepth = this.maxNestingDepth;
    return clone;
  }

  /**
   * Narrows the return type so chained calls keep the JSON-specific type.
   */
  @Override
  public JSONParserConfiguration withMaxNestingDepth(final int maxNestingDepth) {
    return super.withMaxNestingDepth(maxNestingDepth);
  }
}
