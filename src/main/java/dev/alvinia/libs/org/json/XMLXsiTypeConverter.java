package dev.alvinia.libs.org.json;

/**
 * A utility interface to map a single attribute of <pre>xsi:type</pre>
 * within an xml tag to use a value-converter
 *
 * @param <T> The target type of the converter
 */
public interface XMLXsiTypeConverter<T> {
    /**
     * Receives the raw attribute text and returns it as the target type.
     */
    T convert(String value);
}
